/*
 * Reverses ClaimedExpensesMoveUnclaimed in the background. It reads the expense IDs stored under
 * "data" in that task's result Bundle, assigns them back to the given claim through
 * ExpensesDatabase.assignExpensesToClaim, and returns the same Bundle.
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.os.Bundle;

public class ClaimedExpensesMoveUnclaimedUndo extends FragmentManagedAsyncTaskImpl {
	private Context ourContext = null;
	private Bundle previousResult = null;
	private long mClaimID = 0;
	private static final String TAG = "ClaimedExpensesMoveUnclaimedUndo";
	
	public ClaimedExpensesMoveUnclaimedUndo( Context context, Bundle result, long claimID ) {
		ourContext = context.getApplicationContext();
		previousResult = result;
		mClaimID = claimID;
	}
	
	@Override
	protected Bundle doInBackground( Void... params ) {
		ExpensesDatabase theDB = ExpensesDatabase.getDB( ourContext );
		try {
			// previousResult must be the Bundle produced by the move task, and it is returned as
			// is.
			long[] expenses = previousResult.getLongArray( "data" );
			theDB.assignExpensesToClaim( new SelectedExpensesFilter( expenses ), mClaimID );
		} finally {
			ourContext = null;
		}
		return previousResult;
	}

}
