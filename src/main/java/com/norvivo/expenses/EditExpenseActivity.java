/*
 * Hosts the expense editing fragment and acts as its manager: it takes the expense to load from
 * the launch intent on a fresh start or from the saved bundle after recreation, puts a custom done
 * button in the action bar, and passes menu actions on to the fragment. Done, back and home all go
 * through saveAndCloseExpense, which saves first and returns the new ID to the caller when the
 * expense is new. Receipt flows chain activities by request code: a camera result with a captured
 * image opens the receipt viewer, and the viewer's result can start a retake or a replacement
 * attach. A picked file URI is held in a field and passed to the fragment only once fragments
 * resume.
 */
package com.norvivo.expenses;

import android.Manifest;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.norvivo.expenses.model.CategoryUtils;
import com.norvivo.expenses.model.PaymentTypeUtils;

public class EditExpenseActivity extends FragmentActivity implements EditExpenseFragment.EditExpenseManager {
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult to tell the camera,
	 * receipt viewer and file chooser results apart.
	 */
	private static final int CAMERA_ACTIVITY = 1;
	private static final int RECEIPT_VIEW_ACTIVITY = 2;
	private static final int SELECT_FILE_TO_ATTACH_ACTIVITY = 3;
	/**
	 * Permission request codes are matched only in onRequestPermissionsResult, so this one can
	 * share the value 1 with CAMERA_ACTIVITY without clashing.
	 */
	private static final int ATTACH_FILE_STORAGE_PERM_REQUEST = 1;

	public static final String TAG = "EditExpenseActivity";
	
	private static final String UNDOABLE_TASK_FRAGMENT_TAG = "ACTIVITY_UNDOABLE_TASK_FRAGMENT";

	/**
	 * Looked up by R.id.amountEdit in onCreate; nearly every action is handed to it, so it must be
	 * set before anything below uses it.
	 */
	private EditExpenseFragment editor;
	/**
	 * A file URI waiting to be attached, set from the chooser result and cleared in
	 * onResumeFragments once handed over; null means nothing is pending.
	 */
	private Uri mDeferredAttachReceiptToExpenseUri = null;

	/**
	 * Each menu selection builds a new editor and replaces the reference held here.
	 */
	private CategoriesEditor mCategoriesEditor;
	private PaymentTypesEditor mPaymentTypesEditor;
	private Toast mToast;
	private UndoableTaskFragment mUndoableTaskFragment;

	private boolean mStartedFromShortcut;
	/**
	 * Controls whether the delete menu item is visible. For example, expenseID 42 with duplicate
	 * false turns it on, while expenseID 0 or duplicate true leaves it off.
	 */
	boolean mEnableDelete = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A single toast reused by showToast, so a new message replaces the text of the one
		// showing instead of queueing another.
		mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.edit_expense_activity_layout);
		editor = (EditExpenseFragment)getSupportFragmentManager().findFragmentById(R.id.amountEdit);
		boolean duplicate = false;
		long expenseID = 0;
		long claimID = 0;
		mStartedFromShortcut = false;
		// Launch extras are read only on a fresh start. After recreation, duplicate and claimID
		// stay false and 0, and the ID and shortcut flag come from the saved bundle.
		if (savedInstanceState == null) {
			Intent launchIntent = getIntent();
			expenseID = launchIntent.getLongExtra("expenseID", 0);
			duplicate = launchIntent.getBooleanExtra("duplicate", false);
			claimID = launchIntent.getLongExtra("claimID", 0);
			mStartedFromShortcut  = launchIntent.getBooleanExtra("AddExpensesShortcutFlag",  false);
			if ((expenseID != 0) && (!duplicate)) {
				// Editing an existing expense - so delete option is enabled...
				mEnableDelete = true;
			}
		} else {
			expenseID = savedInstanceState.getLong("expenseID", 0);
			mStartedFromShortcut = savedInstanceState.getBoolean("AddExpensesShortcutFlag", false);
			// A missing newExpense key reads as false, so delete is enabled in that case.
			boolean isNewExpense = savedInstanceState.getBoolean("newExpense", false);
			if (!isNewExpense) {
				mEnableDelete = true;
			}
		}
		
		// Set up the done button
		final ActionBar actionBar = getActionBar();
        final View actionBarLayout = ((LayoutInflater) getActionBar().getThemedContext().
        		getSystemService(LAYOUT_INFLATER_SERVICE)).
        		inflate(R.layout.actionbar_done_button, null);
        final View actionbarDoneButton = actionBarLayout.findViewById(R.id.actionbar_done);
        actionbarDoneButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		saveAndCloseExpense();
        	}
        });
        // The mask limits the change to these three options: the custom view is shown, while the
        // home icon and title are hidden.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(actionBarLayout);       
      
        // Loading runs before restoreState, so the restored values are applied after the load and
        // not the other way round.
        editor.loadExpense(expenseID, duplicate, claimID, mStartedFromShortcut);
        if (savedInstanceState != null) {
        	editor.restoreState(savedInstanceState);
        }
        
        // Kept by tag so it can be found again after recreation, and handed to the fragment
        // through getUndoableTaskFragment.
        mUndoableTaskFragment = UndoableTaskFragment.createOrRetrieveUndoableAsyncTaskFragment(this, UNDOABLE_TASK_FRAGMENT_TAG);
	}
	
	@Override
	public void onBackPressed() {
		// Back saves the edits rather than discarding them; discarding is only reached through the
		// discard menu item.
		saveAndCloseExpense();
	}
	
	// Save state and close the activity.
	protected void saveAndCloseExpense() {
		// Saving comes before isNewExpense and getExpenseID, so the ID returned to the caller is
		// read after the save.
		editor.saveExpense();
		
		if (editor.isNewExpense()) {
			// Pass the new expense ID back to the calling Activity.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("NEW_EXPENSE_ID", editor.getExpenseID());
			// For an existing expense no result is set, so the caller gets the default
			// RESULT_CANCELED with no data.
			setResult(RESULT_OK, resultIntent);
		}
		finish();
	}
	
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		editor.saveCurrentState(savedInstanceState);
		// Stored next to the fragment's state so that onCreate can read it back after recreation.
		savedInstanceState.putBoolean("AddExpensesShortcutFlag", mStartedFromShortcut);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_activity_menu, menu);
		
		// Enable 'delete' if the flag says so.
		MenuItem deleteMenu = menu.findItem(R.id.actionBarDeleteExpense);
		// Checked for null so a menu layout without the delete item does not fail here.
		if (deleteMenu != null) {
			deleteMenu.setVisible(mEnableDelete);
		}
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.editCategoriesMenu) {
			mCategoriesEditor = new CategoriesEditor(this, new CategoryUtils(this), editor);
			return true;
		}
		if (id == R.id.editPaymentTypesMenu) {
			startEditPaymentTypes();
			return true;
		}
		
		if (id == android.R.id.home) {
			saveAndCloseExpense();
			return true;
		}
		
		if (id == R.id.actionBarDeleteExpense) {
			editor.deleteExpense();
			return true;
		}
		
		if (id == R.id.actionBarDiscardEdits) {
			editor.revertExpenseChanges(true);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	protected void startEditPaymentTypes() {
		mPaymentTypesEditor = new PaymentTypesEditor(this, new PaymentTypeUtils(this), editor);
	}

	/**
	 * The target onExpenseReverted opens when a session started from the shortcut is discarded.
	 */
	protected Intent getDashboardIntent() {
		return new Intent(this, DashboardActivity.class);
	}

	@Override
	public void onExpenseDeleted() {
		finish();
	}

	@Override
	public void showToast(int msgID) {
		mToast.setText(msgID);
		mToast.setDuration(Toast.LENGTH_LONG);
		mToast.show();		
	}

	@Override
	public void onExpenseReverted(boolean discarded) {
		// Only a discard in a session started from the add-expense shortcut opens the dashboard;
		// NEW_TASK with CLEAR_TOP lets it start from this context and clears any activities above
		// an existing dashboard. The activity finishes in every case.
		if (discarded && mStartedFromShortcut) {
			Intent intent = getDashboardIntent();
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CAMERA_ACTIVITY:
			// Returning early on cancel means data, which may be null here, is never read.
			if (resultCode == RESULT_CANCELED) {
				return;
			}
			if (data.getBooleanExtra("imageCaptured", false) == true) {
				editor.setExpenseReceiptImageExists();
				onShowReceipt(editor.getExpenseID());
			}
			break;
			
		case RECEIPT_VIEW_ACTIVITY:
			// Retake and replace are checked separately, so both flows start if both extras are
			// true. The receipt image is refreshed even when the viewer was cancelled.
			if (resultCode != RESULT_CANCELED) {
				if (data.getBooleanExtra("imageRetake", false))
					onReceiptScanButton();
				
				if (data.getBooleanExtra("attachmentReplace", false)) {
					onAttachReceiptFile();
				}
			}
			
			editor.updateReceiptImageOnResume();
			break;
			
		case SELECT_FILE_TO_ATTACH_ACTIVITY:
			// See if we got any URI sent back - if so, defer until activity resumed as
			// the attach may require user interaction (dialogs).
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				Log.d(TAG, "URI Returned is: " + uri.toString());
				// Attaching here could show dialogs before the activity has resumed, so the URI is
				// only stored.
				mDeferredAttachReceiptToExpenseUri = uri;
			}
			break;
		}
	}
	
	@Override
	public void onResumeFragments() {
		super.onResumeFragments();
		
		// Check to see if we have a deferred receipt attach to handle.
		if (mDeferredAttachReceiptToExpenseUri != null) {
			editor.attachSelectedReceipt(mDeferredAttachReceiptToExpenseUri);
			// Cleared after the hand-off so that a later resume does not attach the same file
			// again.
			mDeferredAttachReceiptToExpenseUri = null;
		}
	}

	@Override
	public void onReceiptScanButton() {
		Intent cameraIntent = new Intent(this, CameraActivity.class);
		cameraIntent.putExtra("expenseID", editor.getExpenseID());
		startActivityForResult(cameraIntent, CAMERA_ACTIVITY);
	}

	@Override
	public void onShowReceipt(long expenseID) {
		Intent viewReceiptIntent = new Intent(this, ReceiptViewActivity.class);
		viewReceiptIntent.putExtra("expenseID", expenseID);
		startActivityForResult(viewReceiptIntent, RECEIPT_VIEW_ACTIVITY);		
	}
	
	@Override
	public void onShowReceipt(long expenseID, String attachmentPath, String attachmentExtension, String attachmentMimeType) {
		Intent viewReceiptIntent = new Intent(this, ReceiptViewActivity.class);
		viewReceiptIntent.putExtra("expenseID", expenseID);
		viewReceiptIntent.putExtra("receiptIsAttachment",  true);
		viewReceiptIntent.putExtra("expenseAttachmentPath", attachmentPath);
		viewReceiptIntent.putExtra("expenseAttachmentExtension", attachmentExtension);
		viewReceiptIntent.putExtra("expenseAttachmentMimeType", attachmentMimeType);
		startActivityForResult(viewReceiptIntent, RECEIPT_VIEW_ACTIVITY);
	}

	@Override
	public void onAttachReceiptFile() {
		// First, check to see if we have write permissions
		int permCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		// Without the permission, the request is sent and the chooser is launched later from
		// onRequestPermissionsResult if the user grants it.
		if (permCheck != PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "No Storage permission found - asking for it.");
			String[] permsToRequest = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
			ActivityCompat.requestPermissions(this, permsToRequest, ATTACH_FILE_STORAGE_PERM_REQUEST);
		} else {
			launchAttachFileIntent();
		}
	}
	
	private void launchAttachFileIntent() {
		// Create the chooser intent from the AFileChooser library
		Intent target = FileUtils.createGetContentIntent();
		Intent intent = Intent.createChooser(target, getString(R.string.chooser_select_file_to_attach_title));
		try {
			// If no app can handle the chooser, nothing happens and the user gets no message.
			startActivityForResult(intent, SELECT_FILE_TO_ATTACH_ACTIVITY);
		} catch (ActivityNotFoundException ex) {
			// No activity to handle request - ignore.
		}
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ATTACH_FILE_STORAGE_PERM_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0 ) {
                    // Don't change anything.
                    return;
                }
                
                // Only the first result is checked because only one permission was requested.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Not granted - nothing to do.
                    return;
                }

                // We got permission, let's try again
                launchAttachFileIntent();
            }
        }
    }

	@Override
	public void onMenuItemsChanged() {
		// Rebuilds the options menu, so onCreateOptionsMenu runs again and reads the current
		// mEnableDelete.
		supportInvalidateOptionsMenu();
	}

	@Override
	public UndoableTaskFragment getUndoableTaskFragment() {
		return mUndoableTaskFragment;
	}
}
