/*
 * Hosts the restore screen's fragment, found in the inflated layout in onCreate, and passes the
 * back key to it. returnToDashboard opens the dashboard and finishes this activity, so the restore
 * screen does not stay below it.
 */
package com.norvivo.expenses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class DriveRestoreActivity extends FragmentActivity {
	private static final String TAG = "DriveRestoreActivity";
	private DriveRestoreFragment mDriveRestoreFragment;
	private boolean reEnableButtons = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drive_restore_activity_layout);
		this.mDriveRestoreFragment = (DriveRestoreFragment) this.getSupportFragmentManager().findFragmentById(R.id.driveRestoreFragment);
	}
	
	@Override
	public void onBackPressed() {
		// The default back behaviour is not used; the fragment decides, and it always leaves for
		// the dashboard.
		this.mDriveRestoreFragment.backPressed();
	}
	
	public void returnToDashboard() {
		Intent intent = new Intent(this, DashboardActivity.class);
		startActivity(intent);
		this.finish();
	}

	@Override
	public void onResumeFragments() {
		super.onResumeFragments();
		if (this.reEnableButtons) {
			this.mDriveRestoreFragment.setEnabledButtons(true);
			this.reEnableButtons = false;
		}
	}
}
