/*
 * Duplicates every expense matched by an ExpenseFilter, walking their IDs in incurred_date order
 * and asking ExpensesDatabase to copy each one. The returned Bundle holds, under "data", the IDs
 * returned by duplicateExpense, in the same order as the source rows.
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

public class BulkDuplicateExpenses
	extends FragmentManagedAsyncTaskImpl
{
  private static final String TAG = "BulkDuplicateExpenses";
  private ExpensesDatabase ourDB;
  private Context ourContext;

  private ExpenseFilter mFilter;
  
  private long[] ourResult = null;

  public BulkDuplicateExpenses (Context context, ExpenseFilter filter)
  {
    ourContext = context.getApplicationContext ();
    mFilter = filter;
  }
  
  @Override
  protected Bundle doInBackground (Void... params)
  {
    Log.d (TAG,"Starting to bulk duplicate expenses.  Filter: " + mFilter.toString ());
    ourDB = ExpensesDatabase.getDB (ourContext);

    SQLiteDatabase db = ourDB.getWritableDatabase ();
    
    // Get all the expense IDs that match the filter.
    Cursor idCursor = db.query("expenses",new String[] {"_id"}, mFilter.getSQLWhere (), mFilter.getSQLArgs (), null, null, "incurred_date");
    long[] ids = new long[idCursor.getCount ()];
    int idsPos = 0;
    if (idCursor.isBeforeFirst ())
      idCursor.moveToFirst ();
    // Cancellation stops the loop early, leaving the remaining slots of ids at 0 while the array
    // keeps its full length.
    while ((idCursor.isAfterLast () == false) && (!isCancelled ()))
    {
      Log.d (TAG,"Asking DB to duplicate " + idCursor.getLong (0));
      ids[idsPos] = ourDB.duplicateExpense (idCursor.getLong (0));
      idCursor.moveToNext ();
      idsPos++;
    }
    idCursor.close ();
    Bundle data = new Bundle();
    data.putLongArray("data", ids);
    return data;
  }
}
