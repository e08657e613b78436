/*
 * Lists unclaimed expenses and, on layouts that include a detail pane, shows the selected expense
 * beside the list. The list fragment calls back through the ListActivity methods (selection,
 * duplication, deletion, load completion, export to a claim), while menu items drive new, edit,
 * delete, filter, share and move-to-claim actions. viewPosition and jumpToExpenseID tie these
 * paths together: onActivityResult records a newly created expense ID, and listLoadCompleted later
 * selects it or falls back to the remembered position. The filter, viewPosition and undo bar state
 * are written to the saved instance Bundle so they survive recreation.
 */
package com.norvivo.expenses;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.norvivo.expenses.model.CategoryUtils;
import com.norvivo.expenses.model.CurrencyUtils;
import com.norvivo.expenses.model.ExpenseFilter;
import com.norvivo.expenses.model.PaymentTypeUtils;
import com.norvivo.expenses.model.UnclaimedExpensesFilter;
import com.norvivo.undobar.UndoBarController;

public class ListExpenseActivity extends FragmentActivity implements ListExpensesFragment.ListActivity, ExpenseFilterActivity, 
		UndoBarController.UndoListener, UndoableTaskFragment.UndoActivity {
	
	/**
	 * The two permission request codes let onRequestPermissionsResult tell an export-triggered
	 * request from the one made at startup.
	 */
	private static final int EXPORT_EXPENSES_STORAGE_PERM_REQUEST = 0x01;
	private static final int LIST_EXPENSES_STORAGE_PERM_REQUEST = 0x02;
	/**
	 * Request code for edit activities whose result should select the newly created expense once
	 * the list reloads.
	 */
	private static final int NEW_EXPENSE_CREATED = 1;
    private static final String UNDOABLE_TASK_FRAGMENT_TAG = "ACTIVITY_UNDOABLE_TASK_FRAGMENT";
	
	private ListExpensesFragment listFragment;
	/**
	 * Null on single-pane layouts; every detail-pane branch in this class tests this field first.
	 */
	private ViewExpenseFragment viewFragment;
	private View viewFragmentContainer;
	/**
	 * Index of the list item shown in the detail pane, or -1 when the list is empty; kept across
	 * recreation under the key "viewPosition".
	 */
	private int viewPosition;
	private ActionBar mActionBar;
	
	private ExpenseFilterManager filterManager;
	public static final String TAG = "ListExpenseActivity";
	protected Menu mOptionsMenu;

	private CategoriesEditor mCategoriesEditor;
	private PaymentTypesEditor mPaymentTypesEditor;
	private CurrencyUtils currencyUtils;
	
	/**
	 * Zero means no jump is pending; set in onActivityResult and cleared by listLoadCompleted once
	 * the item is found.
	 */
	private long jumpToExpenseID = 0;
	private int FILTER_ACTION_INDEX = 2;

	private UndoBarController mUndoBarController;
    private UndoableTaskFragment mUndoableTaskFragment;
	/**
	 * One Toast is created here and reused by showToast, so a new message replaces the text of the
	 * current one rather than queuing another toast.
	 */
	private Toast mToast;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        
        getWindow().setFormat(PixelFormat.RGBA_8888);
    	
        setContentView(R.layout.list_expenses_activity_layout);
        
        listFragment = (ListExpensesFragment)getSupportFragmentManager().findFragmentById(R.id.listExpensesFragment);
        viewFragment = (ViewExpenseFragment)getSupportFragmentManager().findFragmentById(R.id.viewExpensesFragment);
        viewFragmentContainer = findViewById(R.id.ViewFragmentContainer);

        mActionBar = getActionBar();
        mActionBar.setTitle(R.string.actionBarTitleUnclaimedExpenses);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        
        // The filter is restored before setFilterActionBar runs below, so the subtitle reflects a
        // filter carried over from the saved state.
        if (savedInstanceState != null)
        {
        	UnclaimedExpensesFilter filter = new UnclaimedExpensesFilter( listFragment.mCatUtils, listFragment.mPaymentUtils,
        			                                 savedInstanceState.getBundle("expenseFilter"));
        	listFragment.setExpenseFilterNoReload(filter);
        }
        
        filterManager = new ExpenseFilterManager(this);
        setFilterActionBar();
        
        currencyUtils = CurrencyUtils.getCurrencyUtils(this);

        // viewPosition is only restored when a detail pane exists; on single-pane layouts it stays
        // at its default of 0.
        if (viewFragment != null)
        {
        	if (savedInstanceState != null)
        	{
        		viewPosition = savedInstanceState.getInt("viewPosition");
        	}
        }
        
        // The controller is built here, before onRestoreInstanceState runs, which is what lets
        // that method hand it the saved undo bar state.
        mUndoBarController = UndoBarController.getController(findViewById(R.id.undobar), this);
        
        mUndoableTaskFragment = UndoableTaskFragment.createOrRetrieveUndoableAsyncTaskFragment(this, UNDOABLE_TASK_FRAGMENT_TAG);

		// Asks for storage access up front; the answer comes back in onRequestPermissionsResult
		// under LIST_EXPENSES_STORAGE_PERM_REQUEST.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "No Storage permission found - asking for it.");
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					LIST_EXPENSES_STORAGE_PERM_REQUEST);

		}
    }


	@Override
	public UndoBarController getUndoController() {
		return mUndoBarController;
	}
	@Override
	public UndoableTaskFragment getUndoableTaskFragment() {
		return mUndoableTaskFragment;
	}
	@Override
	public void onUndo(Bundle displayedItemsIDs) {
		// Not used by this activity.
	}


	/**
	 * A null type opens the normal expense editor and "M" opens the mileage editor; any other type
	 * returns null.
	 */
	protected Intent getEditExpenseIntent( String expenseType )
    {
    	if (expenseType == null)
    	{
    		return new Intent(this, EditExpenseActivity.class );	
    	}
    	else
    	{
    		if (expenseType.equals("M"))
    		{
    			return new Intent(this, EditMileageExpenseActivity.class);
    		}
    	}
    	
    	return null;
    }
    
    protected Intent getListClaimExpenseIntent()
    {
    	return new Intent(this, ListClaimExpenseActivity.class );
    }
    
    protected Intent getDashboardIntent()
    {
    	return new Intent(this, DashboardActivity.class );
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.unclaimed_expense_list_activity_menu, menu);

        mOptionsMenu = menu;
        
    	// In the two-pane layout the single-expense actions are shown, because they act on the
    	// expense currently visible in viewFragment.
    	if (viewFragment != null)
    	{
    		mOptionsMenu.findItem(R.id.actionBarEditExpense).setVisible(true);
    		mOptionsMenu.findItem(R.id.actionBarDeleteExpense).setVisible(true);
    		mOptionsMenu.findItem(R.id.actionBarDuplicateExpense).setVisible(true);
    	}
    	
        return true;    	
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();

		//Hide the undobar if visible - e.g. before the undotimer expires
		mUndoBarController.hideUndoBar(false);

		if (itemId == R.id.editCategoriesMenu)
		{
			mCategoriesEditor = new CategoriesEditor(this, new CategoryUtils( this ), null);
			return true;
		}
		else if (itemId == R.id.editPaymentTypesMenu)
		{
			startEditPaymentTypes();
			return true;
		}
		else if (itemId == android.R.id.home)
		{
			Intent dashboardIntent = getDashboardIntent();
			// CLEAR_TOP with SINGLE_TOP brings back an existing dashboard below this activity
			// instead of stacking a new one, and finish then removes this screen.
			dashboardIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
			startActivity(dashboardIntent);
			finish();
			return true;
		}
		else if (itemId == R.id.actionBarShare)
		{
			// Without storage permission the export is not run here; it starts from
			// onRequestPermissionsResult if the user grants access.
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "No Storage permission found - asking for it.");
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						EXPORT_EXPENSES_STORAGE_PERM_REQUEST);
			} else {
				listFragment.exportExpenses();
			}
			return true;
		}
		else if (itemId == R.id.actionBarFilterExpense)
		{
			// The dialog still opens when a filter hides every expense, so the user can clear that
			// filter; it is refused only when no filter is set and nothing is shown.
			if (listFragment.getExpenseFilter().isFilterSet() || listFragment.areExpensesShown())
			{
				filterManager.showFilterDialog(listFragment.getExpenseFilter());
				return true;
			}
			else
			{
				showToast(R.string.toast_no_expenses_to_filter);
				return true;
			}
		}
		else if (itemId == R.id.actionBarNewNormalExpense)
		{
			// NEW_EXPENSE_CREATED is the only request code onActivityResult handles. It carries the new expense
			// ID back for the jump in listLoadCompleted.
			startActivityForResult( getEditExpenseIntent(null), NEW_EXPENSE_CREATED );
			return true;
		}
		else if (itemId == R.id.actionBarNewMileageExpense)
		{
			startActivityForResult( getEditExpenseIntent("M"), NEW_EXPENSE_CREATED );
			return true;
		}
		else if (itemId == R.id.actionBarMoveExpensesToClaim)
		{
			listFragment.moveExpensesToClaim(null);
			return true;
		}
		else if (itemId == R.id.actionBarDeleteExpenses)
		{
			listFragment.deleteExpenses();
			return true;
		}
		else if (itemId == R.id.actionBarEditExpense)
		{
			// The edit, delete and duplicate items are only made visible when viewFragment exists,
			// so these branches read the expense it is currently displaying.
			long expenseID = viewFragment.getVisibleExpenseID();
			Intent editExpenseIntent = getEditExpenseIntent(viewFragment.getVisibleExpenseType());
			editExpenseIntent.putExtra("expenseID", expenseID );
			startActivity(editExpenseIntent);
		}
		if (itemId == R.id.actionBarDeleteExpense)
		{
			long expenseID = viewFragment.getVisibleExpenseID();
			listFragment.deleteSelectedExpense(expenseID);
		}
		if (itemId == R.id.actionBarDuplicateExpense)
		{
			long expenseID = viewFragment.getVisibleExpenseID();
			listFragment.duplicateExpense(viewFragment.getVisibleExpenseID());
		}

		return super.onOptionsItemSelected(menuItem);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case EXPORT_EXPENSES_STORAGE_PERM_REQUEST:
				// An empty result array means the request was interrupted before the user
				// answered, so nothing is done.
				if ( grantResults.length == 0 )
					return;
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
					return;
				//If permission has been granted, start the export task.
				listFragment.exportExpenses();
			case LIST_EXPENSES_STORAGE_PERM_REQUEST:
				if ( grantResults.length == 0 )
					return;
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
					return;
				//Nothing to do - just update the UI to state we now have file storage access.
				listFragment.getListAdapter().notifyDataSetChanged();
				break;
		}
	}
	
	protected void startEditPaymentTypes()
	{
		mPaymentTypesEditor = new PaymentTypesEditor( this, new PaymentTypeUtils( this ), null );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only new expenses saved with RESULT_OK are tracked; the returned ID is applied in
		// listLoadCompleted when the list next finishes loading.
		if (requestCode == NEW_EXPENSE_CREATED && resultCode == Activity.RESULT_OK)
		{
			jumpToExpenseID = data.getExtras().getLong("NEW_EXPENSE_ID");
			// Lets the animator prepare for the new row before the list reload that adds it.
			listFragment.mListViewAnimator.preListAddition(new long[]{jumpToExpenseID});
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every return to the screen so a currency setting changed elsewhere is picked up.
		currencyUtils.checkForCurrencyChange(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Saved under "expenseFilter", the key onCreate reads to rebuild an
		// UnclaimedExpensesFilter.
		outState.putBundle("expenseFilter", listFragment.getExpenseFilter().getBundle());

		outState.putInt("viewPosition", viewPosition);
		mUndoBarController.onSaveInstanceState(outState);
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        mUndoBarController.onRestoreInstanceState(savedInstanceState);
    }
    
	@Override
	public void listItemSelected(int itemPosition, long expenseID, String expenseType)
	{
		// Single pane: the expense opens in its editor activity. Two panes: it is shown beside the
		// list and its position is remembered for the next reload.
		if (viewFragment == null)
		{
			// Launch an activity to view the expense
			Intent editExpenseIntent = getEditExpenseIntent(expenseType);

			editExpenseIntent.putExtra("expenseID", expenseID );
			startActivity(editExpenseIntent);
		}
		else
		{
			viewPosition = itemPosition;
			viewFragment.showExpense( expenseID, expenseType );
			listFragment.getListAdapter().setDisplayedItem(expenseID);
		}
		
	}
	
	@Override
	public void listItemDuplicate(long expenseID, String expenseType)
	{
		// Launch an activity to edit the expense
		Intent editExpenseIntent = getEditExpenseIntent( expenseType );
		editExpenseIntent.putExtra("expenseID", expenseID );
		editExpenseIntent.putExtra("duplicate", true );
		// In the two-pane layout the copy is started for a result, so the new duplicate is
		// selected and shown once the list reloads; single pane has no detail view to update.
		if (viewFragment != null)
			startActivityForResult(editExpenseIntent, NEW_EXPENSE_CREATED);
		else
			startActivity(editExpenseIntent);
	}
	
	@Override
	public void setExpenseFilter( ExpenseFilter filter )
	{
		listFragment.setExpenseFilter(filter);
		setFilterActionBar();
	}

	@Override
	public void listItemsDeleted()
	{
		setFilterActionBar();
	}
	
	@Override
	public void showToast( int messageResourceID )
	{
		mToast.setText(messageResourceID);
		mToast.setDuration(Toast.LENGTH_LONG);
		mToast.show();
	}

	@Override
	public void listExportedToClaim(Intent exportAppShareIntent, long claimID, String exportAppShareResultCode)
	{
		Intent listClaimExpenseIntent = getListClaimExpenseIntent();
		listClaimExpenseIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		
		// The share intent and its result code are passed on only when an export app was involved;
		// the claim ID is always sent.
		if (exportAppShareIntent != null)
		{
			listClaimExpenseIntent.putExtra("exportAppShareIntent", exportAppShareIntent);
			listClaimExpenseIntent.putExtra("exportAppShareResultCode", exportAppShareResultCode);
		}
		
		listClaimExpenseIntent.putExtra("claimID", claimID);
		startActivity(listClaimExpenseIntent);
		
		// Now that we have switched to the claim expense activity, we should finish this activity
		finish();
	}
	
	public void setFilterActionBar()
	{
		// A subtitle marks that a filter is applied; it is cleared otherwise.
		if (listFragment.getExpenseFilter().isFilterSet())
			mActionBar.setSubtitle(R.string.actionBarSubTitleFilterApplied);
		else
			mActionBar.setSubtitle(null);
	}

	@Override
	public void listLoadCompleted(ListView theList)
	{
		// Only interested in if the view fragment is showing
		if (viewFragment == null)
			return;
		
		ListAdapter adapter = theList.getAdapter();
		
		// If we have been asked to jump to an item then try and find it
		if (jumpToExpenseID != 0)
		{
			Log.d( TAG, "Jump to expense ID: " + jumpToExpenseID );
			int jumpLocation = -1;
			
			// Scans the whole adapter with no early exit, so if the ID appears more than once the
			// last matching position is used.
			for (int counter = 0; counter < adapter.getCount(); counter++)
			{
				if (adapter.getItemId(counter) == jumpToExpenseID)
					jumpLocation = counter;
			}
			
			// When the ID is not found, the pending jump is kept and the normal position logic
			// below runs instead.
			if (jumpLocation != -1)
			{
				theList.setSelection(jumpLocation);
				viewPosition = jumpLocation;
				viewFragment.showExpense( jumpToExpenseID,  null );
				listFragment.getListAdapter().setDisplayedItem(jumpToExpenseID);
				jumpToExpenseID = 0;
				
				viewFragmentContainer.setVisibility(View.VISIBLE);
				return;
			}
		}
		
		// If the list of exenses is empty hide the view fragment.
		if (adapter.getCount() == 0)
		{
			viewFragmentContainer.setVisibility(View.GONE);
			viewFragment.clearView();
			viewPosition = -1;
		}
		else
		{
			viewFragmentContainer.setVisibility(View.VISIBLE);
			
			// Out-of-range positions move to the last item: with 5 items, a stored position of 7
			// or -1 becomes 4.
			if (viewPosition == -1 || viewPosition >= adapter.getCount())
				viewPosition = adapter.getCount() - 1;
			
			android.util.Log.d(TAG, "Setting selection for view position: " + viewPosition );
			
			theList.setSelection(viewPosition);
			long expenseID = adapter.getItemId(viewPosition);
			viewFragment.showExpense( expenseID,  null );
			listFragment.getListAdapter().setDisplayedItem(expenseID);
		}
	}
}
