package com.norvivo.expenses;

import java.util.List;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norvivo.expenses.model.ApplicationUtils;
import com.norvivo.expenses.model.CategoryUtils;
import com.norvivo.expenses.model.PaymentTypeUtils;
import com.norvivo.expenses.model.Preferences;

/**
 * Dashboard screen. It also decides on each resume whether to prompt for, repair or schedule the
 * periodic Drive backup job.
 */
public class DashboardActivity extends FragmentActivity implements DialogInterface.OnClickListener,
	TotalExpensesFragment.TotalExpensesActivity {

	private final static String TAG = "DashboardActivity";
	private final static String UNDOABLE_TASK_FRAGMENT_TAG = 
			"DashboardUndoFrag";
	private CategoriesEditor mCategoriesEditor = null;
	private PaymentTypesEditor mPaymentTypesEditor = null;
	
	private TextView mTotalUnclaimedTitle;
	private TotalExpensesFragment totalExpensesListFragment;
	private Dialog applicationUpgradeDialog;
	private boolean suppressAutoBackupCheck = false;
	

	
	/**
	 * Startup order matters: first-run handling runs before the layout is set, and the
	 * version-change dialog runs last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Check if we need to run the copy service - i.e. is this the first time running?
		if (Preferences.getRunPreviouslyFlag(this)==false)
		{
			this.ensureCopyServiceComplete();
			// On first run the current version is stored ahead of the version-change check below.
			Preferences.setApplicationVersion(this);
		}
		else
		{
			/*
			 * Make sure that run flag is set.
			 */
			Preferences.setRunPreviouslyFlag(this);
		}
		// Set the window pixel format.
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.dashboard_activity_layout);
		totalExpensesListFragment = (TotalExpensesFragment)getSupportFragmentManager().findFragmentById(R.id.totalExpensesFragment);
		mTotalUnclaimedTitle = (TextView)findViewById(R.id.dashboard_total_title_text_view);
		/*
		 * Check if we're supposed to be asking for comments and rating.
		 */
		if (ApplicationUtils.requestRatingAndComments(this))
		{
			// Show the panel.
			Log.d(TAG, "Added request for rating and comments to the view.");
		}
		
		/* Check if application version has just changed.  If it has then
		 * show a dialog to the user to explain what the changes are.
		 * The auto backup check is suppressed and only run once the
		 * dialog has been dismissed.
		 */
		if (Preferences.getApplicationVersionChanged(this))
		{
			Log.d(TAG, "Application version change detected");
			// Set before onResume runs so the backup check waits until the upgrade dialog's OK
			// button runs it. The flag is never cleared, so later resumes of this instance also
			// skip the check.
			suppressAutoBackupCheck = true;
			Preferences.setApplicationVersion(this);
			displayVersionUpgradeDialog();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Runs on every return to the dashboard, so each step reached from here must be safe to
		// repeat.
		Log.d(TAG, "In onResume - suppressAutoBackupCheck is: " + 
				Boolean.toString(suppressAutoBackupCheck));
		// Only check to run the service if it's not suppressed.
		if (!suppressAutoBackupCheck)
		{
			// Check to see whether we're running on Lollipop or later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
			    checkAutoBackupRunning();
			}
			else
			{
				Log.d(TAG, "Running on something older than Lollipop " +
						"- not offering Drive Backup.");

			}	
		}
	}

	/*
	 * Function to check that a currently active automatic backup is running -
	 * running the com.norvivo.expenses.DriveBackupService 
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	protected void checkAutoBackupRunning()
	{
		Log.d(TAG, "Checking whether we need to start the drive " +
				"backup process.");
		// The order of checks matters: the user's choice ("disabled", "not_setup") wins over the
		// last run status, and the notification extra is only looked at when the last run was not
		// "device_change" or "perm_error".
		if (Preferences.getDriveBackupUserStatus(this)
				.equals("disabled"))
		{
			/* do nothing. */
			Log.d(TAG, "Drive backup is diabled - nothing further to do.");
		}
		else
		if (Preferences.getDriveBackupUserStatus(this)
				.equals("not_setup"))
		{
			Log.d(TAG, "Drive backup has not been setup yet, prompting user" +
					" whether they would like to do this.");
			/* 
			 * Prompt with the alert asking if the user would like
			 * to set up Drive backup, unless it is already open (kept over a pause or rotation).
			 */
			if (getSupportFragmentManager().findFragmentByTag("DriveSetupUI") == null) {
				DriveBackupSetupDialogFragment b = new DriveBackupSetupDialogFragment();
				b.show(getSupportFragmentManager(), "DriveSetupUI");
			}
		}
		else
		if (Preferences.getDriveBackupLastRunStatus(this)
				.equals("device_change"))
		{
			Log.d(TAG, "Drive backup found a device change.");
			/*
			 * Start a reset - device identifiers have changed so we need
			 * to restart the process.
			 */
			fixDriveStatus();
		}
		else
		if (Preferences.getDriveBackupLastRunStatus(this)
				.equals("perm_error"))
		{
			Log.d(TAG, "Drive backup permission issues found - " +
					"re-requesting them.");
			/*
			 * Start re-setup - something has gone wrong with 
			 * permissions. 
			 */
			fixDriveStatus();
		}
		else
		/*
		 * Check if we've been opened because of an automatically backup failing
		 * permissions.
		 */
		if (getIntent().getBooleanExtra("startedFromBackupErrorNotification", false))
		{
			// The suppression set next stops later onResume calls, such as returning from the
			// status screen, from repeating these checks.
			Log.d(TAG, "Detected opening from backup failure intent");
			/*
			 * Suppress further automatic backup checks.
			 */
			suppressAutoBackupCheck = true;
			/*
			 * Cancel the notification, we're now doing whatever we can to fix it.
			 */
    		NotificationManager mgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    		// The ID must match the one the backup error notification was posted with, or cancel
    		// has no effect.
    		mgr.cancel(DriveBackupNotificationBarListener.NOTIFICATION_ID);

			fixDriveStatus();
		}
		else
		{
			/* 
			 * Everything is peachy - just schedule the job.
			 */
			scheduleDriveBackupJob(this);
		}
	}
	
	/*
	 * Static method that schedules our job on the job schedule
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static void scheduleDriveBackupJob(Context c)
	{
		/* First up, check whether the job is already scheduled */
		JobScheduler scheduler = (JobScheduler)c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Scheduling again with the same ID would replace the pending job and restart its period,
		// so an existing job is left alone.
		List<JobInfo> allPendingJobs = scheduler.getAllPendingJobs();
		for (JobInfo existingJob: allPendingJobs)
		{
			if (existingJob.getId() == AUTO_BACKUP_JOB)
			{
				Log.d(TAG, "Drive backup job is already scheduled.");
				return;
			}
		}

		/* It's not currently scheduled - let's do so now */
	    ComponentName jobService = new ComponentName(c, DriveBackupService.class);
	    // The job runs only when all constraints hold together: any network, device idle and
	    // charging. Persisted means it survives a reboot.
	    JobInfo job = new JobInfo.Builder(AUTO_BACKUP_JOB, jobService)
	            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
	            .setRequiresDeviceIdle(true)
	            .setRequiresCharging(true)
	            .setPersisted(true)
	            .setPeriodic(JOB_SCHEDULE_FRQUENCY)
	            .build();

	    int result = scheduler.schedule(job);
	    if (result == JobScheduler.RESULT_SUCCESS)
	    {
	    	Log.d(TAG, "Job scheduled successfully!");
	    }
	    else {
	    	Log.e(TAG, "Unable to schedule drive backup job.");
	    }
	}
	
	private void fixDriveStatus()
	{
		Intent i = new Intent(this, DriveBackupStatusActivity.class);
		startActivity(i);
		
	}

	
	/**
	 * Only the OK button runs the deferred backup check. Dismissing the dialog another way leaves
	 * it skipped, since suppressAutoBackupCheck stays set.
	 */
	protected void displayVersionUpgradeDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(
				DashboardActivity.this);
		builder.setTitle(getString(R.string.recent_changes_title));

		// dialog inner view
		final View inner_content_layout = this.getLayoutInflater().inflate(
				R.layout.help_dialog_body, null, false);
		((TextView) inner_content_layout.findViewById(R.id.helpTextView))
				.setText(Html.fromHtml(getString(R.string.recent_changes_body)));
		builder.setView(inner_content_layout);

		// pos button - dismiss
		builder.setPositiveButton(getString(R.string.help_ok_button),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						{
						    checkAutoBackupRunning();
						}
						else
						{
							Log.d(TAG, "Running on something older than Lollipop " +
									"- not offering Drive Backup.");
						}	
					}
				});

		// show dialog
		builder.show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dashboard_activity_menu, menu);
		return true;
	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.aboutMenu)
		{
			showAboutDialog();
			return true;
		}
		if (item.getItemId() == R.id.editCategoriesMenu)
		{
			// Create the categories Edit or Add Dialog
			mCategoriesEditor = new
					CategoriesEditor(this, new CategoryUtils(this), null);
			return true;
		}
		if (item.getItemId() == R.id.editPaymentTypesMenu)
		{
			// Create the payment types Edit or Add Dialog
			startEditPaymentTypes();
			return true;
		}
		if ((item.getItemId() == R.id.backupExpensesMenu) || (item.getItemId() == R.id.restoreExpensesMenu))
		{
			startBackupRestoreActivity(item.getItemId());
			return true;
		}
		if (item.getItemId() == R.id.driveBackupMenu)
		{
			startAutomaticBackupRestoreFlow();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void startAutomaticBackupRestoreFlow() 
	{
		// Let's check the version of Android
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.drive_backup_unavailable);
			b.setMessage(R.string.drive_backup_requires_lollipop);
			b.setPositiveButton(R.string.drive_backup_unavailable_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			b.show();
		}
		else {
			// "disabled" reopens the setup prompt. Any other status, including "not_setup", shows
			// the status dialog instead.
			if (Preferences.getDriveBackupUserStatus(this)
					.equals("disabled"))
			{
				DriveBackupSetupDialogFragment b = new DriveBackupSetupDialogFragment();
				b.show(getSupportFragmentManager(), "DriveSetupUI");
			}
			else
			{
				DriveBackupStatusDialogFragment b = new DriveBackupStatusDialogFragment();
				b.show(getSupportFragmentManager(), "DriveStatusUI");
			}
		}
	}
	
	protected void startEditPaymentTypes()
	{
		mPaymentTypesEditor = new
				PaymentTypesEditor(DashboardActivity.this, new PaymentTypeUtils(DashboardActivity.this), null);
	}

	protected void startBackupRestoreActivity(int menuId)
	{
		Intent i = new Intent(this, BackupRestoreActivity.class);
		if (menuId == R.id.restoreExpensesMenu) {
			i.putExtra("restore", true);
		}
		startActivity(i);
		// The dashboard finishes after starting the backup/restore screen, so it is not left on
		// the back stack beneath it.
		finish();
	}
	
	/**
	 * Shared listener for the about and help OK buttons. AlertDialog dismisses itself, so nothing
	 * is needed here.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		//Stub for the dialogs that do not need callbacks.
	}

	/**
	 * Waits for the copy service to stop, checking up to 5 times 500 ms apart, so up to about 2.5
	 * s. If it is still running after the last try, the run flag stays unset and the wait repeats
	 * on the next launch.
	 */
	private void ensureCopyServiceComplete() 
	{
		final int SLEEP_TIME_MS = 500;
		final int MIN_START_TIMES = 5;
		Log.d(TAG, "Checking to make sure service is not running.");
		for (int i=0; i < MIN_START_TIMES; i++)
		{
			if (copyServiceRunning() == false)
			{
				Log.d(TAG, "Confirmed expenses copy service is not running.");
				// The flag is set only once the service is confirmed stopped.
				Preferences.setRunPreviouslyFlag(this);
				return;
			}
			Log.d(TAG, "Service running - waiting.");
			try
			{
				Thread.sleep(SLEEP_TIME_MS);
			}
			catch(InterruptedException ie) { }
		}
	}

    private boolean copyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so none is missed. Matching is an
        // exact class name comparison.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.CopyAdVersionData".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

	public void showExpensesAction(View view)
	{
			Intent i = new Intent(this, ListExpenseActivity.class);
			startActivity(i);
		}

		public void showClaimsAction(View view)
		{
			Intent i = new Intent(this, ListClaimsActivity.class);
			startActivity(i);
	
		}
		
		public void addMileageAction(View view)
		{
			Intent i = new Intent(this, EditMileageExpenseActivity.class);
			startActivity(i);
		}
		
		public void addExpensesAction(View view)
		{
			Intent i = new Intent(this, EditExpenseActivity.class);
			startActivity(i);
		}
	
	public void onRateCommentApplication(View view)
	{
		/*
		 * If no is clicked, just dismiss the panel and don't ask again.
		 * If later is clicked, just dismiss the panel and ask again.
		 * If yes is clicked, jump straight to the rating dialog and don't ask again.
		 */
		Preferences.setCommentsRequestedFlag(this);
		// The comments-requested flag is set above for whichever button was pressed, and the panel
		// is hidden in every case.
		if (view.getId() == R.id.cancelRatingComments)
		{
			// Do nothing.
		}
		else if (view.getId() == R.id.doRatingComments)
		{
			// Jump out to the rating page.
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
					getString(R.string.app_market_url)));
			startActivity(marketIntent);
		}
		// Finally remove the whole panel.
		findViewById(R.id.requestCommentsAdvert).setVisibility(View.GONE);
	}
		
	private void showAboutDialog()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(
				DashboardActivity.this);
		builder.setTitle(getString(R.string.about_title));

		// dialog inner view
		final View inner_content_layout = this.getLayoutInflater().inflate(
				R.layout.help_dialog_body, null, false);

		TextView aboutText = (TextView) inner_content_layout
				.findViewById(R.id.helpTextView);
		aboutText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
				| Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
		aboutText.setText(Html.fromHtml(getString(R.string.about_text)));
		builder.setView(inner_content_layout);

		// pos button - dismiss
		builder.setPositiveButton(getString(R.string.about_ok_button), this);

		// show dialog
		builder.show();
	}
	
	public void showHelpDialog(View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(
				DashboardActivity.this);
		builder.setTitle(getString(R.string.help_title));

		// dialog inner view
		final View inner_content_layout = this.getLayoutInflater().inflate(
				R.layout.help_dialog_body, null, false);
		((TextView) inner_content_layout.findViewById(R.id.helpTextView))
				.setText(Html.fromHtml(getString(R.string.help_text)));
		builder.setView(inner_content_layout);

		// pos button - dismiss
		builder.setPositiveButton(getString(R.string.help_ok_button), this);

		// show dialog
		builder.show();
	}

	@Override
	public void totalsLoaded(int unclaimedCategories) {
		// Zero unclaimed categories switches the title to the empty-totals text.
		if (unclaimedCategories==0)
		{
			mTotalUnclaimedTitle.setText(R.string.total_expenses_zero);
		}
		else
		{
			mTotalUnclaimedTitle.setText(R.string.dashboard_list_expenses);
		}
	}

	/*
	 * Fragment used to display the status of the last Drive backup run.  Allows the user to disable the drive
	 * backup function if they wish.
	 */
	public static class DriveBackupStatusDialogFragment extends DialogFragment {
	    /**
	     * Builds a status summary from the stored last-run status. A status other than the ones
	     * listed leaves the status text as the layout defines it.
	     */
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View v = inflater.inflate(R.layout.drive_backup_status_alert, null);
			// Now add in some of the date values.
			String backupStatusFlag = Preferences.getDriveBackupLastRunStatus(getActivity());
			// "no_run" has no completion date to show, so the last-run line is hidden.
			if (backupStatusFlag.equals("no_run"))
			{
				TextView tv = (TextView)(v.findViewById(R.id.device_backup_last_run));
				tv.setVisibility(View.GONE);
				tv = (TextView)(v.findViewById(R.id.device_backup_last_status));
				tv.setText(R.string.drive_backup_status_flag_explanation_no_run);
			}
			else
			{
				TextView tv = (TextView)(v.findViewById(R.id.device_backup_last_run));
				// The date string is inserted into the format resource as it is stored in
				// preferences.
				tv.setText(String.format(getResources().getString(R.string.drive_backup_status_date_explanation),
						Preferences.getDriveBackupUpLastComplete(getActivity())));
				if (backupStatusFlag.equals("device_change"))
				{
					tv = (TextView)(v.findViewById(R.id.device_backup_last_status));
					tv.setText(R.string.drive_backup_status_flag_explanation_device_change);
				}
				else
				if (backupStatusFlag.equals("perm_error"))
				{
					tv = (TextView)(v.findViewById(R.id.device_backup_last_status));
					tv.setText(R.string.drive_backup_status_flag_explanation_perm_err);
				}
				else
				if (backupStatusFlag.equals("temp_error"))
				{
					tv = (TextView)(v.findViewById(R.id.device_backup_last_status));
					tv.setText(R.string.drive_backup_status_flag_explanation_temp_err);
				}
				else
				if (backupStatusFlag.equals("ok"))
				{
					tv = (TextView)(v.findViewById(R.id.device_backup_last_status));
					tv.setText(R.string.drive_backup_status_flag_explanation_ok);
				}
			}

	        // Add action buttons
	        builder.setView(v)
	        	.setTitle(R.string.drive_backup_status_title)
	               .setPositiveButton(R.string.drive_backup_status_ok, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   		// Nothing to do here
	                   }
	               })
		    .setNegativeButton(R.string.drive_backup_status_disable, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
	                     		// With the status "disabled", checkAutoBackupRunning does nothing,
	                     		// and the Drive menu item opens the setup prompt again. A job
	                     		// already scheduled is not cancelled here.
	                     		Preferences.setDriveBackupUserStatus(getActivity(), "disabled");
	                     		Toast.makeText(getActivity(), R.string.toast_drive_backups_disabled,
	                     				Toast.LENGTH_LONG).show();
	                   }
	               });
	        // Create the AlertDialog object and return it
	        return builder.create();
	    }
	}
	  /*
	   * Simple fragment for prompting the user whether they would like to set up the Drive backup.
	   * Functionality associated with this is handled in the parent activity.
	   */
	public static class DriveBackupSetupDialogFragment extends DialogFragment {
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        // Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View v = inflater.inflate(R.layout.drive_backup_introduction_alert, null);
			// Let's add in some of the text so we can add in some links.
			final TextView body = ((TextView)v.findViewById(R.id.drive_backup_instructions));
			body.setText(Html.fromHtml(getString(R.string.drive_backup_setup_prompt)));
	        // Add action buttons
	        builder.setView(v)
		        	.setTitle(R.string.drive_backup_prompt_title)
	               .setPositiveButton(R.string.enable_drive_backup, new DialogInterface.OnClickListener() {
	                   // The cast requires this fragment to be hosted by DashboardActivity.
	                   public void onClick(DialogInterface dialog, int id) {
	                		// Create the permissions dialogs and go through that flow.
	                	    ((DashboardActivity)getActivity()).fixDriveStatus();
	                   }
	               })
		    .setNegativeButton(R.string.disable_drive_backup, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
	                     		// Declining stores "disabled", so the dashboard stops prompting on
	                     		// resume.
	                     		Preferences.setDriveBackupUserStatus(getActivity(), "disabled");
	                     		Toast.makeText(getActivity(), R.string.toast_drive_backups_disabled,
	                     				Toast.LENGTH_LONG).show();
	                   }
	               });
	        // Create the AlertDialog object and return it
	        return builder.create();
	    }
	}
	
	/* Constant for the automatic backup job ID - needed for when the job is
	 * first scheduled and later manually run as well.
	 */
	public final static int AUTO_BACKUP_JOB = 10101;
	
	/**
	 * Period in milliseconds: 60*60*1000*24 = 86,400,000, one day. The product fits in an int
	 * before it is widened to long.
	 */
	private final static long JOB_SCHEDULE_FRQUENCY = (60*60*1000*24);
}
