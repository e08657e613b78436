/*
 * Stores expense entries and the claims they are grouped into in a local SQLite database, and
 * keeps receipt images and attached files as numbered files on external storage beside it. Callers
 * share one helper through the synchronized static accessors, and most instance methods open the
 * database on demand. Expense deletion works in two stages: rows are first marked with a status
 * flag so the undo methods can clear it, and later a purge removes the rows and their files for
 * good. Money and mileage values are stored as whole numbers scaled by a fixed factor, and the
 * static parse helpers convert between that form, BigDecimal and locale text.
 */
package com.norvivo.expenses.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Extends SQLiteOpenHelper, so onCreate and onUpgrade run on the first getReadableDatabase or
 * getWritableDatabase call, not when the object is built.
 */
public class ExpensesDatabase extends SQLiteOpenHelper implements BaseColumns {
	
	public static final String DB_NAME = "expenses.db";
	/**
	 * Raising this number makes the helper call onUpgrade with the old number, so each raise needs
	 * a matching block there.
	 */
	public static final int DB_VERSION = 7;
	
	private static final String TAG = "ExpensesDatabase";
	
	public static final String TABLE_EXPENSES = "expenses";
	public static final String TABLE_CLAIMS = "claims";
	/**
	 * duplicateExpense reads the cursor by position in this array (1 is account, 2 amount, 19
	 * claim id, and so on), so reordering or inserting entries changes which values it copies.
	 */
	public static String[] ENTRY_COLUMNS = {
		ExpensesDatabase._ID,
		ExpensesDatabase.COLUMN_ACCOUNT,
		ExpensesDatabase.COLUMN_AMOUNT,
		ExpensesDatabase.COLUMN_CATEGORY,
		ExpensesDatabase.COLUMN_PAYMENT_TYPE,
		ExpensesDatabase.COLUMN_CURRENCY,
		ExpensesDatabase.COLUMN_DATE, 
		ExpensesDatabase.COLUMN_DESCRIPTION,
		ExpensesDatabase.COLUMN_RECEIPT_IMAGE,
		ExpensesDatabase.COLUMN_NOTE,
		ExpensesDatabase.COLUMN_TAX_AMOUNT,
		ExpensesDatabase.COLUMN_MILEAGE_START,
		ExpensesDatabase.COLUMN_MILEAGE_END,
		ExpensesDatabase.COLUMN_MILEAGE_RATE,
		ExpensesDatabase.COLUMN_MILEAGE_DISTANCE,
		ExpensesDatabase.COLUMN_EXPENSE_TYPE,
		ExpensesDatabase.COLUMN_ATTACHMENT_EXTENSION,
		ExpensesDatabase.COLUMN_ATTACHMENT_PATH,
		ExpensesDatabase.COLUMN_ATTACHMENT_MIME_TYPE,
		ExpensesDatabase.COLUMN_CLAIM_ID
	};
	
	public static final String COLUMN_DATE = "incurred_date";
	public static final String COLUMN_AMOUNT = "amount";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_CURRENCY = "currency";
	public static final String COLUMN_ACCOUNT = "account";
	public static final String COLUMN_RECEIPT_IMAGE = "image";
	public static final String COLUMN_CATEGORY = "category";
	public static final String COLUMN_PAYMENT_TYPE = "payment_type";
	public static final String COLUMN_NOTE = "note";
	public static final String COLUMN_STATUS = "status";
	
	public static final String COLUMN_CLAIM_ID = "claim_id";
	public static final String COLUMN_TAX_AMOUNT = "tax_amount";
	public static final String COLUMN_MILEAGE_START = "mileage_start";
	public static final String COLUMN_MILEAGE_END = "mileage_end";
	public static final String COLUMN_MILEAGE_DISTANCE = "mileage_distance";
	public static final String COLUMN_MILEAGE_RATE = "mileage_rate";
	public static final String COLUMN_EXPENSE_TYPE = "expense_type";
	public static final String COLUMN_ATTACHMENT_EXTENSION = "attachment_extension";
	public static final String COLUMN_ATTACHMENT_PATH = "attachment_path";
	public static final String COLUMN_ATTACHMENT_MIME_TYPE = "attachment_mime_type";
	
	public static final String COLUMN_CLAIM_LABEL = "label";
	public static final String COLUMN_CLAIM_DATE = "export_date";
	public static final String COLUMN_CLAIM_STATUS = "status";
	public static final String COLUMN_CLAIM_DELETED_FLAG = "deleted";


	/**
	 * Stored in the image column. deleteExpenses treats "Y" as a JPEG receipt under the images
	 * tree and "A" as a file under the attachments tree.
	 */
	public static final String RECEIPT_IMAGE_EXISTS = "Y";
	public static final String RECEIPT_IMAGE_NO_RECEIPT = "N";
	public static final String RECEIPT_IMAGE_RECEIPT_AVAILABLE = "P";
	public static final String RECEIPT_IMAGE_FILE_ATTACHED = "A";
	
	
	public static final String EXPENSE_TYPE_MILEAGE = "M";
	/**
	 * Ordinary expenses leave the expense_type column NULL; only mileage rows carry "M".
	 */
	public static final String EXPENSE_TYPE_EXPENSE = null;
	
	public static final String CLAIM_STATUS_NEW = "E";
	public static final String CLAIM_STATUS_SUBMITTED = "S";
	public static final String CLAIM_STATUS_APPROVED = "A";
	public static final String CLAIM_STATUS_PAID = "P";
	
	public static final String CLAIM_DELETED_FLAG = "D";
	/**
	 * A soft-delete marker in the expense status column. undoDeleteExpenses sets the column back
	 * to NULL, and purgePreviouslyDeletedExpenses removes rows still marked this way.
	 */
	public static final String STATUS_DELETED = "D";
	
	//Amount of time to retain deleted expenses before purging from the database
	private static final long DB_PURGE_AGE = 24L * 60L * 60L * 1000L * 180L;
	/**
	 * Two placeholders, bound in order to the deleted status and a cutoff in milliseconds. The age
	 * is measured from the incurred date column, not from when the row was marked deleted.
	 */
	private static final String DB_PURGE_CLAUSE = COLUMN_STATUS +" =? AND " + COLUMN_DATE + " < ?";
	
	/**
	 * Every stored amount is the decimal value times 1000, which matches the three decimal places
	 * of the next constant. For example, 12.345 is stored as 12345.
	 */
	public static final int COLUMN_AMOUNT_PRECISION = 1000;
	public static final int MAX_AMOUNT_DECIMAL_PLACES = 3;
	
	
	/**
	 * Amounts, tax and mileage columns are INTEGER because they hold values scaled by
	 * COLUMN_AMOUNT_PRECISION. This full schema must match the result of running every upgrade
	 * step in onUpgrade on an older file.
	 */
	private static final String DB_CREATE_EXPENSE_SQL = 
		"CREATE TABLE " + TABLE_EXPENSES + " ("
		+ _ID + " INTEGER PRIMARY KEY,"
		+ COLUMN_DATE + " INTEGER,"
		+ COLUMN_DESCRIPTION + " TEXT,"
		+ COLUMN_CURRENCY + " TEXT,"
		+ COLUMN_AMOUNT + " INTEGER,"
		+ COLUMN_TAX_AMOUNT + " INTEGER,"
		+ COLUMN_RECEIPT_IMAGE + " TEXT,"
		+ COLUMN_CATEGORY + " TEXT,"
		+ COLUMN_ACCOUNT + " TEXT,"
		+ COLUMN_PAYMENT_TYPE + " TEXT,"
		+ COLUMN_NOTE + " TEXT,"
		+ COLUMN_STATUS + " TEXT,"
		+ COLUMN_CLAIM_ID + " INTEGER,"
		+ COLUMN_MILEAGE_START + " INTEGER,"
		+ COLUMN_MILEAGE_END + " INTEGER,"
		+ COLUMN_MILEAGE_DISTANCE + " INTEGER,"
		+ COLUMN_MILEAGE_RATE + " INTEGER,"
		+ COLUMN_EXPENSE_TYPE + " TEXT,"
		+ COLUMN_ATTACHMENT_EXTENSION + " TEXT,"
		+ COLUMN_ATTACHMENT_PATH + " TEXT,"
		+ COLUMN_ATTACHMENT_MIME_TYPE + " TEXT,"
		+ "FOREIGN KEY(" + COLUMN_CLAIM_ID + ") REFERENCES " + TABLE_CLAIMS + "(_id));";
	
	private static final String DB_CREATE_CLAIM_SQL = 
		"CREATE TABLE " + TABLE_CLAIMS + " ("
		+ _ID + " INTEGER PRIMARY KEY,"
		+ COLUMN_CLAIM_LABEL + " TEXT,"
		+ COLUMN_CLAIM_DATE + " INTEGER,"
		+ COLUMN_CLAIM_STATUS + " TEXT,"
		+ COLUMN_CLAIM_DELETED_FLAG + " TEXT);";
	
	private static final String DB_CREATE_EXPENSE_CLAIM_IDX_SQL = 
		"CREATE INDEX expenses_claim_id_idx ON " + TABLE_EXPENSES + " (" +
			COLUMN_CLAIM_ID + ");";
	
	private static final String DB_CREATE_EXPENSE_TYPE_IDX_SQL = 
		"CREATE INDEX expense_type_idx ON " + TABLE_EXPENSES + " (" +
			COLUMN_EXPENSE_TYPE + ");";
	
	/**
	 * Each ALTER statement below is named by the schema version it upgrades from and its step
	 * within that version. Each one adds a column that the CREATE statements above already
	 * include.
	 */
	private static final String DB_UPGRADE_VERSION_1_1_SQL = 
		"ALTER TABLE " + TABLE_EXPENSES + 
		" ADD COLUMN " + COLUMN_PAYMENT_TYPE + " TEXT;";
	private static final String DB_UPGRADE_VERSION_1_2_SQL = "ALTER TABLE " + TABLE_EXPENSES + " ADD COLUMN " + COLUMN_NOTE + " TEXT;";
	private static final String DB_UPGRADE_VERSION_2_1_SQL = 
		 "ALTER TABLE " + TABLE_EXPENSES + " ADD COLUMN " + COLUMN_CLAIM_ID + " INTEGER REFERENCES "+ TABLE_CLAIMS + "(_id);";
	private static final String DB_UPGRADE_VERSION_3_1_SQL = 
		"ALTER TABLE " + TABLE_EXPENSES + " ADD COLUMN " + COLUMN_TAX_AMOUNT + " INTEGER;";
	private static final String DB_UPGRADE_VERSION_4_1_SQL = 
		"ALTER TABLE " + TABLE_EXPENSES + " ADD COLUMN " + COLUMN_MILEAGE_START + " INTEGER;";
	private static final String DB_UPGRADE_VERSION_4_2_SQL = 
		"ALTER TABLE " + TABLE_EXPENSES + " ADD COLUMN " + COLUMN_MILEAGE_END + " INTEGER;";
	private static final String DB_UPGRADE_VERSION_4_3_SQL = 
		"ALTER TABLE " + TABLE_EXPENSES + " ADD COLUMN " + COLUMN_MILEAGE_DISTANCE + " INTEGER;";
	private static final String DB_UPGRADE_VERSION_4_4_SQL = 
		"ALTER TABLE " + TABLE_EXPENSES + " ADD COLUMN " + COLUMN_MILEAGE_RATE + " INTEGER;";
	private static final String DB_UPGRADE_VERSION_4_5_SQL = 
		"ALTER TABLE " + TABLE_EXPENSES + " ADD COLUMN " + COLUMN_EXPENSE_TYPE + " TEXT;";
	private static final String DB_UPGRADE_VERSION_5_1_SQL = 
		"ALTER TABLE " + TABLE_EXPENSES + " ADD COLUMN " + COLUMN_ATTACHMENT_EXTENSION + " TEXT;";
	private static final String DB_UPGRADE_VERSION_5_2_SQL = 
		"ALTER TABLE " + TABLE_EXPENSES + " ADD COLUMN " + COLUMN_ATTACHMENT_PATH + " TEXT;";
	private static final String DB_UPGRADE_VERSION_5_3_SQL = 
		"ALTER TABLE " + TABLE_EXPENSES + " ADD COLUMN " + COLUMN_ATTACHMENT_MIME_TYPE + " TEXT;";
	private static final String DB_UPGRADE_VERSION_6_1_SQL = 
		"ALTER TABLE " + TABLE_CLAIMS + " ADD COLUMN " + COLUMN_CLAIM_DELETED_FLAG + " TEXT;";
	

	/**
	 * The single shared helper handed out by getDB. Guarded by the class lock through the
	 * synchronized static methods.
	 */
	private static ExpensesDatabase dbInstance;
	
	/**
	 * Returns the database instance for application use.
	 */
	public synchronized static ExpensesDatabase getDB(Context context) {
		if (dbInstance == null) {
			dbInstance = new ExpensesDatabase(context.getApplicationContext());
		}
		
		return dbInstance;
	}
	
	/**
	 * Closes the shared helper and replaces it with a new one, so any caller still holding the old
	 * reference is left with a closed helper.
	 */
	public synchronized static ExpensesDatabase getFreshDBConnection(Context context) {
		if (dbInstance != null) {
			dbInstance.close();
		}
		dbInstance = new ExpensesDatabase(context.getApplicationContext());
		return dbInstance;
	}

	/**
	 * Closes the helper but keeps the reference, so a later getDB returns this same object rather
	 * than a new one.
	 */
	public synchronized static void closeCurrentInstance() {
		if (dbInstance != null) {
			dbInstance.close();
		}
	}
	
	/**
	 * Parses locale text and scales it for storage. "12.345" becomes 12345. longValue drops extra
	 * digits rather than rounding, so "1.2345" becomes 1234. Text that cannot be parsed becomes 0.
	 */
	public static long ParseStringToDBNumber(String numberString) {
		BigDecimal retVal = ParseStringToNumber(numberString);
		retVal = retVal.multiply(new BigDecimal(ExpensesDatabase.COLUMN_AMOUNT_PRECISION));
		return retVal.longValue();
	}
	
	/**
	 * Tries the device locale first, then US formatting. DecimalFormat.parse reads only a leading
	 * number and ignores trailing text, so "12abc" gives 12. Only a string with no readable
	 * leading number reaches the final fallback of zero.
	 */
	public static BigDecimal ParseStringToNumber(String numberString) {
		NumberFormat localeFormat = NumberFormat.getInstance();
		DecimalFormat format;
		try {
			// NumberFormat.getInstance is not promised to return a DecimalFormat. A failed cast
			// drops to the US format, which is used here because setParseBigDecimal exists only on
			// DecimalFormat.
			format = (DecimalFormat)localeFormat;
			Log.d(TAG,"Created native DecimalFormat for current locale");
		} catch (ClassCastException e) {
			Log.d(TAG,"Unable to create DecimalFormat for current locale, falling back to US");
			format = (DecimalFormat)NumberFormat.getInstance(Locale.US);
		}
		// Parsing straight to BigDecimal avoids binary double rounding, so "0.1" stays exactly 0.1
		// before it is scaled.
		format.setParseBigDecimal(true);
		//Use the locale specific format to parse into a BigDecimal that we can then store
		try {
			BigDecimal value = (BigDecimal)format.parse(numberString);
			Log.d(TAG,"Parsed value " + numberString + " into BigDecimal of " + value);
			return value;
		} catch (ParseException e) {
			//Parsing failed, so attempt US as well - there
			//may be a locale that isn't showing a dot at all.
			DecimalFormat usFormat = (DecimalFormat)NumberFormat.getInstance(Locale.US);
			usFormat.setParseBigDecimal(true);
			try {
				BigDecimal value = (BigDecimal)usFormat.parse(numberString);
				Log.d(TAG,"Parsed value " + numberString + " into BigDecimal of " + value);
				return value;
			} catch (ParseException e2) {
				//We tried but we ain't doin no more!
				return new BigDecimal(0);
			}
		}
	}
	
	/**
	 * Dividing by 1000 always ends in a finite decimal, so the exact BigDecimal divide does not
	 * throw. 12345 becomes 12.345, which is then formatted for the device locale, grouping
	 * separators included.
	 */
	public static String ParseDBNumberToAmount(long dbAmount) {
		BigDecimal value = new BigDecimal(dbAmount);
		value = value.divide(new BigDecimal(ExpensesDatabase.COLUMN_AMOUNT_PRECISION));
		return NumberFormat.getInstance().format(value);
	}
	
	/**
	 * 1234567 becomes 1234.567 and is formatted as "1,234.567" before the commas are removed,
	 * giving "1234.567".
	 */
	public static String ParseDBNumberToAmountUS(long dbAmount) {
		BigDecimal value = new BigDecimal(dbAmount);
		value = value.divide(new BigDecimal(ExpensesDatabase.COLUMN_AMOUNT_PRECISION));
		//We strip out any "," as parsing to a number later will choke on them
		return NumberFormat.getInstance(Locale.US).format(value).replaceAll(",", "");
	}
	
	public static BigDecimal ParseDBNumberToDecimal(long dbAmount) {
		BigDecimal value = new BigDecimal(dbAmount);
		value = value.divide(new BigDecimal(ExpensesDatabase.COLUMN_AMOUNT_PRECISION));
		return value;
	}
	
	/**
	 * The inverse of ParseDBNumberToDecimal. Like ParseStringToDBNumber, it truncates any digits
	 * past the third decimal place.
	 */
	public static long ParseDecimalToDBNumber(BigDecimal amount) {
		amount = amount.multiply(new BigDecimal(ExpensesDatabase.COLUMN_AMOUNT_PRECISION));
		return amount.longValue();
	}

	/**
	 * Set only by onCreate on this instance. It stays false until the database is first opened,
	 * and false for a file that already existed.
	 */
	private boolean createdDatabase = false;
	
	private ExpensesDatabase(Context context) {
		super(context,DB_NAME,null,DB_VERSION);
	}
	
	/**
	 * Uses the given file name with the same schema version, so the same create and upgrade steps
	 * apply to that file.
	 */
	public ExpensesDatabase(String databaseName, Context context) {
		super(context,databaseName,null,DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Together these four statements give a new file the full current schema, so onUpgrade
		// never runs for it.
		db.execSQL(DB_CREATE_CLAIM_SQL);
		db.execSQL(DB_CREATE_EXPENSE_SQL);
		db.execSQL(DB_CREATE_EXPENSE_CLAIM_IDX_SQL);
		db.execSQL(DB_CREATE_EXPENSE_TYPE_IDX_SQL);

		createdDatabase = true;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "Database upgrade required.");
		// These blocks are cumulative, not exclusive. A version 1 database runs every block in
		// order but the last. A new schema step needs both a further "oldVersion <" block with a
		// higher DB_VERSION and the same change in the CREATE statements used by onCreate.
		if (oldVersion < 2) {
			Log.d(TAG, "Upgrading from version 1.");
			//Upgrade from version 1 -> version 2, done by adding payment_type and note columns
			db.execSQL(DB_UPGRADE_VERSION_1_1_SQL);
			db.execSQL(DB_UPGRADE_VERSION_1_2_SQL);
		}
		if (oldVersion < 3) {
			Log.d(TAG, "Upgrading from version 2.");
			db.execSQL(DB_CREATE_CLAIM_SQL);
			db.execSQL(DB_UPGRADE_VERSION_2_1_SQL);
			db.execSQL(DB_CREATE_EXPENSE_CLAIM_IDX_SQL);
		}
		if (oldVersion < 4) {
			Log.d(TAG,"upgrading from version 3.");
			db.execSQL(DB_UPGRADE_VERSION_3_1_SQL);
		}
		if (oldVersion < 5) {
			Log.d(TAG,"upgrading from version 4.");
			db.execSQL(DB_UPGRADE_VERSION_4_1_SQL);
			db.execSQL(DB_UPGRADE_VERSION_4_2_SQL);
			db.execSQL(DB_UPGRADE_VERSION_4_3_SQL);
			db.execSQL(DB_UPGRADE_VERSION_4_4_SQL);
			db.execSQL(DB_UPGRADE_VERSION_4_5_SQL);
			db.execSQL(DB_CREATE_EXPENSE_TYPE_IDX_SQL);
		}
		if (oldVersion < 6) {
			Log.d(TAG,"upgrading from version 5.");
			db.execSQL(DB_UPGRADE_VERSION_5_1_SQL);
			db.execSQL(DB_UPGRADE_VERSION_5_2_SQL);
			db.execSQL(DB_UPGRADE_VERSION_5_3_SQL);
		}
		// A claims table created by the version 2 step above already has the deleted column.
		if (oldVersion >= 3 && oldVersion < 7) {
			Log.d(TAG,"upgrading from version 6.");
			db.execSQL(DB_UPGRADE_VERSION_6_1_SQL);
		}
	}

	/**
	 * Returns true if this instance created the database for the first time.
	 */
	public boolean getDidCreateDatabase() {
		// Only meaningful after the database has been opened through this instance.
		return createdDatabase;
	}

	/**
	 * Works on the handle passed in rather than opening one, so it can run inside a transaction
	 * that the caller already holds.
	 */
	public static void assignExpenseToClaim(SQLiteDatabase db, long id, long claimID) {
		String whereClause = _ID + "=?";
		String[] queryArg = {Long.toString(id)};
		ContentValues values = new ContentValues();
		values.put(COLUMN_CLAIM_ID, claimID);
		db.update(TABLE_EXPENSES, values, whereClause, queryArg);
	}
	
	/**
	 * Returns the number of rows updated. Every row matching the filter is moved, including rows
	 * already linked to another claim.
	 */
	public int assignExpensesToClaim(ExpenseFilter filter, long claimID) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_CLAIM_ID, claimID);
		SQLiteDatabase database = getWritableDatabase();
		return database.update(
				TABLE_EXPENSES,
				values, 
				filter.getSQLWhere(),
				filter.getSQLArgs()
		);		
	}
	
	/**
	 * A soft delete: the row stays, with its status set to deleted. The image and attachment files
	 * are removed from storage right away. If either delete succeeds, the image column is cleared,
	 * so undoing the delete restores the row without its file marker.
	 */
	public void deleteExpense(long id) {
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = _ID + "=?";
		String[] queryArg = {Long.toString(id)};
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS, STATUS_DELETED);
		if (purgeExpenseReceiptImage(id)) {
			values.putNull(COLUMN_RECEIPT_IMAGE);
		}
		// Returns null when no row has this ID. Otherwise it returns a path built from the stored
		// extension, which delete simply fails on if no file is there.
		File attachment = getExpenseAttachmentFromDB(id);
		if ((attachment != null) && attachment.delete()) {
			values.putNull(COLUMN_RECEIPT_IMAGE);
		}
		db.update(TABLE_EXPENSES, values, whereClause, queryArg);
	}
	
	/**
	 * Counts every row, including soft-deleted ones that have not yet been purged.
	 */
	public int getTotalNumberOfRecords() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor count = db.rawQuery("SELECT COUNT(*) FROM "+ TABLE_EXPENSES +";", null);
		count.moveToNext();
		int totalRecords = count.getInt(0);
		count.close();
		return totalRecords;
	}
	
	/**
	 * Same as the single-argument form, but the caller passes the attachment file instead of
	 * having it looked up from the row.
	 */
	public void deleteExpense(long id, File receiptImage ) {
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = _ID + "=?";
		String[] queryArg = {Long.toString(id)};
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS, STATUS_DELETED);
		if (purgeExpenseReceiptImage(id)) {
			values.putNull(COLUMN_RECEIPT_IMAGE);
		}
		if (receiptImage != null && receiptImage.delete()) {
			values.putNull(COLUMN_RECEIPT_IMAGE);
		}
		db.update(TABLE_EXPENSES, values, whereClause, queryArg);
	}
	
	public void purgePreviouslyDeletedExpenses() {
		//This method will permanently remove deleted expenses that are greater than a defined age.
		SQLiteDatabase db = getWritableDatabase();
		// For example, with the current time T, rows marked deleted whose incurred date is earlier
		// than T minus 15,552,000,000 ms are removed for good.
		String[] queryArg = {STATUS_DELETED, Long.toString(System.currentTimeMillis() - DB_PURGE_AGE)};
		db.delete(TABLE_EXPENSES, DB_PURGE_CLAUSE, queryArg);
	}
	
	/**
	 * Soft-deletes every row matching the filter and returns all of their IDs, so the caller can
	 * later undo the delete by those IDs.
	 */
	public long[] deleteExpenses(ExpenseFilter filter, boolean deleteImages) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		long[] deletedIDs;
		long[] imageIDs;
		long[] attachmentIDs;
		String[] attachmentExts;
		int imageIDPos = 0;
		int attachmentPos = 0;
		
		try {
			String[] columns = {ExpensesDatabase._ID, ExpensesDatabase.COLUMN_RECEIPT_IMAGE, COLUMN_ATTACHMENT_EXTENSION};
			Cursor cursor = db.query(false, TABLE_EXPENSES, columns, filter.getSQLWhere(), filter.getSQLArgs(), null, null, null, null);
			deletedIDs = new long[cursor.getCount()];
			// The arrays are sized for the worst case. imageIDPos and attachmentPos record how
			// many entries are actually filled and bound the deletion loops below.
			imageIDs = new long[deletedIDs.length]; //A new datastructure that we will copy only those with receipts to.
			attachmentIDs = new long[deletedIDs.length]; //A new datastructure that we will copy only those with attachments to.
			attachmentExts = new String[deletedIDs.length];
			int deletedIDPos = 0;
			while (cursor.moveToNext()) {
				deletedIDs[deletedIDPos++] = cursor.getLong(0);
				String imagePresent = cursor.getString(1);
				if (imagePresent != null && imagePresent.equals(RECEIPT_IMAGE_EXISTS)) {
					imageIDs[imageIDPos++] = cursor.getLong(0);					
				} else if (imagePresent != null && imagePresent.equals(RECEIPT_IMAGE_FILE_ATTACHED)) {
					attachmentIDs[attachmentPos] = cursor.getLong(0);
					attachmentExts[attachmentPos++] = cursor.getString(2);
				}
			}
			cursor.close();
			
			ContentValues values = new ContentValues();
			values.put(COLUMN_STATUS, STATUS_DELETED);
			
			// With deleteImages, the image column is cleared inside the transaction, so undoing
			// the delete brings the rows back without any file marker.
			if (deleteImages) {
				values.putNull(COLUMN_RECEIPT_IMAGE);				
				
			}
			
			// The update reuses the filter rather than the collected IDs. Both run in the same
			// transaction, so they cover the same rows.
			db.update(TABLE_EXPENSES, values, filter.getSQLWhere(), filter.getSQLArgs());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		//We do the actual image deletion outside of the transaction - it speeds things up, and worst case 
		//is left behind a filename without an expense entry.
		if (deleteImages) {
			for (int i = 0; i < imageIDPos; i++) {
				purgeExpenseReceiptImage(imageIDs[i]);
			}
			for (int i = 0; i < attachmentPos; i++) {
				purgeExpenseReceiptAttachment(attachmentIDs[i], attachmentExts[i]);
			}
		}
		return deletedIDs;
	}
	
	/**
	 * A hard delete. The attachment lookup reads the extension from the row, so it has to come
	 * before the row is removed.
	 */
	public void purgeExpense(long expenseID) {
		purgeExpenseReceiptImage(expenseID);
		File attachment = getExpenseAttachmentFromDB(expenseID);
		if (attachment != null) {
			attachment.delete();
		}
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = _ID + "=?";
		String[] queryArg = {Long.toString(expenseID)};
		db.delete(TABLE_EXPENSES, whereClause, queryArg);
	}
	
	public void purgeExpense(long expenseID, File attachment) {
		purgeExpenseReceiptImage(expenseID);
		attachment.delete();
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = _ID + "=?";
		String[] queryArg = {Long.toString(expenseID)};
		db.delete(TABLE_EXPENSES, whereClause, queryArg);
	}

	/**
	 * With suppressUndo, each matching claim's expenses are soft-deleted with their files removed,
	 * the claim row is deleted, and null is returned. Otherwise claims are only flagged deleted
	 * and their IDs are returned for undoClaims.
	 */
	public long[] deleteExpenseClaims(ClaimFilter filter, boolean suppressUndo) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			String[] columns = {ExpensesDatabase._ID};
			boolean DISTINCT = false;
			String groupBy = null;
			Cursor cursor = db.query(DISTINCT, TABLE_CLAIMS, columns, filter.getSQLWhere(), filter.getSQLArgs(), groupBy, null, null, null);
			int count = cursor.getCount();
			long[] deletedIDs = new long[count];
			int arrayPos = 0;
			while (cursor.moveToNext()) {
				if (suppressUndo) {
					//We have to force the deletion of expenses, but only for the claims
					//we are deleting!
					ExpenseFilter eFilter = new ExpenseFilter(null, null);
					long id = cursor.getLong(0);
					eFilter.setClaimID(id);
					// deleteExpenses opens its own transaction on the same connection. SQLite on
					// Android nests it inside this one, so it commits only when this transaction
					// does.
					deleteExpenses(eFilter, true);
					String whereClause = _ID + "=?";
					String[] queryArg = {Long.toString(id)};
					db.delete(TABLE_CLAIMS, whereClause, queryArg);
					//We are using the "real" delete of expenses
					//We also make sure we physically delete the claims
				} else {
					deletedIDs[arrayPos++] = cursor.getLong(0);
				}
			}
			cursor.close();
			if (!suppressUndo) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_CLAIM_DELETED_FLAG, CLAIM_DELETED_FLAG);
				db.update(TABLE_CLAIMS, values, filter.getSQLWhere(), filter.getSQLArgs());
			}
			db.setTransactionSuccessful();
			if (suppressUndo) {
				return null;
			} else {
				return deletedIDs;
			}
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Clears only the claim deleted flag. Expenses that were soft-deleted with the claim keep
	 * their own status.
	 */
	public void undoDeleteClaims(ClaimFilter filter) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.putNull(COLUMN_CLAIM_DELETED_FLAG);
		Log.d(TAG,"Undoing delete for filter: " + filter.toString());
		db.update(TABLE_CLAIMS, values, filter.getSQLWhere(), filter.getSQLArgs());
	}
	
	
	/**
	 * Without suppressUndo, the Bundle maps each claim ID string to the expense IDs it held, plus
	 * "claimIDs" for all claims. For example, claim 7 holding expenses 3 and 5 gives "7" → [3, 5]
	 * and "claimIDs" → [7]. With suppressUndo, claims are deleted outright and null is returned.
	 */
	public Bundle moveExpensesFromClaimToUnclaimed(ClaimFilter filter, boolean suppressUndo) {
		//Find all the expenses linked to this claim and un set their claim ID.
		
		SQLiteDatabase db = getWritableDatabase();
		Bundle retVal = new Bundle();
		
		long[] deletedClaims = null;
		try {
			db.beginTransaction();
			
			String[] columns ={ExpensesDatabase._ID};
			boolean DISTINCT = false;
			String groupBy = null;
			
			Cursor cursor = db.query(DISTINCT, TABLE_CLAIMS, columns, filter.getSQLWhere(), filter.getSQLArgs(), groupBy, null, null, null);
			deletedClaims = new long[cursor.getCount()];
			int arrayPos = 0;
			while (cursor.moveToNext()) {
				long claim_id = cursor.getLong(0);
				String[] queryArgs = {Long.toString(claim_id)};
				if (suppressUndo) {
					//Disconnect the expenses from the claims
					ContentValues values = new ContentValues();
					values.putNull(COLUMN_CLAIM_ID);
					db.update(TABLE_EXPENSES,values,COLUMN_CLAIM_ID + "=?",queryArgs);
					//Now delete the claim
					String whereClause = _ID + "=?";
					String[] queryArg = {Long.toString(claim_id)};
					db.delete(TABLE_CLAIMS, whereClause, queryArg);
				} else {
					deletedClaims[arrayPos++] = claim_id;
					//Now we need to get the actual expenses that this claim is attached to
					
					
					Cursor expenseCursor = db.query(TABLE_EXPENSES,columns,COLUMN_CLAIM_ID+"=?",queryArgs,null,null,null);
					long[] expenses_in_claim = new long[expenseCursor.getCount()];
					
					int expense_arrayPos = 0;
					while (expenseCursor.moveToNext()) {
						long expenseID = expenseCursor.getLong(0);
						expenses_in_claim[expense_arrayPos++] = expenseID;
					}
					
					expenseCursor.close();
					retVal.putLongArray(Long.toString(claim_id), expenses_in_claim);
					//Disconnect the expenses from the claims
					ContentValues unclaimedValues = new ContentValues();
					unclaimedValues.putNull(COLUMN_CLAIM_ID);
					db.update(TABLE_EXPENSES,unclaimedValues,COLUMN_CLAIM_ID + "=?",queryArgs);
					//Set a flag that the claim has been deleted
					ContentValues values = new ContentValues();
					values.put(COLUMN_CLAIM_DELETED_FLAG, CLAIM_DELETED_FLAG);
					db.update(TABLE_CLAIMS,values,"_id=?",queryArgs);
				}
			}
			cursor.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (suppressUndo) {
			return null;
		} else {
			retVal.putLongArray("claimIDs", deletedClaims);
			return retVal;
		}
	}
	
	/**
	 * Returns the affected IDs before their claim links are cleared, so the caller can relink them
	 * later with assignExpenseToClaim.
	 */
	public long[] moveExpensesFromClaimToUnclaimed(ExpenseFilter filter) {
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = {ExpensesDatabase._ID};
		Cursor cursor;
		long[] unclaimedIDs = null;
		try {
			db.beginTransaction();
			boolean DISTINCT = false;
			String groupBy = null;
			cursor = db.query(DISTINCT, TABLE_EXPENSES, columns, filter.getSQLWhere(), filter.getSQLArgs(), groupBy, null, null, null);
			unclaimedIDs = new long[cursor.getCount()];
			int arrayPos = 0;
			while (cursor.moveToNext()) {
				unclaimedIDs[arrayPos++] = cursor.getLong(0);
			}
			cursor.close();
			ContentValues values = new ContentValues();
			values.putNull(COLUMN_CLAIM_ID);
			db.update(TABLE_EXPENSES, values, filter.getSQLWhere(), filter.getSQLArgs());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return unclaimedIDs;
	}
	
	public void moveExpenseFromClaimToUnclaimed(long expenseID) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.putNull(COLUMN_CLAIM_ID);
		db.update(TABLE_EXPENSES, values, _ID+"=?", new String[] {Long.toString(expenseID)});
	}
	
	public void setExpenseClaimStatus(long claimID, String status) {
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = _ID + "=?";
		String[] queryArg = {Long.toString(claimID)};
		ContentValues values = new ContentValues();
		values.put(COLUMN_CLAIM_STATUS, status);
		db.update(TABLE_CLAIMS, values, whereClause, queryArg);
	}
	
	public void setExpenseClaimLabel(long claimID, String label) {
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = _ID + "=?";
		String[] queryArg = {Long.toString(claimID)};
		ContentValues values = new ContentValues();
		// An empty or null label is stored as NULL, so there is a single form for "no label".
		if (label == null || label.length() == 0) {
			values.putNull(COLUMN_CLAIM_LABEL);
		} else {
			values.put(COLUMN_CLAIM_LABEL, label);
		}
		db.update(TABLE_CLAIMS, values, whereClause, queryArg);		
	}
	
	/**
	 * Records the current time as the export date and starts the claim in the new status. Returns
	 * the row ID, or -1 if SQLite rejects the insert.
	 */
	public static long createClaim(SQLiteDatabase db, String label) {
		long dateMS = new GregorianCalendar().getTime().getTime();
		ContentValues values = new ContentValues();
		values.put(COLUMN_CLAIM_DATE,dateMS);
		values.put(COLUMN_CLAIM_LABEL, label);
		values.put(COLUMN_CLAIM_STATUS, CLAIM_STATUS_NEW);
		long id = db.insert(TABLE_CLAIMS, null, values);
		return id;
	}
	
	/**
	 * Returns the path whether or not the file exists. Files are bucketed by id/100: ID 1234 maps
	 * to images/12/1234.jpg, and IDs 0 to 99 share folder "0". With ensureDirExists, a .nomedia
	 * file is also made, which tells the Android media scanner to skip the folder.
	 */
	public static File getImageFile(long id, boolean ensureDirExists) {
		File ecDir = new File(Environment.getExternalStorageDirectory(), "ExpenseClam");
		File nomediaDir = new File(ecDir, "images");
		String subDirName = Long.toString(id/100L);
		File imageDir = new File(nomediaDir, subDirName);
		if (ensureDirExists) {
			imageDir.mkdirs();
			File nomedia = new File(imageDir, ".nomedia");
			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					Log.e(TAG, "IOException creating the nomedia directory.");
				}
			}
		}
		return new File(imageDir, Long.toString(id)+".jpg");
	}
	
	/**
	 * Uses the same bucketing as getImageFile, under attachments. For example, ID 250 with "pdf"
	 * gives attachments/2/250.pdf. A null extension leaves the name as just the ID.
	 */
	public static File getReceiptAttachmentFile(long id, String extension, boolean ensureDirExists) {
		File ecDir = new File(Environment.getExternalStorageDirectory(), "ExpenseClam");
		File nomediaDir = new File(ecDir, "attachments");
		String subDirName = Long.toString(id/100L);
		File attachmentDir = new File(nomediaDir, subDirName);
		if (ensureDirExists) {
			attachmentDir.mkdirs();
			File nomedia = new File(attachmentDir, ".nomedia");
			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					Log.e(TAG, "IOException creating the nomedia directory.");
				}
			}
		}
		String extSuffix = "";
		if (extension != null) {
			extSuffix = "." + extension;
		}
		return new File(attachmentDir, Long.toString(id)+extSuffix);		
	}
	
	
	/**
	 * True only when a file was present and removed. deleteExpense relies on this to decide
	 * whether to clear the image column.
	 */
	public static boolean purgeExpenseReceiptImage(long id) {
		File imageFile = getImageFile(id, false);
		boolean success = imageFile.delete();
		return success;
	}
	
	public File getExpenseAttachmentFromDB(long id) {
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = {ExpensesDatabase.COLUMN_ATTACHMENT_EXTENSION};
		boolean DISTINCT = false;
		String groupBy = null;
		String selectClause = _ID + "=?";
		String[] selectElements = {Long.toString(id)};
		Cursor cursor = db.query(DISTINCT, TABLE_EXPENSES, columns, selectClause, selectElements, groupBy, null, null, null);
		// Zero rows, meaning the ID is unknown, gives null rather than a path.
		if (cursor.getCount() != 1) {
			Log.e(TAG,"getExpenseAttachmentFromDB could not find a DB record for ID " + Long.toString(id));
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		String extension = cursor.getString(0);
		cursor.close();
		File attachment = getReceiptAttachmentFile(id, extension, false);
		Log.d(TAG,"Found attachment file: " + attachment.getAbsolutePath());
		return attachment;
	}
	
	public static boolean purgeExpenseReceiptAttachment(long id, String extension) {
		File attachmentFile = getReceiptAttachmentFile(id, extension, false);
		boolean success = attachmentFile.delete();
		return success;
	}
	
	/**
	 * Removes the whole images tree, including the folders and .nomedia files, for every expense.
	 */
	public static void purgeAllExpenseReceiptImages() {
		File ecDir = new File(Environment.getExternalStorageDirectory(), "ExpenseClam");
		File nomediaDir = new File(ecDir, "images");
		purgeFilesInDir(nomediaDir);
	}
	
	public static void purgeAllExpenseReceiptAttachments() {
		File ecDir = new File(Environment.getExternalStorageDirectory(), "ExpenseClam");
		File nomediaDir = new File(ecDir, "attachments");
		purgeFilesInDir(nomediaDir);
	}

	/**
	 * Walks the tree without recursion, using the list as a stack. A folder is deleted only once a
	 * pass finds no subfolders. For example, with images/ holding 0/ and 1/: folder 1 is popped,
	 * its files are deleted, then the folder itself; 0 follows the same way; and images is
	 * revisited last, now empty.
	 */
	private static void purgeFilesInDir(File sDir) {
		if (!sDir.exists()) {
			return;
		}
		//Delete all subfiles first, then the directory
		ArrayList<File> filesToDelete = new ArrayList<File>(10);
		filesToDelete.add(sDir);
		while (filesToDelete.size() > 0) {
			File dirToCheck = filesToDelete.remove(filesToDelete.size()-1);
			File[] filesToCheck = dirToCheck.listFiles();
			boolean onlyDirs = true;
			// listFiles returns null on an I/O error or for a non-folder. onlyDirs then stays
			// true, so a single delete is tried on that path.
			if (filesToCheck != null) {
				for (int i = 0; i < filesToCheck.length; i++) {
					File fileToCheck = filesToCheck[i];
					if (fileToCheck.isDirectory()) {
						filesToDelete.add(fileToCheck);
						onlyDirs = false;
					} else {
						fileToCheck.delete();
					}
				}
			} else {
				Log.d(TAG, "Error processing: " + dirToCheck.toString());
			}
			if (onlyDirs) {
				dirToCheck.delete();
			} else {
				//add back to the start of the array for later processing
				filesToDelete.add(0, dirToCheck);
			}
		}
	}

	/**
	 * Reinserts a copy of an expense as a new row and returns the new ID, or -1 if the source row
	 * is not found. Status, receipt and attachment columns are not copied, so the copy is neither
	 * deleted nor linked to files.
	 */
	public long duplicateExpense(long removedExpenseID) {
		String[] queryArgs = {Long.toString(removedExpenseID)};
		SQLiteDatabase db = getWritableDatabase();
		Cursor removedExpense = db.query(TABLE_EXPENSES, ENTRY_COLUMNS, _ID+"=?",queryArgs, null, null, null);
		if (removedExpense.getCount() != 1) {
			Log.e(TAG, "Error retrieving expense ID: " + queryArgs[0]);
			removedExpense.close();
			return -1;
		}
		
		removedExpense.moveToFirst();
		ContentValues values = new ContentValues();
		
		values.put(COLUMN_ACCOUNT, removedExpense.getString(1));
		values.put(COLUMN_NOTE, removedExpense.getString(9));
		values.put(COLUMN_CATEGORY, removedExpense.getString(3));
		values.put(COLUMN_PAYMENT_TYPE, removedExpense.getString(4));
		values.put(COLUMN_CURRENCY, removedExpense.getString(5));
		// getLong reads a NULL column as 0, so a missing tax or mileage value is copied as 0
		// rather than NULL.
		values.put(COLUMN_AMOUNT, removedExpense.getLong(2));
		values.put(COLUMN_TAX_AMOUNT, removedExpense.getLong(10));
		values.put(COLUMN_MILEAGE_START, removedExpense.getLong(11));
		values.put(COLUMN_MILEAGE_END, removedExpense.getLong(12));
		values.put(COLUMN_MILEAGE_RATE, removedExpense.getLong(13));
		values.put(COLUMN_MILEAGE_DISTANCE, removedExpense.getLong(14));
		//We don't need to deal with extension, path or mime type, as this duplicated entry is only good while in the undo screen
		values.put(COLUMN_EXPENSE_TYPE, removedExpense.getString(15));
		values.put(COLUMN_DESCRIPTION, removedExpense.getString(7));
		
		//Set the date to the start of today
		GregorianCalendar newDate = new GregorianCalendar();
		newDate.set(GregorianCalendar.HOUR_OF_DAY, 0);
		newDate.set(GregorianCalendar.MINUTE, 0);
		newDate.set(GregorianCalendar.SECOND, 0);
		newDate.set(GregorianCalendar.MILLISECOND, 0);
		values.put(COLUMN_DATE, newDate.getTime().getTime());
		// A NULL claim ID also reads as 0, so 0 is turned back into NULL here to keep the copy
		// unclaimed instead of linked to claim 0.
		if (removedExpense.getLong(19) == 0) {
			values.putNull(COLUMN_CLAIM_ID);
		} else {
			values.put(COLUMN_CLAIM_ID, removedExpense.getLong(19));
		}
		long duplicateID = db.insert(TABLE_EXPENSES, null,values);
		Log.d(TAG, "Expense duplication for "+ removedExpenseID + " completed.  New ID: " + duplicateID);
		removedExpense.close();
		return duplicateID;
	}

	public void deleteDuplicatedExpenses(ExpenseFilter duplicateFilter) {
		SQLiteDatabase db = getWritableDatabase();
		// A hard delete of every row matching the filter, with no status check and no file
		// removal.
		db.delete(TABLE_EXPENSES, duplicateFilter.getSQLWhere(), duplicateFilter.getSQLArgs());
	}

	/**
	 * Sets the status column back to NULL for matching rows, which is the normal state of an
	 * expense that has not been deleted. Files already removed by the delete methods are not
	 * brought back.
	 */
	public void undoDeleteExpenses(ExpenseFilter filter) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.putNull(COLUMN_STATUS);
		Log.d(TAG,"Undoing delete for filter: " + filter.toString());
		db.update(TABLE_EXPENSES, values, filter.getSQLWhere(), filter.getSQLArgs());
	}
	
}
