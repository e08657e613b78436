package com.norvivo.expenses;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * This receives / listens for broadcasts of type com.norvivo.expenses.drivebackup.error and issues a notification
 * in the notification bar.
 * <p/>
 * It will display the contents of the error message and direct the user to the dashboard screen if clicking on the notification.
 */
public class DriveBackupNotificationBarListener extends BroadcastReceiver {
    //Private members
    private static final String TAG = "DriveBackupNotificationBarListener";
    /**
     * The builder is kept across calls on the same instance, so every field below is set again on
     * each broadcast; otherwise text or intent from an earlier error would carry over.
     */
    private NotificationCompat.Builder builder = null;
    /**
     * A fixed ID means each new backup error replaces the notification already shown rather than
     * adding another one.
     */
    public static final int NOTIFICATION_ID = 10004;

    public void onReceive(Context context, Intent intent) {
        //Build notification
        if (this.builder == null)
            this.builder = new NotificationCompat.Builder(context);
        this.builder.setSmallIcon(R.drawable.savefile_notification);
        this.builder.setContentTitle(context.getText(R.string.drive_backup_failed_notification));
        // This is null when the sender put no "message" extra.
        String errorMsg = intent.getStringExtra("message");
        this.builder.setContentText(errorMsg);
        //Setup action
        setupNotificationIntent(context);

        // Used instead of getNotification to allow you to set content text / content title
        Notification notification = this.builder.build();
        //Post the notification to the notification bar.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, notification);
    }


    /**
     * This sets up the notification bar to take the user back to App to a screen
     * where they can resolve the issue.
     *
     * @param context context used to build the intent
     */
    private void setupNotificationIntent(Context context) {
        //Setup the intent to bring back up the DashboardActivity - user can then navigate to trigger the save.
        Intent dashboardFromNotification = new Intent(context, DashboardActivity.class);
        //Add an extra = makes it easier to work out if app started from this or normally.
        dashboardFromNotification.putExtra("startedFromBackupErrorNotification", true);
        // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TASK (which
        // only works with NEW_TASK) makes the dashboard the root of a fresh task.
        dashboardFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, the same pending intent is reused and its
        // extras are replaced, not duplicated.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, dashboardFromNotification,
                PendingIntent.FLAG_UPDATE_CURRENT);
        this.builder.setContentIntent(pendingNotificationIntent);
    }
}
