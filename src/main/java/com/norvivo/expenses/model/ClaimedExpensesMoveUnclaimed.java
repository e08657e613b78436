/*
 * Moves the expenses matched by the given ExpenseFilter off their claim in the background. It
 * calls ExpensesDatabase.moveExpensesFromClaimToUnclaimed and returns the moved expense IDs in a
 * Bundle under "data", which ClaimedExpensesMoveUnclaimedUndo reads back.
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.os.Bundle;

public class ClaimedExpensesMoveUnclaimed extends FragmentManagedAsyncTaskImpl {
	private Context ourContext = null;
	private ExpenseFilter mExpenseFilter = null;
	private static final String TAG = "ClaimedExpensesMoveUnclaimed";
	
	public ClaimedExpensesMoveUnclaimed( Context context, ExpenseFilter expenseFilter ) {
		ourContext = context.getApplicationContext();
		mExpenseFilter = expenseFilter;
	}
	
	@Override
	protected Bundle doInBackground( Void... params ) {
		ExpensesDatabase theDB = ExpensesDatabase.getDB( ourContext );
		Bundle result = null;
		try {
			long[] expenses = theDB.moveExpensesFromClaimToUnclaimed( mExpenseFilter );
			result = new Bundle();
			result.putLongArray( "data", expenses );
		} finally {
			// The context is cleared whether or not the move succeeds, and if it throws, the
			// exception propagates and no Bundle is returned.
			ourContext = null;
		}
		return result;
	}

}
