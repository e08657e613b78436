/*
 * Hosts the mileage expense editing fragment and acts as its manager: it takes the expense to load
 * from the launch intent on a fresh start or from the saved bundle after recreation, then saves
 * and closes on done, back or home, returning the new ID when the expense is new. Here the
 * fragment is loaded and any saved state restored before the action bar is set up. It has no
 * receipt, attachment, payment type or undo handling, and a disabled delete item is removed from
 * the menu rather than hidden.
 */
package com.norvivo.expenses;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.norvivo.expenses.model.CategoryUtils;

public class EditMileageExpenseActivity extends FragmentActivity implements EditExpenseFragmentBase.EditExpenseManager {
	
	private EditMileageExpenseFragment editor;

	private CategoriesEditor mCategoriesEditor;
	private Toast mToast;

	/**
	 * True only when the launch intent set AddExpensesShortcutFlag. A restored instance takes it
	 * from the saved state.
	 */
	private boolean mStartedFromShortcut;
	/**
	 * Set when an existing expense is opened without duplicating it, or when the restored state
	 * does not mark the expense as new; it decides whether delete stays in the menu.
	 */
	boolean mEnableDelete = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.edit_mileage_expense_activity_layout);
		// The fragment must be found and cast before loadExpense below, because every later step
		// uses it.
		editor = (EditMileageExpenseFragment)getSupportFragmentManager().findFragmentById(R.id.amountEdit);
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
			// A missing newExpense key reads as false, so a restored instance without it keeps
			// delete.
			boolean isNewExpense = savedInstanceState.getBoolean("newExpense", false);
			if (!isNewExpense) {
				mEnableDelete = true;
			}
		}
      
        // Loading runs before restoreState, so the restored values are applied after the load.
        editor.loadExpense(expenseID, duplicate, claimID, mStartedFromShortcut);
        if (savedInstanceState != null) {
        	editor.restoreState(savedInstanceState);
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
        // The custom view is shown, while home and title are hidden; the mask keeps other display
        // options as they were.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(actionBarLayout);       
	}
	
	@Override
	public void onBackPressed() {
		saveAndCloseExpense();
	}
	
	// Save state and close the activity.
	protected void saveAndCloseExpense() {
		// The save comes first so that isNewExpense and getExpenseID reflect the stored expense;
		// existing expenses return no result data.
		editor.saveExpense();
		
		if (editor.isNewExpense()) {
			// Pass the new expense ID back to the calling Activity.
			Intent resultIntent = new Intent();
			resultIntent.putExtra("NEW_EXPENSE_ID", editor.getExpenseID());
			setResult(RESULT_OK, resultIntent);
		}
		finish();
	}
	
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		editor.saveCurrentState(savedInstanceState);
		// Written so that onCreate can read the shortcut flag back after recreation.
		savedInstanceState.putBoolean("AddExpensesShortcutFlag", mStartedFromShortcut);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// When mEnableDelete is false the delete item is removed from the menu entirely, so it
		// cannot be selected.
		getMenuInflater().inflate(R.menu.edit_mileage_activity_menu, menu);
		
		// Enable 'delete' if the flag says so.
		if (!mEnableDelete)
			menu.removeItem(R.id.actionBarDeleteExpense);
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.editCategoriesMenu) {
			// A new categories editor replaces the reference held in mCategoriesEditor each time
			// this item is chosen.
			mCategoriesEditor = new CategoriesEditor(this, new CategoryUtils(this), editor);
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
			// The true argument asks the fragment to discard the edits rather than keep them.
			editor.revertExpenseChanges(true);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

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
		// Only a discard in a session started from the shortcut opens the dashboard before
		// finishing; every other revert just finishes.
		if (discarded && mStartedFromShortcut) {
			Intent intent = getDashboardIntent();
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		finish();
	}	
	
}
