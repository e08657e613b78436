/*
 * Exercises the category and payment type lists kept in the "expenses_config" preferences, and the
 * dialog editor used to change them. The first test covers seeding, the comma-joined stored form,
 * the values offered to a spinner and spinner selection. The second drives the editor's buttons
 * and checks which stay enabled at the list's edges, how typed names are cleaned, and that Cancel
 * discards edits while OK reports the new list to the callback and saves it.
 */
package com.norvivo.expenses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.norvivo.expenses.model.CategoryUtils;
import com.norvivo.expenses.model.PaymentTypeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The category and payment type lists: stored form, values offered, and the editor's buttons. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurableListRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences the utilities write, so the tests read back exactly what they stored.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("expenses_config", Context.MODE_PRIVATE);

	@Test
	public void storedFormAndValuesOffered() {
		// First use seeds and saves the defaults as a comma separated list, each list under its own key.
		CategoryUtils categories = new CategoryUtils(app);
		assertEquals("Travel,Meals,Accommodation,Transport,Fuel,Parking,Entertainment,Office Supplies,Phone,Other",
				prefs.getString("categories", null));
		new PaymentTypeUtils(app);
		assertEquals("Cash,Credit Card,Debit Card,Company Card,Cheque,Bank Transfer", prefs.getString("paymentTypes", null));

		categories.setNewValues(app, new String[] { "A", "B c" });
		assertEquals("A,B c", prefs.getString("categories", null));
		CategoryUtils reloaded = new CategoryUtils(app);
		// A fresh instance reads the saved string, showing the new values were persisted and not
		// only held in memory.
		assertArrayEquals(new String[] { "A", "B c" }, reloaded.getEditableValues());

		// None first; a current value not in the list comes next.
		assertArrayEquals(new String[] { "None", "A", "B c" }, reloaded.getValues(null));
		// A current value already in the list adds nothing, the same as null.
		assertArrayEquals(new String[] { "None", "A", "B c" }, reloaded.getValues("B c"));
		String[] withOld = reloaded.getValues("Old");
		// A current value missing from the list is inserted right after None, so an expense's old
		// value can still be shown and kept.
		assertArrayEquals(new String[] { "None", "Old", "A", "B c" }, withOld);
		assertTrue(reloaded.isNone(null));
		assertTrue(reloaded.isNone("None"));
		assertFalse(reloaded.isNone("A"));

		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		Spinner spinner = new Spinner(act);
		spinner.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_spinner_item, withOld));
		reloaded.setSpinnerPosition(spinner, "B c");
		// "B c" is at index 3 of withOld (None, Old, A, B c).
		assertEquals(3, spinner.getSelectedItemPosition());
		reloaded.setSpinnerPosition(spinner, "missing");
		// A value not in the adapter leaves the selection where it was.
		assertEquals(3, spinner.getSelectedItemPosition());
		reloaded.setSpinnerPosition(spinner, null);
		// Null selects position 0, the None entry.
		assertEquals(0, spinner.getSelectedItemPosition());
	}

	@Test
	public void editorButtonsAtTheEdgesEditAndCancel() {
		new PaymentTypeUtils(app).setNewValues(app, new String[] { "A", "B", "C" });
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the lambda record what the editor reports, since a local
		// variable it captures cannot be reassigned.
		String[][] reported = new String[1][];
		new PaymentTypesEditor(act, new PaymentTypeUtils(app), u -> reported[0] = u.getEditableValues());
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = d.findViewById(R.id.configurable_list_select_list_view);
		// The first entry starts checked, so up is disabled and down enabled.
		assertEquals(0, list.getCheckedItemPosition());
		assertFalse(d.findViewById(R.id.moveListItemUpBtn).isEnabled());
		assertTrue(d.findViewById(R.id.moveListItemDownBtn).isEnabled());

		// Edit trims and replaces commas.
		d.findViewById(R.id.editListItemBtn).performClick();
		type(" A, 1 ");
		// The typed text is trimmed and its comma becomes a space, so " A, 1 " gives "A  1" with
		// two spaces.
		assertEquals("A  1", list.getAdapter().getItem(0));
		list.performItemClick(null, 2, 2);
		assertFalse(d.findViewById(R.id.moveListItemDownBtn).isEnabled());
		d.findViewById(R.id.moveListItemDownBtn).performClick();
		// With the last row checked the down button is disabled, and clicking it anyway leaves C
		// last.
		assertEquals("C", list.getAdapter().getItem(2));
		// Deleting the last entry selects the one before; deleting all disables the item buttons.
		d.findViewById(R.id.deleteListItemBtn).performClick();
		assertEquals(1, list.getCheckedItemPosition());
		d.findViewById(R.id.deleteListItemBtn).performClick();
		d.findViewById(R.id.deleteListItemBtn).performClick();
		// Three deletes empty the three-entry list.
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(d.findViewById(R.id.deleteListItemBtn).isEnabled());
		assertFalse(d.findViewById(R.id.editListItemBtn).isEnabled());
		d.findViewById(R.id.newListItemBtn).performClick();
		type("Z");
		// A new entry in an empty list becomes checked at position 0 and re-enables the item
		// buttons.
		assertEquals(0, list.getCheckedItemPosition());
		assertTrue(d.findViewById(R.id.deleteListItemBtn).isEnabled());

		d.findViewById(R.id.configurableListCancelButton).performClick();
		assertFalse(d.isShowing());
		assertNull(reported[0]);
		// Cancel closes the dialog without calling back, and the stored list is still the one
		// saved before the edits.
		assertEquals("A,B,C", prefs.getString("paymentTypes", null));

		new PaymentTypesEditor(act, new PaymentTypeUtils(app), u -> reported[0] = u.getEditableValues());
		Dialog d2 = ShadowDialog.getLatestDialog();
		d2.findViewById(R.id.moveListItemDownBtn).performClick();
		d2.findViewById(R.id.configurableListOKButton).performClick();
		// Moving the checked first entry down and pressing OK both reports and saves B,A,C.
		assertArrayEquals(new String[] { "B", "A", "C" }, reported[0]);
		assertEquals("B,A,C", prefs.getString("paymentTypes", null));
	}

	/**
	 * Fills the name prompt most recently shown by the editor, confirms it, and idles the main
	 * looper so the list updates before the next assertion.
	 */
	private static void type(String text) {
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText(text);
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
