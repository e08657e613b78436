/*
 * Deletes the duplicated expenses that match the filter through ExpensesDatabase and returns no
 * Bundle; the context reference is dropped in finally even if the deletion throws.
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.os.Bundle;

public class BulkDuplicateExpensesUndo
    extends FragmentManagedAsyncTaskImpl
{
  private static final String TAG = "BulkDuplicateExpensesUndo";
  private ExpensesDatabase ourDB;
  private Context ourContext;

  ExpenseFilter mFilter;

  public BulkDuplicateExpensesUndo (Context context, ExpenseFilter filter)
  {
    ourContext = context.getApplicationContext ();
    mFilter = filter;
  }
  
  @Override
  protected Bundle doInBackground (Void... params)
  {
    
    try
    {
      ourDB = ExpensesDatabase.getDB (ourContext);
      ourDB.deleteDuplicatedExpenses (mFilter);
    }
    finally
    {
      ourContext = null;
    }
    return null;
  }
}
