package com.norvivo.expenses.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.Currency;

/**
 * Loader that sums unclaimed expenses per currency plus total mileage, keeping the last summary so
 * a restart can hand it back without querying again.
 */
public class UnclaimedExpensesSummaryAsyncLoader extends
		AsyncTaskLoader<UnclaimedExpensesSummary> {

	private static final String TAG = "UnclaimedExpensesSummaryAsyncLoader";
	
	private ExpensesDatabase database;
	
	protected UnclaimedExpensesSummary cachedResult = null;
	
	public UnclaimedExpensesSummaryAsyncLoader(Context context) {
		super(context);
		database = ExpensesDatabase.getDB(context);
	}

	@Override
	protected void onStopLoading() {
		// Ensure all running loads are cancelled when we stop.
		cancelLoad();
	}

	@Override
	public void onCanceled(UnclaimedExpensesSummary cancelledResults) {
		// Just clear any results we might get told are finished.
		if (cancelledResults != null) 
			cancelledResults.clear();
		// Cancelling also drops the cached summary, so the next start always runs a fresh load. It
		// is not cleared, because the screen may still show it.
		cachedResult = null;
		
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();
		// Ensure all internal resources are released.
		if (cachedResult != null)
			cachedResult.clear();
		cachedResult = null;
		
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		
		Log.d(TAG, "Starting loading");
		

		// takeContentChanged clears the changed flag as it reads it, so one content change causes
		// exactly one reload.
		if (takeContentChanged() || cachedResult == null)
			// If things have changed, or we don't have a cached result, Force the loading to occur.
			forceLoad();
		else 
			// We can safely supply the cached result.
			deliverResult(cachedResult);
		
	}
	
	@Override
	public void deliverResult(UnclaimedExpensesSummary data) {
		// Overriden so that smart caching can take place.

		// We can only deliver the result if we are already started; if we have been reset the results are ignored.
		if (isReset()) {
			Log.d(TAG, "Loader reset - not delivering results.");
			return;
		}
		
		// We need to cache the results
		cachedResult = data;
		
		// The result is cached before this check so a load that finishes while stopped is still
		// delivered by the next onStartLoading.
		if (isStarted()) {
			// Return the results
			Log.d(TAG, "Delivering results: "+data);
			super.deliverResult(data);
		} else {
			// The loader hasn't been started yet - the result will be given when the loader starts.
			Log.d(TAG, "Loader not started, skipping delivery");
		}
		
	}

	@Override
	public UnclaimedExpensesSummary loadInBackground() {
		Log.d(TAG, "Started load in background");
		
		// Need to perform all of the queries required.
		Cursor qResults = null;
		UnclaimedExpensesSummary loadedResults;
		
		SQLiteDatabase db = database.getWritableDatabase();
		try 
		{
			loadedResults = new UnclaimedExpensesSummary(getContext());
			// Get the query for the totals per currency
				String[] totalCols = new String[] {
						"ROWID AS _id",
						"currency",
						"SUM (amount)"
				};
				
				// Only expenses that are neither exported nor assigned to a claim
				String qString = "status IS NULL AND claim_id IS NULL";
				// Grouped and ordered by currency, so totals gets one entry per currency in code
				// order; column 2 is that currency's summed amount.
				qResults = db.query("expenses", totalCols, qString, null, "currency", null, "currency", null);
				
				while (qResults.moveToNext()) {
					ExpenseAmount currencyAndAmount = new ExpenseAmount();
					// Currency.getInstance throws for a code it does not recognise, which fails
					// the whole load.
					currencyAndAmount.currency = Currency.getInstance(qResults.getString(1));
					currencyAndAmount.amount = qResults.getLong(2);
					loadedResults.totals.add(currencyAndAmount);
				}
				qResults.close();
				qResults = null;
				
				// Get the query for the total mileage
				totalCols = new String[] {
						"SUM (mileage_distance)"
				};
				
				qString = "status IS NULL AND claim_id IS NULL";
				qResults = db.query("expenses", totalCols, qString, null, null, null, null, null);
				
				// An aggregate with no GROUP BY returns one row even when no expense matches, with
				// a NULL sum.
				if (qResults != null && qResults.getCount() > 0) {
					qResults.moveToFirst();
					loadedResults.mileageTotal = qResults.getLong(0);
				}
				qResults.close();
				qResults = null;

				Log.d(TAG, "Returning total unclaimed summary results.");
				return loadedResults;
		} finally {
			// Only non-null here when a query or read threw before the explicit close.
			if (qResults != null)
				qResults.close();
		}
		
		
	}

	
	

}
