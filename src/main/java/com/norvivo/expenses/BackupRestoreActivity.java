package com.norvivo.expenses;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ipaulpro.afilechooser.utils.FileUtils;

/**
 * Hosts the BackupRestoreFragment, which does all the work. The extra "restore" picks restore
 * mode; without it the screen backs up. For a restore this activity lets the user pick the backup
 * file. Back presses and the finished task both leave through returnToDashboard.
 */
public class BackupRestoreActivity extends FragmentActivity implements BackupRestoreFragment.BackupRestoreManagingActivity {
	private static final String TAG = "BackupRestoreActivity";
	private static final int SELECT_RESTORE_FILE_ACTIVITY = 1;
	private static final int BACKUP_STORAGE_PERM_REQUEST = 1;
	private BackupRestoreFragment mBackupRestoreFragment;
	/**
	 * The picked file, held until onResumeFragments because the restore asks for confirmation in
	 * a dialog.
	 */
	private Uri mDeferredRestoreUri = null;
	private boolean reEnableButtons = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_restore_activity_layout);
		this.mBackupRestoreFragment = (BackupRestoreFragment) this.getSupportFragmentManager().findFragmentById(R.id.backupRestoreFragment);
		// The fragment reads the mode in onActivityCreated, which runs after this onCreate.
		this.mBackupRestoreFragment.setType(getIntent().getBooleanExtra("restore", false));
		
		// Both the backup and the restore work on external storage.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "No Storage permission found - asking for it.");
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					BACKUP_STORAGE_PERM_REQUEST);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back always goes to the dashboard instead of the default back behaviour.
		this.mBackupRestoreFragment.backPressed();
	}
	
	public void returnToDashboard() {
		// The dashboard finished itself when it started this screen, so it is started again.
		Intent intent = new Intent(this, DashboardActivity.class);
		startActivity(intent);
		this.finish();
	}

	@Override
	public void selectRestoreFile() {
		Intent target = FileUtils.createGetContentIntent();
		Intent intent = Intent.createChooser(target, getString(R.string.chooser_select_restore_file_title));
		try {
			startActivityForResult(intent, SELECT_RESTORE_FILE_ACTIVITY);
		} catch (ActivityNotFoundException ex) {
			// Nothing can pick a file, so the buttons that the OK click disabled come back.
			this.mBackupRestoreFragment.setEnabledButtons(true);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_RESTORE_FILE_ACTIVITY) {
			// onActivityResult runs before the fragments resume, so both outcomes wait for
			// onResumeFragments.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				mDeferredRestoreUri = data.getData();
				Log.d(TAG, "URI Returned is: " + mDeferredRestoreUri.toString());
			} else {
				this.reEnableButtons = true;
			}
		}
	}

	@Override
	public void onResumeFragments() {
		super.onResumeFragments();
		if (mDeferredRestoreUri != null) {
			this.mBackupRestoreFragment.restoreFromSelectedFile(mDeferredRestoreUri);
			mDeferredRestoreUri = null;
		}
		if (this.reEnableButtons) {
			this.mBackupRestoreFragment.setEnabledButtons(true);
			this.reEnableButtons = false;
		}
	}
}
