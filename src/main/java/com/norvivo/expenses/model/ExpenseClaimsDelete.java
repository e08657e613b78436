package com.norvivo.expenses.model;

import android.content.Context;
import android.os.Bundle;

/**
 * Deletes the expense claims selected by the filter. If enableUndo is false the deletion is permanent,
 * otherwise it can later be undone.
 * 
 * Returns a data bundle with the key "data" holding the array of IDs returned by the deletion, or null.
 *
 */
public class ExpenseClaimsDelete extends FragmentManagedAsyncTaskImpl {

	private static final String TAG="ExpenseClaimsDelete";
	private Context ourContext;
	private boolean mEnableUndo;
	private ClaimFilter mFilter;
	
	public ExpenseClaimsDelete(Context context, boolean enableUndo, ClaimFilter filter) {
		//Always use application context to ensure that we don't leak Activity references!
		ourContext = context.getApplicationContext();
		mEnableUndo = enableUndo;
		mFilter = filter;
	}
	
	@Override
	protected Bundle doInBackground(Void... nothing) {
		ExpensesDatabase db = ExpensesDatabase.getDB(ourContext);
		try
		{
			// The second argument is the inverse of enableUndo, so true deletes permanently.
			long[] ids = db.deleteExpenseClaims(mFilter, !mEnableUndo);
			if (ids == null)
			{
				return (null);
			}
			else
			{
				Bundle result = new Bundle();
				result.putLongArray("data", ids);
				return (result);
			}
		}
		finally
		{
			// Cleared after the run so the task keeps no context. An instance therefore runs only
			// once.
			ourContext = null;
		}
	}

}
