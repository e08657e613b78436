/*
 * Turns the restore service's progress and completion broadcasts into a single status-bar
 * notification, reused through NOTIFICATION_ID, so each update replaces the last one. The builder
 * is kept in a field and changed on each call. Tapping the notification reopens the restore
 * activity with extras that tell the fragment whether the task ended and with which error.
 */
package com.norvivo.expenses;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class DriveRestoreNotificationBarListener extends BroadcastReceiver {
	private static final String TAG = "DriveRestoreNotificationBarListener";
	public static final int NOTIFICATION_ID = 10003;
	private NotificationCompat.Builder builder = null;

	@Override
	public void onReceive(Context m_context, Intent intent) {
		if (this.builder == null) {
			this.builder = new NotificationCompat.Builder(m_context);
		}
		this.builder.setSmallIcon(R.drawable.savefile_notification);
		builder.setContentTitle(m_context.getText(R.string.restore_notification_title));
		int message_id = intent.getIntExtra("message", 0);
		// A message id of 0 means no text, so the content line is blanked rather than left from an
		// earlier update.
		if (message_id > 0) {
		      this.builder.setContentText(m_context.getText(message_id));
		} else {
			 this.builder.setContentText("");
		}
		
		
		if (intent.getAction().equals(DriveRestoreService.BACKUP_RESTORE_PROGRESS)) {
			builder.setProgress(100, intent.getIntExtra("percentage", 0), false);
			setupNotificationIntent(m_context, false, 0);
		} else {
			if (message_id > 0) {
				builder.setTicker(m_context.getText(message_id));
			}
			// On completion the bar is shown full, and the message, if any, also becomes the
			// ticker.
			builder.setProgress(100, 100, false);
			// The error id is passed only on failure. For example, a failed database step passes
			// completed true with the restore_database_error id, while a success passes 0.
			setupNotificationIntent(m_context, true, intent.getBooleanExtra("completionResult", false) ? 0 : message_id);
		}
		Notification notification = builder.build();
		
		NotificationManager nm =  (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notification);
	}
	
	private void setupNotificationIntent(Context m_context, boolean completed, int errorMessage) {
		// Setup the pending intent that opens the restore activity
		Intent intent = new Intent(m_context, DriveRestoreActivity.class);
		intent.putExtra("startedFromNotification", true);
		
		intent.putExtra("notificationTaskComplete", completed);
		// Non-zero for a failed restore: the message that the screen shows as its error.
		intent.putExtra("notificationErrorMessage", errorMessage);
		// NEW_TASK with CLEAR_TASK starts the activity in a fresh task, clearing any existing one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of the existing pending
        // intent, so a tap uses the latest broadcast's state.
        PendingIntent pendingIntent = PendingIntent.getActivity(m_context, 0,
        	    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.builder.setContentIntent(pendingIntent);
	}
		

}
