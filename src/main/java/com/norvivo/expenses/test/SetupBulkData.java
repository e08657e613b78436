/*
 * Fills the expenses database with a large generated data set on a background thread.
 * doInBackground inserts 2300 expenses, three per day, copies a sample picture for about 70% of
 * them, and groups every 31 into a new claim. Progress is published as whole percentages. The
 * listener given to the constructor receives each progress step and a completion call on the UI
 * thread, after which the database and listener references are dropped; cancellation drops them
 * without calling the listener.
 */
package com.norvivo.expenses.test;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.norvivo.expenses.model.ExpensesDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Random;

public class SetupBulkData extends AsyncTask<Void, SetupBulkData.Progress, Void>{
	private static final String TAG = "SetupBulkData";
	private SetupBulkDataCompleteListener ourListener;
	private ExpensesDatabase ourDB;
	/**
	 * Reused by copyFile for every image copy rather than allocated per call.
	 */
	private byte[] buffer = new byte[4096*50];
	/**
	 * Both value lists begin with null, so some expenses get no category or payment type; getType
	 * picks from them by modulo.
	 */
	private String[] CATS = {null, "Transport", "Hotel", "Meals", "Entertainment"};
	private String[] PAYS = {null, "Cash", "Credit Card", "Check"};
	/**
	 * Date in milliseconds stamped on each new expense and on any claim created at that point; it
	 * moves forward one day after every three expenses.
	 */
	private long expenseDate;
	/**
	 * Bumped before each expense; its remainders pick the generated account, note, category,
	 * payment type, amount and description.
	 */
	private int expenseSuffix;
	private static final long ONE_DAY = 1000 * 60 * 60 * 24;
	
	public interface SetupBulkDataCompleteListener {
		/*
		 * The simple contract is that when this method is called the task has completed.
		 */
		public void setupComplete();
		
		public void taskProgressUpdate(Progress progress);
		
	}
	
	public class Progress {
		public int percentageDone;
		public String message;
		
		public Progress (int percentDone, String msg) {
			percentageDone = percentDone;
			message = msg;
		}
		
	}
	 protected Void doInBackground(Void... initData) {
		 // Copy a file as the image.
		 File copySrcFile = new File("/sdcard/example.jpg");
		 
		 Random rand = new Random();
		 
		 // Add a lot of expenses over time
		 publishProgress(new Progress(0, "Starting"));
		 expenseDate = new GregorianCalendar(2005,1,1).getTime().getTime();
		 
		 // Ids of expenses not yet assigned to a claim
		 ArrayList<Long> unassignedIds = new ArrayList<Long>(50);
		 int daysSinceLastExpense = 0;
		 int lastPercentUpdate = 0;
		 for (int i = 0; i < 2300; i++) {
			 // First create an expense
			 // Occasionally create a claim to base expenses from
			 expenseSuffix++;
			 // After three expenses on the same day, move to the next day.
			 if (daysSinceLastExpense > 2) {
				 daysSinceLastExpense = 0;
				 expenseDate += ONE_DAY;
			 }
			 // Once 31 ids are waiting, they are all put into a new claim before the next expense
			 // is made, so claims hold 31 expenses each; with 2300 expenses the last 6 are never
			 // assigned.
			 if (unassignedIds.size() > 30) {
				 long claimId = createClaim(ourDB.getWritableDatabase(), "Claim "+(i % 200));
				 Iterator<Long> idIter = unassignedIds.iterator();
				 while (idIter.hasNext()) {
					 long unassignedId = idIter.next();
					 ExpensesDatabase.assignExpenseToClaim(ourDB.getWritableDatabase(), unassignedId, claimId);
				 }
				 unassignedIds.clear();
			 }
			 boolean hasImage = false;
			 if (rand.nextDouble() < 0.70f) {
				 hasImage = true;
			 }
			 long expenseId = createExpense(expenseDate, hasImage);
			 
			 if (hasImage) {
				 // Copy the example file to the image location
				 copyFile(copySrcFile, ExpensesDatabase.getImageFile(expenseId, true));
			 }
			 
			 // Store the expense ids.
			 unassignedIds.add(new Long(expenseId));
			 // Integer percent, e.g. i = 23 gives 2300 / 2300 = 1; publishing only on change gives
			 // at most one update per percent, and since i stops at 2299 (99%) the 100% step is
			 // sent after the loop.
			 int percentDone = (i*100) / 2300;
			 if (percentDone != lastPercentUpdate) {
				 publishProgress(new Progress(percentDone, "In progress"));
				 lastPercentUpdate = percentDone;
			 }
			 daysSinceLastExpense++;
		 }
		 
		 publishProgress(new Progress(100, "Done"));
		return null;
	 }
	
	private String getType(int index, String[] values) {
		// Cycles through values by index, e.g. index 7 with the five categories gives 7 % 5 = 2,
		// Hotel; index 5 gives null.
		return values[index % values.length];
	}
	
	 private void copyFile(File srcFile, File destFile){
		 
		 // Failures are only logged, so the expense row still exists with its image flag set even
		 // when the copy fails.
		 try {
		        FileInputStream fIn = new FileInputStream(srcFile); 
		        FileOutputStream fOut = new FileOutputStream(destFile);
		        
		        
		        int size = 0;
		        while (size >= 0) {
		        	size = fIn.read(buffer);
		        	if (size > 0) {
		        		fOut.write(buffer, 0, size);
		        	}
		        }
		        
		        fIn.close();
		        fOut.close();
	    		} catch (IOException e) {
	    			Log.e(TAG, "IO Exception: "+e.toString());
	    		}
		 
	 }
	 
	 private long createClaim(SQLiteDatabase db, String name) {
		 Calendar date = new GregorianCalendar();
		 // The claim takes the current generated expense date as its export date, with status E.
		 long timeReturned = expenseDate;
		 
		 ContentValues expData = new ContentValues();
		 expData.put("export_date", timeReturned);
		 expData.put("label", name);
		 expData.put("status", "E");
		 long exportId = db.insert("claims", null, expData);
		 return exportId;
		 
	 }
	 
	 private long createExpense(long date, boolean hasImage) {
		 ContentValues expData = new ContentValues();
		 expData.put("account", "Account "+(expenseSuffix % 10));
		 expData.put("note", "Note "+(expenseSuffix % 100));
		 expData.put("category", getType(expenseSuffix, CATS));
		 expData.put("payment_type", getType(expenseSuffix, PAYS));
		 expData.put("currency", "USD");
		 // Amounts step by 1000 from 2500, e.g. suffix 107 gives 2500 + 7 * 1000 = 9500.
		 expData.put("amount", 2500 + (expenseSuffix % 100) * 1000);
		 expData.put("description", "Description "+(expenseSuffix % 100));
		 expData.put("incurred_date", date);
		 if (hasImage)
			 expData.put("image", "Y");
		 SQLiteDatabase db = ourDB.getWritableDatabase();
		 long expenseId = db.insert("expenses", null, expData);
		 return expenseId;
	 }
	 
	 @Override
	 protected void onCancelled() {
		 // Make sure we clean up
		 super.onCancelled();
		 clearTask();
	 }
	 
	 private void clearTask() {
		 ourDB = null;
		 ourListener = null;
	 }
	 
	 /**
	  * Notifies the listener first, then drops the references so the finished task holds no
	  * database or listener.
	  */
	 protected void onPostExecute(Void result) {
		 super.onPostExecute(null);
		 if (ourListener != null)
			 ourListener.setupComplete();
		 clearTask();
	 }
	 
	 protected void onProgressUpdate(Progress... values) {
		 super.onProgressUpdate(values);
		 // Only the first value is forwarded; each publishProgress call here passes a single
		 // Progress.
		 if (ourListener != null)
			 ourListener.taskProgressUpdate(values[0]);
	 }
	 
	 public SetupBulkData(Context theContext, SetupBulkDataCompleteListener listener) {
		 ourDB = ExpensesDatabase.getDB(theContext.getApplicationContext());
		 ourListener = listener;
	 }
	
}
