/*
 * Deletes the expenses selected by an ExpenseFilter on a background thread, and when undo is
 * enabled hands back the deleted ids in a Bundle under "data" for a later undo task.
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.os.Bundle;

public class ExpensesDelete extends FragmentManagedAsyncTaskImpl
{
	private ExpensesDatabase ourDB;
	private ExpenseFilter				mFilter;
	private Context ourContext;
	private static final String TAG = "ExpensesExport";
	private boolean				mEnableUndo;

	public ExpensesDelete(Context context, boolean enableUndo, ExpenseFilter filter)
	{
		ourContext = context.getApplicationContext();
		mEnableUndo = enableUndo;
		mFilter = filter;
	}
	
  @Override
  protected Bundle doInBackground(Void... param)
  {
  	Bundle output = null;
  	try
  	{
  		//Get the DB
  		ourDB = ExpensesDatabase.getDB(ourContext);
  		//Perform the delete.
  		long ids[] = ourDB.deleteExpenses(mFilter,!mEnableUndo);
  		// Without undo the result stays null, so the listener is passed null.
  		if (mEnableUndo)
  		{
  			output = new Bundle();
  			//Send back the list of the deleted ids for undo purposes.
  			output.putLongArray("data", ids);
  		}
  	}
  	finally
  	{
  		// The context is dropped even if the delete throws.
  		ourContext = null;
  	}
    return output;
  }

}
