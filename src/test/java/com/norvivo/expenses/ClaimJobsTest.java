/*
 * Drives the claim screens through Robolectric: the claims list with its filter dialog and delete
 * actions, a single claim's expense list, moving expenses back to unclaimed, and the undo bar.
 * Rows are inserted straight into a fresh database, activities are built and clicked, and results
 * are read back from both the views and SQL counts. Work that runs off the main thread is awaited
 * with waitFor, and the main looper is idled where posted UI work must run before an assertion.
 */
package com.norvivo.expenses;

import static com.norvivo.expenses.Polling.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvivo.expenses.model.ExpensesDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The claims list, one claim's screen, moving claims back to unclaimed, deleting claims. */
@RunWith(RobolectricTestRunner.class)
public class ClaimJobsTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ExpensesDatabase.getFreshDBConnection(app);
		// The storage permission is granted up front so screens that ask for it do not stop for a
		// permission request.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Dashboard -> claims list; a status filter leaves fewer rows; deleting the shown claims. */
	@Test
	public void dashboardOpensClaimsListAndStatusFilterNarrowsIt() throws Exception {
		long open = claim("E", 1000L);
		long paid = claim("P", 2000L);
		expense(open);
		expense(paid);
		Activity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		viewWithText(dash.getWindow().getDecorView(), dash.getString(R.string.layout_dashboard_show_claims)).performClick();
		ListClaimsActivity a = Robolectric.buildActivity(ListClaimsActivity.class,
				shadowOf(dash).getNextStartedActivity()).setup().get();
		ListView list = a.findViewById(android.R.id.list);
		waitFor(() -> list.getCount() == 2);
		// The claim with the later export date is listed first.
		assertEquals(paid, list.getItemIdAtPosition(0));

		menu(a, R.id.actionBarFilterClaims);
		Dialog filter = ShadowDialog.getLatestDialog();
		((Spinner) filter.findViewById(R.id.filterStatusSpinnerView)).setSelection(3); // Paid
		((CheckBox) filter.findViewById(R.id.filterByStatusCheckBox)).setChecked(true);
		filter.findViewById(R.id.filterSetButton).performClick();
		waitFor(() -> list.getCount() == 1 && list.getItemIdAtPosition(0) == paid);
		assertEquals(a.getString(R.string.actionBarSubTitleFilterApplied), a.getActionBar().getSubtitle());

		// Deleting the shown claims takes only the filtered one, at once, with its expenses.
		menu(a, R.id.actionBarDeleteAllClaims);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The delete also clears the filter, so the list shows the remaining open claim again and
		// the subtitle goes away.
		waitFor(() -> list.getCount() == 1 && list.getItemIdAtPosition(0) == open);
		assertEquals(0, count("claims", "_id=?", paid));
		assertEquals(1, count("expenses", "claim_id=? AND status='D'", paid));
		assertNull(a.getActionBar().getSubtitle());
	}

	/** A claim row opens its expenses; the status is saved when picked, the label on pause. */
	@Test
	public void claimRowOpensClaimScreenThatSavesStatusAndLabel() throws Exception {
		long c = claim("E", 1000L);
		expense(c);
		expense(c);
		expense(claim("E", 500L));
		ListClaimsActivity a = Robolectric.buildActivity(ListClaimsActivity.class).setup().get();
		ListView claims = a.findViewById(android.R.id.list);
		waitFor(() -> claims.getCount() == 2);
		// Row 0 is claim c, whose date 1000 is later than the other claim's 500.
		claims.performItemClick(null, 0, claims.getItemIdAtPosition(0));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(c, next.getLongExtra("claimID", 0));

		ActivityController<ListClaimExpenseActivity> cc = Robolectric.buildActivity(ListClaimExpenseActivity.class, next).setup();
		ListView rows = cc.get().findViewById(android.R.id.list);
		waitFor(() -> rows.getCount() == 2);
		((Spinner) cc.get().findViewById(R.id.claimStatusSpinnerView)).setSelection(2); // Approved
		// Picking a status writes it to the claim at once; position 2 maps to 'A'.
		waitFor(() -> "A".equals(claimValue(c, "status")));
		((EditText) cc.get().findViewById(R.id.editClaimLabelEditText)).setText(" Berlin trip ");
		// The label is not written while typing; the pause below saves it trimmed.
		assertNull(claimValue(c, "label"));
		cc.pause();
		assertEquals("Berlin trip", claimValue(c, "label"));
	}

	/**
	 * Moving every expense of a claim hands the claim to the claims list, which
	 * moves it with undo; the hidden bar commits; coming back does not run the move again.
	 */
	@Test
	public void allExpensesMovedUnclaimedGoThroughClaimsListOnce() throws Exception {
		long c = claim("E", 1000L);
		long e1 = expense(c), e2 = expense(c);
		long other = claim("E", 500L);
		long e3 = expense(other);
		ListClaimExpenseActivity screen = Robolectric.buildActivity(ListClaimExpenseActivity.class,
				new Intent(app, ListClaimExpenseActivity.class).putExtra("claimID", c)).setup().get();
		ListView rows = screen.findViewById(android.R.id.list);
		waitFor(() -> rows.getCount() == 2);
		// Checking every row of the claim makes the move hand over to the claims list instead of
		// moving here, so this screen finishes.
		cabAction(rows, R.id.CABMoveExpensesToUnclaimed, 0, 1);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(c, next.getLongExtra("moveUnclaimedClaimID", 0));
		assertTrue(screen.isFinishing());

		ActivityController<ListClaimsActivity> lc = Robolectric.buildActivity(ListClaimsActivity.class, next).setup();
		View bar = lc.get().findViewById(R.id.undobar);
		ListView claims = lc.get().findViewById(android.R.id.list);
		// The claims list applies the move with undo: claim c is hidden as marked and its two
		// expenses are already free.
		waitFor(() -> bar.getVisibility() == View.VISIBLE && claims.getCount() == 1);
		assertEquals(other, claims.getItemIdAtPosition(0));
		assertEquals(2, count("expenses", "claim_id IS NULL AND status IS NULL AND _id IN (?,?)", e1, e2));
		assertEquals(1, count("claims", "_id=? AND deleted='D'", c));

		lc.pause();
		// Pausing commits the pending move, which removes the claim row for good.
		waitFor(() -> count("claims", "_id=?", c) == 0);
		lc.resume();
		shadowOf(Looper.getMainLooper()).idle();
		// On resume the handed-over claim id must not start a second move; the task fragment holds
		// no task and the bar stays hidden.
		assertNull(lc.get().getUndoableTaskFragment().getAsyncTask());
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(2, count("expenses", "claim_id IS NULL AND _id IN (?,?)", e1, e2));
		assertEquals(1, count("expenses", "claim_id=? AND _id=?", other, e3));
	}

	/** Moving some expenses unclaimed: the chosen ones leave the claim; Undo puts them back. */
	@Test
	public void someExpensesMovedUnclaimedComeBackOnUndo() throws Exception {
		long c = claim("E", 1000L);
		expense(c);
		expense(c);
		ListClaimExpenseActivity screen = Robolectric.buildActivity(ListClaimExpenseActivity.class,
				new Intent(app, ListClaimExpenseActivity.class).putExtra("claimID", c)).setup().get();
		ListView rows = screen.findViewById(android.R.id.list);
		waitFor(() -> rows.getCount() == 2);
		// Only row 1 is moved, so the claim keeps an expense and the screen stays open with its
		// own undo bar.
		long moved = rows.getItemIdAtPosition(1);
		cabAction(rows, R.id.CABMoveExpensesToUnclaimed, 1);
		View bar = screen.findViewById(R.id.undobar);
		waitFor(() -> bar.getVisibility() == View.VISIBLE && rows.getCount() == 1);
		assertEquals(1, count("expenses", "claim_id IS NULL AND _id=?", moved));
		assertFalse(screen.isFinishing());

		undoButton(bar).performClick();
		waitFor(() -> rows.getCount() == 2);
		assertEquals(2, count("expenses", "claim_id=?", c));
	}

	/** Claims deleted from the action mode come back on Undo; once the bar hides they stay deleted. */
	@Test
	public void claimsDeletedWithUndoComeBackOrStayDeleted() throws Exception {
		long c1 = claim("E", 3000L), c2 = claim("E", 2000L), keep = claim("E", 1000L);
		expense(c1);
		expense(c2);
		long kept = expense(keep);
		ListClaimsActivity a = Robolectric.buildActivity(ListClaimsActivity.class).setup().get();
		ListView list = a.findViewById(android.R.id.list);
		View bar = a.findViewById(R.id.undobar);
		waitFor(() -> list.getCount() == 3);
		// Rows 0 and 1 are c1 and c2, the two latest claims; keep (date 1000) is last.
		cabAction(list, R.id.CABDeleteClaims, 0, 1);
		waitFor(() -> bar.getVisibility() == View.VISIBLE && list.getCount() == 1);
		assertEquals(2, count("claims", "deleted='D' AND _id IN (?,?)", c1, c2));

		undoButton(bar).performClick();
		waitFor(() -> list.getCount() == 3 && count("claims", "deleted IS NULL") == 3);

		cabAction(list, R.id.CABDeleteClaims, 0, 1);
		waitFor(() -> bar.getVisibility() == View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the bar times out
		assertEquals(View.GONE, bar.getVisibility());
		// Once the bar has timed out the delete is committed: the two claim rows go and their
		// expenses are marked 'D'.
		waitFor(() -> count("claims", null) == 1);
		assertEquals(2, count("expenses", "status='D' AND claim_id IN (?,?)", c1, c2));
		assertEquals(1, count("expenses", "status IS NULL AND claim_id=? AND _id=?", keep, kept));
	}

	/** Two-pane claim screen: rows loaded after the list was empty show the first one in the pane. */
	@Test
	@Config(qualifiers = "large")
	public void twoPaneClaimScreenShowsARowAgainAfterAnEmptyList() throws Exception {
		long c = claim("E", 1000L), e = expense(c);
		ActivityController<ListClaimExpenseActivity> cc = Robolectric.buildActivity(ListClaimExpenseActivity.class,
				new Intent(app, ListClaimExpenseActivity.class).putExtra("claimID", c)).setup();
		ListView rows = cc.get().findViewById(android.R.id.list);
		TextView shown = cc.get().findViewById(R.id.ViewFragmentContainer).findViewById(R.id.expenseDescriptionTextView);
		// The detail pane shows the expense's description, which the expense helper sets to
		// "Taxi".
		waitFor(() -> "Taxi".contentEquals(shown.getText()));
		// The claim's only expense goes and comes back while the screen is left (the list reloads on resume).
		db().execSQL("UPDATE expenses SET status='D' WHERE _id=" + e);
		// Marking the only expense deleted empties the list on the next resume.
		cc.pause().resume();
		waitFor(() -> rows.getCount() == 0);
		db().execSQL("UPDATE expenses SET status=NULL WHERE _id=" + e);
		cc.pause().resume();
		// After the expense comes back the pane must again show it, not stay on the empty state.
		waitFor(() -> rows.getCount() == 1 && "Taxi".contentEquals(shown.getText()));
	}

	/** The claim screen's menu: move back to unclaimed, or delete, without undo. */
	@Test
	public void claimScreenMenuMovesOrDeletesTheClaim() throws Exception {
		long moving = claim("E", 1000L), deleting = claim("E", 2000L);
		long e1 = expense(moving), e2 = expense(deleting);
		ListClaimExpenseActivity screen = openClaimScreen(moving);
		menu(screen, R.id.actionBarMoveExpensesUnclaimed);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The menu move runs without undo, so the claim row is removed outright and the screen
		// closes.
		waitFor(screen::isFinishing);
		assertEquals(0, count("claims", "_id=?", moving));
		assertEquals(1, count("expenses", "_id=? AND claim_id IS NULL AND status IS NULL", e1));

		screen = openClaimScreen(deleting);
		menu(screen, R.id.actionBarDeleteClaim);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(screen::isFinishing);
		// After the first claim's move and this delete no claim rows are left, and this claim's
		// expense is marked 'D'.
		assertEquals(0, count("claims", null));
		assertEquals(1, count("expenses", "_id=? AND status='D'", e2));
	}

	private ListClaimExpenseActivity openClaimScreen(long claimID) throws Exception {
		ListClaimExpenseActivity screen = Robolectric.buildActivity(ListClaimExpenseActivity.class,
				new Intent(app, ListClaimExpenseActivity.class).putExtra("claimID", claimID)).setup().get();
		ListView rows = screen.findViewById(android.R.id.list);
		// Returns only once the claim's single expense has loaded.
		waitFor(() -> rows.getCount() == 1);
		return screen;
	}

	/** Picks the item from the menu the activity creates. */
	private static void menu(Activity a, int itemId) {
		// A RoboMenu stands in for the action bar menu so the activity's own item handling can be
		// invoked directly.
		Menu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		assertTrue(a.onOptionsItemSelected(m.findItem(itemId)));
	}

	/** Checks the rows (which starts the list's action mode) and picks the item from its menu. */
	private static void cabAction(ListView list, int itemId, int... positions) {
		for (int p : positions) list.setItemChecked(p, true);
		// Checking a row starts the list's multi-choice action mode; the mode is read from
		// ListView's private mChoiceActionMode field since the list exposes no getter.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		assertTrue(mode.getMenu().performIdentifierAction(itemId, 0));
		// Idling lets the work the action posts to the main thread run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View undoButton(View bar) {
		ViewGroup group = (ViewGroup) bar;
		for (int i = 0; i < group.getChildCount(); i++) {
			// The Undo button is taken as the first Button child of the bar.
			if (group.getChildAt(i) instanceof Button) return group.getChildAt(i);
		}
		throw new AssertionError("no Undo button");
	}

	private static View viewWithText(View v, String text) {
		// A depth-first search returns the first TextView whose text equals the given string, or
		// null when none in the tree matches.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private SQLiteDatabase db() {
		return ExpensesDatabase.getDB(app).getWritableDatabase();
	}

	private long claim(String status, long date) {
		ContentValues v = new ContentValues();
		v.put("status", status);
		v.put("export_date", date);
		// Leaves label and deleted unset, so every claim starts unlabelled and not marked deleted.
		return db().insert("claims", null, v);
	}

	private long expense(long claimId) {
		ContentValues v = new ContentValues();
		v.put("incurred_date", 1000L);
		v.put("description", "Taxi");
		v.put("currency", "USD");
		// Amounts are stored as thousandths, so 12500 is 12.5.
		v.put("amount", 12500L);
		v.put("claim_id", claimId);
		return db().insert("expenses", null, v);
	}

	private String claimValue(long claimId, String column) {
		// The column name is spliced into the SQL text; only the claim id is bound.
		return DatabaseUtils.stringForQuery(db(), "SELECT " + column + " FROM claims WHERE _id=?",
				new String[] {Long.toString(claimId)});
	}

	private long count(String table, String where, long... ids) {
		String[] args = new String[ids.length];
		for (int i = 0; i < ids.length; i++) args[i] = Long.toString(ids[i]);
		return DatabaseUtils.queryNumEntries(db(), table, where, args);
	}
}
