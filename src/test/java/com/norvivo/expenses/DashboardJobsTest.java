/*
 * Drives the dashboard and the helpers behind it: the unclaimed totals per currency, first-run and
 * version bookkeeping in the "expenses_config" preferences, the recent-changes dialog and deferred
 * Drive set-up, the rating prompt, currency choice in the expense editor and by network country,
 * and editing categories and payment types from the menu. Each test starts from a fresh database
 * and a re-initialised CurrencyUtils; tests that are not about first run or upgrades first mark
 * the app as already run so neither path opens a dialog.
 */
package com.norvivo.expenses;

import static com.norvivo.expenses.Polling.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Currency;

/**
 * The dashboard: first run and totals, the recent-changes dialog, the rating prompt, the default
 * currency, and editing categories and payment types; then the totals, rating-prompt and
 * currency-by-country rules.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

	private Application app;
	private SharedPreferences prefs;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = ExpensesDatabase.getFreshDBConnection(app).getWritableDatabase();
		prefs = app.getSharedPreferences("expenses_config", Context.MODE_PRIVATE);
		// Runs before each test so every test starts from the same currency set-up.
		CurrencyUtils.reInitialiseCurrencyUtils(app);
	}

	private long expense(String currency, long amount, Long claimId, String status, Long distance) {
		ContentValues v = new ContentValues();
		v.put("currency", currency);
		v.put("amount", amount);
		v.put("claim_id", claimId);
		v.put("status", status);
		v.put("mileage_distance", distance);
		// Rows with a distance are typed "M", so only they count toward the mileage total.
		v.put("expense_type", distance == null ? null : "M");
		return db.insert("expenses", null, v);
	}

	/** A later run (run before, same version) with Drive backup declined, so no dialog interferes. */
	private void laterRun() {
		// The version matches the one the app stores, so no recent-changes dialog appears, and the
		// declined Drive backup keeps the set-up prompt away.
		prefs.edit().putBoolean("run_previously", true).putString("lastRunVersion", "1.0")
				.putString("drive_backup_status_user", "disabled").commit();
	}

	/** An item of the activity's own options menu, as onCreateOptionsMenu builds it. */
	private static MenuItem menuItem(DashboardActivity a, int id) {
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return menu.findItem(id);
	}

	/** The per-currency rows the totals fragment shows. */
	private static ViewGroup rows(DashboardActivity a) {
		return a.findViewById(R.id.UnclaimedTotalContainerView);
	}

	private static String text(DashboardActivity a, int row, int id) {
		return ((TextView) rows(a).getChildAt(row).findViewById(id)).getText().toString();
	}

	private static AlertDialog upgradeDialog() {
		// Looks for a showing AlertDialog titled "Recent Changes" among all dialogs shown so far;
		// null means none is open.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& "Recent Changes".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	@Test
	public void firstRunShowsUnclaimedTotalsPerCurrencyThenLaterRunCountsADay() throws Exception {
		expense("USD", 12500, null, null, null);
		expense("USD", 7250, null, null, null);
		expense("EUR", 1234500, null, null, null);
		expense("USD", 10000, null, null, 42500L);
		// This row has a claim id and the next is marked 'D'; neither may count toward the
		// unclaimed totals.
		expense("USD", 999000, 1L, null, null);      // in a claim
		expense("EUR", 999000, null, "D", null);     // deleted

		ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class).setup();
		DashboardActivity a = c.get();
		waitFor(() -> rows(a).getChildCount() == 2);
		assertEquals("Euro", text(a, 0, R.id.currencyNameTextView));
		// Only the first EUR row counts: 1234500 thousandths is 1,234.50.
		assertEquals("€1,234.50", text(a, 0, R.id.expenseTotalAmountTextView));
		assertEquals("US Dollar", text(a, 1, R.id.currencyNameTextView));
		// USD rows 12500 + 7250 + 10000 (the mileage row) are 29750 thousandths, $29.75; the
		// claimed 999000 is left out.
		assertEquals("$29.75", text(a, 1, R.id.expenseTotalAmountTextView));
		// The distance 42500 is shown in thousandths too, as 42.5.
		assertEquals("Mileage: 42.5", ((TextView) a.findViewById(R.id.totalMileageTextView)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.unclaimedTotalMileageContainer).getVisibility());
		assertEquals("Unclaimed expenses",
				((TextView) a.findViewById(R.id.dashboard_total_title_text_view)).getText().toString());
		// First run: flag and version stored, no upgrade dialog, Drive set-up offered on resume.
		assertTrue(prefs.getBoolean("run_previously", false));
		assertEquals("1.0", prefs.getString("lastRunVersion", null));
		assertTrue(prefs.getLong("firstRunDate", 0) > 0);
		assertNull(upgradeDialog());
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("DriveSetupUI"));
		// Resumed again with the prompt open (screen unlocked): still one prompt.
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// The prompt is not added a second time when the dashboard resumes while it is still open.
		assertEquals(1, a.getSupportFragmentManager().getFragments().stream().filter(f -> "DriveSetupUI".equals(f.getTag())).count());

		// A later run more than a day after the last counted one adds a day of usage.
		prefs.edit().putLong("lastRunDate", System.currentTimeMillis() - 2 * 86400000L).commit();
		Robolectric.buildActivity(DashboardActivity.class).setup();
		assertEquals(1, prefs.getLong("daysUsage", 0));
		assertNull(upgradeDialog());
	}

	@Test
	public void versionChangeShowsRecentChangesAndOkRunsTheDeferredBackupCheck() {
		prefs.edit().putBoolean("run_previously", true).putString("lastRunVersion", "0.9").commit();
		DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		AlertDialog dialog = upgradeDialog();
		assertNotNull(dialog);
		// The new version is stored as soon as the dialog opens, while the Drive set-up waits
		// until the dialog is dismissed.
		assertEquals("1.0", prefs.getString("lastRunVersion", null));
		assertNull(a.getSupportFragmentManager().findFragmentByTag("DriveSetupUI"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// OK runs the deferred check, which adds the Drive set-up fragment.
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("DriveSetupUI"));
	}

	@Test
	public void ratingPanelAfterThreeDaysOpensTheMarketAndIsNotAskedAgain() {
		laterRun();
		// Three days of usage is enough for the panel to show on start.
		prefs.edit().putLong("daysUsage", 3).commit();
		DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		View panel = a.findViewById(R.id.requestCommentsAdvert);
		assertEquals(View.VISIBLE, panel.getVisibility());

		a.findViewById(R.id.doRatingComments).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(prefs.getBoolean("comments_requested", false));
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.norvivo.expensesfull", market.getDataString());

		DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// Once comments are requested, later dashboards do not include the panel view at all.
		assertNull(again.findViewById(R.id.requestCommentsAdvert));
	}

	@Test
	public void ratingPromptRules() {
		laterRun();
		DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// Without days of usage recorded the panel is not added.
		assertNull(a.findViewById(R.id.requestCommentsAdvert));
		prefs.edit().putLong("daysUsage", 2).commit();
		// Two days of usage is below the threshold, so no prompt.
		assertFalse(ApplicationUtils.requestRatingAndComments(a));
		// Asked at day 2 of usage: day 3 is too soon, unless a request is already queued.
		prefs.edit().putLong("daysUsage", 3).putLong("daysUsageUserActionRequested", 2).commit();
		// A prompt recorded at day 2 blocks day 3, while comments_to_be_shown set to true
		// overrides that block.
		assertFalse(ApplicationUtils.requestRatingAndComments(a));
		prefs.edit().putBoolean("comments_to_be_shown", true).commit();
		assertTrue(ApplicationUtils.requestRatingAndComments(a));
		// "No" dismisses, records the request and opens nothing.
		a.findViewById(R.id.cancelRatingComments).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.requestCommentsAdvert).getVisibility());
		assertTrue(prefs.getBoolean("comments_requested", false));
		assertNull(shadowOf(a).getNextStartedActivity());
		// After the user declines, comments_requested stops any further prompt.
		assertFalse(ApplicationUtils.requestRatingAndComments(a));
	}

	@Test
	public void totalsWithNothingUnclaimedAndRefreshOnReturn() throws Exception {
		laterRun();
		DashboardActivity empty = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		TextView title = empty.findViewById(R.id.dashboard_total_title_text_view);
		waitFor(() -> "No unclaimed expenses".equals(title.getText().toString()));
		// With no unclaimed rows the title changes and the per-currency area is hidden.
		assertEquals(View.GONE, empty.findViewById(R.id.UnclaimedTotalView).getVisibility());

		long eur = expense("EUR", 5000, null, null, null);
		expense("JPY", 1234000, null, null, null);
		ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class).setup();
		DashboardActivity a = c.get();
		waitFor(() -> rows(a).getChildCount() == 2);
		// Yen has no minor unit, so 1234000 thousandths shows as ¥1,234 with no decimals.
		assertEquals("¥1,234", text(a, 1, R.id.expenseTotalAmountTextView));
		// No row has a distance here, so the mileage container is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.unclaimedTotalMileageContainer).getVisibility());
		// Claim the EUR expense elsewhere; back on the dashboard only the yen row is left.
		ContentValues claimed = new ContentValues();
		// Claim id 7 has no claim row; a non-null claim id alone takes the expense out of the
		// unclaimed totals.
		claimed.put("claim_id", 7);
		db.update("expenses", claimed, "_id=?", new String[] { Long.toString(eur) });
		// The totals are reloaded when the activity comes back through restart and resume, so the
		// claimed EUR row drops out.
		c.pause().stop().restart().start().resume();
		waitFor(() -> rows(a).getChildCount() == 1);
		assertEquals("Yen", text(a, 0, R.id.currencyNameTextView));
		// Symbols of the form "#CZK|Kc" show as the part between '#' and '|'.
		assertEquals("CZK", CurrencyUtils.getSafeSymbol("#CZK|Kc"));
		assertEquals("$", CurrencyUtils.getSafeSymbol("$"));
	}

	@Test
	public void currencyPickedInTheEditorBecomesDefaultAndTheExpenseCurrency() {
		laterRun();
		DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// Adding an expense from the dashboard starts the expense editor, which is built from that
		// started intent.
		dash.addExpensesAction(null);
		Intent edit = shadowOf(dash).getNextStartedActivity();
		EditExpenseActivity a = Robolectric.buildActivity(EditExpenseActivity.class, edit).setup().get();

		a.findViewById(R.id.currencyButton).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.currency_select_list_view);
		// The picker lists the current default, USD, first.
		assertEquals(Currency.getInstance("USD"), list.getAdapter().getItem(0));
		int jpy = 0;
		while (!"JPY".equals(((Currency) list.getAdapter().getItem(jpy)).getCurrencyCode())) jpy++;
		list.performItemClick(null, jpy, jpy);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Picking a currency closes the picker and saves it as the user's default at once.
		assertEquals("JPY", prefs.getString("userDefaultCurrency", null));
		assertEquals("¥", ((TextView) a.findViewById(R.id.currencyButton)).getText().toString());

		a.getActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		// Saving the expense records the currency as last used and stores it on the new row, whose
		// id comes back in the result intent.
		assertEquals("JPY", prefs.getString("lastUsedCurrency", null));
		long id = shadowOf(a).getResultIntent().getLongExtra("NEW_EXPENSE_ID", 0);
		try (Cursor c = db.rawQuery("SELECT currency FROM expenses WHERE _id=?", new String[] { Long.toString(id) })) {
			assertTrue(c.moveToFirst());
			assertEquals("JPY", c.getString(0));
		}
	}

	@Test
	public void currencyFollowsTheNetworkCountry() {
		// Fresh start: the locale gives the defaults, and they are saved.
		CurrencyUtils cu = CurrencyUtils.getCurrencyUtils(app);
		// With nothing stored, the default locale supplies the currency and country, and all three
		// are saved.
		assertEquals("USD", prefs.getString("userDefaultCurrency", null));
		assertEquals("USD", prefs.getString("lastGeoCurrency", null));
		assertEquals("US", prefs.getString("lastCountry", null));
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkCountryIso("us");
		cu.setDefaultCurrency(Currency.getInstance("GBP"));
		// The network country "us" is taken as the saved "US", so the user's GBP choice is kept.
		assertEquals("GBP", cu.getDefaultCurrency(app).getCurrencyCode()); // same country: the user's pick stays
		shadowOf(tm).setNetworkCountryIso("");
		// An empty country code also leaves the default unchanged.
		assertEquals("GBP", cu.getDefaultCurrency(app).getCurrencyCode());
		shadowOf(tm).setNetworkCountryIso("de");
		// A new country, "de", replaces the default with its currency and saves the country as
		// given, lowercase.
		assertEquals("EUR", cu.getDefaultCurrency(app).getCurrencyCode());
		assertEquals("EUR", cu.getLastGeoCurrency().getCurrencyCode());
		assertEquals("de", prefs.getString("lastCountry", null));
		assertEquals("EUR", prefs.getString("userDefaultCurrency", null));
		assertEquals("EUR", prefs.getString("lastGeoCurrency", null));
		shadowOf(tm).setNetworkCountryIso("zz"); // unknown country: nothing changes
		// A code that maps to no currency keeps both the default and the saved country.
		assertEquals("EUR", cu.getDefaultCurrency(app).getCurrencyCode());
		assertEquals("de", prefs.getString("lastCountry", null));
	}

	@Test
	public void editCategoriesFromTheDashboardMenuSavesTheReorderedList() {
		laterRun();
		DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		assertTrue(a.onOptionsItemSelected(menuItem(a, R.id.editCategoriesMenu)));
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = d.findViewById(R.id.configurable_list_select_list_view);
		// Row 1 is Meals in the seeded defaults; moving it up swaps it with Travel.
		list.performItemClick(null, 1, 1);
		d.findViewById(R.id.moveListItemUpBtn).performClick();
		// Row 9 is Other, the last default, which the delete removes.
		list.performItemClick(null, 9, 9);
		d.findViewById(R.id.deleteListItemBtn).performClick();
		d.findViewById(R.id.configurableListOKButton).performClick();
		assertFalse(d.isShowing());
		assertEquals("Meals,Travel,Accommodation,Transport,Fuel,Parking,Entertainment,Office Supplies,Phone",
				prefs.getString("categories", null));
	}

	@Test
	public void editPaymentTypesFromTheDashboardMenuSavesANewType() {
		laterRun();
		DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		assertTrue(a.onOptionsItemSelected(menuItem(a, R.id.editPaymentTypesMenu)));
		Dialog d = ShadowDialog.getLatestDialog();
		// The new entry goes in after the checked first entry, Cash, as the saved order shows.
		d.findViewById(R.id.newListItemBtn).performClick();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText(" Gift, voucher ");
		// The name is trimmed and its comma turned into a space, giving "Gift  voucher" with two
		// spaces.
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		d.findViewById(R.id.configurableListOKButton).performClick();
		assertEquals("Cash,Gift  voucher,Credit Card,Debit Card,Company Card,Cheque,Bank Transfer",
				prefs.getString("paymentTypes", null));
	}
}
