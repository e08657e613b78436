/*
 * Creates a claim with the given label and then has the database assign the expenses selected by
 * the filter to it, on a background thread. The result Bundle carries the new claim id under
 * "data" and the returned count under "expensesMoved".
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.os.Bundle;

public class ExpensesMoveToClaim extends FragmentManagedAsyncTaskImpl
{
	private ExpensesDatabase ourDB;
	private Context ourContext;
	private ExpenseFilter				mFilter;
	private static final String TAG = "ExpensesMoveToClaim";
	private String							mClaimLabel;

	public ExpensesMoveToClaim(Context context, String claimLabel, ExpenseFilter filter)
	{
		ourContext = context.getApplicationContext();
		mClaimLabel = claimLabel;
		mFilter = filter;
	}


	@Override
	protected Bundle doInBackground(Void... param)
	{
		// The result is always non-null here, unlike the delete task's result.
		Bundle result = new Bundle();

		//Get the DB
		ourDB = ExpensesDatabase.getDB(ourContext);
		//Create a claim

		long claimID = ExpensesDatabase.createClaim(ourDB.getWritableDatabase(), mClaimLabel);
		//Add to the result
		result.putLong("data", claimID);
		//Perform the add.
		long count = ourDB.assignExpensesToClaim(mFilter, claimID);
		//Add to the result
		result.putLong("expensesMoved", count);

		return result;
	}
	

}
