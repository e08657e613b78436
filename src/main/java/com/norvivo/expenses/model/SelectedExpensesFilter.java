package com.norvivo.expenses.model;

import android.os.Bundle;

/**
 * This class is used to generate a specific filter on a set of expenses based on the raw IDs.
 * It extends the ExpenseFilter, and as part of that knows how to ask for the default where clause and knows how to append to that.
 *
 */
public class SelectedExpensesFilter extends ExpenseFilter {

	/**
	 * Set only by the array constructor; getSQLWhere, getSQLArgs and toString require it to be
	 * non-null.
	 */
	private long [] expenseIDs;
	protected static final String TAG = "SelectedExpensesFilter";
	
	public SelectedExpensesFilter(long [] expense_ids)
	{
		// No category or payment-type helpers are passed, because selection is by id alone.
		super(null, null);
		expenseIDs = expense_ids;
	}

	public SelectedExpensesFilter(CategoryUtils categoryUtils, PaymentTypeUtils paymentTypeUtils,Bundle sqlParams) {
		super(categoryUtils, paymentTypeUtils, sqlParams);
	}

	/**
	 * Appends one placeholder per id after any parent clause; for example, ids {3} give "_id IN
	 * (?)". At least one id is required, since one "?" is always emitted.
	 */
	@Override
	public String getSQLWhere()
	{
		String defaultWhere = super.getSQLWhere();
		StringBuilder whereSQL = new StringBuilder(10 + expenseIDs.length*2+defaultWhere.length());
		boolean needsAND = false;
		if (defaultWhere.length() > 0)
		{
			whereSQL.append(defaultWhere);
			needsAND = true;
		}
		if (needsAND)
		{
			whereSQL.append(" AND ");
		}
		whereSQL.append("_id IN (?");
		for(int i=1;i<expenseIDs.length;i++)
		{
			whereSQL.append(",?");
		}
		whereSQL.append(")");
		return whereSQL.toString();
	}
	
	/**
	 * Parent arguments precede the ids, in the same order as the placeholders built in
	 * getSQLWhere.
	 */
	@Override
	public String [] getSQLArgs()
	{
		String [] defaultArgs = super.getSQLArgs();
		int default_length = (defaultArgs!=null) ? defaultArgs.length:0;
		String [] args = new String[default_length + expenseIDs.length];
		int i=0;
		for(i=0; i<default_length; i++)
		{
			args[i] = defaultArgs[i];
		}
		for(int expenseIndex = 0;expenseIndex<expenseIDs.length;expenseIndex++)
		{
			args[i] = Long.toString(expenseIDs[expenseIndex]);
			i++;
		}
		return args;
	}	
	
	@Override
	public String toString()
	{
		final StringBuilder repr = new StringBuilder(expenseIDs.length*2+10);
		repr.append("Filter IDs: ");
		boolean firstLoop = true;
		for(long id : expenseIDs)
		{
			if (!firstLoop)
			{
				repr.append(",");
			}
			repr.append(Long.toString(id));
			firstLoop = false;
		}
		return repr.toString();
	}

	@Override
	protected String getDefaultSQL() {
		return "";
	}
}
