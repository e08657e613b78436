/*
 * Runs the Drive flows end to end under Robolectric: setting up backup from the dashboard, taking
 * over another device's backup, running the backup job, notifying on a lasting error, and
 * restoring on a fresh install. Tests move through activities and services by clicking dialog
 * buttons, building services by hand and idling the main looper. They then check the results in
 * Preferences, the job scheduler, notifications and a newly connected DriveBackup.
 * DriveBackupRulesTest also uses the static helpers here (runBackupJob, jobParameters,
 * connectedClient, writeFile and SteppedRestoreService), so a change to them affects both classes.
 */
package com.norvivo.expenses;

import static com.norvivo.expenses.Polling.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.norvivo.expenses.model.ExpensesDatabase;
import com.norvivo.expenses.model.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowJobService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;

/** Drive set-up / take-over, the Drive backup job, Drive restore. */
@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;

	/**
	 * Unlike DriveBackupRulesTest, this class does not preset the backup status; each test sets it
	 * directly or reaches it through the UI.
	 */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ExpensesDatabase.getFreshDBConnection(app);
		Drive.setStorageFolder(tmp.newFolder("drive"));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		Drive.setStorageFolder(null);
	}

	@Test
	public void dashboardSetsUpDriveBackupAndSchedulesJob() throws Exception {
		// Idling after setup() lets the dashboard post its DriveSetupUI dialog before the click.
		FragmentActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		idle();
		clickDialog(dashboard, "DriveSetupUI", AlertDialog.BUTTON_POSITIVE);
		Intent next = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(DriveBackupStatusActivity.class.getName(), next.getComponent().getClassName());

		// Builds the status screen from the intent the dashboard sent, as the system would.
		final Activity status = Robolectric.buildActivity(DriveBackupStatusActivity.class, next).setup().get();
		waitFor(() -> status.isFinishing(), 20_000);
		assertEquals("enabled", Preferences.getDriveBackupUserStatus(app));
		assertEquals("no_run", Preferences.getDriveBackupLastRunStatus(app));
		assertNotNull(jobScheduler().getPendingJob(DashboardActivity.AUTO_BACKUP_JOB));
		// Once setup completes, a non-empty device ID has been stored.
		assertFalse(Preferences.getDriveBackupDeviceId(app).isEmpty());
	}

	@Test
	public void takeOverAnotherDevicesBackup() throws Exception {
		// Sets up another device's backup that still holds a database file.
		DriveBackup other = new DriveBackup(connectedClient());
		other.setRemoteDeviceID("other", "Other phone");
		other.uploadInputStream(new java.io.ByteArrayInputStream("old".getBytes()), "text/plain", "database", other.getAppFolder());
		insertExpense("Lunch");

		final FragmentActivity status = Robolectric.buildActivity(DriveBackupStatusActivity.class).setup().get();
		// The status screen finds the remote backup and offers DeviceChangeUI, whose text names
		// the other device.
		waitFor(() -> status.getSupportFragmentManager().findFragmentByTag("DeviceChangeUI") != null, 20_000);
		DialogFragment change = (DialogFragment) status.getSupportFragmentManager().findFragmentByTag("DeviceChangeUI");
		TextView intro = change.getDialog().findViewById(R.id.device_backup_text);
		assertTrue(intro.getText().toString().contains("Other phone"));
		// The neutral button leads to TakeOverConfirmUI, and its positive button confirms the
		// takeover.
		clickDialog(status, "DeviceChangeUI", AlertDialog.BUTTON_NEUTRAL);
		clickDialog(status, "TakeOverConfirmUI", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> status.isFinishing(), 20_000);

		// After the takeover, the remote ID is this device's own and the other device's database
		// file is gone.
		DriveBackup now = new DriveBackup(connectedClient());
		assertEquals(Preferences.getDriveBackupDeviceId(app), now.getRemoteBackupID());
		assertFalse(now.doesFileExist("database"));
		assertEquals("enabled", Preferences.getDriveBackupUserStatus(app));
		assertNotNull(jobScheduler().getPendingJob(DashboardActivity.AUTO_BACKUP_JOB));
	}

	@Test
	public void backupJobUploadsDatabasePreferencesAndReceipts() throws Exception {
		Preferences.setDriveBackupUserStatus(app, "enabled");
		long id = insertExpense("Taxi");
		// The receipt file for the new row holds known bytes, so its remote copy can be compared.
		writeFile(ExpensesDatabase.getImageFile(id, true), "jpeg-bytes");

		ShadowJobService job = runBackupJob();
		assertTrue(job.getIsJobFinished());
		assertFalse(job.getIsRescheduleNeeded());
		assertEquals("ok", Preferences.getDriveBackupLastRunStatus(app));
		DriveBackup drive = new DriveBackup(connectedClient());
		assertEquals(Preferences.getDriveBackupDeviceId(app), drive.getRemoteBackupID());
		assertTrue(drive.doesFileExist("database"));
		// The uploaded preferences contain the status key set at the start of the test.
		assertTrue(drive.getFileAsString("preferences").contains("drive_backup_status_user"));
		assertEquals("jpeg-bytes", drive.getFileAsString("images/0/" + id + ".jpg"));
	}

	@Test
	public void persistentBackupErrorNotifiesUser() throws Exception {
		Preferences.setDriveBackupUserStatus(app, "enabled");
		// Records two earlier failures, the first of them 8 × 24 × 3600 × 1000 = 691,200,000 ms
		// before now.
		Preferences.getPreferences(app).edit().putLong(Preferences.DRIVE_BACKUP_FAILED_ATTEMPTS_COUNT, 2)
				.putLong(Preferences.DRIVE_BACKUP_FAILED_SINCE_DATE, System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
		// Denying storage makes this run fail as well, on top of the recorded history.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		runBackupJob();
		// Idling lets the failure's notification be posted before it is checked.
		idle();
		assertEquals("perm_error", Preferences.getDriveBackupLastRunStatus(app));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(DriveBackupNotificationBarListener.NOTIFICATION_ID);
		assertNotNull(n);
		// Tapping the notification opens the dashboard with startedFromBackupErrorNotification set
		// to true.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DashboardActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("startedFromBackupErrorNotification", false));
	}

	@Test
	public void restoreOnFreshInstallBringsBackupBack() throws Exception {
		// Back up "Hotel" with its receipt and a category list, as the old phone did.
		Preferences.setDriveBackupUserStatus(app, "enabled");
		// Pins the device ID to "old-phone", so the backup is recorded under an ID that the new
		// install does not have.
		Preferences.restoreDriveBackupDeviceId(app, "old-phone");
		Preferences.getPreferences(app).edit().putString("categories", "Travel,Food").commit();
		long id = insertExpense("Hotel");
		File receipt = ExpensesDatabase.getImageFile(id, true);
		writeFile(receipt, "receipt");
		runBackupJob();
		// Fresh install on the new phone.
		ExpensesDatabase.getDB(app).getWritableDatabase().delete(ExpensesDatabase.TABLE_EXPENSES, null, null);
		ExpensesDatabase.purgeAllExpenseReceiptImages();
		Preferences.getPreferences(app).edit().clear().commit();
		String newId = Preferences.getDriveBackupDeviceId(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// The status screen finishes and opens DriveRestoreActivity, whose setup starts
		// DriveRestoreService.
		Activity status = Robolectric.buildActivity(DriveBackupStatusActivity.class).setup().get();
		waitFor(() -> status.isFinishing(), 20_000);
		Intent next = shadowOf(status).getNextStartedActivity();
		assertEquals(DriveRestoreActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<DriveRestoreActivity> restore = Robolectric.buildActivity(DriveRestoreActivity.class, next).setup();
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		assertEquals(DriveRestoreService.class.getName(), serviceIntent.getComponent().getClassName());
		// Runs the restore on the test thread, with its broadcasts delivered one at a time.
		Robolectric.buildService(SteppedRestoreService.class, serviceIntent).create().get().onHandleIntent(serviceIntent);

		// The restore brings back the row, the receipt and the categories. The device ID stays
		// newId instead of "old-phone", and the remote backup now carries newId.
		assertEquals(1, ExpensesDatabase.getDB(app).getTotalNumberOfRecords());
		assertEquals("receipt", readFile(receipt));
		assertEquals("Travel,Food", Preferences.getPreferences(app).getString("categories", null));
		assertEquals(newId, Preferences.getDriveBackupDeviceId(app));
		assertEquals("enabled", Preferences.getDriveBackupUserStatus(app));
		assertEquals(newId, new DriveBackup(connectedClient()).getRemoteBackupID());
		TextView progress = restore.get().findViewById(R.id.progressTextView);
		assertEquals(app.getString(R.string.restore_complete), progress.getText().toString());
		assertTrue(restore.get().findViewById(R.id.backupRestoreOK).isEnabled());
		// Leaving and coming back does not start the restore again.
		restore.pause().resume();
		assertNull(shadowOf(app).getNextStartedService());
	}

	// --- helpers ---

	/**
	 * DriveRestoreService, run on the test thread, with each ordered broadcast delivered before the
	 * next is sent, as the system does (Robolectric hands an ordered broadcast its result when it is
	 * sent, so two queued for one receiver clash).
	 */
	public static class SteppedRestoreService extends DriveRestoreService {
		/**
		 * Idles the main looper after each send, so the receiver has handled one broadcast before
		 * the service sends the next.
		 */
		@Override
		public void sendOrderedBroadcast(Intent intent, String permission) {
			super.sendOrderedBroadcast(intent, permission);
			idle();
		}
	}

	/**
	 * Starts the job on a new service. It waits for the finish only when onStartJob returned true,
	 * because false means the work ended inside the call.
	 */
	static ShadowJobService runBackupJob() throws Exception {
		DriveBackupService service = Robolectric.buildService(DriveBackupService.class).create().get();
		final ShadowJobService shadow = shadowOf(service);
		if (service.onStartJob(jobParameters(DashboardActivity.AUTO_BACKUP_JOB))) {
			waitFor(() -> shadow.getIsJobFinished(), 20_000);
		}
		return shadow;
	}

	/** JobParameters as the scheduler hands them over: built through its hidden constructor. */
	static JobParameters jobParameters(int jobId) throws Exception {
		for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
			Class<?>[] types = c.getParameterTypes();
			if (types.length < 3 || types[0] == android.os.Parcel.class) {
				continue;
			}
			Object[] args = new Object[types.length];
			boolean idSet = false;
			for (int i = 0; i < types.length; i++) {
				if (types[i] == int.class) {
					args[i] = idSet ? 0 : jobId;
					idSet = true;
				} else if (types[i] == boolean.class) {
					args[i] = false;
				}
			}
			// These constructors are hidden, so access must be forced before newInstance.
			c.setAccessible(true);
			return (JobParameters) c.newInstance(args);
		}
		throw new AssertionError("no JobParameters constructor");
	}

	/**
	 * Connects before returning, so every caller receives a client that is already connected.
	 */
	static GoogleApiClient connectedClient() {
		GoogleApiClient client = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).build();
		client.blockingConnect();
		return client;
	}

	/**
	 * Inserts one expense with the given description, a fixed amount and the receipt column set to
	 * "Y". It returns the new row ID, which the tests pass to getImageFile for the receipt path.
	 */
	private long insertExpense(String description) {
		ContentValues v = new ContentValues();
		v.put(ExpensesDatabase.COLUMN_DESCRIPTION, description);
		v.put(ExpensesDatabase.COLUMN_AMOUNT, 12500);
		v.put(ExpensesDatabase.COLUMN_RECEIPT_IMAGE, "Y");
		return ExpensesDatabase.getDB(app).getWritableDatabase().insert(ExpensesDatabase.TABLE_EXPENSES, null, v);
	}

	/**
	 * Creates any missing parent folders, then writes the string as UTF-8, replacing any earlier
	 * content.
	 */
	static void writeFile(File f, String content) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content.getBytes("UTF-8"));
		}
	}

	/**
	 * Reads the whole file back as UTF-8, the counterpart of writeFile.
	 */
	static String readFile(File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private JobScheduler jobScheduler() {
		return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}

	/**
	 * Idling first completes pending fragment transactions, so the tagged dialog can be found; the
	 * assertion names the missing tag. Idling after the click runs whatever the click posted.
	 */
	private static void clickDialog(FragmentActivity activity, String tag, int button) {
		idle();
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, f);
		((AlertDialog) f.getDialog()).getButton(button).performClick();
		idle();
	}

	/**
	 * Runs every task queued on the main looper before returning.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
