/*
 * Robolectric tests for the unclaimed expense list and the jobs its menus start. Rows are seeded
 * straight into a fresh database with add; because the list loads asynchronously, each check polls
 * rows(), the descriptions in list order joined with ';', until it matches. Menu actions go
 * through menu(), dialogs through ShadowDialog, and the undo bar's second child is its Undo
 * button. Idling the main looper for six seconds lets the bar's timer run, which commits a pending
 * task unless it was undone.
 */
package com.norvivo.expenses;

import static com.norvivo.expenses.Polling.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.*;
import android.support.v4.content.FileProvider;
import android.view.*;
import android.widget.*;

import com.norvivo.expenses.model.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

/** The unclaimed expense list and what its menus start. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseListJobsTest {

	/**
	 * Writable handle on the fresh database, used to seed rows and read results directly.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = ExpensesDatabase.getFreshDBConnection(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// The share export writes its CSV to external storage, which needs this permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// FileProvider caches its roots statically; each test has another external storage dir.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	/**
	 * Seeds an expense with a fixed USD amount of 12500; a null category, status or claim id
	 * stores NULL, and status D or a claim id keeps the row out of the unclaimed list.
	 */
	private long add(String description, long date, String category, String status, Long claimID) {
		ContentValues v = new ContentValues();
		v.put("description", description);
		v.put("incurred_date", date);
		v.put("currency", "USD");
		v.put("amount", 12500);
		v.put("category", category);
		v.put("status", status);
		v.put("claim_id", claimID);
		return db.insert("expenses", null, v);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** Descriptions of the rows in the list, in order. */
	private static String rows(ListExpenseActivity a) {
		// Column 2 of each row's cursor is read as the description; each entry ends with ';', so
		// an empty list gives the empty string.
		String rows = "";
		for (int i = 0; i < list(a).getAdapter().getCount(); i++)
			rows += ((Cursor) list(a).getAdapter().getItem(i)).getString(2) + ";";
		return rows;
	}

	private static ListExpenseActivity open(ActivityController<ListExpenseActivity> c, String expected) throws Exception {
		// The rows arrive after setup returns, so the test polls; the expected strings show the
		// newest incurred_date first.
		ListExpenseActivity a = c.setup().get();
		waitFor(() -> rows(a).equals(expected));
		return a;
	}

	@Test
	public void dashboardShowsUnclaimedExpenses() throws Exception {
		add("Taxi", 1000, "Travel", null, null);
		add("Lunch", 2000, "Meals", null, null);
		// A claimed row and a row marked D are seeded so the list can be seen to leave them out.
		add("Claimed", 3000, null, null, ExpensesDatabase.createClaim(db, "c"));
		add("Gone", 4000, null, "D", null);
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		ArrayList<View> found = new ArrayList<>();
		dashboard.getWindow().getDecorView().findViewsWithText(found,
				dashboard.getString(R.string.layout_dashboard_show_expenses), View.FIND_VIEWS_WITH_TEXT);
		// The label text may match views other than buttons, so only a Button is clicked.
		found.stream().filter(v -> v instanceof Button).findFirst().get().performClick();
		Intent next = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(ListExpenseActivity.class.getName(), next.getComponent().getClassName());
		ListExpenseActivity a = open(Robolectric.buildActivity(ListExpenseActivity.class, next), "Lunch;Taxi;");
		// Measuring and laying out the window makes the ListView create its row views, which
		// getChildAt needs.
		a.getWindow().getDecorView().measure(1080, 1920);
		a.getWindow().getDecorView().layout(0, 0, 1080, 1920);
		assertEquals("Lunch", ((TextView) list(a).getChildAt(0).findViewById(R.id.expenseDescriptionTextView)).getText().toString());
	}

	@Test
	@Config(qualifiers = "large")
	public void twoPaneTapShowsExpense() throws Exception {
		add("Taxi", 1000, "Travel", null, null);
		add("Lunch", 2000, "Meals", null, null);
		ListExpenseActivity a = open(Robolectric.buildActivity(ListExpenseActivity.class), "Lunch;Taxi;");
		// The large qualifier gives the two-pane layout, whose detail container shows the selected
		// expense.
		View pane = a.findViewById(R.id.ViewFragmentContainer);
		TextView shown = pane.findViewById(R.id.expenseDescriptionTextView);
		waitFor(() -> "Lunch".equals(shown.getText().toString())); // the first row is shown at once
		// Clicking position 1 with its adapter id selects Taxi.
		list(a).performItemClick(null, 1, list(a).getAdapter().getItemId(1));
		waitFor(() -> "Taxi".equals(shown.getText().toString()));
		assertEquals("Travel", ((TextView) pane.findViewById(R.id.expenseCategoryTextView)).getText().toString());
	}

	private static boolean menu(Activity a, int id) {
		// Lets the activity inflate a RoboMenu, checks the item is visible and returns whether
		// onOptionsItemSelected handled it; onPrepareOptionsMenu is not called.
		RoboMenu options = new RoboMenu(a);
		a.onCreateOptionsMenu(options);
		MenuItem item = options.findItem(id);
		assertTrue(item.isVisible());
		return a.onOptionsItemSelected(item);
	}

	private String column(long id, String column) {
		// Returns the column as a string, null for SQL NULL, and the text no row when the id is
		// missing.
		try (Cursor c = db.query("expenses", new String[] {column}, "_id=?", new String[] {"" + id}, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : "no row";
		}
	}

	private static View undoBar(Activity a) {
		return a.findViewById(R.id.undobar);
	}

	@Test
	@Config(qualifiers = "large")
	public void twoPaneDeleteMarksThenUndoOrCommit() throws Exception {
		add("Taxi", 1000, "Travel", null, null);
		long lunch = add("Lunch", 2000, "Meals", null, null);
		// Status Y plus an empty receipt file lets the commit's removal of the image be seen.
		db.execSQL("UPDATE expenses SET image='Y' WHERE _id=" + lunch);
		File receipt = ExpensesDatabase.getImageFile(lunch, true);
		new FileOutputStream(receipt).close();
		ListExpenseActivity a = open(Robolectric.buildActivity(ListExpenseActivity.class), "Lunch;Taxi;");
		// Selects Lunch so the delete action applies to it.
		list(a).performItemClick(null, 0, lunch);

		menu(a, R.id.actionBarDeleteExpense);
		waitFor(() -> rows(a).equals("Taxi;") && undoBar(a).getVisibility() == View.VISIBLE);
		// Deleting marks the row D at once and hides it, while the undo bar offers to restore it.
		assertEquals("D", column(lunch, "status"));
		((ViewGroup) undoBar(a)).getChildAt(1).performClick(); // Undo
		waitFor(() -> rows(a).equals("Lunch;Taxi;"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the bar's timer would commit
		// After undo and the six-second wait the status is NULL again and the receipt file is
		// still there.
		assertNull(column(lunch, "status"));
		assertTrue(receipt.exists());

		list(a).performItemClick(null, 0, lunch);
		menu(a, R.id.actionBarDeleteExpense);
		waitFor(() -> undoBar(a).getVisibility() == View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // timer hides the bar: commit
		// The commit removes the receipt file and clears the image column; the status stays D.
		waitFor(() -> !receipt.exists() && column(lunch, "image") == null);
		assertEquals("D", column(lunch, "status"));
		assertEquals("Taxi;", rows(a));
	}

	@Test
	public void deleteAllShownDeletesTheFilteredRowsWithoutUndo() throws Exception {
		long taxi = add("Taxi", 1000, "Travel", null, null);
		long lunch = add("Lunch", 2000, "Meals", null, null);
		long dinner = add("Dinner", 3000, "Meals", null, null);
		ListExpenseActivity a = open(Robolectric.buildActivity(ListExpenseActivity.class), "Dinner;Lunch;Taxi;");
		// A category filter on the unclaimed list, applied directly rather than through the
		// dialog.
		UnclaimedExpensesFilter meals = new UnclaimedExpensesFilter(new CategoryUtils(a), new PaymentTypeUtils(a));
		meals.setCategory("Meals");
		a.setExpenseFilter(meals);
		waitFor(() -> rows(a).equals("Dinner;Lunch;"));

		menu(a, R.id.actionBarDeleteExpenses);
		// Deleting all shown rows asks for confirmation first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(a).equals("Taxi;")); // the filter is cleared afterwards
		// Only the two Meals rows shown under the filter are marked D; Taxi keeps a NULL status.
		assertEquals("D;D;null", column(lunch, "status") + ";" + column(dinner, "status") + ";" + column(taxi, "status"));
		// This bulk delete shows no undo bar.
		assertEquals(View.GONE, undoBar(a).getVisibility());
	}

	@Test
	public void cabDuplicateInsertsCopiesAndUndoRemovesThem() throws Exception {
		add("Taxi", 1000, "Travel", null, null);
		add("Lunch", 2000, "Meals", null, null);
		ListExpenseActivity a = open(Robolectric.buildActivity(ListExpenseActivity.class), "Lunch;Taxi;");
		ListView l = list(a);
		// Checking an item on the multi-choice list starts the contextual action mode; position 1
		// is Taxi.
		l.setItemChecked(1, true); // starts the contextual action bar
		// The mode and its callback are private ListView fields, so reflection reaches them to
		// click the duplicate item.
		ActionMode mode = ReflectionHelpers.getField(l, "mChoiceActionMode");
		ActionMode.Callback cab = ReflectionHelpers.getField(l, "mMultiChoiceModeCallback");
		cab.onActionItemClicked(mode, mode.getMenu().findItem(R.id.CABDuplicateExpenses));
		// the copy is dated today, so it comes first
		waitFor(() -> rows(a).equals("Taxi;Lunch;Taxi;") && undoBar(a).getVisibility() == View.VISIBLE);
		// The copy keeps the description, category and amount.
		assertEquals(2, count("expenses", "description='Taxi' AND category='Travel' AND amount=12500"));

		((ViewGroup) undoBar(a)).getChildAt(1).performClick(); // Undo
		waitFor(() -> rows(a).equals("Lunch;Taxi;"));
		// Undo deletes the copy, leaving one Taxi row.
		assertEquals(1, count("expenses", "description='Taxi'"));
	}

	private int count(String table, String where) {
		// Counts the rows matching a raw where clause with no arguments.
		try (Cursor c = db.query(table, null, where, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void filterDialogNarrowsListAndSurvivesRecreate() throws Exception {
		add("Taxi", 1000, "Travel", null, null);
		add("Lunch", 2000, "Meals", null, null);
		ActivityController<ListExpenseActivity> c = Robolectric.buildActivity(ListExpenseActivity.class);
		ListExpenseActivity a = open(c, "Lunch;Taxi;");
		// Set with the boxes left unticked sets no filter, whatever the spinners first show.
		shadowOf(a.getSystemService(android.view.accessibility.AccessibilityManager.class)).setEnabled(true);
		menu(a, R.id.actionBarFilterExpense);
		// The looper is idled so the dialog is shown before its button is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.filterSetButton).performClick();
		// No subtitle means no filter was applied.
		assertNull(a.getActionBar().getSubtitle());

		menu(a, R.id.actionBarFilterExpense);
		Dialog d = ShadowDialog.getLatestDialog();
		Spinner categories = d.findViewById(R.id.filterCategorySpinnerView);
		for (int i = 0; i < categories.getCount(); i++)
			if ("Travel".equals(categories.getItemAtPosition(i))) categories.setSelection(i);
		((CheckBox) d.findViewById(R.id.filterByCategoryCheckBox)).setChecked(true);
		d.findViewById(R.id.filterSetButton).performClick();
		waitFor(() -> rows(a).equals("Taxi;"));
		assertEquals(a.getString(R.string.actionBarSubTitleFilterApplied), a.getActionBar().getSubtitle());

		// Recreating the activity keeps the filter and its subtitle.
		ListExpenseActivity b = c.recreate().get();
		waitFor(() -> rows(b).equals("Taxi;"));
		assertEquals(a.getString(R.string.actionBarSubTitleFilterApplied), b.getActionBar().getSubtitle());
	}

	@Test
	public void moveShownExpensesToNewClaim() throws Exception {
		add("Taxi", 1000, "Travel", null, null);
		add("Lunch", 2000, "Meals", null, null);
		ListExpenseActivity a = open(Robolectric.buildActivity(ListExpenseActivity.class), "Lunch;Taxi;");
		menu(a, R.id.actionBarMoveExpensesToClaim);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.claimLabelEditText)).setText(" Paris trip ");
		d.findViewById(R.id.moveButton).performClick();
		// The move runs asynchronously and ends by starting the claim's expense list with the new
		// claim id.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ListClaimExpenseActivity.class.getName(), next.getComponent().getClassName());
		long claim = next.getLongExtra("claimID", 0);
		// The new claim has status E and holds both shown expenses, and the list screen finishes.
		assertEquals(1, count("claims", "_id=" + claim + " AND status='E' AND label='Paris trip'"));
		assertEquals(2, count("expenses", "claim_id=" + claim));
		assertTrue(a.isFinishing());
	}

	/** Waits for the share chooser and returns the ACTION_SEND intent inside it. */
	private static Intent shared(Activity a) throws Exception {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		return send;
	}

	private static String exported() throws Exception {
		// Reads the whole export file as UTF-8 from its fixed path under external storage.
		File csv = new File(Environment.getExternalStorageDirectory(), "ExpenseClam/export/expenses.csv");
		return new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void shareExportsShownExpensesAsCsv() throws Exception {
		add("Taxi", 1000, "Travel", null, null);
		add("Lunch", 2000, "Meals", null, null);
		add("Claimed", 3000, "Meals", null, ExpensesDatabase.createClaim(db, "c"));
		ListExpenseActivity a = open(Robolectric.buildActivity(ListExpenseActivity.class), "Lunch;Taxi;");
		menu(a, R.id.actionBarShare);
		// The shared stream is typed text/csv.
		assertEquals("text/csv", shared(a).getType());
		String csv = exported();
		// Descriptions are written in double quotes; the claimed row is not exported.
		assertTrue(csv, csv.contains("\"Taxi\"") && csv.contains("\"Lunch\"") && !csv.contains("Claimed"));
	}

	@Test
	public void claimScreenShareExportsThatClaim() throws Exception {
		// Taxi is unclaimed and Hotel belongs to the claim, so only Hotel may be exported.
		long claim = ExpensesDatabase.createClaim(db, "Paris");
		add("Taxi", 1000, "Travel", null, null);
		add("Hotel", 2000, "Accommodation", null, claim);
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ListClaimExpenseActivity.class).putExtra("claimID", claim);
		ListClaimExpenseActivity a = Robolectric.buildActivity(ListClaimExpenseActivity.class, start).setup().get();
		// The claim screen lists just its own expense.
		waitFor(() -> list(a).getAdapter().getCount() == 1);
		menu(a, R.id.actionBarShare);
		shared(a);
		String csv = exported();
		assertTrue(csv, csv.contains("\"Hotel\"") && !csv.contains("Taxi"));
	}

	/** Undo and commit of UndoableTaskFragment: an undo never commits, a hide commits once. */
	@Test
	public void undoableTaskCommitsOnceOnHideAndNeverAfterUndo() throws Exception {
		ActivityController<ListExpenseActivity> c = Robolectric.buildActivity(ListExpenseActivity.class);
		ListExpenseActivity a = open(c, "");
		int[] counts = new int[3]; // commit tasks asked for, undo tasks asked for, undone completions
		// Each factory method counts its calls, and taskComplete counts completions reported as
		// undone.
		UndoableTask task = new UndoableTask() {
			@Override public FragmentManagedAsyncTaskImpl getTask(Context c) { return step(); }
			@Override public String getUndoMessage() { return "done"; }
			@Override public FragmentManagedAsyncTaskImpl getCommitTask(Context c, Bundle b) { counts[0]++; return step(); }
			@Override public FragmentManagedAsyncTaskImpl getUndoTask(Context c, Bundle b) { counts[1]++; return step(); }
			@Override public void taskComplete(boolean undone, Bundle b) { if (undone) counts[2]++; }
		};
		UndoableTaskFragment tasks = a.getUndoableTaskFragment();
		// startTask accepts a task only when none is pending; the second call is refused while the
		// bar shows.
		assertTrue(tasks.startTask(task));
		waitFor(() -> undoBar(a).getVisibility() == View.VISIBLE);
		assertFalse("one task at a time", tasks.startTask(task));
		((ViewGroup) undoBar(a)).getChildAt(1).performClick();
		// Undo runs the undo task and reports an undone completion.
		waitFor(() -> counts[2] == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		a.getUndoController().hideUndoBar(false);
		// Neither the timer nor an explicit hide after undo asks for a commit task.
		assertArrayEquals(new int[] {0, 1, 1}, counts);

		assertTrue(tasks.startTask(task));
		waitFor(() -> undoBar(a).getVisibility() == View.VISIBLE);
		a.getUndoController().hideUndoBar(false);
		// Two hides in a row, plus the timer, still produce exactly one commit.
		a.getUndoController().hideUndoBar(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertArrayEquals(new int[] {1, 1, 1}, counts);
		assertTrue(tasks.startTask(task));
		waitFor(() -> undoBar(a).getVisibility() == View.VISIBLE);
		c.pause(); // leaving the screen with the bar showing commits, and hides the bar
		assertArrayEquals(new int[] {2, 1, 1}, counts);
		assertEquals(View.GONE, undoBar(a).getVisibility());

		// A task with no undo task (the default) is undone at once.
		c.resume();
		// The undone count rises with no polling, and the next startTask is accepted, so the
		// fragment is free again.
		assertTrue(tasks.startTask(new UndoableTask() {
			@Override public FragmentManagedAsyncTaskImpl getTask(Context c) { return step(); }
			@Override public String getUndoMessage() { return "done"; }
			@Override public void taskComplete(boolean undone, Bundle b) { if (undone) counts[2]++; }
		}));
		waitFor(() -> undoBar(a).getVisibility() == View.VISIBLE);
		((ViewGroup) undoBar(a)).getChildAt(1).performClick();
		assertEquals(2, counts[2]);
		assertTrue(tasks.startTask(task));
	}

	private static FragmentManagedAsyncTaskImpl step() {
		// A task whose background step returns an empty Bundle, enough for the fragment to run and
		// finish it.
		return new FragmentManagedAsyncTaskImpl() {
			@Override protected Bundle doInBackground(Void... p) { return new Bundle(); }
		};
	}
}
