/*
 * Walks the user through switching on Drive backups as a series of steps, each shown as a progress
 * spinner plus a checkbox: storage permission, Drive connection, backup status check and, if
 * chosen, taking over the backup. onCreate calls enableBackupPermissions. That either asks for
 * storage permission, and onRequestPermissionsResult calls it again, or builds and connects the
 * shared googleApiClient. onConnected requests a Drive sync, then runs DriveBackupStatusCheckTask
 * through the retained task fragment; its result either enables backups, starts a restore or opens
 * the device-change dialog. That dialog leads to the restore-confirm or take-over-confirm dialogs,
 * and those call back into this activity. Cancel and failure paths write "disabled" as the backup
 * user status and finish the activity.
 */
package com.norvivo.expenses;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.norvivo.expenses.model.ExpensesDatabase;
import com.norvivo.expenses.model.FragmentManagedAsyncTaskImpl;
import com.norvivo.expenses.model.Preferences;

/**
 * Activity to check the status of Drive backups, and to restore from them
 * if required
 */
public class DriveBackupStatusActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = "DriveBackupStatusAct";

    /**
     * Passed to createOrRetrieveUndoableAsyncTaskFragment, which finds or creates the fragment
     * that runs both background tasks under this tag.
     */
    private static final String UNDOABLE_TASK_FRAGMENT_TAG = "StatusUndoFrag";

    /**
     * Static, so it is shared by every instance; onCreate sets it from the theme and
     * markInProgress applies it to each step's checkbox.
     */
    private static int primaryTextColour;

    /**
     * Passed to startResolutionForResult and matched in onActivityResult, where RESULT_OK triggers
     * a reconnect.
     */
    private static final int RESOLVE_CONNECTION_REQUEST_CODE = 174;

    // Google Drive connection
    private GoogleApiClient googleApiClient = null;

    // Our undoable task framgment
    private UndoableTaskFragment mUndoableTaskFragment;

    // Permissions
    private static final int ATTACH_FILE_STORAGE_PERM_REQUEST_FOR_DRIVE_BACKUP = 2;


    /**
     * Order matters here: the layout must be set before markInProgress looks up views, and
     * primaryTextColour must be resolved before markInProgress applies it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drive_backup_status_activity);

        //Find out the default text colour for the platform:
        TypedValue typedValue = new TypedValue();
        // resolveRefs=true makes typedValue.data hold the final style resource, which
        // obtainStyledAttributes then reads textColorPrimary from.
        getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        final TypedArray arr =
                this.obtainStyledAttributes(typedValue.data, new int[] {
                        android.R.attr.textColorPrimary });
        // If the attribute can't be read, the default -1 is used, which as an ARGB int is opaque
        // white.
        primaryTextColour = arr.getColor(
                0, -1);
        // The TypedArray must be recycled once the colour has been read, and must not be used
        // afterwards.
        arr.recycle();

        // Get our work done by the fragment.
        mUndoableTaskFragment = UndoableTaskFragment.createOrRetrieveUndoableAsyncTaskFragment(this, UNDOABLE_TASK_FRAGMENT_TAG);


        // The storage step is shown as in progress before the check; enableBackupPermissions marks
        // it done only once permission is held.
        markInProgress(R.id.progressBarStoragePermissions, R.id.checkBoxStoragePermissions);
        // Setup the action bar

        getActionBar().setTitle(R.string.drive_backup_status_activity_title);
        // There is no up navigation; the user leaves through the back button, and onBackPressed
        // disables backups.
        getActionBar().setDisplayHomeAsUpEnabled(false);

        // Start the backup process
        enableBackupPermissions();
    }


    /**
     * Shows the spinner and makes the checkbox visible in the theme colour, but leaves it
     * unchecked until markDone is called for the same pair of IDs.
     */
    private void markInProgress(int progressSpinnerID, int checkBoxID)
    {
        findViewById(progressSpinnerID).setVisibility(View.VISIBLE);
        ((CheckBox)findViewById(checkBoxID)).setTextColor(primaryTextColour);
        ((CheckBox)findViewById(checkBoxID)).setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE hides the spinner but keeps its layout space, so the checkbox rows don't shift;
     * the checkbox colour is left unchanged.
     */
    private void markDone(int progressSpinnerID, int checkBoxID)
    {
        findViewById(progressSpinnerID).setVisibility(View.INVISIBLE);
        ((CheckBox)findViewById(checkBoxID)).setChecked(true);
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Disconnecting and nulling the client here ends the Drive session with the activity; any
        // task still holding this client loses its connection.
        if (googleApiClient != null)
        {
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    /**
     * Ensure that user has the right backup options enabled
     */
    private void enableBackupPermissions()
    {
        // Check that we have storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Request storage permission
            Log.d(TAG, "No Storage permission found - asking for it.");

            // The answer arrives later in onRequestPermissionsResult under request code 2; nothing
            // else happens until then.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ATTACH_FILE_STORAGE_PERM_REQUEST_FOR_DRIVE_BACKUP);

        }
        else
        {
            // Permission is held, so the storage step is completed and the Drive connection step
            // starts.
            markDone(R.id.progressBarStoragePermissions, R.id.checkBoxStoragePermissions);

            // Show we're setting up the credentials
            markInProgress(R.id.progressBarDriveConnection, R.id.checkBoxDriveConnection);

            // Setup connection to Google Drive
            googleApiClient = new GoogleApiClient.Builder(getApplication().getApplicationContext())
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // connect() returns at once; the outcome arrives through onConnected or
            // onConnectionFailed, which were registered on the builder.
            googleApiClient.connect();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Only the storage request code is handled; any other code is ignored.
        switch (requestCode)
        {
            case ATTACH_FILE_STORAGE_PERM_REQUEST_FOR_DRIVE_BACKUP:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0   || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    // permission denied, report to the user and disable the backup
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.drive_backup_error_no_storage)
                            .setTitle(R.string.drive_backup_error);

                    AlertDialog alert = builder.create();
                    alert.show();

                    // The disabled status is saved before finish() so that the rest of the app
                    // sees backups as off.
                    Preferences.setDriveBackupUserStatus(this, "disabled");
                    Toast.makeText(this, R.string.toast_drive_backups_disabled, Toast.LENGTH_LONG).show();
                    finish();
                }
                else
                {
                    // We've got storage permission - get going with the backup process.
                    enableBackupPermissions();
                }
            }
        }
    }


    /**
     * Start a process to restore from Drive.
     */
    private void startDriveRestore()
    {
        Log.d(TAG, "TODO: Restore Process here.");
        // finish() removes this activity, so leaving the restore screen does not return here.
        startActivity(new Intent(this, DriveRestoreActivity.class));
        finish();
    }

    /**
     * Take over the existing backup.
     */
    private void takeOverDriveBackupFromOtherDevice()
    {
        Log.d(TAG, "Launching task to take over the backup.");

        // The take-over reuses the delete step's spinner and checkbox to show its progress.
        markInProgress(R.id.progressBarDelete, R.id.checkBoxDelete);
        // The task fragment runs DriveBackupTakeOverTask with this activity's googleApiClient,
        // which must still be connected when the task runs; taskComplete reports back to this
        // activity.
        mUndoableTaskFragment.startTask(new UndoableTask()
        {
            @Override
            public FragmentManagedAsyncTaskImpl getTask(Context context)
            {
                return new DriveBackupTakeOverTask(googleApiClient, getApplicationContext());
            }

            @Override
            public String getTaskMessage()
            {
                return getString(R.string.take_over_existing_backup);
            }

            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void taskComplete(boolean cancelled, Bundle taskData)
            {
                //Check that the take-over worked
                Log.d(TAG, "Check that the take-over worked.");
                // A null bundle or a missing key counts as failure, since getBoolean defaults to
                // false; only an explicit true from the task completes the take-over.
                if ((taskData != null) && (taskData.getBoolean("takeover-complete") == true))
                {
                    markDone(R.id.progressBarDelete, R.id.checkBoxDelete);
                    Toast.makeText(DriveBackupStatusActivity.this, R.string.toast_drive_backups_enabled, Toast.LENGTH_LONG).show();
                    // The task has already written "enabled" and "no_run" to Preferences; here
                    // only the backup job is scheduled before closing.
                    DashboardActivity.scheduleDriveBackupJob(getApplicationContext());
                    finish();
                }
                else
                {
                    Log.d(TAG, "Taking over backup drive failed.");
                    // Any failed or cancelled take-over leaves backups disabled.
                    Preferences.setDriveBackupUserStatus(DriveBackupStatusActivity.this, "disabled");
                    Toast.makeText(DriveBackupStatusActivity.this, R.string.toast_drive_backups_disabled, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case RESOLVE_CONNECTION_REQUEST_CODE:
                // Called after attempts to resolve issues with Google Drive

                Log.d(TAG, "UI Thread - Google Drive Resolution onActivityResult OK");
                // Only RESULT_OK reconnects, which again ends in onConnected or
                // onConnectionFailed; any other result leaves the activity waiting on its current
                // screen.
                if (resultCode == Activity.RESULT_OK)
                {
                    // Make another attempt to connect.
                    googleApiClient.connect();
                }
                break;
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onConnected(@Nullable Bundle bundle)
    {
        Log.d(TAG, "UI Thread - Google Drive Connection Established.");
        // Reaching this point means the Drive connection step succeeded, so it is marked done
        // before the status step starts.
        markDone(R.id.progressBarDriveConnection, R.id.checkBoxDriveConnection);

        // This callback happens on the main thread - so we don't want to do the
        // actual work there.

        // Show we are looking the status of the backups.
        markInProgress(R.id.progressBarBackupStatus, R.id.checkBoxBackupStatus);

        // Request a sync.
        Drive.DriveApi.requestSync(googleApiClient).setResultCallback(
            new ResultCallback<Status>()
            {
                // The status check starts inside the sync callback, so it runs only after the sync
                // request has completed.
                @Override
                public void onResult(@NonNull Status status)
                {
                    // We can now use the background thread to perform the actual work.
                    mUndoableTaskFragment.startTask(new UndoableTask()
                    {
                        @Override
                        public FragmentManagedAsyncTaskImpl getTask(Context context)
                        {
                            // Uses the same connected googleApiClient, and the database is opened
                            // from the application context.
                            return new DriveBackupStatusCheckTask(googleApiClient, ExpensesDatabase.getDB(getApplicationContext()));
                        }

                        @Override
                        public String getTaskMessage()
                        {
                            return getString(R.string.check_existing_backup_device);
                        }

                        @Override
                        public void taskComplete(boolean cancelled, Bundle taskData)
                        {
                            Log.d(TAG, "Check for existing backup device ID complete.");

                            // A null bundle is treated as a failed check and handled by the
                            // disabling branch below.
                            if (taskData != null)
                            {
                                markDone(R.id.progressBarBackupStatus, R.id.checkBoxBackupStatus);

                                // See if any errors during the process
                                if (taskData.getBoolean("errorCheckingBackupDrive"))
                                {
                                    Log.d(TAG, "Detected error during status check task.");
                                    AlertDialog.Builder builder = new AlertDialog.Builder(DriveBackupStatusActivity.this);

                                    builder.setTitle(R.string.drive_error_alert);
                                    // errorText holds the exception text that
                                    // DriveBackupStatusCheckTask stored when the Drive lookup
                                    // threw.
                                    builder.setMessage("Error determnining status: " + taskData.getString("errorText", "Uknown Error"));
                                    // The dialog has a single button, and that button disables
                                    // backups and closes the activity.
                                    builder.setPositiveButton(R.string.disable_drive_backup, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            // Disable the backup
                                            Preferences.setDriveBackupUserStatus(DriveBackupStatusActivity.this, "disabled");
                                            Toast.makeText(DriveBackupStatusActivity.this, R.string.toast_drive_backups_disabled, Toast.LENGTH_LONG).show();
                                            finish();
                                        }
                                    });
                                    builder.show();
                                }
                                else
                                {
                                    Log.d(TAG, "No reported errors during status check task.");
                                    // Extract the remote backup details and decide what to do.
                                    String existingBackupID = taskData.getString("existingBackupID");
                                    String deviceName = taskData.getString("existingBackupDeviceName");
                                    int totalRecords = taskData.getInt("totalExpenseRecords");

                                    if (existingBackupID != null)
                                    {
                                        Log.d(TAG, "Found existing backup ID " + existingBackupID);
                                    }
                                    if (deviceName != null)
                                    {
                                        Log.d(TAG, "Found existing device name " + deviceName);
                                    }

                                    // A device change means a remote ID exists and differs from
                                    // this device's stored ID. For example, remote "A" with local
                                    // "B" and 12 local records opens the choice dialog, while 0
                                    // records goes straight to restore. A null remote ID, or one
                                    // equal to the local ID, falls through to enabling.
                                    if ((existingBackupID != null) && !existingBackupID.equals(Preferences.getDriveBackupDeviceId(DriveBackupStatusActivity.this)))
                                    {
                                        if (totalRecords > 0)
                                        {
                                            // We have a device ID change and we already have local data
                                            // launch our dialog to ask what to do.
                                            Log.d(TAG, "Device ID change detected and we already have local data - launching dialog.");
                                            DriveBackupDeviceChangeDialogFragment dialog = new DriveBackupDeviceChangeDialogFragment();

                                            // The whole task bundle becomes the dialog's
                                            // arguments, so the dialog can read the device name
                                            // and record count after it is recreated.
                                            dialog.setArguments(taskData);
                                            dialog.show(getSupportFragmentManager(), "DeviceChangeUI");
                                        }
                                        else
                                        {
                                            // We have a device ID change, but we have no local data, so just perform
                                            // the restore process.
                                            Log.d(TAG, "Device ID change detected, but we have no local data - starting restore process.");
                                            startDriveRestore();
                                        }
                                    }
                                    else
                                    {
                                        // No effect device ID change.
                                        Log.d(TAG, "Device IDs match or all null.");
                                        Log.d(TAG, "Setting drive backups to enabled and scheduling backup job.");
                                        // The last-run status is reset to "no_run" before backups
                                        // are enabled and the job is scheduled.
                                        Preferences.setDriveBackupLastRunStatus(DriveBackupStatusActivity.this, "no_run");
                                        Preferences.setDriveBackupUserStatus(DriveBackupStatusActivity.this, "enabled");

                                        Toast.makeText(DriveBackupStatusActivity.this, R.string.toast_drive_backups_enabled, Toast.LENGTH_LONG).show();
                                        DashboardActivity.scheduleDriveBackupJob(getApplicationContext());
                                        finish();
                                    }

                                }
                            }
                            else
                            {
                                // Something failed, so disable the backup
                                Log.d(TAG, "Error checking backup status.");
                                // The same disabling path as the other failures: save "disabled",
                                // notify the user and close.
                                Preferences.setDriveBackupUserStatus(DriveBackupStatusActivity.this, "disabled");
                                Toast.makeText(DriveBackupStatusActivity.this, R.string.toast_drive_backups_disabled, Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    });
                }
            });
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        // Only logs the suspension; no reconnect is attempted here.
        Log.d(TAG, "UI Thread - Google Drive Connection Suspended.");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        Log.d(TAG, "UI Thread - Google Drive Connection Failed: " + connectionResult.toString());

        // With a resolution available, Google Play services shows its own screen, and the result
        // comes back through onActivityResult with RESOLVE_CONNECTION_REQUEST_CODE.
        if (connectionResult.hasResolution())
        {
            try
            {
                Log.d(TAG, "UI Thread - Google Drive Connection Failed - Firing resolution intent.");
                connectionResult.startResolutionForResult(this, RESOLVE_CONNECTION_REQUEST_CODE);
            }
            catch (IntentSender.SendIntentException e)
            {
                // There was an error with the resolution intent.  Display an error.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.drive_backup_error_no_drive)
                        .setTitle(R.string.drive_backup_error);

                AlertDialog alert = builder.create();
                alert.show();

                // If the resolution intent cannot be sent, backups are disabled and the activity
                // closes after showing the error.
                Preferences.setDriveBackupUserStatus(this, "disabled");
                finish();
            }
        }
        else
        {
            // Do something else that will help us resolve.
            try
            {
                connectionResult.startResolutionForResult(this, RESOLVE_CONNECTION_REQUEST_CODE);
            }
            catch (IntentSender.SendIntentException e)
            {
                Log.e(TAG, "FATAL error - unable to start resolution of connection to google drive issue: " + e.toString());
                // There was an error with the resolution intent.  Display an error.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.drive_backup_error_no_drive)
                        .setTitle(R.string.drive_backup_error);

                AlertDialog alert = builder.create();
                alert.show();

                Preferences.setDriveBackupUserStatus(this, "disabled");
                finish();
            }
        }

    }

    /**
     * Leaving with back at any step counts as opting out, so backups are disabled before the
     * default back handling finishes the activity.
     */
    @Override
    public void onBackPressed()
    {
        // disable Google Drive backups, and notify the user that they're disabled
        Preferences.setDriveBackupUserStatus(this, "disabled");
        Toast.makeText(this, R.string.toast_drive_backups_disabled, Toast.LENGTH_LONG).show();
        super.onBackPressed();
    }


    /**
     * Dialog fragment that will warn the user before taking over the drive backup.
     */
    public static class TakeOverExistingBackupDialogFragment extends DialogFragment
    {
        /**
         * The OK button casts the host to DriveBackupStatusActivity, so this dialog must only be
         * shown from that activity; Cancel disables backups and closes the host.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the Builder class for convenient dialog construction

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.drive_take_over_backup_warning)
                    .setTitle(R.string.drive_restore_warning_title)
                    .setPositiveButton(R.string.drive_take_over_backup_warning_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Take over the backup
                            ((DriveBackupStatusActivity) getActivity()).takeOverDriveBackupFromOtherDevice();
                        }
                    })
                    .setNegativeButton(R.string.drive_take_over_backup_warning_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Disable the backup
                            Preferences.setDriveBackupUserStatus(getActivity(), "disabled");
                            Toast.makeText(getActivity(), R.string.toast_drive_backups_disabled, Toast.LENGTH_LONG).show();
                            getActivity().finish();
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }


    /**
     * Dialog fragment that will warn the user before restoring from Drive.
     */
    public static class RestoreOverExistingDataDialogFragment extends DialogFragment
    {
        /**
         * Confirms a restore that would overwrite local data; the positive button calls the host's
         * startDriveRestore and the negative one disables backups.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the Builder class for convenient dialog construction

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.drive_restore_warning_existing_data)
                    .setTitle(R.string.drive_restore_warning_title)
                    .setPositiveButton(R.string.drive_backup_start_restore, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Launch the restore
                            ((DriveBackupStatusActivity) getActivity()).startDriveRestore();
                        }
                    })
                    .setNegativeButton(R.string.drive_backup_cancel_restore, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Disable the backup
                            Preferences.setDriveBackupUserStatus(getActivity(), "disabled");
                            Toast.makeText(getActivity(), R.string.toast_drive_backups_disabled, Toast.LENGTH_LONG).show();
                            getActivity().finish();
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Dialog fragment to alert user that a device ID change has been detected.
     */
    public static class DriveBackupDeviceChangeDialogFragment extends DialogFragment
    {
        /**
         * Expects the arguments bundle set by the status check, holding existingBackupDeviceName
         * and totalExpenseRecords; it offers restore, take-over or disable.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Use the Builder class for convenient dialog construction

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Manually inflate and configure the Dialog View
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.device_id_change_alert, null);

            //Retrieve info from the bundle
            final Bundle ourBundle = getArguments();

            String deviceName = ourBundle.getString("existingBackupDeviceName");

            // Final so that the restore button's listener can read it.
            final int totalRecords = ourBundle.getInt("totalExpenseRecords");


            // A missing device name is shown as "Unknown" rather than null.
            if (deviceName == null)
            {
                deviceName = "Unknown";
            }

            // Add values
            TextView textView = dialogView.findViewById(R.id.device_backup_text);
            // The device name fills the format placeholder in the intro string.
            textView.setText(String.format(getResources().getString(R.string.device_backup_found_intro), deviceName));

            textView = dialogView.findViewById(R.id.device_backup_instructions);
            // Html.fromHtml renders the markup in the explanation string as styled text.
            textView.setText(Html.fromHtml(getString(R.string.device_id_change_explanation)));

            // Setup the builder
            builder.setView(dialogView).setTitle(R.string.drive_backup_device_id_change)
                    .setPositiveButton(R.string.restore_from_drive_backup, new DialogInterface.OnClickListener()
                    {
                        // When local records exist, a second confirmation is shown before
                        // restoring; otherwise the restore starts at once.
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // User chose to restore
                            if (totalRecords > 0)
                            {

                                RestoreOverExistingDataDialogFragment restoreDialog = new RestoreOverExistingDataDialogFragment();
                                restoreDialog.show(getActivity().getSupportFragmentManager(), "RestoreConfirmUI");
                            }
                            else
                            {
                                ((DriveBackupStatusActivity) getActivity()).startDriveRestore();
                            }
                        }
                    })
                    .setNeutralButton(R.string.override_drive_backup, new DialogInterface.OnClickListener()
                    {
                        // Taking over is never done directly from here; it goes through
                        // TakeOverExistingBackupDialogFragment for a second confirmation.
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // User chose to override
                            TakeOverExistingBackupDialogFragment overrideDialog = new TakeOverExistingBackupDialogFragment();
                            overrideDialog.show(getActivity().getSupportFragmentManager(), "TakeOverConfirmUI");
                        }
                    })
                    .setNegativeButton(R.string.disable_drive_backup, new DialogInterface.OnClickListener()
                    {
                        // Choosing disable saves "disabled", shows the toast and closes the host
                        // activity.
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Disable the backup
                            Preferences.setDriveBackupUserStatus(getActivity(), "disabled");
                            Toast.makeText(getActivity(), R.string.toast_drive_backups_disabled, Toast.LENGTH_LONG).show();
                            getActivity().finish();
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }


}
