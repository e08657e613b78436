/*
 * Mirrors the backup/restore progress and completion broadcasts in a single status-bar
 * notification that the fragment cancels when it shows the status itself. Each broadcast updates
 * the title, the text and a 0–100 progress bar, and replaces the tap intent. That intent reopens
 * BackupRestoreActivity in a new, cleared task carrying the action type, whether the task finished
 * and any error message, so the fragment's onResume can rebuild the screen.
 */
package com.norvivo.expenses;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.norvivo.expenses.model.BackupRestoreService;

public class BackupRestoreNotificationBarListener extends BroadcastReceiver {

	private static final String TAG = "BackupRestoreNotificationBarListener";
	public static final int NOTIFICATION_ID = 10002;
	
	/**
	 * Reused across calls on this instance, so a title set earlier stays when a later broadcast's
	 * type sets none.
	 */
	private NotificationCompat.Builder builder = null;

	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		int actionType = intent.getIntExtra("actionType", 0);
		
		if (builder == null) {
			builder = new NotificationCompat.Builder(context);
		}
		
		// Setup the Notification to have a "download"	(or save?) icon
		builder.setSmallIcon(R.drawable.savefile_notification);
		
		// Only the BACKUP and RESTORE action types set a title.
		if (actionType == BackupRestoreService.BACKUP) {
			builder.setContentTitle(context.getText(R.string.backup_notification_title));
		} else if (actionType == BackupRestoreService.RESTORE) {
			builder.setContentTitle(context.getText(R.string.restore_notification_title));
		}
		
		
		// A string resource id; 0 or a missing extra leaves the text empty.
		int messageKey = intent.getIntExtra("message", 0);
		
		if (messageKey > 0) {
			builder.setContentText(context.getText(messageKey));
		} else {
			builder.setContentText("");
		}

		// Any action other than progress counts as the end of the task, whether it succeeded or
		// failed.
		if (intent.getAction().equals("com.norvivo.expenses.backuprestore.progress")) {
			// Update the progress...
			int percentage = intent.getIntExtra("percentage", 0);
			builder.setProgress(100, percentage, false);
			setupNotificationIntent(context, actionType, false, 0);
		} else {
			// Restore / Backup complete - or Error
			if (messageKey > 0) {
				builder.setTicker(context.getText(messageKey));
			}
			builder.setProgress(100, 100, false);
			// The error message is passed only when completionResult is false. Example: a failure
			// with message M puts M in the intent, and the fragment shows it in its error dialog;
			// a success passes 0, so the fragment calls taskComplete instead.
			setupNotificationIntent(context, actionType, true,
					intent.getBooleanExtra("completionResult", false) ? 0 : messageKey);
			
		}
		
		Notification notification = builder.build();
		
		NotificationManager notificationManager = 
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Posting under the same id replaces the earlier notification instead of adding a new one.
		notificationManager.notify(NOTIFICATION_ID, notification);
		
	}
	
	private void setupNotificationIntent(Context context, int actionType, boolean completeTask, int errorMessage) {
		Intent resultIntent = new Intent(context, BackupRestoreActivity.class);
		resultIntent.putExtra("notificationActionType", actionType);
		resultIntent.putExtra("notificationTaskComplete", completeTask);
		// Non-zero for a failed run: the message that the screen shows as its error.
		resultIntent.putExtra("notificationErrorMessage", errorMessage);
		
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT updates the extras of the same pending intent
		// each time, so a tap always carries the latest state.
		PendingIntent resultPendingIntent =
		    PendingIntent.getActivity(
		    context,
		    0,
		    resultIntent,
		    PendingIntent.FLAG_UPDATE_CURRENT
		);
		builder.setContentIntent(resultPendingIntent);
	}
	

	

	
}
