/*
 * Runs the claim filters and the claim delete and move-unclaimed tasks against a freshly created
 * database, with rows inserted directly through SQL helpers. Filters are checked by feeding their
 * where clause and arguments to a query on the claims table; tasks are executed and their result
 * bundles awaited, then rows are counted to confirm the marks, removals and restores each task
 * leaves behind.
 */
package com.norvivo.expenses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.norvivo.expenses.model.ClaimFilter;
import com.norvivo.expenses.model.ExpenseClaimsDelete;
import com.norvivo.expenses.model.ExpenseClaimsDeleteUndo;
import com.norvivo.expenses.model.ExpenseClaimsMoveUnclaimed;
import com.norvivo.expenses.model.ExpenseClaimsMoveUnclaimedUndo;
import com.norvivo.expenses.model.ExpensesDatabase;
import com.norvivo.expenses.model.FragmentManagedAsyncTaskImpl;
import com.norvivo.expenses.model.SelectedClaimsFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** The claim filters and the claim tasks that the claim screens rest on, run against the real database. */
@RunWith(RobolectricTestRunner.class)
public class ClaimFilterRulesTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A fresh connection before each test means ids and counts start from an empty database.
		ExpensesDatabase.getFreshDBConnection(app);
	}

	/** No criteria: every claim not marked deleted; status, date (on or before), id and flag narrow it. */
	@Test
	public void claimFilterNarrowsByStatusDateAndIdAndHidesDeletedClaims() {
		// The deleted claim has a date between c1 and c2, so any filter that wrongly let deleted
		// claims through would shift the expected id lists.
		long c1 = claim(1000L, "E", null), c2 = claim(2000L, "P", null), c3 = claim(3000L, "P", null);
		long gone = claim(1500L, "P", "D");
		ClaimFilter f = new ClaimFilter();
		assertIds(f, c1, c2, c3);
		f.setStatus("P");
		assertIds(f, c2, c3);
		// The date test is on or before: c2 (2000) passes and c3 (3000) drops out; c1 is already
		// gone through the status.
		f.setDate(2000L);
		assertIds(f, c2);
		// The saved-state bundle gives back the same filter.
		ClaimFilter restored = new ClaimFilter(f.getBundle());
		assertTrue(restored.isFilterSet());
		assertIds(restored, c2);
		f.clear();
		f.setClaimID(c3);
		assertIds(f, c3);
		f.clear();
		assertFalse(f.isFilterSet());
		assertIds(f, c1, c2, c3);
		// A deleted flag takes the place of the default clause.
		f.setDeletedFlag("D");
		assertIds(f, gone);
	}

	/** By id, marked or not; with flag 'D' (the commits' guard) only the claims still marked. */
	@Test
	public void selectedClaimsFilterTakesIdsAndDeletedFlag() {
		long kept = claim(1000L, "E", null), marked = claim(2000L, "E", "D");
		// This third marked claim is not in the id list, so the flag alone does not pull it in.
		claim(3000L, "E", "D");
		SelectedClaimsFilter f = new SelectedClaimsFilter(new long[] {kept, marked});
		assertIds(f, kept, marked);
		f.setDeletedFlag("D");
		assertIds(f, marked);
	}

	/** With undo the claims are only marked and the undo clears the mark; without, they go. */
	@Test
	public void claimsDeleteMarksWithUndoAndRemovesWithout() throws Exception {
		long c = claim(1000L, "E", null), other = claim(2000L, "E", null);
		long e = expense(c), o = expense(other);
		SelectedClaimsFilter f = new SelectedClaimsFilter(new long[] {c});
		// With undo the task returns the ids it marked under "data", the bundle the undo task is
		// later given the filter for.
		assertArrayEquals(new long[] {c}, run(new ExpenseClaimsDelete(app, true, f)).getLongArray("data"));
		assertEquals(1, count("claims", "_id=? AND deleted='D'", c));
		// The expense keeps its claim and stays undeleted while the claim is only marked.
		assertEquals(1, count("expenses", "_id=? AND claim_id=? AND status IS NULL", e, c));

		run(new ExpenseClaimsDeleteUndo(app, f));
		assertEquals(2, count("claims", "deleted IS NULL"));

		// Without undo the task returns null, removes the claim row and marks its expenses 'D';
		// the other claim's expense is untouched.
		assertNull(run(new ExpenseClaimsDelete(app, false, f)));
		assertEquals(0, count("claims", "_id=?", c));
		assertEquals(1, count("expenses", "_id=? AND status='D'", e));
		assertEquals(1, count("expenses", "_id=? AND claim_id=? AND status IS NULL", o, other));
	}

	/** With undo the claim is marked and its expenses freed; the undo restores both. */
	@Test
	public void claimMoveUnclaimedUndoRestoresClaimAndExpenses() throws Exception {
		long c = claim(1000L, "E", null);
		expense(c);
		expense(c);
		ClaimFilter f = new ClaimFilter();
		f.setClaimID(c);
		// The returned bundle carries the moved claim ids under "claimIDs" and is handed as-is to
		// the undo task.
		Bundle moved = run(new ExpenseClaimsMoveUnclaimed(app, f, true));
		assertArrayEquals(new long[] {c}, moved.getLongArray("claimIDs"));
		// Both expenses lose their claim id, and the claim is marked rather than removed, so the
		// undo can put both back.
		assertEquals(2, count("expenses", "claim_id IS NULL"));
		assertEquals(1, count("claims", "deleted='D'"));

		run(new ExpenseClaimsMoveUnclaimedUndo(app, moved));
		assertEquals(2, count("expenses", "claim_id=?", c));
		assertEquals(1, count("claims", "_id=? AND deleted IS NULL", c));
	}

	/**
	 * Starts the task and blocks up to ten seconds for its result; a slower task fails the test
	 * with a timeout from get.
	 */
	private static Bundle run(FragmentManagedAsyncTaskImpl task) throws Exception {
		task.execute();
		return task.get(10, TimeUnit.SECONDS);
	}

	private void assertIds(ClaimFilter f, long... expected) {
		// Orders by _id so the comparison with the expected ids does not depend on the table's
		// storage order.
		try (Cursor c = db().query("claims", new String[] {"_id"}, f.getSQLWhere(), f.getSQLArgs(), null, null, "_id")) {
			long[] ids = new long[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) ids[i] = c.getLong(0);
			assertArrayEquals(expected, ids);
		}
	}

	private SQLiteDatabase db() {
		return ExpensesDatabase.getDB(app).getWritableDatabase();
	}

	private long claim(long date, String status, String deleted) {
		ContentValues v = new ContentValues();
		v.put("export_date", date);
		v.put("status", status);
		v.put("deleted", deleted);
		return db().insert("claims", null, v);
	}

	private long expense(long claimId) {
		ContentValues v = new ContentValues();
		v.put("incurred_date", 1000L);
		v.put("currency", "USD");
		v.put("amount", 5000L);
		v.put("claim_id", claimId);
		return db().insert("expenses", null, v);
	}

	/**
	 * Each id is bound, in order, to one '?' in the where text; a null where counts every row of
	 * the table.
	 */
	private long count(String table, String where, long... ids) {
		String[] args = new String[ids.length];
		for (int i = 0; i < ids.length; i++) args[i] = Long.toString(ids[i]);
		return DatabaseUtils.queryNumEntries(db(), table, where, args);
	}
}
