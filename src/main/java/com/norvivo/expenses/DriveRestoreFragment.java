/*
 * Shows the progress of the Drive restore that DriveRestoreService performs, and starts that
 * service on the first visit. A receiver is built in onAttach, registered in onResume and
 * unregistered in onPause; it turns the service's ordered broadcasts into progress text or a final
 * state. onResume uses mTaskInProgress, mTaskDone and the launching intent's notification extras
 * to decide whether to wait, finish or start the task. The OK button stays disabled while the task
 * runs, and only returns to the dashboard once mTaskDone is set.
 */
package com.norvivo.expenses;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DriveRestoreFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "DriveRestoreFragment";
	private View mDriveRestoreView;
	private ProgressBar progressBar;
	private TextView progressTextView;
	private boolean mTaskDone = false;
	private boolean mTaskInProgress = false;
	private Button okButton;
	
	BroadcastReceiver mBroadcastReceiver;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Setup the broadcast receiver
		this.mBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// On completion, completionResult false means that the message extra holds the
				// error string id to show.
				if (intent.getAction().equals(DriveRestoreService.BACKUP_RESTORE_COMPLETE)) {
					if (intent.getBooleanExtra("completionResult", false)) {
						taskComplete();
					} else {
						errorDuringTask(intent.getIntExtra("message", 0));
					}
				} else if (intent.getAction().equals(DriveRestoreService.BACKUP_RESTORE_PROGRESS)) {
					taskProgressUpdate(intent.getIntExtra("percentage", 0), intent.getIntExtra("message", 0));					
				}
				// Aborting works because the service sends ordered broadcasts: receivers of lower
				// priority do not get this one while the screen is resumed.
				this.abortBroadcast();
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		// (re)register our listener
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DriveRestoreService.BACKUP_RESTORE_COMPLETE);
        intentFilter.addAction(DriveRestoreService.BACKUP_RESTORE_PROGRESS);
        // Priority 10 orders this receiver ahead of lower-priority receivers of the same ordered
        // broadcast, so the abort above can take effect.
        intentFilter.setPriority(10);
		getActivity().registerReceiver(this.mBroadcastReceiver, intentFilter);
		
		// Clear the notification if any.
		clearNotification();
		
		// Now lets see if the DriveRestoreService is still running...
        if (this.mTaskInProgress) {
        	// Task is running
        	if (this.isMyServiceRunning()) {
        		// If the service is still running, progress keeps arriving through the receiver.
        		// If it has stopped, its completion broadcast came while this receiver was
        		// unregistered, and the restore is treated as a success.
        		this.setEnabledButtons(false);
        	} else {
        		// Task has completed, even though we didn't get told.
        		this.taskComplete();
        	}
        } else if (!this.mTaskDone) {
        	///The service isn't working now. Did we start it before the view was destroyed?
        	Intent intent = getActivity().getIntent();
        	if (intent.hasExtra("startedFromNotification")) {
        		// Opened from the notification, the service may still be running or may have
        		// ended. Marking the task in progress sends a later onResume through the service
        		// check above, so this code never starts a second restore.
        		this.mTaskInProgress = true;
        		this.setEnabledButtons(false);
        		// The task is only marked complete if the notification was built from a completion
        		// broadcast, and a failed one shows its error.
        		int errorMessage = intent.getIntExtra("notificationErrorMessage", 0);
        		// The notification listener passes a non-zero id only for a failed completion.
        		// Progress and success notifications pass 0, so success falls through to the
        		// notificationTaskComplete check.
        		if (errorMessage > 0) {
        			this.errorDuringTask(errorMessage);
        		} else if (intent.getBooleanExtra("notificationTaskComplete", false)) {
        			this.taskComplete();
        		}
        	} else {
        		/// Could also be that this fragment has been started but the actual service is already running (i.e. here via the notification bar)
        		if (this.isMyServiceRunning()) {
        			this.setEnabledButtons(false);
        		} else {
            		// This is a fresh visit with no running service, so the restore is started
            		// with the OK button already off.
            		this.setEnabledButtons(false);
            		// Hey, lets start the dam task then, shall we?
            		this.startTask();
        		}
        	}
        }
	}
	
	/**
	 * Matches on the service's class name among the running services; Integer.MAX_VALUE asks for
	 * all of them.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (DriveRestoreService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume. Broadcasts sent while the screen is paused are
		// not seen here, and onResume makes up for that.
		getActivity().unregisterReceiver(this.mBroadcastReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		View view = inflater.inflate(R.layout.drive_restore_layout, container, false);
		this.okButton = (Button) view.findViewById(R.id.backupRestoreOK);
		this.progressBar = (ProgressBar) view.findViewById(R.id.backupRestoreProgressBar1);
		this.progressTextView = (TextView) view.findViewById(R.id.progressTextView);
		okButton.setOnClickListener(this);
		this.progressBar.setProgress(0);
		this.mDriveRestoreView = view;
		return view;
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	private void startTask() {
		Intent intent = new Intent(getActivity(), DriveRestoreService.class);
		// The flag is set before starting, so a pause before the first broadcast still leads
		// onResume to check the service rather than start it again.
		this.mTaskInProgress = true;
		Log.d(TAG, "Tried to start backup service - result was: " + getActivity().startService(intent));
	}
	
	public void setEnabledButtons(boolean enable) {
		this.okButton.setEnabled(enable);
	}

	@Override
	public void onClick(View v) {
		// Taps before completion are ignored; after an error, the dialog's button does the return
		// instead.
		if (v == okButton && this.mTaskDone) {
				this.returnToDashboard();
		}
	}
	
	private void returnToDashboard() {
		DriveRestoreActivity activity = (DriveRestoreActivity) getActivity();
		activity.returnToDashboard();
	}
	
	public void taskComplete() {
		this.mTaskInProgress = false;
		this.mTaskDone = true;
		this.okButton.setEnabled(true);
		this.clearNotification();
		// The bar is forced to 100 with the generic completion text, whatever the last progress
		// broadcast said.
		taskProgressUpdate(100, R.string.restore_complete);
	}
	
	private void clearNotification() {
		Context m_context = getActivity();
		NotificationManager nm = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(DriveRestoreNotificationBarListener.NOTIFICATION_ID);
	}
	
	/**
	 * description is a string resource id, as carried in the broadcast's message extra.
	 */
	public void taskProgressUpdate(int progress, int description) {
		this.progressBar.setProgress(progress);
		this.progressTextView.setText(getString(description));
	}

	public void errorDuringTask(int error_id) {
		this.mTaskInProgress = false;
		// Done, so a later onResume does not start the restore again.
		this.mTaskDone = true;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.backupRestore_error_title);
		// error_id is a string resource id, taken from the service's completion message.
		builder.setMessage(error_id);
		builder.setPositiveButton(R.string.backupRestore_error_dismiss, 
				new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { DriveRestoreFragment.this.returnToDashboard();}});
		builder.show();
	}

	public void backPressed() {
		// Leaving does not stop the restore: the service was started on its own and keeps running.
		this.returnToDashboard();
	}

}
