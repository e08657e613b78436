/*
 * Checks the rules that the Drive backup job, Drive lookups and the restore flow depend on, using
 * a Drive client whose files live in a per-test temporary folder. Each test first builds state
 * through DriveBackup, seeding remote files and the remote device ID. It then drives
 * DriveBackupService, DriveBackupStatusActivity or DriveRestoreActivity through the shared helpers
 * in DriveJobsTest. Finally it reads the outcome back through Preferences and a newly connected
 * client. setUp must run before any Drive call so the storage folder exists, and every test starts
 * with backup status "enabled".
 */
package com.norvivo.expenses;

import static com.norvivo.expenses.DriveJobsTest.connectedClient;
import static com.norvivo.expenses.DriveJobsTest.jobParameters;
import static com.norvivo.expenses.DriveJobsTest.runBackupJob;
import static com.norvivo.expenses.Polling.waitFor;
import static com.norvivo.expenses.DriveJobsTest.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.CustomPropertyKey;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowJobService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

/** Rules the Drive jobs rest on: receipt sync choices, device-id checks, error classification. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupRulesTest {
	/**
	 * A fixed modification time given to receipts, so a test controls exactly which local files
	 * differ in time from their uploaded copies.
	 */
	private static final long T = 1600000000000L;
	/**
	 * Gives each test a new folder for Drive's storage, so remote files never carry over from one
	 * test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;

	/**
	 * The order matters: a fresh database connection and the Drive folder must exist before any
	 * test touches them, and the storage permission is granted because the tests write receipt and
	 * attachment files.
	 */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ExpensesDatabase.getFreshDBConnection(app);
		Drive.setStorageFolder(tmp.newFolder("drive"));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Preferences.setDriveBackupUserStatus(app, "enabled");
	}

	@After
	public void tearDown() {
		// Clears the folder set in setUp, so Drive does not keep pointing at the temporary folder
		// once the rule deletes it.
		Drive.setStorageFolder(null);
	}

	@Test
	public void receiptSyncUploadsChangedDeletesRemoteOnlyAndSkipsUnchanged() throws Exception {
		// Seeds four receipts of four bytes each, all with the same time, and uploads them as this
		// device's own backup.
		receipt(1, "AAAA", T);
		receipt(2, "BBBB", T);
		receipt(3, "CCCC", T);
		receipt(4, "DDDD", T);
		DriveBackup seed = new DriveBackup(connectedClient());
		// Using this device's own ID is what lets the later job proceed; the device-ID test shows
		// that another ID makes the job stop with device_change.
		seed.setRemoteDeviceID(Preferences.getDriveBackupDeviceId(app), "This phone");
		seed.uploadFiles(new ArrayList<>(Arrays.asList("images/0/1.jpg", "images/0/2.jpg", "images/0/3.jpg", "images/0/4.jpg")));

		receipt(1, "aaaa", T);          // same size and time: left alone
		receipt(2, "bbbb", T + 10000);  // same size, newer time: uploaded
		receipt(3, "cc", T);            // other size, same time: uploaded
		ExpensesDatabase.getImageFile(4, false).delete(); // gone here: deleted remotely
		receipt(5, "EEEE", T);          // new here: uploaded
		// The job compares each local receipt with its remote copy by size and modification time.
		// Receipt 1 keeps "AAAA" because both values match even though the content changed.
		// Receipts 2 and 3 each differ in one value, receipt 4 exists only remotely, and receipt 5
		// exists only locally.
		ShadowJobService job = runBackupJob();

		// A clean run does not ask the scheduler to retry.
		assertFalse(job.getIsRescheduleNeeded());
		// Reads the remote state back through a new client, apart from anything held by the
		// service that ran the job.
		DriveBackup drive = new DriveBackup(connectedClient());
		assertEquals("AAAA", drive.getFileAsString("images/0/1.jpg"));
		assertEquals("bbbb", drive.getFileAsString("images/0/2.jpg"));
		assertEquals("cc", drive.getFileAsString("images/0/3.jpg"));
		assertEquals("EEEE", drive.getFileAsString("images/0/5.jpg"));
		assertFalse(drive.getAllRemoteReceipts().containsKey("images/0/4.jpg"));
	}

	@Test
	public void lookupsMatchWholeTitlesAndTheDeviceSetIsKept() throws Exception {
		DriveBackup drive = new DriveBackup(connectedClient());
		// The ID and name set here must come back unchanged from the two getters.
		drive.setRemoteDeviceID("id", "Phone");
		assertEquals("id", drive.getRemoteBackupID());
		assertEquals("Phone", drive.getRemoteBackupDeviceName());

		// Titles that begin a sibling's title: 5.doc and 5.docx, folders 1 and 10.
		File attachments = new File(Environment.getExternalStorageDirectory(), "ExpenseClam/attachments/0");
		writeFile(new File(attachments, "5.docx"), "docx");
		writeFile(new File(attachments, "5.doc"), "doc");
		// According to the paths uploaded below, receipt 1050 goes in folder images/10 and receipt
		// 150 in images/1, so one folder title is a prefix of the other.
		receipt(1050, "ten", T);
		receipt(150, "one", T);
		drive.uploadFiles(new ArrayList<>(Arrays.asList("attachments/0/5.docx", "attachments/0/5.doc", "images/10/1050.jpg", "images/1/150.jpg")));
		// With a fresh client, the key set must list each of the four paths exactly once. Each
		// read must return its own file, not the sibling whose title starts the same way.
		DriveBackup again = new DriveBackup(connectedClient());
		assertEquals(new HashSet<>(Arrays.asList("attachments/0/5.docx", "attachments/0/5.doc", "images/10/1050.jpg", "images/1/150.jpg")),
				again.getAllRemoteReceipts().keySet());
		assertEquals("doc", again.getFileAsString("attachments/0/5.doc"));
		assertEquals("docx", again.getFileAsString("attachments/0/5.docx"));
		assertEquals("one", again.getFileAsString("images/1/150.jpg"));
	}

	@Test
	public void deviceIdCheckStopsForOtherDeviceAndEnablesForSameDevice() throws Exception {
		// Backup job: another device's backup is left untouched.
		new DriveBackup(connectedClient()).setRemoteDeviceID("other", "Other phone");
		// With a remote ID of "other", the job records device_change, asks for no retry and writes
		// no database file.
		ShadowJobService job = runBackupJob();
		assertFalse(job.getIsRescheduleNeeded());
		assertEquals("device_change", Preferences.getDriveBackupLastRunStatus(app));
		assertFalse(new DriveBackup(connectedClient()).doesFileExist("database"));

		// Status screen: our own backup, local data present → enabled, no device-change dialog.
		new DriveBackup(connectedClient()).setRemoteDeviceID(Preferences.getDriveBackupDeviceId(app), "This phone");
		// Inserts one expense so the local database is not empty when the status screen checks it.
		ContentValues v = new ContentValues();
		v.put(ExpensesDatabase.COLUMN_DESCRIPTION, "Lunch");
		ExpensesDatabase.getDB(app).getWritableDatabase().insert(ExpensesDatabase.TABLE_EXPENSES, null, v);
		final FragmentActivity status = Robolectric.buildActivity(DriveBackupStatusActivity.class).setup().get();
		// The screen finishes itself once its checks are done; the test waits on that instead of a
		// fixed delay.
		waitFor(() -> status.isFinishing(), 20_000);
		assertNull(status.getSupportFragmentManager().findFragmentByTag("DeviceChangeUI"));
		assertEquals("enabled", Preferences.getDriveBackupUserStatus(app));
		// The status screen replaces the device_change left by the job above with no_run.
		assertEquals("no_run", Preferences.getDriveBackupLastRunStatus(app));
	}

	@Test
	public void backupErrorsAreRescheduledOnlyWhenTemporary() throws Exception {
		// Each code is fed to a new service that has already started the job. Every code except 4
		// must finish the job with a reschedule and temp_error; code 4 must finish it with no
		// reschedule and perm_error. The "code " + code message names the case that failed.
		for (int code : new int[] {7, 8, 13, 14, 16, 18, 4}) {
			boolean temporary = code != 4;
			// A new service for each code, so one run's finished-job state cannot hide the next
			// one's.
			DriveBackupService service = Robolectric.buildService(DriveBackupService.class).create().get();
			service.onStartJob(jobParameters(DashboardActivity.AUTO_BACKUP_JOB));
			service.onConnectionFailed(new ConnectionResult(code));
			assertTrue(shadowOf(service).getIsJobFinished());
			assertEquals("code " + code, temporary, shadowOf(service).getIsRescheduleNeeded());
			assertEquals(temporary ? "temp_error" : "perm_error", Preferences.getDriveBackupLastRunStatus(app));
		}
		// A backup the app cannot read (newer layout) is a permanent error, not retried.
		GoogleApiClient c = connectedClient();
		// A BackupLayoutData file whose private BackupLayoutVersion is "2" makes the job treat the
		// whole backup as unreadable.
		Drive.DriveApi.getAppFolder(c).createFile(c, new MetadataChangeSet.Builder().setTitle("BackupLayoutData")
				.setCustomProperty(new CustomPropertyKey("BackupLayoutVersion", CustomPropertyKey.PRIVATE), "2").build(), null).await();
		assertFalse(runBackupJob().getIsRescheduleNeeded());
		assertEquals("perm_error", Preferences.getDriveBackupLastRunStatus(app));
		// None of these errors is persistent yet, so nothing is broadcast.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			assertFalse(DriveBackupService.BACKUP_BROADCASE_ERROR.equals(sent.getAction()));
		}
	}

	@Test
	public void connectionSuspendedDuringBackupFinishesTheJobOnce() throws Exception {
		SuspendedBackupService service = Robolectric.buildService(SuspendedBackupService.class).create().get();
		// A true result means the work goes on in the task held in mOurTask; the test then waits
		// for that task to reach FINISHED.
		assertTrue(service.onStartJob(jobParameters(DashboardActivity.AUTO_BACKUP_JOB)));
		waitFor(() -> service.mOurTask != null && ((AsyncTask<?, ?, ?>) service.mOurTask).getStatus() == AsyncTask.Status.FINISHED, 20_000);
		// The task ends without an error: it does not crash on the job the suspension finished.
		((AsyncTask<?, ?, ?>) service.mOurTask).get();
		// The suspension, not the task, decides the result here: a reschedule and temp_error.
		assertTrue(shadowOf(service).getIsRescheduleNeeded());
		assertEquals("temp_error", Preferences.getDriveBackupLastRunStatus(app));
	}

	/** Drive's connection drops, on the main thread, while the backup task runs. */
	public static class SuspendedBackupService extends DriveBackupService {
		/**
		 * Set by the first call made off the main thread, so the suspension happens at most once;
		 * volatile makes the write visible to any thread that calls next.
		 */
		private volatile boolean suspended;

		@Override
		public Context getApplicationContext() {
			// Calls on the main thread pass straight through; the first call from another thread,
			// the backup task, triggers the suspension.
			if (!suspended && Looper.myLooper() != Looper.getMainLooper()) {
				suspended = true;
				// The latch holds the task thread until the main thread has run
				// onConnectionSuspended, so the suspension is complete before the task goes on.
				CountDownLatch done = new CountDownLatch(1);
				new Handler(Looper.getMainLooper()).post(() -> {
					onConnectionSuspended(2); // network lost
					done.countDown();
				});
				try {
					done.await();
				} catch (InterruptedException e) {
					// An interrupt becomes a test failure instead of letting the task continue
					// without the suspension.
					throw new AssertionError(e);
				}
			}
			// Returns the real context in every case, after the suspension on the first off-main
			// call.
			return super.getApplicationContext();
		}
	}

	@Test
	public void failedRestoreWhileAwayNotifiesAndDisablesBackup() throws Exception {
		// The remote device is "other" and there is no database file, so the restore ends with the
		// database-missing error.
		new DriveBackup(connectedClient()).setRemoteDeviceID("other", "Other phone"); // a backup without a database
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<DriveRestoreActivity> restore = Robolectric.buildActivity(DriveRestoreActivity.class).setup();
		// setup() started DriveRestoreService. The test pauses the screen first and then runs that
		// intent through SteppedRestoreService, so the result arrives while the user is away.
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		restore.pause();
		Robolectric.buildService(DriveJobsTest.SteppedRestoreService.class, serviceIntent).create().get().onHandleIntent(serviceIntent);

		assertEquals("disabled", Preferences.getDriveBackupUserStatus(app));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(DriveRestoreNotificationBarListener.NOTIFICATION_ID);
		assertNotNull(n);
		assertEquals(app.getString(R.string.drive_restore_error_database_missing),
				shadowOf(n).getContentText().toString());
		// The notification opens DriveRestoreActivity with notificationTaskComplete set to true,
		// and the screen it opens must show the stored error.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DriveRestoreActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("notificationTaskComplete", false));
		// The tap shows the error, not success.
		Robolectric.buildActivity(DriveRestoreActivity.class, open).setup();
		assertEquals(app.getString(R.string.drive_restore_error_database_missing),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void restoreOfUnreadableBackupShowsTheErrorOnceOnScreenAndInTheBar() throws Exception {
		// A newer layout: the Drive check throws before the first restore stage.
		GoogleApiClient c = connectedClient();
		Drive.DriveApi.getAppFolder(c).createFile(c, new MetadataChangeSet.Builder().setTitle("BackupLayoutData")
				.setCustomProperty(new CustomPropertyKey("BackupLayoutVersion", CustomPropertyKey.PRIVATE), "2").build(), null).await();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This time the screen is in the foreground while the service runs, so the error appears
		// as a dialog.
		ActivityController<DriveRestoreActivity> restore = Robolectric.buildActivity(DriveRestoreActivity.class).setup();
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		Robolectric.buildService(DriveJobsTest.SteppedRestoreService.class, serviceIntent).create().get().onHandleIntent(serviceIntent);
		String error = app.getString(R.string.drive_restore_error_connecting);
		assertEquals(error, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Leaving and coming back does not start the restore again.
		restore.pause().resume();
		assertNull(shadowOf(app).getNextStartedService());

		// The second run happens with the screen paused, so the same error text goes to the
		// notification bar instead.
		restore.pause();
		Robolectric.buildService(DriveJobsTest.SteppedRestoreService.class, serviceIntent).create().get().onHandleIntent(serviceIntent);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(DriveRestoreNotificationBarListener.NOTIFICATION_ID);
		assertEquals(error, shadowOf(n).getContentText().toString());
	}

	/**
	 * Writes the content to the image file for the given id, with parent folders created by
	 * writeFile. It then sets the file's modification time; the assertion fails the test if the
	 * file system refuses that time.
	 */
	private void receipt(long id, String content, long modified) throws Exception {
		File f = ExpensesDatabase.getImageFile(id, true);
		writeFile(f, content);
		assertTrue(f.setLastModified(modified));
	}
}
