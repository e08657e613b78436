/*
 * Reverses an earlier filtered delete on a background thread by handing the filter to the
 * database's undoDeleteExpenses.
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.os.Bundle;

public class ExpensesDeleteUndo extends FragmentManagedAsyncTaskImpl
{
	private ExpensesDatabase ourDB;
	private ExpenseFilter				mFilter;
	private Context ourContext;
	private static final String TAG = "ExpensesDeleteUndo";

	public ExpensesDeleteUndo(Context context, ExpenseFilter filter)
	{
		ourContext = context.getApplicationContext();
		mFilter = filter;
	}
	
  @Override
  protected Bundle doInBackground(Void... param)
  {
  	try
  	{
  		//Get the DB
  		ourDB = ExpensesDatabase.getDB(ourContext);
  		//Undo the delete.
  		ourDB.undoDeleteExpenses(mFilter);
  	}
  	finally
  	{
  		ourContext = null;
  	}
    // No result is produced, so onPostExecute stores null and the listener is passed null.
    return null;
  }

}
