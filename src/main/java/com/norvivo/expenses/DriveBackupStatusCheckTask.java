package com.norvivo.expenses;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.norvivo.expenses.model.ExpensesDatabase;
import com.norvivo.expenses.model.FragmentManagedAsyncTaskImpl;

/**
 * Fragment managed task that looks up any existing backup on Google Drive and counts
 * the local expense records; errors are reported in the Bundle.
 */
public class DriveBackupStatusCheckTask extends FragmentManagedAsyncTaskImpl
{
    private static final String TAG = "DriveBackupStatusCheck";

    private GoogleApiClient googleApiClient;
    private ExpensesDatabase ourDB;

    public DriveBackupStatusCheckTask(GoogleApiClient apiClient, ExpensesDatabase db)
    {
        googleApiClient = apiClient;
        ourDB = db;

    }

    @Override
    protected Bundle doInBackground(Void... voids)
    {
        // The key names in this bundle must match the ones DriveBackupStatusActivity reads.
        // totalExpenseRecords is always set, even after a Drive error.
        Bundle status = new Bundle();

        // See if there are any existing backups
        Log.d(TAG, "Checking Google Drive for information on any existing backups.");
        try
        {
            Log.d(TAG, "Creating a Backup library instance to get any remote backup IDs");

            DriveBackup backup = new DriveBackup(googleApiClient);
            // A null remote ID is stored as is, and the activity treats it as having no
            // conflicting backup.
            status.putString("existingBackupID", backup.getRemoteBackupID());
            status.putString("existingBackupDeviceName", backup.getRemoteBackupDeviceName());
            Log.d(TAG, "Created bundle with backup ID of " + backup.getRemoteBackupID());
            Log.d(TAG, "Created bundle with backup device name of " + backup.getRemoteBackupDeviceName());
        }
        catch (DriveBackupException e)
        {
            Log.e(TAG, "Error determining current backup ID.");
            // On error the remote ID and device name are left unset. The flag tells the activity
            // to show errorText instead.
            status.putBoolean("errorCheckingBackupDrive", true);
            status.putString("errorText", e.toString());
        }

        // Check if we have any local data in the database
        Log.d(TAG, "Looking to see whether there are any local expenses.");
        // The local record count decides whether the activity asks the user before restoring over
        // local data.
        int totalExpenseRecords = ourDB.getTotalNumberOfRecords();

        Log.d(TAG, "Found a total of " + totalExpenseRecords + " expense records.");
        status.putInt("totalExpenseRecords", totalExpenseRecords);

        return status;
    }
}
