/*
 * Restores, on a background task, the claims the filter selects in the database, and returns no
 * result bundle.
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.os.Bundle;

public class ExpenseClaimsDeleteUndo extends FragmentManagedAsyncTaskImpl {

	private static final String TAG="ExpenseClaimsDeleteUndo";
	
	private Context ourContext;
	private ClaimFilter mFilter;
	
	public ExpenseClaimsDeleteUndo(Context context, ClaimFilter filter) {
		//Always use application context to ensure that we don't leak Activity references!
		ourContext = context.getApplicationContext();
		mFilter = filter;
	}
	
	@Override
	protected Bundle doInBackground(Void... nothing) {
		ExpensesDatabase db = ExpensesDatabase.getDB(ourContext);
		try
		{
			db.undoDeleteClaims(mFilter);
			return (null);
		}
		finally
		{
			// Runs in finally so the context reference is dropped even if the undo throws.
			ourContext = null;
		}
	}


}
