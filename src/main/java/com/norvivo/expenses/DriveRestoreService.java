package com.norvivo.expenses;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.norvivo.expenses.model.ExpensesDatabase;
import com.norvivo.expenses.model.Preferences;
import com.norvivo.expenses.model.ZipArchiveFile;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restores the database, preferences and receipt files from Drive. onHandleIntent runs on the
 * IntentService worker thread, which is why blockingConnect is allowed.
 */
public class DriveRestoreService extends IntentService {

	public static final String BACKUP_RESTORE_COMPLETE = "com.norvivo.expenses.driverestore.complete";
	public static final String BACKUP_RESTORE_PROGRESS = "com.norvivo.expenses.driverestore.progress";
	private static final String TAG = "DriveRestoreService";
	private static final String PACKAGE_BROADCAST_RESTRICTION = "com.norvivo.expensesfull";

	/**
	 * Set before each stage to that stage's error message, so a failure reports where it stopped.
	 * On success it holds the final message.
	 */
	private int completionMessage = 0;
		
	
	public DriveRestoreService() {
		super("DriveRestoreService"); 
	}
	
	public DriveRestoreService(final String name) {
		super(name);
	}
	
	/*
	 * Simple class to capture restore progress information.
	 */
	public class Progress{
		public int percentageDone;
		public int message;
		
		public Progress(int percentageDone, int message) {
			this.percentageDone = percentageDone;
			this.message = message;
		}
	}
	
	/*
	 * Copy progress listener that buckets for the allocated percentage range of the restore.
	 */
	class DriveCopyProgressListener implements ZipArchiveFile.CopyProgressListener {
		float incrementValue;
		float currentValue;
		int messageID;
		
		public DriveCopyProgressListener(final int messageID, final int startPercentage, final int endPercentage, final int totalItems) throws IOException {
			// Spreads the range evenly over the items. For example, 25 to 99 with 4 receipts gives
			// 18.5 per item: 43, 62, 80, 99 after truncation. With zero items copyFileDone is
			// never called.
			this.incrementValue = (endPercentage - startPercentage) / (float)totalItems;
			this.currentValue = startPercentage;
			this.messageID = messageID;
		}

		public void copyFileDone() {
			this.currentValue += this.incrementValue;
			DriveRestoreService.this.publishProgress(new Progress((int)this.currentValue, this.messageID));
		}
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		Log.d(TAG, "Recieved service event - processing.");
		// Now ready to do this
		boolean success = this.doRestoreInBackground();
		this.publishCompletion(success);
	}
	
	private void publishProgress(final Progress progress) {
		Intent intent = new Intent(BACKUP_RESTORE_PROGRESS);
		intent.putExtra("percentage", progress.percentageDone);
		intent.putExtra("message", progress.message);
		// Limits delivery to receivers in that package.
		intent.setPackage(PACKAGE_BROADCAST_RESTRICTION);
		// Sent as an ordered broadcast so receiver priority and abortBroadcast apply.
		this.sendOrderedBroadcast(intent, null);
	}

	private void publishCompletion(final boolean completionResult) {
		Intent intent = new Intent(BACKUP_RESTORE_COMPLETE);
		intent.putExtra("completionResult", completionResult);
		intent.putExtra("message", this.completionMessage);
		intent.setPackage(PACKAGE_BROADCAST_RESTRICTION);
		this.sendOrderedBroadcast(intent, null);
	}
	
	private boolean mediaAvailable() {
		boolean mediaAvailable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Media available for read and write
			mediaAvailable = true;
		}
		return mediaAvailable;
	}
	
	private File getDBLocation() {
		/// First get the database
		ExpensesDatabase openHelper = ExpensesDatabase.getDB(getApplicationContext());
		// Opening the database makes sure the file exists, so its path can be read.
		SQLiteDatabase db = openHelper.getReadableDatabase();
		String path = db.getPath();
		/// Ok, now get the file
		// Dispose of the DB singleton to get the right version later.
		ExpensesDatabase.closeCurrentInstance();
		
		return new File(path);
	}

	private boolean doRestoreInBackground() {
		Log.d(TAG, "Starting restore.");
		boolean completeInBackground = true;

		publishProgress(new Progress(0, R.string.backup_restore_pre_checks));

		// Make sure we have disk access
		if (this.mediaAvailable() == false) {
			this.completionMessage = R.string.backupRestore_disk_error_unavailable;
			// Every failure path leaves Drive backup disabled with last run "no_run".
			this.disableBackups();
			return false;
		}

		GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this.getApplicationContext())
		.addApi(Drive.API)
		.addScope(Drive.SCOPE_FILE)
		.addScope(Drive.SCOPE_APPFOLDER)
		.build();

		// Make sure we have a connection to Google Drive
		ConnectionResult connectionResult = googleApiClient.blockingConnect();
	    if (!connectionResult.isSuccess()) {
	    	this.completionMessage = R.string.drive_restore_error_connecting;
	    	this.disableBackups();
	    	return false;
	    }
		
		try {
			// A Drive error before the first stage reports the connection message.
			this.completionMessage = R.string.drive_restore_error_connecting;
			DriveBackup remoteBackup = new DriveBackup(googleApiClient);
			// Check that we have a database file first.
			Log.d(TAG, "Checking that database exists in the drive.");
			if (!remoteBackup.doesFileExist("database")) {
				// Don't have a database backup - impossible to restore.
		    	this.completionMessage = R.string.drive_restore_error_database_missing;
		    	this.disableBackups();
		    	return false;
			}
			
			// Restore the preferences if a backup of them exists.
			Log.d(TAG, "Checking that preferences exists in the drive.");
			// Read before the preferences are overwritten, then put back afterwards so this device
			// keeps its own id.
			String localBackupDeviceId = Preferences.getDriveBackupDeviceId(this);
			if (!remoteBackup.doesFileExist("preferences")) {
				Log.d(TAG, "Skipping preferences restore due to missing backup.");
			} else {	
				Log.d(TAG, "Restoring preferences");
				this.completionMessage = R.string.restore_configuration_error;
				publishProgress(new Progress(10, R.string.restore_configuration));
				
				// Do we need to reset the comments requested flag?
				boolean resetCommentsReqestedFlag = Preferences.getCommentsRequestedFlag(this.getApplicationContext());
				
				String preferences = remoteBackup.getFileAsString("preferences");
				JSONObject prefs = new JSONObject(preferences);
				
				Preferences.setAllPreferences(this.getApplicationContext(), prefs);
				
				// Did we need to reset the comments requested flag?
				if (resetCommentsReqestedFlag) {
					Preferences.setCommentsRequestedFlag(this.getApplicationContext());
				}
				
				// ...and make sure we've reset the Application Version to the one on this device.
				Preferences.setApplicationVersion(this.getApplicationContext());
			}
			// Finally restore the Drive Backup device ID
			Preferences.restoreDriveBackupDeviceId(this, localBackupDeviceId);
			
			Log.d(TAG, "Restoring the database.");
			this.completionMessage = R.string.restore_database_error;
			publishProgress(new Progress(20, R.string.restore_database));
			File databaseFile = getDBLocation();
			remoteBackup.getFile("database", databaseFile);
			
			this.completionMessage = R.string.restore_image_files_error;
			publishProgress(new Progress(25, R.string.restore_image_files));
			
			/// Purge all existing images
			ExpensesDatabase.purgeAllExpenseReceiptImages();
			ExpensesDatabase.purgeAllExpenseReceiptAttachments();

			Set<String> receiptNames = remoteBackup.getAllRemoteReceipts().keySet();
			Iterator<String> receiptItr = receiptNames.iterator();
			int receiptCount = receiptNames.size();
			
			// Create our bucketed progress listener
			DriveCopyProgressListener progressBucket = new DriveCopyProgressListener(R.string.restore_image_files, 25, 99, receiptCount);
			int receiptNumber = 0;
			int successfulRestores = 0;
			
			// Receipts are restored below this folder
			File receiptFolder = new File(Environment.getExternalStorageDirectory(), "ExpenseClam");
			
			Log.d(TAG, "Restoring " + receiptCount + " receipts.");
			// Per-receipt failures are only logged. The restore fails only when receipts were
			// expected and none arrived.
			while (receiptItr.hasNext()) {
				receiptNumber++;
				String fileName = receiptItr.next();
				File outputFile = new File(receiptFolder, fileName);
				// Skipped names still advance the progress bucket, so the bar still ends at 99.
				if (!isInsideFolder(receiptFolder, outputFile)) {
					// We don't fail on individual receipt restores
					Log.e(TAG, "Restore error for receipt " + fileName + " : path is outside the receipt folder");
					progressBucket.copyFileDone();
					continue;
				}
				outputFile.getParentFile().mkdirs();
				
				Log.d(TAG, "Restoring receipt " + fileName);
				
				try {
					remoteBackup.getFile(fileName, outputFile );
					successfulRestores++;
				} catch (DriveBackupException e) {
					// We don't fail on individual receipt restores
					Log.e(TAG, "Restore error for receipt " + fileName + " : " + e.toString());
				}
				progressBucket.copyFileDone();
			}
			
			// If we were expecting receipts but were unable to restore any fail.
			if (receiptNumber > 0 && successfulRestores == 0) {
		    	this.completionMessage = R.string.drive_restore_error_restoring_receipts;
		    	this.disableBackups();
		    	return false;
			}
			
			/// We've successfully restored it, need to tell the DB to refresh
			ExpensesDatabase.getFreshDBConnection(this.getApplicationContext());
			
			Log.d(TAG, "We have completed downloading the backup - now take it over as belonging to this device.");
			// Claims the remote backup for this device, labelled with its brand and model.
			remoteBackup.setRemoteDeviceID(Preferences.getDriveBackupDeviceId(this), Build.BRAND + " "+ Build.MODEL);
			
			// Enable backups now.
			Preferences.setDriveBackupUserStatus(this, "enabled");
			Preferences.setDriveBackupLastRunStatus(this, "no_run");
			
			// A partial receipt restore still succeeds, but with a different message.
			if (receiptNumber > 0 && successfulRestores < receiptNumber) {
				this.completionMessage = R.string.drive_restore_complete_with_errors;
			} else {
				this.completionMessage = R.string.drive_restore_complete;
			}
			publishProgress(new Progress(100, this.completionMessage));
		
			Log.d(TAG, "Restore completed.");
		} catch (ZipException e) {
			Log.e(TAG, "Restore error: " + e.toString());
			this.disableBackups();
			return false;
		} catch (IOException e) {
			Log.e(TAG, "Restore error: " + e.toString());
			this.disableBackups();
			return false;
		} catch (JSONException e) {
			Log.e(TAG, "Restore error: " + e.toString());
			this.disableBackups();
			return false;
		} catch (DriveBackupException e) {
			Log.e(TAG, "Restore error: " + e.toString());
			this.disableBackups();
			return false;
		} finally {
			googleApiClient.disconnect();
		}
		
		return completeInBackground;
	}
	
	private static boolean isInsideFolder(final File folder, final File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		// The trailing separator keeps a sibling such as "ExpenseClam2" from matching the
		// "ExpenseClam" prefix. Canonical paths resolve ".." before the comparison.
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}
	
	private void disableBackups() {
		Preferences.setDriveBackupUserStatus(this, "disabled");
		Preferences.setDriveBackupLastRunStatus(this, "no_run");
	}
	
}
