package com.norvivo.expenses;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.norvivo.expenses.model.ExpensesDatabase;
import com.norvivo.expenses.model.Preferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Designed to be run using the JobScheduler being introduced in Lollipop.
 * This is a JobService implementation which runs the background backup to drive.
 */

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DriveBackupService extends JobService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * This is the action of the error broadcast, spelling included; receivers match on this exact
     * string.
     */
    public static final String BACKUP_BROADCASE_ERROR = "com.norvivo.expenses.drivebackup.error";
    /**
     * setPackage limits delivery of the error broadcast to this one package.
     */
    private static final String PACKAGE_BROADCAST_RESTRICTION = "com.norvivo.expensesfull";
    private static final String TAG = "DriveBackupService";
    /**
     * Kept so that jobFinished can be called later, after the asynchronous connection and backup
     * have ended.
     */
    private JobParameters recievedParams;
    private GoogleApiClient googleApiClient;
    /**
     * Non-null only while a backup task started by onConnected is live; onStopJob clears it.
     */
    DriveBackupAsyncTask mOurTask = null;

    /**
     * Called when onStartJob is received by the system.
     * <p/>
     * Parameters received are stored and then steps are kicked off based on the user's preferences
     */

    public boolean onStartJob(JobParameters recievedParams) {
        // Stored before any early return, because finishJob passes these parameters to
        // jobFinished.
        this.recievedParams = recievedParams;
        String backupStatus = Preferences.getDriveBackupUserStatus(this);
        Log.d(TAG, "onStartJob received - backup status: " + backupStatus);
        // Any status other than "enabled" skips the run and records "no_run"; nothing is reported
        // as an error.
        if (!backupStatus.equals("enabled")) {
            Log.d(TAG, "Backup status is not enabled - finishing job without backing up.");
            Preferences.setDriveBackupLastRunStatus(this, "no_run");
            //False since we have finished the work we were required to do.
            return false;
        }
        //Check for Storage Permission - if we don't have permission then we cannot do the backup.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "No Storage Permission - unable to run backup without it.");
            // A missing permission counts as a permanent error, and no reschedule is requested.
            noteBackupError(false);
            // Didn't start a job - so finishing now is correct for the return value.
            return false;
        }
        Log.d(TAG, "Attempting Drive connection");
        Context context = this.getApplicationContext();
        // A new client is built on every start; finishJob disconnects it and sets it to null.
        this.googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER )
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect returns at once; the result arrives later through onConnected,
        // onConnectionSuspended or onConnectionFailed.
        this.googleApiClient.connect();
        //True :- still running.  WE will respond with JobFinished later.
        return true;
    }

    /**
     * Called when onStopJob is received by the system.
     * <p/>
     * We need to apply backoff logic to this.
     */

    public boolean onStopJob(JobParameters recievedParams) {
        Log.d(TAG, "onStopJob received");
        if (mOurTask != null) {
            Log.d(TAG, "onStopJob - sending cancelation to asynctask.");
            // cancel(false) does not interrupt the running thread; the task only notices at its
            // mustStop checkpoints, which then finish the job.
            mOurTask.cancel(false);
            mOurTask = null;
        }
        // True :- cancel and rescheduel the job again later.
        //This will have no effect it receive in response to jobFinished being called, which would be
        // the case if we called finishJob with needsReschedule being true.
        return true;
    }

    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "Drive connection established.");
        // The backup itself runs on the AsyncTask, not in this callback.
        mOurTask = new DriveBackupAsyncTask();
        mOurTask.execute();
    }

    /**
     * Disconnects, then clears the client, then reports completion. Only the first call of a run
     * acts: a suspended connection finishes the job while the task may still finish it later.
     */
    public void finishJob(boolean needsReschedule) {
        if (this.googleApiClient == null) {
            return;
        }
        this.googleApiClient.disconnect();
        this.googleApiClient = null;
        jobFinished(this.recievedParams, needsReschedule);
    }

    public void onConnectionSuspended(int i) {
        // A suspended connection is treated as temporary, so the job asks to be rescheduled.
        Log.d(TAG, "Drive connection suspended.");
        noteBackupError(true);
        finishJob(true);
    }

    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "Drive connection failed: " + connectionResult.toString());
        // Only the codes listed are treated as temporary and rescheduled; every other code is
        // permanent.
        switch (connectionResult.getErrorCode()) {
            case 7:
            case 8:
            case 13:
            case 14:
            case 16:
            case 18:
                //Known retryable failure
                noteBackupError(true);
                finishJob(true);
                break;
            // No reschedule here, because repeating an unrecognised failure is not expected to
            // help.
            default:
                //Unknown which is worse than a known temporary error.
                noteBackupError(false);
                finishJob(false);
                break;
        }
    }

    /**
     * Temporary and permanent only change the stored status; both go through the same
     * persistent-error check before anything is broadcast.
     */
    private void noteBackupError(boolean isTemporaryError) {
        if (isTemporaryError)
            Preferences.setDriveBackupLastRunStatus(this, "temp_error");
        else
            Preferences.setDriveBackupLastRunStatus(this, "perm_error");
        if (Preferences.IsBackupFailurePersistentError(this)) {
            // This will only broadcast once the persistent error threshold has been reached.
            Log.d(TAG, "Backup error is a persistent error - will broadcast error.");
            publishDriveBackupError(getString(R.string.drive_backup_persistent_failure));
        } else {
            Log.d(TAG, "Backup error is not yet persistent.");
        }
    }

    private void publishDriveBackupError(String message) {
        Intent broadcastIntent = new Intent(BACKUP_BROADCASE_ERROR);
        broadcastIntent.putExtra("message", message);
        broadcastIntent.setPackage(PACKAGE_BROADCAST_RESTRICTION);
        // This is an ordered broadcast with no receiver permission required.
        sendOrderedBroadcast(broadcastIntent, null);
    }

    /**
     * This AsyncTask instance runs the actual backup code and handles the synchronisation of data between the local device and
     * the remote Drive backup.
     * <p/>
     * The code in DriveBackup is designed to be synchronous and therefore blocking.
     * However network connections and heavy / long operations should not be run on the
     * main thread or your App will have problems with ANR and usability.
     * Given this, we create a background AsyncTask to do the backup, and have onStart and onStop
     * in the parent class start/stop this AsyncTask.
     */
    private class DriveBackupAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Created inside the try block of doInBackground, so a failure while constructing it is
         * handled like any other backup error.
         */
        private DriveBackup backup;

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "Drive Async Task running in background.");
            // This starts empty, so on a first backup every local file is missing remotely and
            // gets uploaded.
            HashMap<String, DriveBackupFileInfo> allRemoteReceipts = new HashMap<String, DriveBackupFileInfo>();

            try {
                this.backup = new DriveBackup(DriveBackupService.this.googleApiClient);
                // See if we have existing backups - if we do, make sure the device ID has not changed and then search
                // for the differences between that backup and what is on the device
                // Note that all initialisation (including DriveBackup's initialisation) should occur in this try block
                // as occasionally Google drive will drop connections / break things and if initialisation happens outside
                // the try block, then the backup will be retried immediately as we have called finishJob.
                if (this.backup.getRemoteBackupID() != null) {
                    Log.d(TAG, "Found existing backup ID of " + this.backup.getRemoteBackupID());
                    //We have existing backups - make sure they match this device.
                    if (!this.backup.getRemoteBackupID()
                            .equals(Preferences.getDriveBackupDeviceId(DriveBackupService.this))) {
                        // A backup from another device ID stops the run before anything is
                        // uploaded, so that backup is not overwritten. finishJob(false) means no
                        // automatic retry.
                        Log.d(TAG, "Found backup for device " + this.backup.getRemoteBackupID() + " which is not this device.  " +
                                "Moving to status DRIVE_BACKUP_STATUS_DEVICE_CHANGE");
                        //Not this device - give the user a chance to delete and reset ID or to connect different
                        //google account.
                        Preferences.setDriveBackupLastRunStatus(DriveBackupService.this, "device_change");
                        //False means we didn't have a problem running the job.
                        finishJob(false);
                        return null;
                    }

                    Log.d(TAG, "Found existing backup for this device - will do backup.");
                    // A cancellation checkpoint placed between Drive steps; it returns after the
                    // job has already been finished and a reschedule requested.
                    if (mustStop())
                        return null;
                    //Ok - nothing happened with the DriveAPI - so carry on.
                    allRemoteReceipts = this.backup.getAllRemoteReceipts();
                    Log.d(TAG, "Found " + allRemoteReceipts.keySet().size() + " remote receipts / attachments.");
                } else {
                    Log.d(TAG, "First backup detected - setting layout version and device ID");
                    // The description is brand and model joined by one space, for example "brand
                    // model".
                    this.backup.setRemoteDeviceID(Preferences.getDriveBackupDeviceId(DriveBackupService.this),
                            Build.BRAND + " " + Build.MODEL);
                }

                // Upload the DB file.
                Log.d(TAG, "Uploading database file.");
                // The database file is uploaded on every run, whether or not it has changed.
                this.backup.uploadFile(getDBLocation(), "application/octet-stream", "database", this.backup.getAppFolder());
                Log.d(TAG, "Uploading of DB file done.");
                if (mustStop())
                    return null;
                //Upload the preferences
                Log.d(TAG, "Uploading preferences file.");
                try {
                    JSONObject jsonPrefs = Preferences.getJSONAllPreferences(getApplicationContext());
                    // getBytes() uses the platform default charset, which is UTF-8 on Android.
                    this.backup.uploadInputStream(new ByteArrayInputStream(jsonPrefs.toString().getBytes()),
                            "application/javascript", "preferences", this.backup.getAppFolder());
                    Log.d(TAG, "Preferences upload complete.");
                } catch (JSONException e) {
                    // A preferences failure does not fail the backup; the receipts sync still
                    // runs.
                    Log.d(TAG, "Error serialising preferences.  Will continue anyway - receipts are more important.");
                }

                //Next step is to compare the contents of the remote backup with the contents of the local attachments
                //directory.
                HashMap<String, DriveBackupFileInfo> localReceipts = this.backup.getAllLocalReceipts();
                Log.d(TAG, "Found " + localReceipts.keySet().size() + " local receipts / attachments.");
                if (mustStop())
                    return null;
                syncLocalToRemote(this.backup, allRemoteReceipts, localReceipts);
                Log.d(TAG, "Backup complete - marking job as done.");
                this.backup.logDriveContents();
                //Note that this run was error free
                Preferences.noteDriveBackupFinished(DriveBackupService.this);
                //finish the job, no re-schedule required
                finishJob(false);
            } catch (DriveBackupException e) {
                Log.e(TAG, e.getMessage());
                if (e.IsTemporaryError())
                    noteBackupError(true);
                else
                    noteBackupError(false);
                // Finish job and reschedule if that request is based on the type of error.
                finishJob(e.IsTemporaryError());
            }
            return null;
        }

        /**
         * This compares the functionality of the remote backup and the local files directory.
         * Any remote files not in the local directory are added to a delete list.
         * Any local files not in the remote backup are added to an upload list.
         * Any file that has the same name but changed size or time is added to the upload list.
         * <p/>
         * We are then free to delete / upload.
         * <p/>
         * Further intelligence could be applied to calculate deletes and upload faster, but the code here
         * will still work, just slightly slower than it could be.
         *
         * @param backup         the backup to delete from / upload to
         * @param remoteReceipts files currently in the remote backup
         * @param localReceipts  files currently on the device
         */
        private void syncLocalToRemote(DriveBackup backup, HashMap<String, DriveBackupFileInfo> remoteReceipts, HashMap<String, DriveBackupFileInfo> localReceipts) throws DriveBackupException {
            // These are only initial capacities. The upload list is sized for the worst case,
            // where every local file is uploaded.
            ArrayList<String> deleteList = new ArrayList<String>(10);
            ArrayList<String> uploadList = new ArrayList<String>(localReceipts.size());

            //Step 1 - compare the remote and local backups:
            for (Iterator<String> remoteFiles = remoteReceipts.keySet().iterator(); remoteFiles.hasNext(); ) {
                String filename = remoteFiles.next();
                if (!localReceipts.containsKey(filename)) {
                    Log.d(TAG, "Found file " + filename + " in Drive, but not locally - adding to delete list.");
                    deleteList.add(filename);
                } else {
                    DriveBackupFileInfo localFileInfo = localReceipts.get(filename);
                    DriveBackupFileInfo remoteFileInfo = remoteReceipts.get(filename);
                    // A mismatch in either value triggers an upload. For example, both sizes are
                    // 2048 but the times differ, so the file is uploaded again.
                    if ((localFileInfo.LocalModificationTime != remoteFileInfo.LocalModificationTime)
                            || (localFileInfo.Size != remoteFileInfo.Size)) {
                        //Local and remote file differ - this file needs uploading again.
                        Log.d(TAG, "Found file " + filename + " has changed since last upload - adding to upload list.");
                        uploadList.add(filename);
                    }
                }
            }

            //Second - find any local files that are not in the remote file list
            for (Iterator<String> localFiles = localReceipts.keySet().iterator(); localFiles.hasNext(); ) {
                String filename = localFiles.next();
                if (!remoteReceipts.containsKey(filename)) {
                    Log.d(TAG, "Found file " + filename + " locally, but not in Drive - adding to upload list.");
                    uploadList.add(filename);
                }
            }

            Log.d(TAG, "Found " + deleteList.size() + " files to delete from remote backup.");
            Log.d(TAG, "Found " + uploadList.size() + " files to upload to remote backup.");

            // Step 3 - delete / upload
            backup.deleteFiles(deleteList);
            backup.uploadFiles(uploadList);
        }

        /**
         * If the job has been cancelled, then we mark the job as temporary error which will
         * result in the job being re-scheduled.
         *
         * @return true if the backup must stop
         */
        private boolean mustStop() {
            // isCancelled becomes true once onStopJob has called cancel(false).
            if (this.isCancelled()) {
                Log.d(TAG, "Detected request to cancel - stopping backup and requesting reschedule.");
                noteBackupError(true);
                finishJob(true);
                return true;
            }
            return false;
        }

        /**
         * This unpacks the location of the database on disk.
         *
         * @return the database file
         */
        private java.io.File getDBLocation() {
            ExpensesDatabase expensesDB = ExpensesDatabase.getDB(DriveBackupService.this.getApplicationContext());
            // Opening the database creates the file if needed, so getPath refers to an existing
            // file.
            SQLiteDatabase db = expensesDB.getReadableDatabase();
            String dbFile = db.getPath();
            return new File(dbFile);
        }

        protected void onProgressUpdate(Integer... values) {
        }

        protected void onPostExecute(Long result) {
        }
    }
}
