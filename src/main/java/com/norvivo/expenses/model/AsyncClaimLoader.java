/*
 * Loads, in a background loader, the expense claims that match a ClaimFilter, newest export date
 * first. Each claim gets its per-currency totals and its total mileage from the expenses table.
 * The filter must be set with setFilter before the first load, because loadInBackground reads it
 * directly. The last delivered list is cached, and starting again redelivers it unless the content
 * changed or a cancel or reset dropped the cache.
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AsyncClaimLoader extends AsyncTaskLoader<List<ExpenseClaim>> {
	private static final String TAG = "AsyncClaimLoader";
	
	private ClaimFilter filter;
	private ExpensesDatabase database;
	
	protected List<ExpenseClaim> cachedResult=null;
	
	public AsyncClaimLoader(Context context) {
		super(context);
		database = ExpensesDatabase.getDB(context);
	}
	
	public void setFilter(ClaimFilter filter) {
		this.filter = filter;
	}

	@Override
	protected void onStopLoading() {
		// Stopping cancels a running load instead of letting it finish, so its result goes to
		// onCanceled rather than being delivered.
		super.cancelLoad();
	}
	
	@Override
	public void onCanceled(List<ExpenseClaim> result) {
		// Dropping the cache on cancel makes the next start force a fresh load. The cached list is
		// not cleared, because the screen may still show it.
		if(result != null) {
			result.clear();
		}
		cachedResult = null;
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// The list is emptied before the reference is dropped, so anyone still holding the same
		// list sees it empty after a reset.
		if(this.cachedResult != null) {
			this.cachedResult.clear();
		}
		cachedResult = null;
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// takeContentChanged also clears the changed flag, so one content change forces one new
		// load.
		if(this.takeContentChanged() || this.cachedResult == null) {
			forceLoad();
		} else {
			deliverResult(this.cachedResult);
		}
	}

	@Override
	public void deliverResult(List<ExpenseClaim> data) {
		// After a reset, the result of a load still in flight is neither cached nor delivered.
		if(isReset()) {
			return;
		}
		this.cachedResult = data;
		// A stopped loader still caches the data, so the next start can deliver it without running
		// a query.
		if(isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public List<ExpenseClaim> loadInBackground() {
		SQLiteDatabase db=database.getWritableDatabase();
		Cursor claimsData=null;
		
		try {
			
			// Ordering by export_date DESC, then _id DESC, lists claims that share a date highest
			// id first.
			claimsData=db.query("claims", new String[] {"_id","export_date","status","label"}, filter.getSQLWhere(), filter.getSQLArgs(), null, null, "export_date DESC,_id DESC", null);
			
			int claims = claimsData.getCount();
			List<ExpenseClaim> claimsList = new ArrayList<ExpenseClaim>(claims+2);

			while(claimsData.moveToNext()) {
				ExpenseClaim aClaim = new ExpenseClaim(getContext());
				aClaim.id = claimsData.getLong(0);
				aClaim.exportDate = claimsData.getLong(1);
				aClaim.claimStatus = claimsData.getString(2);
				aClaim.claimLabel = claimsData.getString(3);
				// Each claim runs two more queries, so a load of n claims runs 2n+1 queries in
				// total.
				getClaimTotals(db,aClaim);
				claimsList.add(aClaim);
			}
			claimsData.close();
			return claimsList;
		} finally {
			if (claimsData != null) {
				claimsData.close();
			}
		}
		
	}
	
	private void getClaimTotals(SQLiteDatabase aDB, ExpenseClaim aClaim) {
		
		// Get a cursor on the list of currency totals and the actual totals for each
		String[] aColumns = new String[] {	"ROWID AS _id",
											"currency",
											"SUM (amount)"
								};
		String[] aColumnsMileage = new String[] {"SUM (mileage_distance)"};

		String[] aArgs = new String[] {Long.toString(aClaim.id)};
		ExpenseAmount aEAmount;
		// Grouped and ordered by currency, this gives one row per currency, summing the amounts of
		// the claim's expenses whose status is null. For example, EUR rows of 1000 and 250 plus a
		// GBP row of 500 give EUR 1250, then GBP 500.
		Cursor aReader = aDB.query(	"expenses",
									aColumns, 
									"claim_id=? AND status IS NULL", 
									aArgs, 
									"currency", 
									null, 
									"currency",
									null);

		while(aReader.moveToNext()) {
			aEAmount = new ExpenseAmount();
			aEAmount.currency = Currency.getInstance(aReader.getString(1));
			aEAmount.amount = aReader.getLong(2);
			aClaim.totals.add(aEAmount);
		}
		aReader.close();
		
		// With no GROUP BY, SUM returns exactly one row, holding null when no expense matches.
		aReader = aDB.query("expenses", aColumnsMileage, "claim_id=? AND status IS NULL", aArgs, null, null, null, null);
		if(aReader != null && aReader.getCount() > 0) {
			aReader.moveToFirst();
			aClaim.mileageTotal = aReader.getLong(0);
		}
		aReader.close();
	}

}
