/*
 * Robolectric tests that drive the expense and mileage editors the way a user would, then read the
 * expenses table back to check what was stored. Every test starts from setUp's fixed state: US
 * locale, a camera feature, a cleared camera cache, a fresh database and re-initialised currency
 * utilities. Editors are reached in one of two ways: from a dashboard button through
 * clickDashboard, which returns the recorded intent rather than launching it, or from editIntent
 * with an expense id; open then runs the full lifecycle. type, select, done and confirm stand in
 * for focus changes, menu picks, the done button and dialog confirmation, while row and insert
 * read and seed rows directly. Money and distances are checked as stored integers in thousandths,
 * so 12.50 reads back as 12500.
 */
package com.norvivo.expenses;

import static com.norvivo.expenses.Polling.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvivo.expenses.model.ApplicationUtils;
import com.norvivo.expenses.model.CurrencyUtils;
import com.norvivo.expenses.model.ExpensesDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;

/** The expense editors as started from the dashboard: add, edit, discard, delete, mileage, receipt status. */
@RunWith(RobolectricTestRunner.class)
public class EditExpenseJobsTest {

	/**
	 * The database helper the tests read and seed directly, replaced in setUp before each test.
	 */
	private ExpensesDatabase db;

	@Before
	public void setUp() throws Exception {
		// Fixes the default locale so number parsing and formatting, and the 12.50 and $5.63
		// strings asserted below, do not depend on the machine; the de-DE test switches it itself.
		Locale.setDefault(Locale.US);
		// Reports a camera to the application's package manager, so code that queries the camera
		// feature sees one present.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// The private static field is reached by reflection and set to null, so no cached camera
		// answer from an earlier test outlives the feature declared just above.
		Field hasCamera = ApplicationUtils.class.getDeclaredField("hasCamera");
		hasCamera.setAccessible(true);
		hasCamera.set(null, null); // process-wide cache, may be left by another class
		// The record counts asserted below, one after a single add and zero after a purge, assume
		// the expenses table starts empty in each test.
		db = ExpensesDatabase.getFreshDBConnection(RuntimeEnvironment.getApplication());
		// Runs after the locale change, so the currency utilities are set up under this test's
		// locale and application.
		CurrencyUtils.reInitialiseCurrencyUtils(RuntimeEnvironment.getApplication());
	}

	// ---- helpers ----

	private Intent clickDashboard(int textId) {
		// setup() takes the dashboard through create, start and resume, so its buttons exist and
		// respond to clicks.
		DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// The button is found by its visible label, looked up from the string resource, rather
		// than by view id.
		Button b = findButton(dash.getWindow().getDecorView(), dash.getString(textId));
		assertNotNull(b);
		b.performClick();
		// Robolectric records the started intent instead of launching anything; the result is null
		// if the click started no activity.
		return shadowOf(dash).getNextStartedActivity();
	}

	/**
	 * Depth-first search of the view tree for the first Button whose text equals text exactly;
	 * contentEquals accepts any CharSequence, styled text included, and null comes back when
	 * nothing matches.
	 */
	private static Button findButton(View v, String text) {
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = findButton(((ViewGroup) v).getChildAt(i), text);
				if (b != null) return b;
			}
		return null;
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() runs the activity from the given intent through to resumed and visible before it
		// is returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static Intent editIntent(Class<?> cls, long id) {
		// The expenseID extra makes the editor load that row; an intent without it opens a new
		// expense, as untouchedNewExpenseIsPurged shows.
		return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("expenseID", id);
	}

	/** Types text into a field, then moves focus away so its focus listener runs. */
	private static void type(Activity a, int id, String text) {
		EditText e = a.findViewById(id);
		// Focus goes to the field first, so that moving it away afterwards is a real focus loss
		// for this field.
		e.requestFocus();
		e.setText(text);
		// The notes field is only a focus target; it must exist in every editor this helper is
		// used with, the mileage editor included.
		a.findViewById(R.id.notesEditText).requestFocus();
	}

	/** Builds the options menu as the window does, checks the item is shown, and selects it. */
	private static void select(Activity a, int id) {
		// A PopupMenu supplies a real Menu implementation for the activity to inflate into; its
		// anchor view is never shown.
		Menu menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		// Create, then prepare, in the window's own order, so items hidden or shown during
		// preparation are as a user would see them before isVisible is checked.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		assertTrue(item.isVisible());
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
	}

	private static void done(Activity a) {
		// The done control is a view inside the action bar's custom view, not a menu item, so it
		// is clicked directly; the editor must then be finishing.
		a.getActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		assertTrue(a.isFinishing());
	}

	private static void confirm() {
		// Takes the most recently shown alert dialog, so this must be called right after the
		// action that opened the confirmation.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work posted by the dialog's click handler before the test
		// reads the database.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the named columns of one expenses row as strings, in the order requested; SQLite
	 * renders integers as decimal text and NULL as null, and a missing row fails the test.
	 */
	private String[] row(long id, String... cols) {
		try (Cursor c = db.getReadableDatabase().query("expenses", cols, "_id=?",
				new String[] {Long.toString(id)}, null, null, null)) {
			assertTrue("no row " + id, c.moveToFirst());
			String[] r = new String[cols.length];
			for (int i = 0; i < cols.length; i++) r[i] = c.getString(i);
			return r;
		}
	}

	/**
	 * Seeds a minimal USD expense with a fixed incurred_date of 1000; image is the receipt status
	 * letter or null, and the new row id is returned.
	 */
	private long insert(String description, long amount, String image) {
		ContentValues v = new ContentValues();
		v.put("description", description);
		v.put("amount", amount);
		v.put("currency", "USD");
		v.put("incurred_date", 1000L);
		v.put("image", image);
		return db.getWritableDatabase().insert("expenses", null, v);
	}

	// ---- tests ----

	/** Add 12.50 USD from the dashboard; reopen (field reads 12.50), edit, save (UPDATE). */
	@Test
	public void addThenReopenAndEditExpense() {
		Intent intent = clickDashboard(R.string.layout_dashboard_add_expense);
		// The dashboard's add button must target EditExpenseActivity; the same intent is then used
		// to open it.
		assertEquals(EditExpenseActivity.class.getName(), intent.getComponent().getClassName());
		EditExpenseActivity add = open(EditExpenseActivity.class, intent);
		// Going through type() runs the amount field's focus handling before done is pressed.
		type(add, R.id.amountEditText, "12.50");
		((TextView) add.findViewById(R.id.descriptionMultiAutoCompleteTextView)).setText("Taxi");
		done(add);

		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The editor reports the new row id through NEW_EXPENSE_ID in its OK result.
		long id = shadowOf(add).getResultIntent().getLongExtra("NEW_EXPENSE_ID", 0);
		assertEquals(1, db.getTotalNumberOfRecords());
		String[] r = row(id, "amount", "currency", "description", "expense_type");
		// 12.50 is stored in thousandths: 12.50 × 1000 = 12500.
		assertEquals("12500", r[0]);
		assertEquals("USD", r[1]);
		assertEquals("Taxi", r[2]);
		// An ordinary expense leaves expense_type NULL; the mileage test below expects M.
		assertNull(r[3]);
		// Saving also records USD as the last used currency in the expenses_config preferences.
		assertEquals("USD", RuntimeEnvironment.getApplication()
				.getSharedPreferences("expenses_config", Context.MODE_PRIVATE).getString("lastUsedCurrency", null));

		EditExpenseActivity edit = open(EditExpenseActivity.class, editIntent(EditExpenseActivity.class, id));
		EditText amount = edit.findViewById(R.id.amountEditText);
		// The stored 12500 is formatted back to two decimals when the row is reopened.
		assertEquals("12.50", amount.getText().toString());
		type(edit, R.id.amountEditText, amount.getText().toString()); // focus in and out again
		((TextView) edit.findViewById(R.id.descriptionMultiAutoCompleteTextView)).setText("Taxi home");
		// Back press saves rather than discards: the row is updated in place, so the count stays
		// at one and the refocused amount still reads 12500.
		edit.onBackPressed();
		r = row(id, "amount", "description");
		assertEquals("12500", r[0]);
		assertEquals("Taxi home", r[1]);
		assertEquals(1, db.getTotalNumberOfRecords());
	}

	/** Adding in de-DE: the fields keep the decimal comma the app writes into them. */
	@Test
	@Config(qualifiers = "de-rDE")
	public void addExpenseWithDecimalComma() {
		// The qualifier sets the resource locale only; the JVM default locale is switched to
		// German here as well.
		Locale.setDefault(Locale.GERMANY);
		EditExpenseActivity add = open(EditExpenseActivity.class, clickDashboard(R.string.layout_dashboard_add_expense));
		type(add, R.id.amountEditText, "12,50");
		// With a German locale the dot groups thousands and the comma marks decimals, so 1.234,56
		// is 1234.56, stored as 1234560.
		type(add, R.id.taxAmountEditText, "1.234,56");
		EditText amount = add.findViewById(R.id.amountEditText);
		// The check allows trailing characters after 12,50, and its message shows the actual text
		// on failure.
		assertTrue(amount.getText().toString(), amount.getText().toString().startsWith("12,50"));
		done(add);
		long id = shadowOf(add).getResultIntent().getLongExtra("NEW_EXPENSE_ID", 0);
		assertArrayEquals(new String[] {"12500", "1234560"}, row(id, "amount", "tax_amount"));
		EditExpenseActivity edit = open(EditExpenseActivity.class, editIntent(EditExpenseActivity.class, id));
		// Reopening formats 12500 back with the decimal comma.
		assertEquals("12,50", ((EditText) edit.findViewById(R.id.amountEditText)).getText().toString());
		edit.onBackPressed();
		assertEquals("12500", row(id, "amount")[0]);

		EditMileageExpenseActivity mileage = open(EditMileageExpenseActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditMileageExpenseActivity.class));
		// Readings in German notation: start 12.000 is 12000 and end 12.045,5 is 12045.5, so the
		// distance is 45.5, stored as 45500.
		type(mileage, R.id.startEditText, "12.000");
		type(mileage, R.id.endEditText, "12.045,5");
		type(mileage, R.id.mileageRateEditText, "0,45");
		done(mileage);
		id = shadowOf(mileage).getResultIntent().getLongExtra("NEW_EXPENSE_ID", 0);
		// Amount 45.5 × 0.45 = 20.475 becomes 20480 in thousandths, rounded to cents like the
		// 5.625 to 5630 case in the mileage test.
		assertArrayEquals(new String[] {"45500", "20480"}, row(id, "mileage_distance", "amount"));
	}

	/** Discard: edits already written by a pause are reverted after confirming the discard. */
	@Test
	public void discardEditsRevertsExpense() {
		// Amount 8000 is 8.00 in thousandths.
		long id = insert("Lunch", 8000, null);
		ActivityController<EditExpenseActivity> c = Robolectric.buildActivity(EditExpenseActivity.class,
				editIntent(EditExpenseActivity.class, id)).setup();
		EditExpenseActivity edit = c.get();
		type(edit, R.id.amountEditText, "99");
		((TextView) edit.findViewById(R.id.descriptionMultiAutoCompleteTextView)).setText("Dinner");
		// Pausing and resuming writes the pending edits, as the description check right after
		// proves, so discard has to restore a saved row, not just drop unsaved fields.
		c.pause().resume();
		assertEquals("Dinner", row(id, "description")[0]);
		// Discard asks for confirmation, which confirm() accepts with the positive button.
		select(edit, R.id.actionBarDiscardEdits);
		confirm();
		assertTrue(edit.isFinishing());
		String[] r = row(id, "amount", "description");
		assertEquals("8000", r[0]);
		assertEquals("Lunch", r[1]);
	}

	/** Discard after the editor is recreated (e.g. rotated): the payment type goes back too. */
	@Test
	public void discardAfterRecreateRevertsPaymentType() {
		long id = insert("Lunch", 8000, null);
		ContentValues v = new ContentValues();
		v.put("payment_type", "Cash");
		db.getWritableDatabase().update("expenses", v, "_id=?", new String[] {Long.toString(id)});
		ActivityController<EditExpenseActivity> c = Robolectric.buildActivity(EditExpenseActivity.class,
				editIntent(EditExpenseActivity.class, id)).setup();
		Spinner payment = c.get().findViewById(R.id.paymentTypeSpinnerView);
		// The spinner lists payment type names; the loop selects the position showing Credit Card.
		for (int i = 0; i < payment.getCount(); i++)
			if ("Credit Card".equals(payment.getItemAtPosition(i).toString())) payment.setSelection(i);
		// Recreating the activity, as on rotation, leaves the changed payment type written to the
		// row, as the next assertion checks.
		c.recreate();
		assertEquals("Credit Card", row(id, "payment_type")[0]);
		// Discarding in the recreated instance must still restore Cash, so the original values
		// outlive the first instance.
		select(c.get(), R.id.actionBarDiscardEdits);
		confirm();
		assertEquals("Cash", row(id, "payment_type")[0]);
	}

	/** The editor's delete marks the expense 'D'. */
	@Test
	public void deleteFromEditorMarksDeleted() {
		long id = insert("Hotel", 120000, null);
		EditExpenseActivity edit = open(EditExpenseActivity.class, editIntent(EditExpenseActivity.class, id));
		select(edit, R.id.actionBarDeleteExpense);
		confirm();
		assertTrue(edit.isFinishing());
		// row() would fail if the row were gone, so this also checks that deleting keeps the row
		// and only sets its status.
		assertEquals("D", row(id, "status")[0]);
	}

	/** A new expense left untouched leaves no row behind; while open, its blank row exists. */
	@Test
	public void untouchedNewExpenseIsPurged() {
		EditExpenseActivity add = open(EditExpenseActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditExpenseActivity.class));
		// Opening the editor without an id already inserts a blank row.
		assertEquals(1, db.getTotalNumberOfRecords());
		// Leaving with nothing entered removes that blank row again.
		add.onBackPressed();
		assertEquals(0, db.getTotalNumberOfRecords());
	}

	/** Autofill: picking a suggested description fills amount and currency of its last use. */
	@Test
	public void suggestedDescriptionFillsAmount() throws Exception {
		// Seeds the earlier Taxi expense of 12.50 USD that the description suggestions come from.
		long old = insert("Taxi", 12500, null);
		EditExpenseActivity add = open(EditExpenseActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditExpenseActivity.class));
		AutoCompleteTextView desc = add.findViewById(R.id.descriptionMultiAutoCompleteTextView);
		desc.requestFocus();
		desc.setText("Ta");
		// Filtering completes asynchronously, so the test polls until the single seeded suggestion
		// is offered.
		waitFor(() -> desc.getAdapter().getCount() == 1);
		desc.showDropDown(); // what the filter result does when the window has focus
		// Lets the drop-down's posted work run before an entry is selected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Selects the first list entry so that performCompletion completes with that suggestion.
		desc.setListSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		desc.performCompletion();
		EditText amount = add.findViewById(R.id.amountEditText);
		// The amount is filled in asynchronously after the completion, so the test polls before
		// saving.
		waitFor(() -> amount.length() > 0);
		done(add);
		long id = shadowOf(add).getResultIntent().getLongExtra("NEW_EXPENSE_ID", 0);
		// A new row is created; the earlier Taxi row only supplies the values.
		assertTrue(id != old);
		String[] r = row(id, "amount", "currency", "description");
		assertEquals("12500", r[0]);
		assertEquals("USD", r[1]);
		assertEquals("Taxi", r[2]);
	}

	/** Mileage: readings → distance, rate × distance = amount; the next mileage expense gets the rate. */
	@Test
	public void addMileageExpensesPrefillsLastRate() throws Exception {
		Intent intent = clickDashboard(R.string.layout_dashboard_add_mileage);
		assertEquals(EditMileageExpenseActivity.class.getName(), intent.getComponent().getClassName());
		EditMileageExpenseActivity first = open(EditMileageExpenseActivity.class, intent);
		type(first, R.id.startEditText, "100");
		type(first, R.id.endEditText, "112.5");
		type(first, R.id.mileageRateEditText, "0.45");
		// Distance is end minus start: 112.5 − 100 = 12.5, shown once the readings lose focus.
		assertEquals("12.5", ((TextView) first.findViewById(R.id.distanceEditText)).getText().toString());
		// 12.5 × 0.45 = 5.625, shown rounded to $5.63.
		assertEquals("$5.63", ((TextView) first.findViewById(R.id.mileageExpenseAmount)).getText().toString());
		done(first);
		long id = shadowOf(first).getResultIntent().getLongExtra("NEW_EXPENSE_ID", 0);
		String[] r = row(id, "amount", "mileage_distance", "mileage_rate", "expense_type", "mileage_start", "mileage_end");
		// The stored amount is the rounded 5.63 in thousandths, 5630, not 5625.
		assertEquals("5630", r[0]);
		assertEquals("12500", r[1]);
		assertEquals("450", r[2]);
		// M marks a mileage expense.
		assertEquals("M", r[3]);
		assertEquals("100000", r[4]);
		assertEquals("112500", r[5]);

		final EditMileageExpenseActivity second = open(EditMileageExpenseActivity.class,
				clickDashboard(R.string.layout_dashboard_add_mileage));
		final TextView rate = second.findViewById(R.id.mileageRateEditText);
		// The previous mileage expense's rate is filled in asynchronously, so the test waits for
		// it.
		waitFor(() -> rate.getText().length() > 0);
		assertEquals("0.45", rate.getText().toString());
		// Entering the distance directly, with no readings, still gives the amount: 10 × 0.45 =
		// 4.50, stored as 4500.
		type(second, R.id.distanceEditText, "10");
		done(second);
		id = shadowOf(second).getResultIntent().getLongExtra("NEW_EXPENSE_ID", 0);
		assertEquals("4500", row(id, "amount")[0]);
	}

	/** Menu noReceipt gives 'N'; then the scan button offers the status menu, whose
	 * receiptAvailable gives 'P'. */
	@Test
	public void receiptStatusMenus() {
		long id = insert("Parking", 3000, null);
		EditExpenseActivity edit = open(EditExpenseActivity.class, editIntent(EditExpenseActivity.class, id));
		// The noReceipt menu item stores the status letter N in the image column.
		select(edit, R.id.noReceipt);
		done(edit);
		assertEquals("N", row(id, "image")[0]);

		edit = open(EditExpenseActivity.class, editIntent(EditExpenseActivity.class, id));
		// With status N the scan button opens a status menu dialog instead of starting an
		// activity.
		edit.findViewById(R.id.receiptScanButton).performClick();
		assertNull(shadowOf(edit).getNextStartedActivity()); // no camera in status N
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(menu);
		ListAdapter items = menu.getListView().getAdapter();
		// The dialog's adapter holds MenuItem objects; the loop finds the position of
		// receiptAvailable, leaving -1 if it is absent.
		int pick = -1;
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getItemId() == R.id.receiptAvailable) pick = i;
		shadowOf(menu).clickOnItem(pick);
		done(edit);
		// receiptAvailable stores P.
		assertEquals("P", row(id, "image")[0]);
	}

	/** Menus deleteReceiptImage ('Y') and removeReceiptFile ('A') clear the status and the file. */
	@Test
	public void removeReceiptImageAndAttachment() throws Exception {
		// Status Y is a receipt image; an empty file is created at the image path so that its
		// removal can be checked.
		long img = insert("Meal", 5000, "Y");
		File jpg = ExpensesDatabase.getImageFile(img, true);
		assertTrue(jpg.createNewFile());
		EditExpenseActivity edit = open(EditExpenseActivity.class, editIntent(EditExpenseActivity.class, img));
		select(edit, R.id.deleteReceiptImage);
		confirm();
		done(edit);
		// Both the status and the file go: image becomes NULL and the file is deleted.
		assertNull(row(img, "image")[0]);
		assertFalse(jpg.exists());

		long att = insert("Train", 7000, "A");
		File pdf = ExpensesDatabase.getReceiptAttachmentFile(att, "pdf", true);
		assertTrue(pdf.createNewFile());
		// An attachment row also carries its extension and path, pointed here at the created file.
		ContentValues v = new ContentValues();
		v.put("attachment_extension", "pdf");
		v.put("attachment_path", pdf.getPath());
		db.getWritableDatabase().update("expenses", v, "_id=?", new String[] {Long.toString(att)});
		edit = open(EditExpenseActivity.class, editIntent(EditExpenseActivity.class, att));
		select(edit, R.id.removeReceiptFile);
		confirm();
		done(edit);
		assertNull(row(att, "image")[0]);
		assertFalse(pdf.exists());
	}
}
