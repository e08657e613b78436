package com.norvivo.expenses;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.norvivo.expenses.model.CategoryUtils;
import com.norvivo.expenses.model.ClaimFilter;
import com.norvivo.expenses.model.ExpenseClaim;
import com.norvivo.expenses.model.ExpenseClaimsMoveUnclaimed;
import com.norvivo.expenses.model.ExpenseFilter;
import com.norvivo.expenses.model.ExpensesDatabase;
import com.norvivo.expenses.model.FragmentManagedAsyncTaskImpl;
import com.norvivo.expenses.model.PaymentTypeUtils;
import com.norvivo.undobar.UndoBarController;

public class ListClaimExpenseActivity extends FragmentActivity implements ListClaimExpensesFragment.ListActivity, ExpenseFilterActivity, UndoBarController.UndoListener, UndoableTaskFragment.UndoActivity {
	public static final String TAG = "ListClaimExpenseAct";
	
	/** ID of the selected claim */
	protected static final String CLAIM_ID = "claimID";

	/** The expenses database instance. */
	private ExpensesDatabase expensesDB;

	private EditText mClaimLabelEditTextView;
	
	/** Our list fragment */
	protected ListClaimExpensesFragment listFragment;
	
	/** The view expense fragment (only present when the list and the expense are shown together) */
	private ViewExpenseFragment viewFragment;
	
	/** The unclaiming expenses task instance */
	protected ExpenseClaimsMoveUnclaimed mUnclaimExpensesTask;
	
	/** The expense ID that we should jump to once the new expense is inserted and displayed into the list */
	private long jumpToExpenseID;
	
	/** The dialog used to show progress of tasks */
	private ProgressDialog mTaskProgressDialog;

	/** ID of the claim being showed. */
	protected long mClaimID = 0;
	
	/** Value of the status being displayed */
	private String mClaimStatus = null;
	
	/** Claim Date in Unix Time */
	private long mClaimDate = 0;
	
	/** Claim Description */
	private String mClaimLabel;
	
	/** The toast instance used to show the user messages */
	private Toast mToast;
	
	/** Used to perform the undo functionality */
	private UndoBarController mUndoBarController;
	
	/** Fragment used to hold the state of in-progress undoable AsyncTasks */
	private UndoableTaskFragment mUndoableTaskFragment;
	
	/** Used for tagging the Undoable Task Fragment */
	private static final String UNDOABLE_TASK_FRAGMENT_TAG="ACTIVITY_UNDOABLE_TASK_FRAGMENT";
	
	/**
	 * The order of these columns matters: loadExpenseClaim reads the status, export date and label
	 * by index 1, 2 and 3.
	 */
	private static final String[] ENTRY_COLUMNS = {"_id", "status", "export_date", "label"};
	
	/** When we launch the new expense activity, we expect a result, which we give an ID of 1 */
	private static final int NEW_EXPENSE_CREATED = 1;
	
	/** The callback used to ask permission to write or share for export. */
	private static final int EXPORT_EXPENSES_STORAGE_PERM_REQUEST = 1;
	
	/** The callback used to ask for storage permission when listing the expenses */
	private static final int LIST_EXPENSES_STORAGE_PERM_REQUEST = 2;

	protected ActionBar mActionBar;
	
	private ArrayAdapter mClaimStatusAdapter;
	
	private EditText mLabelEdit;
	
	private Spinner mClaimStatusSpinner;
	
	private CategoriesEditor mCategoriesEditor;
	
	private PaymentTypesEditor mPaymentTypesEditor;
	
	private int viewPosition;
	
	private Menu mOptionsMenu;

	/**
	 * This activity has been created.  We need to call the super class, load the database and load the various widgets.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		expensesDB = ExpensesDatabase.getDB(this);
		
		mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		
		// Ensure that the device is operating in 8888 mode.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		// Get the claim ID we are going to edit.
		Intent intent = getIntent();
		// Without a claim ID there is nothing to show, so the activity finishes before any layout
		// or database work.
		if (intent.hasExtra(CLAIM_ID))
		{
			this.mClaimID = intent.getLongExtra(CLAIM_ID, 0);
		}
		else
		{
			finish();
			return;
		}
		
		setContentView(R.layout.list_claim_expenses_activity_layout);
		
		listFragment = (ListClaimExpensesFragment) getSupportFragmentManager().findFragmentById(R.id.listClaimExpensesFragment);
		viewFragment = (ViewExpenseFragment) getSupportFragmentManager().findFragmentById(R.id.viewExpensesFragment);
		
		mClaimStatusSpinner = (Spinner) findViewById(R.id.claimStatusSpinnerView);
		mLabelEdit = (EditText) findViewById(R.id.editClaimLabelEditText);
		
		// This needs the fragment from the inflated layout, so it must come after setContentView.
		ExpenseFilter filter = new ExpenseFilter(listFragment.mCatUtils, listFragment.mPaymentUtils);
		filter.setClaimID(mClaimID);
		
		// Inform the list task that we want to see claimed expenseItem associated with this ID.
		listFragment.setExpenseFilterNoReload(filter);
		
		mActionBar = getActionBar();
		mActionBar.setTitle(R.string.actionBarTitleClaimedExpenses);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		
		// Setup the status drop down menu list.
    	mClaimStatusAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, ExpenseClaim.getStatusNames(this));
        mClaimStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mClaimStatusSpinner.setAdapter(mClaimStatusAdapter);
		
		// Load the expense claim
		loadExpenseClaim();
		
		// The listener is attached after loadExpenseClaim has set the spinner. Every selection is
		// written to the database straight away, so the status needs no saving in onPause.
		mClaimStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> spinner, View view,
					int position, long id) 
			{
				// This relies on spinner positions following the order of
				// ExpenseClaim.getStatusNames.
				mClaimStatus = ExpenseClaim.getStatusCode(position);
				expensesDB.setExpenseClaimStatus(mClaimID, mClaimStatus);
			}

			@Override
			public void onNothingSelected(AdapterView<?> spinner) {
				
			}
		});
		
		// Determine if the exportAppShareIntent was passed in - if so, let the user pick the app to share the export with.
		if (intent.hasExtra("exportAppShareIntent"))
		{
			Intent exportAppShareIntent = (Intent) intent.getExtras().get("exportAppShareIntent");
			String exportResultCode = intent.getStringExtra("exportAppShareResultCode");
			
			listFragment.selectAppToShareWith(exportAppShareIntent, exportResultCode);
		}
		
		// Restore the viewed position when the view fragment is present.
		if ((viewFragment != null) && (savedInstanceState != null))
			this.viewPosition = savedInstanceState.getInt("viewPosition");
		
		// Setup undo bar.
		mUndoBarController = UndoBarController.getController(findViewById(R.id.undobar), this);
		
		// Setup the asynchronous undoable task fragment.
		mUndoableTaskFragment = UndoableTaskFragment.createOrRetrieveUndoableAsyncTaskFragment(this, UNDOABLE_TASK_FRAGMENT_TAG);
		
		// If the user grants this, the list is refreshed in onRequestPermissionsResult under
		// LIST_EXPENSES_STORAGE_PERM_REQUEST.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			Log.d(TAG, "No Storage permission found - asking");
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, LIST_EXPENSES_STORAGE_PERM_REQUEST);
		}
		
	}
	
	/**
	 * Callback when the user responds to the permission request.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// Permission request codes and activity result codes come back through separate
			// callbacks. Sharing the value 1 with NEW_EXPENSE_CREATED therefore causes no mix-up.
			case EXPORT_EXPENSES_STORAGE_PERM_REQUEST:
			{
				// An empty result array means the permission request was interrupted, so nothing
				// is started.
				if (grantResults.length == 0)
					return;
				
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
					return;
				
				listFragment.startExportExpensesTask(null);
				// No break, so it should fall through and run the code to make
				// sure we re-check the photo filenames.
			}
			// The list request lands here directly, and a granted export request reaches it by
			// falling through. Either way the rows are redrawn once storage can be read.
			case LIST_EXPENSES_STORAGE_PERM_REQUEST:
			{
				if (grantResults.length == 0)
					return;
				
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
					return;
				
				listFragment.getListAdapter().notifyDataSetChanged();
				
				break;
			}
		}
	}
	
	protected void reExportClaimExpenses() {
		
		// Without permission the export is not lost. It starts from onRequestPermissionsResult
		// once the user grants access.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			Log.d(TAG, "No Storage permission found - asking for it.");
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, EXPORT_EXPENSES_STORAGE_PERM_REQUEST);
		}
		else
		{
			listFragment.startExportExpensesTask(null);
		}
	}

	
	
	protected void revertToUnclaimedExpenses() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.move_expenses_unclaimed_title);
		builder.setMessage(R.string.move_expenses_unclaimed_message);

		DialogInterface.OnClickListener confirmClicked = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both buttons share this listener, but only the positive button acts. The
				// negative one just dismisses the dialog.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					
					// The undo fragment asks for the task through getTask, so the claim ID is read
					// when the task is built.
					UndoableTask moveExpensesUnclaimedTask = new UndoableTask() {
			
						@Override
						public FragmentManagedAsyncTaskImpl getTask(Context context) {
							ClaimFilter claimFilter = new ClaimFilter();
							claimFilter.setClaimID(mClaimID);
							return new ExpenseClaimsMoveUnclaimed(ListClaimExpenseActivity.this, claimFilter, false);
						}
			
						@Override
						public String getTaskMessage() {
							return getString(R.string.move_unclaimed_progress_dialog_messages);
						}
			
						@Override
						public void taskComplete(boolean cancelled, Bundle extras) {
							showToast(R.string.move_unclaimed_toast_complete);
							ListClaimExpenseActivity.this.finish();
						}
					};
			
					mUndoableTaskFragment.startTask(moveExpensesUnclaimedTask);
					break;
				}
			}
		};

		builder.setPositiveButton(R.string.move_expenses_confirmed, confirmClicked);
		builder.setNegativeButton(R.string.move_expenses_cancel, confirmClicked);

		builder.show();
	}

	/**
	 * Loads a single expense claim (fixed value of mClaimID) and displays into
	 * the fields on the screen.
	 */
	public void loadExpenseClaim()
	{
		SQLiteDatabase db = expensesDB.getWritableDatabase();
		
		String[] selectionArgs = new String[1];
		// The claim ID is bound as a selection argument rather than joined into the SQL.
		selectionArgs[0] = Long.toString(mClaimID);
		
		Cursor c = db.query("claims", ENTRY_COLUMNS, "_id=?", selectionArgs, null, null, null);
		
		// Zero or several matching rows leave the status and label fields as they were and the
		// widgets untouched.
		if (c.getCount() != 1)
		{
			Log.e(TAG, "Error retrieving expense ID: " + selectionArgs[0]);
			c.close();
			return;
		}
		
		// We must have one entry - load it and set the local values.
		c.moveToFirst();
		
		mClaimStatus = c.getString(1);
		mClaimDate = c.getLong(2);
		mClaimLabel = c.getString(3);
		c.close();
		setWidgetsFromValues();
	}
	
	private void setWidgetsFromValues()
	{

		int statusPosition = ExpenseClaim.getStatusPosition(mClaimStatus);
		mClaimStatusSpinner.setSelection(statusPosition, false);
								
		// A null label and an empty label both clear the field.
		if ( (mClaimLabel != null) && (mClaimLabel.length() > 0) )
			mLabelEdit.setText(mClaimLabel);
		else
			mLabelEdit.setText(null);
	}
	
	/** Returns the intent to edit an expense of the given type, or null
	 *  if the type is not known.
	 */
	protected Intent getEditExpenseIntent(String expenseType) {
		
		// Only null (normal expense) and "M" (mileage) give an intent. Any other type gives null,
		// and the callers here use the result without checking.
		Intent editExpenseIntent;
		
		if (expenseType == null) {
			
			editExpenseIntent = new Intent(this, EditExpenseActivity.class);
		}
		else if (expenseType.equals("M")) {
			
			editExpenseIntent = new Intent(this, EditMileageExpenseActivity.class);
		}
		else { 
			
			editExpenseIntent = null;
		}
		
		if (editExpenseIntent != null) {
			
			// Send the claim ID to the editExpense activity (in case it is needed).
			editExpenseIntent.putExtra(CLAIM_ID, this.mClaimID);
		}

		return editExpenseIntent;
	}
	
	/** Returns the intent to return the user to the expense dashboard activity.
	 */
	protected Intent getDashboardIntent() {

		return new Intent(this, DashboardActivity.class);
	}
	
	/** Returns the intent to return the user to the list of claims activity.
	 */
	protected Intent getClaimsListIntent() {

		return new Intent(this, ListClaimsActivity.class);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.claimed_expense_list_activity_menu, menu);
		
		// The menu is kept so the edit item can be shown when the view fragment exists.
		mOptionsMenu = menu;
		
		// Check if the edit expense fragment is visible.
		if ( viewFragment != null ) {
		
			MenuItem editExpenseItem = mOptionsMenu.findItem(R.id.actionBarEditExpense);
			editExpenseItem.setVisible(true);
		}
		
		return true;
	}

	
	/**
	 * This handles the overflow menu button clicks.
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		
			case R.id.editCategoriesMenu:
				
				mCategoriesEditor = new CategoriesEditor(this, new CategoryUtils(this), null);
				return true;
				
			case R.id.editPaymentTypesMenu:
				
				startEditPaymentTypes();
				return true;
				
			case android.R.id.home:
				
				Intent intent = getClaimsListIntent();
				// CLEAR_TOP brings an existing claims list back and removes the activities above
				// it, instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				startActivity(intent);

				finish();

				return true;

			case R.id.actionBarShare:
				
				reExportClaimExpenses();
				return true;

			case R.id.actionBarMoveExpensesUnclaimed:
				
				revertToUnclaimedExpenses();
				return true;

			case R.id.actionBarDeleteClaim:
				
				listFragment.deleteExpenseClaim(mClaimID);
				return true;

			case R.id.actionBarEditExpense:
				
				// Start the edit expense activity with the selected expense ID.
				long viewedExpenseID = viewFragment.getVisibleExpenseID();
				// Unlike the other cases this one breaks, so the return value comes from the
				// superclass.
				Intent editExpenseIntent = getEditExpenseIntent(viewFragment.getVisibleExpenseType());
				editExpenseIntent.putExtra("expenseID", viewedExpenseID);
				startActivity(editExpenseIntent);
				break;
				
			case R.id.actionBarNewNormalExpense:
				
				startActivityForResult(getEditExpenseIntent(null), NEW_EXPENSE_CREATED);
				return true;
				
			case R.id.actionBarNewMileageExpense:
				
				startActivityForResult(getEditExpenseIntent("M"), NEW_EXPENSE_CREATED);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/** Shows the edit payment types editor. */
	protected void startEditPaymentTypes() {
		mPaymentTypesEditor = new PaymentTypesEditor(this, new PaymentTypeUtils(this), null);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The new ID is kept until listLoadCompleted finds the row, and it is handed to the
	    // animator as a pending addition.
	    if (requestCode == NEW_EXPENSE_CREATED && resultCode == RESULT_OK)	    {
	    
	    	// Get the expense ID that has been supplied.
	    	jumpToExpenseID = data.getExtras().getLong("NEW_EXPENSE_ID");

	    	// Add this newly created expense ID to the list of newly added expenses.
	    	listFragment.mListViewAnimator.preListAddition(new long[] { jumpToExpenseID });
	    }
	}    
    
	/**
	 * 
	 * We are done with this activity (but the user may come back later).  So we save the state
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The trimmed text is compared with the stored label and written only when it differs. A
		// null stored label with empty text writes nothing. A stored "Trip" with text " Trip "
		// also writes nothing.
		String label = this.mLabelEdit.getText().toString().trim();
		
		if ( ((this.mClaimLabel == null) && (label.length() > 0)) || ((this.mClaimLabel != null) && (this.mClaimLabel.equals(label) == false)) )
		{
			this.mClaimLabel = label;
			// Store the updated label.
			expensesDB.setExpenseClaimLabel(mClaimID, this.mClaimLabel);
		}
	}
	
	/**
	 * In single-pane mode the expense opens in its own activity. In two-pane mode it is shown
	 * beside the list and the row is marked as displayed.
	 */
	public void listItemSelected(int position, long id, String expenseType) {
		// Start the edit expense activity with the selected expense ID -- based on the screen view mode -- using fragments or activities.
		if ( viewFragment == null ) {
			
			Intent editExpenseIntent = getEditExpenseIntent(expenseType);
			editExpenseIntent.putExtra("expenseID", id);
			startActivity(editExpenseIntent);
		}
		else {
		
			// Set the display expense to the selected, and change the view fragment focus.
			viewPosition = position;
			viewFragment.showExpense(id, expenseType);
			listFragment.getListAdapter().setDisplayedItem(id);
		}
	}
	
	/**
	 * Show the message passed on onto the screen.
	 * @param message
	 */
	@Override
	public void showToast(final int message) {
		
		// One toast is reused, so a new message replaces the one on screen instead of queueing
		// behind it.
		mToast.setText(message);
		mToast.setDuration(Toast.LENGTH_LONG);
		mToast.show();
	}

	/**
	 * Initiate a duplicate of the specified expense.
	 * 
	 * @param expenseID to duplicate
	 * @param expenseType of the selected expense.
	 */
	@Override
	public void listItemDuplicate(long expenseID, String expenseType) {
		
		Intent editExpenseIntent = getEditExpenseIntent(expenseType);
		editExpenseIntent.putExtra("expenseID", expenseID);
		editExpenseIntent.putExtra("duplicate", true);

		// Lets redirect to the edit activity.  If the viewFragment is not null,
		// and we should be using fragments, let's use startActivityForResult so
		// we get the ID of the newly added expense and jump to it.
		if ( viewFragment != null ) {
			
			// Only the two-pane layout asks for a result, so only there does onActivityResult set
			// jumpToExpenseID and the list jump to the copy.
			startActivityForResult(editExpenseIntent, NEW_EXPENSE_CREATED);
		}
		else {
			
			startActivity(editExpenseIntent);
		}
	}

	/**
	 * Called once the expense claim has been deleted.
	 */
	public void deleteClaimComplete() {
		
		showToast (R.string.delete_expense_claim_toast_complete);
		
		// Finish our current activity and go back to the list of expense 
		// claims.
		finish();	
	}
	

	/**
	 * Called once the expense claimed list has been updated.  This gives us the opportunity
	 * to set the selection before the fragments are displayed.
	 */
	@Override
	public void listLoadCompleted(ListView listView) {
		
		// In single-pane mode expenses open in their own activity, so there is no selection to
		// restore.
		if ( viewFragment == null ) {
			
			// Use Activities.
			return;
		}
		
		ListAdapter listAdapter = listView.getAdapter();
	
		// Let's see if we need to show a new expense, or just position on the current expense.
		if ( jumpToExpenseID != 0 ) {
			
			// Loop through the list and find the position with the jumpToExpenseID.
			int newPosition = -1;
			
			// There is no break, so if the ID appears more than once the last matching position
			// wins.
			for ( int index = 0; index < listAdapter.getCount(); index++ ) {
				
				if ( listAdapter.getItemId(index) == jumpToExpenseID ) {
					
					newPosition = index;
				}
			}

			// If we found our new expense, let's jump to there position.
			if ( newPosition != -1 ) {
				
				listView.setSelection(newPosition);

				viewPosition = newPosition;
				
				// Set the display expense to the selected, and change the view fragment focus.
				viewFragment.showExpense(jumpToExpenseID, null);
				listFragment.getListAdapter().setDisplayedItem(jumpToExpenseID);
				
				// Clear indication that we are going to a new expense.
				jumpToExpenseID = 0;
				return;
			}
		}
		
		// With an empty list the detail pane is cleared and -1 marks that no row is shown.
		if (listAdapter.getCount() == 0){
			
			viewFragment.clearView();
			viewPosition = -1;
		}
		else {
		
			// Lets position on the desired expense, or the last one.
			if ( viewPosition == -1 || viewPosition >= listAdapter.getCount() ) { 
				
				viewPosition = listAdapter.getCount() - 1;
			}

			listView.setSelection(viewPosition);

			long expenseID = listAdapter.getItemId(viewPosition);

			// Set the display expense to the selected, and change the view fragment focus.
			viewFragment.showExpense(expenseID, null);
			listFragment.getListAdapter().setDisplayedItem(expenseID);
		}
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		
		super.onSaveInstanceState(outState);

		// Save the view position.
		outState.putInt("viewPosition", viewPosition);
	}
	
	/**
	 * Return the Undo Controller for use by the fragment.
	 */
	@Override
	public UndoBarController getUndoController() {

		return mUndoBarController;
	}

	/**
	 * Return the activities UndoableTaskFragment instance for use by the fragment.
	 */
	@Override
	public UndoableTaskFragment getUndoableTaskFragment() {
		
		return mUndoableTaskFragment;
	}

	/**
	 * Called when the undo bar is used to undo an deletion.
	 */
	@Override
	public void onUndo(Bundle token) {
	}

	/**
	 * We have been asked to delete the current claim.  However, to get the undo bar code to work, we actually redirect to the list of claims activity, and ask it to delete the claim because it already supports Undo.
	 * 
	 * @param claimID to delete
	 */
	@Override
	public void deleteClaimWithUndo(long claimID) {
		
		// The claims list gets the ID as an extra and does the delete there, and this activity
		// finishes.
		Intent intent = getClaimsListIntent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		intent.putExtra("deleteClaimID", claimID); 
		startActivity(intent);

		finish();
	}

	/**
	 * We have been asked to move the current claim's expenses to being unclaimed.  However, to get the undo bar code to work, we actually redirect to the list of claims activity, and ask it to do move the expense because it already supports Undo.
	 * 
	 * @param claimID to move
	 */
	@Override
	public void moveClaimUnclaimedWithUndo(long claimID) {
		
		// As with deletion, the claims list does the move so that it can offer undo.
		Intent intent = getClaimsListIntent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		intent.putExtra("moveUnclaimedClaimID", claimID); 
		startActivity(intent);

		finish();
	}
	
	/**
	 * Inform the ListActivity that the filter has been changed.
	 */
	@Override
	public void setExpenseFilter(ExpenseFilter filter) {
	}

	/** Callback when expenses have been marked exported during an export
	 * operation. These have been removed from the filtered list.
	 */
	@Override
	public void listItemsDeleted() {
		// Nothing to do when viewing a claim.
	}

	/** Callback when expenses have been successfully exported to a claim.
	 */
	@Override
	public void listExportedToClaim(Intent exportIntent, long claimID, String filename) {
		// Nothing to do when viewing a claim.
	}
}
