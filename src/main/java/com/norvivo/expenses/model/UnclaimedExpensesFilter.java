package com.norvivo.expenses.model;

import android.os.Bundle;

/**
 * This class is used to generate a filter on expenses whose default clause selects the unclaimed expenses.
 *
 */
public class UnclaimedExpensesFilter extends ExpenseFilter {

	/**
	 * Both columns must be NULL, so an expense with a status but no claim is still excluded from
	 * the unclaimed set.
	 */
	protected static final String UNCLAIMED_DEFAULT_FILTER = "STATUS IS NULL AND claim_id IS NULL";
	protected static final String TAG = "UnclaimedExpenseFilter";
	
	public UnclaimedExpensesFilter(CategoryUtils categoryUtils, PaymentTypeUtils paymentTypeUtils)
	{
		super(categoryUtils, paymentTypeUtils);
	}

	public UnclaimedExpensesFilter(CategoryUtils categoryUtils, PaymentTypeUtils paymentTypeUtils, Bundle sqlParams) {
		super(categoryUtils, paymentTypeUtils, sqlParams);
	}
	
	@Override
	protected String getDefaultSQL()
	{
		return UNCLAIMED_DEFAULT_FILTER;
	}

}
