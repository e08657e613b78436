/*
 * Checks what the expense export writes: a UTF-8 CSV with a byte order mark, one quoted row per
 * exported expense and then a totals block, or a zip that holds that CSV plus the receipt files.
 * Each test inserts rows straight into a fresh database through add. It then runs the export task
 * through export and reads back what the task left in exportDir. setUp has to run before each test
 * so that the database and FileProvider's cached roots start empty.
 */
package com.norvivo.expenses;

import static org.junit.Assert.*;

import android.content.*;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.*;
import android.support.v4.content.FileProvider;

import com.norvivo.expenses.model.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.zip.*;

/** ExpensesExport: the CSV rows and totals, and the zip that replaces the CSV when receipts exist. */
@RunWith(RobolectricTestRunner.class)
public class ExportRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private SQLiteDatabase db;
	/**
	 * Folder the export is expected to write into; both tests read their results from here.
	 */
	private final File exportDir = new File(Environment.getExternalStorageDirectory(), "ExpenseClam/export");
	/**
	 * Fixed local time. The rows add 1 to 3 ms to it, so every row falls on the same day, which
	 * the CSV date column and the zip entry names both print.
	 */
	private final long day = new GregorianCalendar(2024, Calendar.MARCH, 5, 9, 0).getTimeInMillis();

	@Before
	public void setUp() {
		// A new database per test keeps rows from the other test out of the export; the writable
		// handle is kept for the direct inserts in add.
		db = ExpensesDatabase.getFreshDBConnection(context).getWritableDatabase();
		// FileProvider keeps its path roots in the static sCache; clearing it stops roots built in
		// an earlier test from being reused.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	/**
	 * Inserts an expense with the given date, description and image code, in USD with amount 1000,
	 * and returns the new row id. The varargs then override or add columns, because
	 * ContentValues.put replaces a key already set.
	 */
	private long add(long date, String description, String image, Object... more) {
		ContentValues v = new ContentValues();
		v.put("incurred_date", date);
		v.put("description", description);
		v.put("currency", "USD");
		v.put("amount", 1000);
		v.put("image", image);
		// more must alternate column name and value, and every value is stored in its string form,
		// so 1234500 goes in as "1234500".
		for (int i = 0; i < more.length; i += 2) v.put((String) more[i], String.valueOf(more[i + 1]));
		return db.insert("expenses", null, v);
	}

	/**
	 * Runs the export over unclaimed expenses and waits at most 10 seconds for the result Bundle;
	 * get throws a TimeoutException past that.
	 */
	private Bundle export() throws Exception {
		return new ExpensesExport(context, new UnclaimedExpensesFilter(new CategoryUtils(context), new PaymentTypeUtils(context)))
				.execute().get(10, TimeUnit.SECONDS);
	}

	@Test
	public void csvHasOneQuotedRowPerExpenseThenTotals() throws Exception {
		// Amounts are stored in thousandths: 1234500 prints as 1234.5 and 100000 as 100. The
		// embedded quotes come out doubled, and the comma in the note stays inside its quotes.
		add(day, "Taxi \"airport\"", "N", "category", "Travel", "account", "Acme", "payment_type", "Cash",
				"amount", 1234500, "tax_amount", 100000, "note", "late, night");
		// A mileage row: start 1000000, end 1250000 and distance 250000 print as 1000, 1250 and
		// 250, and rate 450 prints as 0.45; 250 × 0.45 = 112.5 matches the amount.
		add(day + 1, "Drive", "P", "expense_type", "M", "amount", 112500, "mileage_start", 1000000,
				"mileage_end", 1250000, "mileage_distance", 250000, "mileage_rate", 450);
		// Status "D" marks the row deleted, so it is left out of the CSV.
		add(day + 2, "Old", null, "status", "D");
		// A row with a claim_id is claimed, so the unclaimed filter drops it.
		add(day + 3, "Claimed", null, "claim_id", 1);

		Bundle result = export();
		assertEquals("OK", result.getString("resultCode"));
		assertTrue(((Uri) result.getParcelable("saveUri")).getPath().endsWith("expenses.csv"));
		byte[] bytes = Files.readAllBytes(new File(exportDir, "expenses.csv").toPath());
		assertEquals((byte) 0xEF, bytes[0]); // UTF-8 byte order mark
		// Skips the 3-byte byte order mark before decoding, so the comparison starts at the header
		// line.
		String csv = new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
		// Mileage 112.5 plus Expenses 1234.5 gives the Grand Total of 1347; only the Mileage total
		// line carries a distance, 250.
		assertEquals(context.getString(R.string.export_csv_headers)
				+ "3/5/24,\"Taxi \"\"airport\"\"\",\"Travel\",\"Acme\",\"Cash\",,\"No receipt\",\"$\",1234.5,100,\"late, night\",\"\"\n"
				+ "3/5/24,\"Drive\",\"\",\"\",\"\",250,\"Paper receipt available\",\"$\",112.5,,\"\",\"Odometer 1000 to 1250 at rate 0.45\"\n"
				+ "\nTotals\n"
				+ "\"\",\"Mileage\",,,,250,,\"$\",112.5,,,\n"
				+ "\n\"\",\"Expenses\",,,,,,\"$\",1234.5,,,\n"
				+ "\n\"\",\"Grand Total\",,,,,,\"$\",1347,,,\n", csv);
		// The deleted row was older than 180 days: purged by the export.
		assertEquals(3, ExpensesDatabase.getDB(context).getTotalNumberOfRecords());
	}

	@Test
	public void receiptsGoIntoAZipNamedByDayAndCounter() throws Exception {
		// "Y" marks an image receipt and "A" an attachment, whose extension pdf names its file.
		long image = add(day, "Lunch", "Y");
		long attached = add(day + 1, "Hotel", "A", "attachment_extension", "pdf");
		add(day + 2, "Lost", "Y"); // no file behind it
		// Empty files are enough, because the export only has to find and copy them.
		new FileOutputStream(ExpensesDatabase.getImageFile(image, true)).close();
		new FileOutputStream(ExpensesDatabase.getReceiptAttachmentFile(attached, "pdf", true)).close();

		Bundle result = export();
		// The one receipt without a file makes the result MISSING_RECEIPTS, but the zip is still
		// written.
		assertEquals("MISSING_RECEIPTS", result.getString("resultCode"));
		assertTrue(((Uri) result.getParcelable("saveUri")).getPath().endsWith("expenses.zip"));
		// When receipts exist, the zip takes the place of the standalone CSV.
		assertFalse(new File(exportDir, "expenses.csv").exists());
		try (ZipFile zip = new ZipFile(new File(exportDir, "expenses.zip"))) {
			List<String> names = new ArrayList<>();
			for (ZipEntry e : Collections.list(zip.entries())) names.add(e.getName());
			// Receipts are named by day plus a counter in row order: Lunch gets 0 and Hotel gets
			// 1, and Lost, which has no file, gets no name.
			assertEquals("[2024-03-05-0.jpg, 2024-03-05-1.pdf, expenses.csv]", names.toString());
			String csv = new String(zip.getInputStream(zip.getEntry("expenses.csv")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(csv, csv.contains("\"Lunch\",\"\",\"\",\"\",,\"2024-03-05-0.jpg\""));
			assertTrue(csv, csv.contains("\"Hotel\",\"\",\"\",\"\",,\"2024-03-05-1.pdf\""));
			// A row whose receipt file is missing gets this text in place of a file name.
			assertTrue(csv, csv.contains("\"Lost\",\"\",\"\",\"\",,\"Receipt image not found\""));
		}
	}
}
