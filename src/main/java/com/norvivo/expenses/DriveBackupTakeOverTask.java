/*
 * Runs in the background to delete every existing Drive backup and then register this device as
 * the backup owner. The device is given a name made from its brand and model, and the backup
 * preferences are set to enabled with the last-run status "no_run". The result is reported in the
 * bundle as "takeover-complete": true only if every Drive step succeeded.
 */
package com.norvivo.expenses;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.norvivo.expenses.model.FragmentManagedAsyncTaskImpl;
import com.norvivo.expenses.model.Preferences;

/**
 * Fragment managed task that deletes the backup information on Google Drive and re-assigns
 * the backup to our device ID.
 */
public class DriveBackupTakeOverTask extends FragmentManagedAsyncTaskImpl
{
    private static final String TAG = "DriveBackupTakeOver";
    private GoogleApiClient googleApiClient;
    private Context context;

    /**
     * The context is kept so that doInBackground can read the device ID and write the backup
     * preferences.
     */
    public DriveBackupTakeOverTask(GoogleApiClient apiClient, Context context)
    {
        googleApiClient = apiClient;
        this.context = context;
    }

    @Override
    protected Bundle doInBackground(Void... params)
    {
        Bundle status = new Bundle();

        try
        {
            Log.d(TAG, "Creating a Backup library instance to get any remote backup IDs");

            DriveBackup backup = new DriveBackup(googleApiClient);
            Log.d(TAG, "Delete the existing Google Drive backup.");
            backup.deleteAllBackups();
            Log.d(TAG, "Re-creating the backup object");
            // A new DriveBackup instance is built after the deletion, and setRemoteDeviceID is
            // called on that new instance.
            backup = new DriveBackup(googleApiClient);
            Log.d(TAG, "Setting the ID to our own.");
            // The device name is Build.BRAND and Build.MODEL joined by a single space.
            backup.setRemoteDeviceID(Preferences.getDriveBackupDeviceId(context), Build.BRAND + " " + Build.MODEL);
            // Preferences change only after both Drive calls have succeeded; if
            // DriveBackupException is thrown, neither preference is written.
            Preferences.setDriveBackupUserStatus(context, "enabled");
            Preferences.setDriveBackupLastRunStatus(context,"no_run");
            status.putBoolean("takeover-complete", true);
        }
        catch (DriveBackupException e)
        {
            Log.e(TAG, "Error deleting old backups and taking over: " + e.toString());
            // On failure the flag is set to false explicitly, and the activity's taskComplete then
            // disables backups.
            status.putBoolean("takeover-complete", false);
        }

        return status;
    }
}
