/*
 * Runs one backup or restore screen. The OK button either starts the backup service at once or
 * asks the hosting activity to pick a restore file; that file comes back through
 * restoreFromSelectedFile and a confirmation dialog before the service starts. While the screen is
 * resumed, a receiver registered at priority 10 takes the progress and completion broadcasts,
 * updates the bar and text, and aborts each one. On resume, extras left by a tapped notification,
 * or whether the service is still running, decide between showing a result, an error or disabled
 * buttons. The receiver, the lifecycle callbacks and the click handling all share the three task
 * flags.
 */
package com.norvivo.expenses;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvivo.expenses.model.BackupRestoreService;

public class BackupRestoreFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "BackupRestoreFragment";
	private View mBackupRestoreView;
	private Button okButton;
	private Button cancelButton;
	private ProgressBar progressBar;
	private TextView progressTextView;
	private ImageButton shareBackupButton;
	/**
	 * Content URI of the finished backup archive, which the share button sends; it comes from a
	 * successful completion broadcast, or taskComplete derives it when no broadcast delivered it.
	 */
	private Uri backupFileLocation;
	
	
	/**
	 * Once true, the OK button returns to the dashboard instead of starting another task.
	 */
	private boolean mTaskDone = false;
	/**
	 * Chooses restore over backup for the description text, startTask and taskComplete; setType,
	 * broadcast extras and notification extras all set it.
	 */
	private boolean mRestore = false;
	/**
	 * True from just before the service is started until completion or error; while false, the
	 * receiver and onResume take the task type from incoming extras.
	 */
	private boolean mTaskInProgress = false;
	
	/**
	 * startTask casts the host activity to this interface, so a host that doesn't implement it
	 * throws ClassCastException on a restore.
	 */
	public interface BackupRestoreManagingActivity {
		
		public void selectRestoreFile();
	}
	
	BroadcastReceiver mBroadcastReceiver;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Built in onAttach so that it exists before onResume registers it.
		mBroadcastReceiver = new BroadcastReceiver() {
			

			@Override
			public void onReceive(Context context, Intent intent) {
				
				// Only when no task is known to be running does the broadcast's type replace
				// mRestore; any actionType other than BACKUP selects restore.
				if (!mTaskInProgress) {
					int actionType = intent.getIntExtra("actionType", 0);
					if (actionType == BackupRestoreService.BACKUP) {
						mRestore = false;
					} else {
						mRestore = true;
					}
					setupText();
				}

				// A successful completion carries the archive URI; a failed one carries a string
				// resource id that the error dialog shows.
				if (intent.getAction().equals("com.norvivo.expenses.backuprestore.complete")) {
					boolean success = intent.getBooleanExtra("completionResult", false);
					if (success) {
						backupFileLocation = intent.getParcelableExtra("backupFileUri");
						taskComplete();
					} else {
						int messageKey = intent.getIntExtra("message", 0);
						errorDuringTask(messageKey);
					}
				} else if (intent.getAction().equals("com.norvivo.expenses.backuprestore.progress")) {
					int percentage = intent.getIntExtra("percentage", 0);
					int messageKey = intent.getIntExtra("message", 0);
					taskProgressUpdate(percentage, messageKey);
				}
				
				// Ends delivery of the ordered broadcast here, so receivers of lower priority
				// don't also handle it while this screen is visible.
				abortBroadcast();
				
			}
			
		};
	}
	
	@Override
	public void onResume() {

		super.onResume();
	
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.norvivo.expenses.backuprestore.complete");
		intentFilter.addAction("com.norvivo.expenses.backuprestore.progress");
		// The priority puts this receiver ahead of lower-priority receivers of the same ordered
		// broadcasts, which the abort in onReceive then cuts off.
		intentFilter.setPriority(10);
		// Registered only between onResume and onPause, so broadcasts sent while the screen is
		// paused never reach it.
		getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
		
		// The screen now shows the status itself, so the notification is removed.
		clearNotification();
		// When there is no running task and the screen was opened from a notification, its extras
		// restore the type and outcome, and an error message above 0 takes precedence over the
		// complete flag. Example: type RESTORE, complete true, error 0 gives the restore
		// description and disabled buttons, then taskComplete re-enables OK and shows 100% with
		// restore_complete.
		if (!mTaskInProgress) {
			Intent curIntent = getActivity().getIntent();
			if (curIntent.hasExtra("notificationActionType")) {
				int actionType = curIntent.getIntExtra("notificationActionType", 0);
				if (actionType == BackupRestoreService.BACKUP) {
					mRestore = false;
				} else {
					mRestore = true;
				}
				mTaskInProgress = true;
				setupText();
				setEnabledButtons(false);
				boolean taskComplete = curIntent.getBooleanExtra("notificationTaskComplete", false);
				int errorMessage = curIntent.getIntExtra("notificationErrorMessage", 0);
				if (errorMessage > 0) {
					errorDuringTask(errorMessage);
				} else if (taskComplete) {
					taskComplete();
				}
			} else if (isMyServiceRunning()) {
				setEnabledButtons(false);
			}
		} else {
			// The flag says a task was started but the service has stopped, so the outcome is
			// shown as a successful completion.
			if (isMyServiceRunning()) {
				setEnabledButtons(false);
			} else {
				taskComplete();
			}	
		}
		
		
	}
	
	/**
	 * Scans every running service, with no limit (MAX_VALUE), for one whose class name is
	 * BackupRestoreService.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (BackupRestoreService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,  ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.backup_restore_layout, container, false);

		okButton = (Button) rootView.findViewById(R.id.backupRestoreOK);
		cancelButton = (Button) rootView.findViewById(R.id.backupRestoreCancel);
		progressBar = (ProgressBar) rootView.findViewById(R.id.backupRestoreProgressBar1);
		progressTextView = (TextView) rootView.findViewById(R.id.progressTextView);
		shareBackupButton = (ImageButton) rootView.findViewById(R.id.shareBackupImageButton);
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		shareBackupButton.setOnClickListener(this);
		
		progressBar.setProgress(0);
		
		// Kept so that setupText can find the description view; setupText needs onCreateView to
		// have run first.
		mBackupRestoreView = rootView;
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// Shows the description for whatever type setType chose before the view existed.
		setupText();
		
	}
	
	private void setupText() {
		
		if (mRestore) {
			TextView description = (TextView) mBackupRestoreView.findViewById(R.id.backupRestoreDescription);
			description.setText(R.string.restore_description);
		} else {
			TextView description = (TextView) mBackupRestoreView.findViewById(R.id.backupRestoreDescription);
			description.setText(R.string.backup_description);
		}
	}

	/**
	 * A restore hands over to the host's file picker and sets no flag yet; a backup marks the task
	 * in progress before starting the service, so early broadcasts can't overwrite mRestore.
	 */
	private void startTask() {
		
		if (mRestore) {
			// Do restore
			((BackupRestoreManagingActivity)getActivity()).selectRestoreFile();

		} else {
			// Do backup
			Intent backupIntent = new Intent(getActivity(), BackupRestoreService.class);
			backupIntent.putExtra("ACTION-TYPE", BackupRestoreService.BACKUP);
			mTaskInProgress = true;
			// startService returns null when no matching service is found; the result is only
			// logged.
			ComponentName started = getActivity().startService(backupIntent);
			Log.d(TAG, "Tried to start backup service - resutl was: " + started);
		}
	}
	
	/**
	 * Leaves the share button as it is.
	 */
	public void setEnabledButtons(boolean enabled) {
		okButton.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
	}
	
	@Override
	public void onClick(View v) {
		if (v == okButton) {
			// After a finished task the OK button acts as "return"; before that it disables both
			// buttons and starts the task.
			if (mTaskDone) {
				returnToDashboard();
			} else {
				setEnabledButtons(false);
				startTask();
			}
		} else if (v == cancelButton) {
			returnToDashboard();
		} else if (v == shareBackupButton) {
			Log.d(TAG, "Backup share button detected.");
			shareBackupFile();
		}
	}
	
	/** 
	 * Launch an intent to send the backup file via a third party app - e.g. email, dropbox.
	 */
	private void shareBackupFile() {
		
		// Offers the zip through a chooser so that the user picks the receiving app.
		Intent shareBackup = new Intent(Intent.ACTION_SEND);
		shareBackup.putExtra(Intent.EXTRA_SUBJECT, "ExpenseClam Backup File");
		// Set by a successful completion broadcast, else by taskComplete.
		shareBackup.putExtra(Intent.EXTRA_STREAM, backupFileLocation);
		shareBackup.setType("application/zip");
		startActivity(Intent.createChooser(shareBackup, getString(R.string.share_backup_app_title)));
		
	}
	
	private void returnToDashboard() {
		((BackupRestoreActivity)getActivity()).returnToDashboard();
	}
	
	/**
	 * Reached from the receiver and from onResume. Only OK is re-enabled, because mTaskDone now
	 * makes it return to the dashboard; Cancel keeps its previous state.
	 */
	public void taskComplete() {
		mTaskInProgress = false;
		mTaskDone = true;
		okButton.setEnabled(true);
		clearNotification();
		if (mRestore) {
			taskProgressUpdate(100, R.string.restore_complete);
		} else {
			taskProgressUpdate(100, R.string.backup_complete);
			// Without a completion broadcast (notification tap, service gone), the service's URI.
			if (backupFileLocation == null) {
				backupFileLocation = FileProvider.getUriForFile(getActivity(), getString(R.string.file_provider_name),
						BackupRestoreService.getArchiveLocation());
			}
			// The share button appears only after a backup.
			shareBackupButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void clearNotification() {
		NotificationManager notificationManager = 
			    (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the same id that the notification listener posts under.
		notificationManager.cancel(BackupRestoreNotificationBarListener.NOTIFICATION_ID);
	}
	
	/**
	 * messageKey has to be a string resource id, because it is resolved with getString.
	 */
	public void taskProgressUpdate(int percentage, int messageKey) {
		progressBar.setProgress(percentage);
		progressTextView.setText(getString(messageKey));
	}
	
	/**
	 * Clearing the in-progress flag lets the next broadcast set the type again; the dialog's
	 * single button returns to the dashboard.
	 */
	public void errorDuringTask(int messageKey) {
		mTaskInProgress = false;
		long endTime = System.currentTimeMillis();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.backupRestore_error_title);
		alertDialogBuilder.setMessage(messageKey);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	returnToDashboard();
	                break;
	            }

	        }
	    };

		alertDialogBuilder.setPositiveButton(R.string.backupRestore_error_dismiss, dialogClickListener);
		alertDialogBuilder.show();		
	}

	/**
	 * The description changes only when setupText next runs.
	 */
	public void setType(boolean restore) {
		mRestore = restore;			
	}
	
	public void backPressed() {
		((BackupRestoreActivity)getActivity()).returnToDashboard();
	}
	
	/**
	 * Asks for confirmation before overwriting data. Confirming starts the restore service with
	 * the chosen URI; declining re-enables the buttons that the OK click disabled.
	 */
	public void restoreFromSelectedFile(final Uri restoreFrom) {
	
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.restore_dialog_warning_title);
		alertDialogBuilder.setMessage(R.string.restore_dialog_warning_message);
	
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	    			Intent restoreIntent = new Intent(getActivity(), BackupRestoreService.class);
	    			restoreIntent.putExtra("ACTION-TYPE", BackupRestoreService.RESTORE);
	    			restoreIntent.putExtra("RESTORE_FILE_LOCATION", restoreFrom);
	    			// Set before startService, for the same reason as in the backup path.
	    			mTaskInProgress = true;
	    			getActivity().startService(restoreIntent);
	    			break;
	            case DialogInterface.BUTTON_NEGATIVE:
	            	setEnabledButtons(true);
	            	break;
	            }
	
	        }
	    };
	
		alertDialogBuilder.setPositiveButton(R.string.restore_dialog_ok, dialogClickListener);
		alertDialogBuilder.setNegativeButton(R.string.restore_dialog_cancel, dialogClickListener);
		alertDialogBuilder.show();		
	}
	
	
	
}
