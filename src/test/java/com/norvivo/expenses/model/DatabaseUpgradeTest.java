/*
 * Checks that a version-1 database is raised to DB_VERSION with its rows kept. The version-1
 * database is built by hand, holds only an expenses table with fewer columns, and has no claims
 * table. The upgrade is checked both when the file sits at the app's database path and when it
 * arrives inside a restored backup archive. writeVersion1Database builds the old file.
 * assertUpgradedRows reads both rows through ENTRY_COLUMNS, so every current column must exist
 * after the upgrade.
 */
package com.norvivo.expenses.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** A version-1 database (expenses table before the columns onUpgrade adds) opened by today's app. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY) // the restore's ordered broadcasts, see BackupRestoreJobsTest
public class DatabaseUpgradeTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ExpensesDatabase.getFreshDBConnection(app);
	}

	@Test
	public void version1DatabaseIsUpgradedWithRowsKept() {
		// The open connection is closed before its file is overwritten, so the next connection
		// opens the old-format file.
		ExpensesDatabase.closeCurrentInstance();
		writeVersion1Database(app.getDatabasePath(ExpensesDatabase.DB_NAME));
		// Opening the new connection upgrades the file from version 1.
		SQLiteDatabase db = ExpensesDatabase.getFreshDBConnection(app).getWritableDatabase();
		assertEquals(ExpensesDatabase.DB_VERSION, db.getVersion());
		assertUpgradedRows(db);
		// Each index made by the upgrade must cover the expected column.
		assertEquals("claim_id", indexedColumn(db, "expenses_claim_id_idx"));
		assertEquals("expense_type", indexedColumn(db, "expense_type_idx"));
		// The insert throws if the upgrade did not create the claims table with these columns.
		db.execSQL("INSERT INTO claims (label, status, deleted) VALUES (?, ?, ?)", new Object[] {"Trip", "E", "D"});
	}

	@Test
	public void restoredOlderBackupIsUpgraded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File oldDb = new File(app.getCacheDir(), "old.db");
		writeVersion1Database(oldDb);
		File backup = new File(Environment.getExternalStorageDirectory(), "old.zip");
		ZipArchiveFile zip = new ZipArchiveFile(backup, true);
		zip.copyFileToZip("database", oldDb);
		zip.copyStringToZip("preferences", "{\"lastUsedCurrency\":\"EUR\"}");
		zip.close();
		// A current row that the restore must replace; afterwards only the two old rows remain.
		ExpensesDatabase.getDB(app).getWritableDatabase().execSQL("INSERT INTO expenses (description) VALUES (?)", new Object[] {"Now"});

		Intent restore = new Intent(app, BackupRestoreService.class).putExtra(BackupRestoreService.ACTION_TYPE, BackupRestoreService.RESTORE)
				.putExtra("RESTORE_FILE_LOCATION", Uri.fromFile(backup));
		ServiceController<BackupRestoreService> service = Robolectric.buildService(BackupRestoreService.class, restore).create();
		// Runs the restore on the test thread, then idles to deliver its broadcasts.
		service.get().onHandleIntent(restore);
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();

		assertEquals("EUR", Preferences.getPreferences(app).getString("lastUsedCurrency", null));
		SQLiteDatabase db = ExpensesDatabase.getDB(app).getReadableDatabase();
		assertEquals(ExpensesDatabase.DB_VERSION, db.getVersion());
		assertUpgradedRows(db);
	}

	/** The expenses table of version 1: the CREATE of today less every column onUpgrade adds. */
	private static void writeVersion1Database(File file) {
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE expenses (_id INTEGER PRIMARY KEY, incurred_date INTEGER, description TEXT,"
				+ " currency TEXT, amount INTEGER, image TEXT, category TEXT, account TEXT, status TEXT)");
		// One row with every old column filled and one with only four, so null values must survive
		// the upgrade too.
		db.execSQL("INSERT INTO expenses (incurred_date, description, currency, amount, image, category, account)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] {1000L, "Taxi", "USD", 12500, "Y", "Transport", "ACME"});
		db.execSQL("INSERT INTO expenses (incurred_date, description, currency, amount) VALUES (?, ?, ?, ?)",
				new Object[] {2000L, "Hotel", "EUR", 99000});
		// Version 1 makes the next connection run the upgrade.
		db.setVersion(1);
		db.close();
	}

	private static void assertUpgradedRows(SQLiteDatabase db) {
		// The query fails if any current column is missing.
		try (Cursor c = db.query("expenses", ExpensesDatabase.ENTRY_COLUMNS, null, null, null, null, "_id")) {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals("Taxi", c.getString(c.getColumnIndexOrThrow("description")));
			assertEquals(12500, c.getLong(c.getColumnIndexOrThrow("amount")));
			assertEquals("ACME", c.getString(c.getColumnIndexOrThrow("account")));
			// Columns added by the upgrade read as null on old rows.
			assertTrue(c.isNull(c.getColumnIndexOrThrow("claim_id")));
			assertNull(c.getString(c.getColumnIndexOrThrow("expense_type")));
			c.moveToNext();
			assertEquals("Hotel", c.getString(c.getColumnIndexOrThrow("description")));
		}
	}

	private static String indexedColumn(SQLiteDatabase db, String index) {
		// Returns the first column of the named index; only fixed index names are passed in.
		try (Cursor c = db.rawQuery("PRAGMA index_info(" + index + ")", null)) {
			c.moveToFirst();
			return c.getString(c.getColumnIndexOrThrow("name"));
		}
	}
}
