package com.norvivo.expenses.model;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Reverses ExpenseClaimsMoveUnclaimed using its result bundle. Claim IDs are under CLAIM_IDS, and
 * each claim's expense IDs are keyed by the claim ID as text, e.g. "42".
 */
public class ExpenseClaimsMoveUnclaimedUndo extends FragmentManagedAsyncTaskImpl {

	private static final String TAG = "ExpClaimsMvUnclaimUndo";
	
	private Context ourContext;
	private Bundle previousResult;
	
	public ExpenseClaimsMoveUnclaimedUndo(Context context, Bundle previousResult) {
		//Always use application context to ensure that we don't leak Activity references!
		ourContext = context.getApplicationContext();
		this.previousResult = previousResult;
	}
	
	@Override
	protected Bundle doInBackground(Void... nothing) {
		ExpensesDatabase db = ExpensesDatabase.getDB(ourContext);
		try
		{
			//Initially undo the deletion of the claims
			long[] affectedClaims = previousResult.getLongArray(ExpenseClaimsMoveUnclaimed.CLAIM_IDS);
			ClaimFilter filter = new SelectedClaimsFilter(affectedClaims);
			filter.setDeletedFlag("D");
			// Claims are restored before their expenses are reassigned, so each target claim
			// exists again first.
			db.undoDeleteClaims(filter);
			//Now for each claim, move the expenses back into it.
			for (int i=0;i<affectedClaims.length;i++)
			{
				Log.d(TAG,"Claim ID: "+affectedClaims[i]);
				long[] expensesInClaim = previousResult.getLongArray(Long.toString(affectedClaims[i]));
				Log.d(TAG,"expensesInClaim: "+expensesInClaim.toString());
				SelectedExpensesFilter expenseFilter = new SelectedExpensesFilter(expensesInClaim);
				db.assignExpensesToClaim(expenseFilter, affectedClaims[i]);
			}
			return previousResult;
		}
		finally
		{
			ourContext = null;
		}
	}

}
