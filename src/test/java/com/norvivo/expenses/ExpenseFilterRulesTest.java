/*
 * Robolectric tests that pin the exact WHERE text and argument arrays built by ExpenseFilter and
 * its unclaimed and selected variants. Clauses and arguments are compared as whole strings and
 * arrays, so their order is part of what is tested, and a bundle round trip must rebuild identical
 * SQL.
 */
package com.norvivo.expenses;

import static org.junit.Assert.*;

import android.content.Context;

import com.norvivo.expenses.model.CategoryUtils;
import com.norvivo.expenses.model.ExpenseFilter;
import com.norvivo.expenses.model.PaymentTypeUtils;
import com.norvivo.expenses.model.SelectedExpensesFilter;
import com.norvivo.expenses.model.UnclaimedExpensesFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SQL the expense filters hand to every list, delete, move, duplicate and export query. */
@RunWith(RobolectricTestRunner.class)
public class ExpenseFilterRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The filters are built with these category and payment utilities, tied to the test
	 * application context.
	 */
	private final CategoryUtils categories = new CategoryUtils(context);
	private final PaymentTypeUtils payments = new PaymentTypeUtils(context);

	/**
	 * Compares the clause text exactly and expects getSQLArgs to return null, not an empty array,
	 * when there are no arguments.
	 */
	private static void assertSQL(ExpenseFilter f, String where, String... args) {
		assertEquals(where, f.getSQLWhere());
		assertArrayEquals(args.length == 0 ? null : args, f.getSQLArgs());
	}

	@Test
	public void eachCriterionAddsItsClauseAndArgumentInOrder() {
		ExpenseFilter f = new ExpenseFilter(categories, payments);
		// With no criteria only the default clause remains, keeping rows whose status is NULL, so
		// rows marked D are left out.
		assertSQL(f, "STATUS IS NULL");
		assertFalse(f.isFilterSet());

		f.setDate(99);
		f.setClaimID(7);
		f.setCategory("Meals");
		f.setPaymentType("Cash");
		f.setAccount("Acme");
		f.setExpenseType("M");
		// Receipt value 1 means a receipt exists: image Y or A, two arguments.
		f.setHasReceipt(1);
		assertSQL(f, "incurred_date<=? AND claim_id=? AND category=? AND payment_type=? AND account=?"
				+ " AND expense_type=? AND (image=? OR image=?) AND STATUS IS NULL",
				"99", "7", "Meals", "Cash", "Acme", "M", "Y", "A");

		// clear() drops every criterion, the receipt one included.
		f.clear();
		assertSQL(f, "STATUS IS NULL");

		// "None" and the empty account mean IS NULL, with no argument.
		f.setCategory(context.getString(R.string.category_none));
		f.setPaymentType(context.getString(R.string.payment_type_none));
		f.setAccount("");
		// Receipt value 0 is the negation: image neither Y nor A.
		f.setHasReceipt(0);
		assertSQL(f, "category IS NULL AND payment_type IS NULL AND account IS NULL AND (image!=? AND image!=?)"
				+ " AND STATUS IS NULL", "Y", "A");

		// A status criterion replaces the default clause.
		f.clear();
		// Receipt value 2 adds no clause, as the status-only result below shows.
		f.setHasReceipt(2);
		f.setStatus("D");
		assertSQL(f, "status=?", "D");
		assertTrue(f.isFilterSet());
	}

	@Test
	public void unclaimedAndSelectedFilters() {
		UnclaimedExpensesFilter unclaimed = new UnclaimedExpensesFilter(categories, payments);
		assertSQL(unclaimed, "STATUS IS NULL AND claim_id IS NULL");
		unclaimed.setCategory("Meals");
		unclaimed.setStatus("D"); // the unclaimed clause stays even with a status
		assertSQL(unclaimed, "category=? AND status=? AND STATUS IS NULL AND claim_id IS NULL", "Meals", "D");

		SelectedExpensesFilter selected = new SelectedExpensesFilter(new long[] {3, 5});
		// One placeholder per selected id, in array order.
		assertSQL(selected, "_id IN (?,?)", "3", "5");
		// The undo commit only touches the selected rows still marked deleted.
		selected.setStatus("D");
		assertSQL(selected, "status=? AND _id IN (?,?)", "D", "3", "5");
	}

	@Test
	public void bundleRoundTripKeepsEveryCriterion() {
		UnclaimedExpensesFilter f = new UnclaimedExpensesFilter(categories, payments);
		f.setDate(99);
		f.setClaimID(7);
		f.setCategory("Meals");
		f.setPaymentType("Cash");
		f.setAccount("");
		f.setStatus("D");
		f.setExpenseType(null);
		f.setHasReceipt(1);
		UnclaimedExpensesFilter back = new UnclaimedExpensesFilter(categories, payments, f.getBundle());
		// The restored filter must build the same clause and arguments, including the empty
		// account as IS NULL and the status.
		assertSQL(back, f.getSQLWhere(), f.getSQLArgs());
		// An expense type set to null still counts as set after the round trip.
		assertTrue(back.isExpenseTypeFilterSet());
	}
}
