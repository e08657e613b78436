package com.norvivo.expenses.model;

import android.content.Context;
import android.os.Bundle;

/**
 * Moves the expenses of the claims selected by the filter back to unclaimed.
 * 
 * This also has the option of making the operation undoable.
 * Returns the result bundle produced by the database, which the undo task reads using the key "claimIDs".
 *
 */
public class ExpenseClaimsMoveUnclaimed extends FragmentManagedAsyncTaskImpl {
	private static final String TAG="ExpenseClaimsMoveUnclaimed";
	
	public static final String CLAIM_IDS="claimIDs";
	public static final String EXPENSE_IDS="expenseIDs";
	
	private boolean mUndoEnabled;
	private Context ourContext;
	private ClaimFilter mClaimFilter=null;
	
	public ExpenseClaimsMoveUnclaimed(Context context, ClaimFilter claimFilter, boolean undoEnabled) {
		mUndoEnabled = undoEnabled;
		// Only the application context is kept, so the background task holds no Activity.
		ourContext = context.getApplicationContext();
		mClaimFilter = claimFilter;
	}
	
	@Override
	protected Bundle doInBackground(Void... nothing) {
		ExpensesDatabase db = ExpensesDatabase.getDB(ourContext);
		try
		{
			// The second argument is the inverse of undoEnabled. The returned bundle is the
			// previousResult that ExpenseClaimsMoveUnclaimedUndo expects.
			return (db.moveExpensesFromClaimToUnclaimed(mClaimFilter, !mUndoEnabled));
		}
		finally
		{
			ourContext = null;
		}
	}
}
