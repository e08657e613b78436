/*
 * Looks up, off the UI thread, the expense with the highest _id for a given description. It hands
 * that expense's amount, currency, category, payment type, tax and mileage to a listener on the UI
 * thread. The task is executed with either one argument, the description, which matches rows with
 * no expense type, or two, the description then the expense type. Both completion paths drop the
 * context and the listener.
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.Currency;

public class AsyncAmountSearch extends AsyncTask<String,Void,AsyncAmountSearch.SearchResult> {
	public static final String TAG = "AsyncAmountSearch";
	
	/**
	 * Order matters: doInBackground reads these by index, with currency at 1, amount 2, category
	 * 3, payment_type 4, tax_amount 5, mileage_distance 6 and mileage_rate 7.
	 */
	private final String[] COLUMNS = new String[] {
			"_id",
			"currency",
			"amount",
			"category",
			"payment_type",
			"tax_amount",
			"mileage_distance",
			"mileage_rate"
	};
	
	private Context ourContext;
	private AmountSearchListener ourListener;
	
	public interface AmountSearchListener {
		/**
		 * Called on the UI thread so that callers can update the GUI.
		 * @param findResult The amount details found for the description.
		 */
		void onAmountSearchResult(SearchResult findResult);
	}
	
	public class SearchResult {
		public long amount,taxAmount, mileageDistance, mileageRate;
		public Currency currency;
		public String category, paymentType;
		
		public SearchResult(long amount, long taxAmount, Currency currency, String category, String paymentType, long mileageDistance, long mileageRate) {
			this.amount = amount;
			this.taxAmount = taxAmount;
			this.currency = currency;
			this.category = category;
			this.paymentType = paymentType;
			this.mileageDistance = mileageDistance;
			this.mileageRate = mileageRate;
		}
	}
	
	public AsyncAmountSearch(Context aContext, AmountSearchListener aListener) {
		super();
		// The application context is kept rather than the caller's, so a running search does not
		// hold on to an Activity.
		ourContext = aContext.getApplicationContext();
		ourListener = aListener;
	}
	
	/**
	 * The subquery returns a single _id, the highest among matching rows, so the outer match
	 * yields zero rows or one.
	 */
	private static final String QUERY = "_id= (SELECT MAX (_id) FROM expenses WHERE description = ? AND expense_type IS NULL)";
	private static final String QUERY_EXPENSE_TYPE = "_id= (SELECT MAX (_id) FROM expenses WHERE description = ? AND expense_type = ?)";

	@Override
	protected SearchResult doInBackground(String... aDescription) {
		ExpensesDatabase aDatabase = ExpensesDatabase.getDB(ourContext);
		SearchResult foundResult;
		Cursor results=null;
		
		try {
			SQLiteDatabase db = aDatabase.getReadableDatabase();
			// The whole varargs array becomes the selection arguments, so its length picks the
			// query. One element fills QUERY and two fill QUERY_EXPENSE_TYPE, as description then
			// expense type.
			results = db.query("expenses", COLUMNS, aDescription.length == 1 ? QUERY : QUERY_EXPENSE_TYPE, aDescription, null, null, null);
			if(results.getCount() != 1) {
				// If we don't get just one match then ignore it.
				return null;
			}
			
			results.moveToFirst();
			
			long aResAmount = results.getLong(2);
			long aResTaxAmount = results.getLong(5);
			long aResDistance = results.getLong(6);
			long aResRate = results.getLong(7);
			// Currency.getInstance throws IllegalArgumentException for a code that is not an ISO
			// 4217 currency, and nothing here catches it.
			Currency aCurrency = Currency.getInstance(results.getString(1));
			foundResult = new SearchResult(aResAmount,aResTaxAmount, aCurrency, results.getString(3), results.getString(4), aResDistance, aResRate);
			if(foundResult.amount == 0) {
				// No amount - no result.
				foundResult = null;
			}
			
			// Check to see if anyone wants to know about the result.
			if(isCancelled()) {
				// Once cancelled, no result is passed on; the finally block still closes the
				// cursor.
				return null;
			}
		} finally {
			if(results != null) {
				results.close();
			}
		}
	
		return foundResult;
	}
		
	@Override
	protected void onPostExecute(SearchResult result) {
		super.onPostExecute(result);
		// A null result, meaning no single match or a zero amount, never reaches the listener.
		if(result != null && ourListener != null) {
			ourListener.onAmountSearchResult(result);
		}
		clearTask();
	}
	
	@Override
	protected void onCancelled(SearchResult result) {
		// clearTask also runs here, because onPostExecute is not called after a cancellation.
		super.onCancelled();
		clearTask();
	}
	
	private void clearTask() {
		ourContext = null;
		ourListener = null;
	}

}
