/*
 * Runs the backup, restore and test-data jobs end to end under Robolectric. Tests seed rows, image
 * and attachment files and preferences, then open the backup/restore screen through the dashboard
 * menu. The service intent that the screen starts is run by hand through runService, which returns
 * the completion broadcast. Restore failures go through assertRestoreFails, and tap() reads back
 * the intent of the posted notification. setUp must run before each test: it takes a new database
 * connection, mounts storage with permissions, and clears FileProvider's cached roots. Lower-level
 * tests cover ZipArchiveFile and the preferences JSON round trip directly.
 */
package com.norvivo.expenses.model;

import static com.norvivo.expenses.Polling.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.norvivo.expenses.BackupRestoreActivity;
import com.norvivo.expenses.BackupRestoreNotificationBarListener;
import com.norvivo.expenses.DashboardActivity;
import com.norvivo.expenses.R;
import com.norvivo.expenses.test.SetupLoadTestActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

/**
 * Backup to file (+share), restore from file, load test data, and their rules.
 * LEGACY looper: the service's ordered broadcasts then reach each receiver one after another, as
 * on a device; under PAUSED, Robolectric sets every queued broadcast's result on the one receiver
 * instance at once ("Broadcast already finished").
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.LEGACY)
public class BackupRestoreJobsTest {
	/**
	 * The Robolectric application, set again in each setUp; database, preference, broadcast and
	 * notification calls all go through it.
	 */
	private Application app;
	/**
	 * External storage root after mounting; the tests expect ExpenseClamBackup.zip and the
	 * ExpenseClam folders directly under it.
	 */
	private File sdcard;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ExpensesDatabase.getFreshDBConnection(app);
		// Permissions and the mounted state are set before the storage directory is read, because
		// the jobs read and write under external storage.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sdcard = Environment.getExternalStorageDirectory();
		// FileProvider keeps its roots in a static cache; each test has another storage folder.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	@Test
	public void backupToFileThenShare() throws Exception {
		// One expense flagged as having an image, plus an image file and a PDF attachment keyed by
		// its id, so the archive must carry each kind of file.
		long id = seedExpense("Taxi");
		write(ExpensesDatabase.getImageFile(id, true), "jpeg");
		write(new File(sdcard, "ExpenseClam/attachments/0/" + id + ".pdf"), "pdf");
		// A known preference value, so the archive's preferences entry can be checked below.
		Preferences.getPreferences(app).edit().putString("lastUsedCurrency", "EUR").commit();

		BackupRestoreActivity screen = openBackupRestoreScreen(R.id.backupExpensesMenu).get();
		screen.findViewById(R.id.backupRestoreOK).performClick();
		// The click only starts the service; the shadow records the intent instead of running it,
		// so runService runs it next.
		Intent service = shadowOf(screen).getNextStartedService();
		assertEquals(BackupRestoreService.BACKUP, service.getIntExtra(BackupRestoreService.ACTION_TYPE, 0));
		runService(service);
		View share = screen.findViewById(R.id.shareBackupImageButton);
		// The share button turns visible once the screen has handled the completion; waitFor polls
		// for up to 30 seconds.
		waitFor(() -> share.getVisibility() == View.VISIBLE, 30_000);
		assertEquals(app.getString(R.string.backup_complete), text(screen, R.id.progressTextView));

		File zip = new File(sdcard, "ExpenseClamBackup.zip");
		List<String> names = new ArrayList<>();
		// The entry names are listed with java.util.zip, not ZipArchiveFile, so the layout is
		// checked independently: directory entries end in '/', and the image sits at
		// images/0/<id>.jpg.
		try (ZipFile archive = new ZipFile(zip)) {
			Collections.list(archive.entries()).forEach(e -> names.add(e.getName()));
		}
		assertTrue(names.toString(), names.containsAll(List.of("database", "preferences", "images/",
				"images/0/" + id + ".jpg", "attachments/", "attachments/0/" + id + ".pdf")));
		ZipArchiveFile archive = new ZipArchiveFile(zip, false);
		assertEquals("EUR", new JSONObject(archive.readStringFromZip("preferences")).getString("lastUsedCurrency"));
		// The database entry is extracted to a cache file and opened read-only to show that it
		// holds the seeded row.
		File dbCopy = new File(app.getCacheDir(), "copy.db");
		archive.copyFileFromZip("database", dbCopy);
		archive.close();
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(dbCopy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(List.of("Taxi"), descriptions(copy));
		copy.close();

		share.performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		// Sharing wraps an ACTION_SEND in a chooser; the inner intent is read from EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/zip", send.getType());
		// The stream is the FileProvider Uri of the archive under the "external" root.
		assertEquals(Uri.parse("content://" + app.getString(R.string.file_provider_name) + "/external/ExpenseClamBackup.zip"),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void restoreFromFile() throws Exception {
		// The backup is taken through the service directly, without the screen. Afterwards rows, a
		// preference and image files are changed, so each restored item can be told apart from its
		// current value.
		long id = seedExpense("Taxi");
		File image = ExpensesDatabase.getImageFile(id, true);
		write(image, "jpeg");
		Preferences.getPreferences(app).edit().putString("lastUsedCurrency", "EUR").commit();
		Intent backup = new Intent(app, BackupRestoreService.class).putExtra(BackupRestoreService.ACTION_TYPE, BackupRestoreService.BACKUP);
		assertTrue(runService(backup).getBooleanExtra("completionResult", false));
		// Data changes after the backup: all of it is to be replaced by the backup's.
		ExpensesDatabase.getDB(app).getWritableDatabase().delete("expenses", null, null);
		seedExpense("Hotel");
		Preferences.getPreferences(app).edit().putString("lastUsedCurrency", "GBP").commit();
		image.delete();
		// An image for an id that is not in the backup; the restore must remove it, which shows
		// the images folder is replaced and not merged.
		File stray = ExpensesDatabase.getImageFile(id + 1, true);
		write(stray, "other");

		ActivityController<BackupRestoreActivity> controller = openBackupRestoreScreen(R.id.restoreExpensesMenu);
		BackupRestoreActivity screen = controller.get();
		assertEquals(app.getString(R.string.restore_description), text(screen, R.id.backupRestoreDescription));
		screen.findViewById(R.id.backupRestoreOK).performClick();
		// OK first opens a content picker (ACTION_GET_CONTENT inside a chooser), not the service.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The picker result is delivered between pause and resume, following the lifecycle a real
		// picker causes.
		controller.pause();
		// A chooser answers with a content:// Uri; here the app's own FileProvider serves the file.
		Uri picked = FileProvider.getUriForFile(app, app.getString(R.string.file_provider_name), new File(sdcard, "ExpenseClamBackup.zip"));
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		controller.resume();
		// Idling lets the screen show its confirmation dialog; confirming and idling again starts
		// the restore service.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(screen).getNextStartedService();
		assertEquals(BackupRestoreService.RESTORE, service.getIntExtra(BackupRestoreService.ACTION_TYPE, 0));
		Intent complete = runService(service);
		assertEquals(R.string.restore_complete, complete.getIntExtra("message", 0));
		// OK is enabled again once the screen has handled the completion broadcast.
		waitFor(() -> screen.findViewById(R.id.backupRestoreOK).isEnabled(), 30_000);
		assertEquals(app.getString(R.string.restore_complete), text(screen, R.id.progressTextView));

		// The row, the preference and the image come back from the backup, and the stray image is
		// gone.
		assertEquals(List.of("Taxi"), descriptions(ExpensesDatabase.getDB(app).getReadableDatabase()));
		assertEquals("EUR", Preferences.getPreferences(app).getString("lastUsedCurrency", null));
		assertEquals("jpeg", new String(Files.readAllBytes(image.toPath())));
		assertFalse(stray.exists());
	}

	@Test
	public void restoreOfBrokenArchiveReportsFailureAndKeepsData() throws Exception {
		seedExpense("Taxi");
		Preferences.getPreferences(app).edit().putString("lastUsedCurrency", "EUR").commit();
		// Path of the live database file, which the hand-built archives below use as a valid
		// database entry.
		File dbFile = new File(ExpensesDatabase.getDB(app).getReadableDatabase().getPath());
		File input = new File(sdcard, "input.zip");
		write(new File(sdcard, "notzip.zip"), "not a zip");
		// Each call feeds one bad input, each more complete than the last: a missing file, a
		// non-zip, an archive with only preferences, one with only the database, and one with
		// unparsable preferences. Each must report its own message.
		assertRestoreFails(Uri.fromFile(new File(sdcard, "missing.zip")), R.string.restore_uri_copy_failed);
		assertRestoreFails(Uri.fromFile(new File(sdcard, "notzip.zip")), R.string.restore_archive_unreadable);
		zip(input, null, "{\"lastUsedCurrency\":\"GBP\"}");
		assertRestoreFails(Uri.fromFile(input), R.string.restore_archive_database_not_found);
		zip(input, dbFile, null);
		assertRestoreFails(Uri.fromFile(input), R.string.restore_archive_configuration_not_found);
		zip(input, dbFile, "not json");
		assertRestoreFails(Uri.fromFile(input), R.string.restore_configuration_error);

		// After all five failures the live data is unchanged, and no copy is left in the restore
		// folder.
		assertEquals("EUR", Preferences.getPreferences(app).getString("lastUsedCurrency", null));
		assertEquals(List.of("Taxi"), descriptions(ExpensesDatabase.getDB(app).getReadableDatabase()));
		assertFalse(new File(sdcard, "ExpenseClam/restore/ExpenseClamBackup.zip").exists());
		// Without the screen, the notification listener reports the last failure.
		Notification note = shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(BackupRestoreNotificationBarListener.NOTIFICATION_ID);
		assertEquals(app.getString(R.string.restore_configuration_error), note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's content intent carries the action type and a completed flag for the
		// screen to read.
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(BackupRestoreService.RESTORE, tap.getIntExtra("notificationActionType", 0));
		assertTrue(tap.getBooleanExtra("notificationTaskComplete", false));
	}

	@Test
	public void notificationTapShowsTheOutcomeOfARunFinishedWhileAway() throws Exception {
		// A backup finished with no screen open: the tap offers the backup file to share.
		runService(new Intent(app, BackupRestoreService.class).putExtra(BackupRestoreService.ACTION_TYPE, BackupRestoreService.BACKUP));
		// A screen built from the tap intent shows the finished backup's outcome and can share its
		// file.
		ActivityController<BackupRestoreActivity> done = Robolectric.buildActivity(BackupRestoreActivity.class, tap()).setup();
		assertEquals(app.getString(R.string.backup_complete), text(done.get(), R.id.progressTextView));
		done.get().findViewById(R.id.shareBackupImageButton).performClick();
		Intent send = shadowOf(done.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("content://" + app.getString(R.string.file_provider_name) + "/external/ExpenseClamBackup.zip"),
				send.getParcelableExtra(Intent.EXTRA_STREAM));
		done.pause();

		// A failed restore: the tap shows its error, not success.
		write(new File(sdcard, "notzip.zip"), "not a zip");
		assertRestoreFails(Uri.fromFile(new File(sdcard, "notzip.zip")), R.string.restore_archive_unreadable);
		// The failed restore shows its message in an alert dialog, and the progress text must not
		// claim completion.
		ActivityController<BackupRestoreActivity> failed = Robolectric.buildActivity(BackupRestoreActivity.class, tap()).setup();
		assertEquals(app.getString(R.string.restore_archive_unreadable),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(app.getString(R.string.restore_complete).equals(text(failed.get(), R.id.progressTextView)));
		failed.pause();

		// A completion without a message (no action asked for) still reaches the bar.
		runService(new Intent(app, BackupRestoreService.class));
		// Reading 0 rather than the -1 default shows the extra is set even when no action type was
		// given.
		assertEquals(0, tap().getIntExtra("notificationActionType", -1));
	}

	/**
	 * Overrides the class's LEGACY looper mode for this test only.
	 */
	@Test
	@LooperMode(LooperMode.Mode.PAUSED)
	public void loadTestDataFromExplicitStart() throws Exception {
		Intent start = new Intent().setClassName(app.getPackageName(), SetupLoadTestActivity.class.getName());
		SetupLoadTestActivity activity = Robolectric.buildActivity(SetupLoadTestActivity.class, start).setup().get();
		// The activity finishes once loading is done; up to 180 seconds are allowed.
		waitFor(activity::isFinishing, 180_000);
		SQLiteDatabase db = ExpensesDatabase.getDB(app).getReadableDatabase();
		assertEquals(2300, count(db, "SELECT COUNT(*) FROM expenses WHERE currency = ?", "USD"));
		assertEquals(74, count(db, "SELECT COUNT(*) FROM claims WHERE status = ?", "E"));
		// 2300 - 74 × 31 = 2300 - 2294 = 6 USD expenses are expected to have no claim.
		assertEquals(2300 - 74 * 31, count(db, "SELECT COUNT(*) FROM expenses WHERE claim_id IS NULL AND currency = ?", "USD"));
	}

	@Test
	public void zipArchiveRoundTripKeepsLayoutAndStrings() throws Exception {
		File src = new File(app.getCacheDir(), "src");
		write(new File(src, "1/100.jpg"), "a");
		write(new File(src, "1/2/200.jpg"), "bb");
		File zipFile = new File(app.getCacheDir(), "a.zip");
		// Counts the callback calls made while copying.
		AtomicInteger copied = new AtomicInteger();
		ZipArchiveFile out = new ZipArchiveFile(zipFile, true);
		out.copyDirToZip("images", src, copied::incrementAndGet);
		// A source directory that does not exist adds no entries and no callbacks, so the count
		// stays at 2.
		out.copyDirToZip("attachments", new File(app.getCacheDir(), "none"), copied::incrementAndGet);
		// A non-ASCII character and a line break: reading back keeps é but drops the line break.
		out.copyStringToZip("preferences", "{\"a\":\"é\"}\n{x}");
		out.close();
		assertEquals(2, copied.get());

		ZipArchiveFile in = new ZipArchiveFile(zipFile, false);
		// images/, images/1/, images/1/2/, two files and preferences; no entry for a missing dir.
		assertEquals(6, in.getEntryCount());
		assertEquals("{\"a\":\"é\"}{x}", in.readStringFromZip("preferences"));
		File dest = new File(app.getCacheDir(), "dest");
		copied.set(0);
		in.copyDirFromZip("images", dest, copied::incrementAndGet);
		in.close();
		// Extracting calls back five times, once for each of the three directory entries and the
		// two files, unlike the two calls made while writing.
		assertEquals(5, copied.get());
		assertEquals("bb", new String(Files.readAllBytes(new File(dest, "images/1/2/200.jpg").toPath())));
		assertEquals("a", new String(Files.readAllBytes(new File(dest, "images/1/100.jpg").toPath())));

		// Writes an archive holding an images/ entry whose name climbs out with ../ segments.
		ZipArchiveFile evil = new ZipArchiveFile(zipFile, true);
		evil.copyStringToZip("images/../../outside.txt", "x");
		evil.close();
		ZipArchiveFile read = new ZipArchiveFile(zipFile, false);
		try {
			read.copyDirFromZip("images", dest, null);
			throw new AssertionError("entry outside the destination was written");
		} catch (IOException expected) {
			assertFalse(new File(app.getCacheDir(), "outside.txt").exists());
		}
		read.close();
	}

	@Test
	public void preferencesJsonRoundTripKeepsTypes() throws Exception {
		SharedPreferences prefs = Preferences.getPreferences(app);
		prefs.edit().putBoolean("flag", true).putString("name", "x").putLong("small", 5L)
				.putLong("big", 1L << 40).putInt("int", 3).putFloat("float", 1.5f).commit();
		// Re-parsed from text, so setAllPreferences gets JSON as it would come from an archive.
		JSONObject json = new JSONObject(Preferences.getJSONAllPreferences(app).toString());
		// Only the boolean, string and long keys are exported here; the int and float keys are
		// absent.
		assertFalse(json.has("int"));
		assertFalse(json.has("float"));
		// Clears the preferences, then writes a changed value and an extra key before restoring.
		prefs.edit().clear().putString("name", "y").putString("keep", "k").commit();
		Preferences.setAllPreferences(app, json);
		// Exported keys are overwritten, "keep" stays, and 1L << 40 comes back as a long; five
		// keys in all: flag, name, small, big, keep.
		assertTrue(prefs.getBoolean("flag", false));
		assertEquals("x", prefs.getString("name", null));
		assertEquals(5L, prefs.getLong("small", 0));
		assertEquals(1L << 40, prefs.getLong("big", 0));
		assertEquals("k", prefs.getString("keep", null));
		assertEquals(5, prefs.getAll().size());
	}

	/** Dashboard menu item → the backup/restore screen it starts (the dashboard finishes). */
	private ActivityController<BackupRestoreActivity> openBackupRestoreScreen(int menuId) {
		// onCreateOptionsMenu fills a RoboMenu so that the item can be found and selected
		// directly.
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(dashboard);
		dashboard.onCreateOptionsMenu(menu);
		dashboard.onOptionsItemSelected(menu.findItem(menuId));
		assertTrue(dashboard.isFinishing());
		Intent next = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(BackupRestoreActivity.class.getName(), next.getComponent().getClassName());
		// Returns the controller, not the activity, so that tests can pause and resume the screen.
		return Robolectric.buildActivity(BackupRestoreActivity.class, next).setup();
	}

	/** Runs the service intent as the system would; returns the completion broadcast. */
	private Intent runService(Intent intent) {
		// Clears earlier broadcasts so that only this run's completion is found.
		shadowOf(app).clearBroadcastIntents();
		ServiceController<BackupRestoreService> controller =
				Robolectric.buildService(BackupRestoreService.class, intent).create();
		// onHandleIntent runs on the test thread, so the job ends before this returns; idling the
		// main looper then delivers its broadcasts to the receivers.
		controller.get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		controller.destroy();
		Intent complete = null;
		// If several completions were sent, the last one is kept.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (BackupRestoreService.BACKUP_RESTORE_COMPLETE.equals(sent.getAction())) {
				complete = sent;
			}
		}
		assertNotNull(complete);
		// The completion is addressed to this one package.
		assertEquals("com.norvivo.expensesfull", complete.getPackage());
		return complete;
	}

	/**
	 * The Uri goes in the RESTORE_FILE_LOCATION extra. completionResult defaults to true, so a
	 * missing extra fails the check. Messages are compared as text.
	 */
	private void assertRestoreFails(Uri uri, int message) {
		Intent restore = new Intent(app, BackupRestoreService.class).putExtra(BackupRestoreService.ACTION_TYPE, BackupRestoreService.RESTORE)
				.putExtra("RESTORE_FILE_LOCATION", uri);
		Intent complete = runService(restore);
		assertFalse(uri.toString(), complete.getBooleanExtra("completionResult", true));
		assertEquals(uri.toString(), app.getString(message), app.getString(complete.getIntExtra("message", 0)));
	}

	/** What a tap on the backup/restore notification opens. */
	private Intent tap() {
		// Reads the notification posted under NOTIFICATION_ID; the saved intent is the one its
		// PendingIntent wraps.
		Notification note = shadowOf(app.getSystemService(NotificationManager.class))
				.getNotification(BackupRestoreNotificationBarListener.NOTIFICATION_ID);
		return shadowOf(note.contentIntent).getSavedIntent();
	}

	/**
	 * Amount 12500 is stored as an integer, and image "Y" flags the row as having an image.
	 * Returns the new row id, which names the row's files.
	 */
	private long seedExpense(String description) {
		ContentValues v = new ContentValues();
		v.put("description", description);
		v.put("amount", 12500);
		v.put("currency", "USD");
		v.put("image", "Y");
		return ExpensesDatabase.getDB(app).getWritableDatabase().insert("expenses", null, v);
	}

	/**
	 * Ordered by _id, so lists compare in insertion order.
	 */
	private static List<String> descriptions(SQLiteDatabase db) {
		List<String> result = new ArrayList<>();
		try (Cursor c = db.rawQuery("SELECT description FROM expenses ORDER BY _id", null)) {
			while (c.moveToNext()) result.add(c.getString(0));
		}
		return result;
	}

	/**
	 * Reads the single value of a one-argument COUNT query.
	 */
	private static long count(SQLiteDatabase db, String sql, String arg) {
		try (Cursor c = db.rawQuery(sql, new String[] {arg})) {
			c.moveToFirst();
			return c.getLong(0);
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A null database or preferences leaves that entry out, building the partial archives the
	 * failure test needs.
	 */
	private static void zip(File target, File database, String preferences) throws IOException {
		ZipArchiveFile zip = new ZipArchiveFile(target, true);
		if (database != null) zip.copyFileToZip("database", database);
		if (preferences != null) zip.copyStringToZip("preferences", preferences);
		zip.close();
	}

	/**
	 * Creates the parent folders first, then writes the text as UTF-8 over any existing file.
	 */
	private static void write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("UTF-8"));
		}
	}
}
