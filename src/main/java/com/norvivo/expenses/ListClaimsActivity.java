package com.norvivo.expenses;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.norvivo.expenses.model.CategoryUtils;
import com.norvivo.expenses.model.ClaimFilter;
import com.norvivo.expenses.model.ExpensesDatabase;
import com.norvivo.expenses.model.PaymentTypeUtils;
import com.norvivo.expenses.model.SelectedClaimsFilter;
import com.norvivo.undobar.UndoBarController;

/**
 * Shows a list of the claims that have been created.  When the user
 * selects a claim we forward them to see the "claim" receipts for that
 * claim.
 *
 * This activity delegates nearly everything to the ListClaimsFragment
 */
public class ListClaimsActivity extends FragmentActivity implements ListClaimsFragment.ListActivity, ClaimFilterActivity, UndoBarController.UndoListener, UndoableTaskFragment.UndoActivity
{
    public static final String TAG = "ListExpenseActivity";

    private ListClaimsFragment listFragment;
    private ExpensesDatabase expensesDB;
    private ClaimFilterManager filterManager;
    private ActionBar mActionBar;

    private Toast mToast;

    private CategoriesEditor mCategoriesEditor;
    private PaymentTypesEditor mPaymentTypesEditor;
    private int FILTER_ACTION_INDEX = 0;
    private boolean mFilterActionCreated = false;
    private UndoBarController mUndoBarController;

    /** Request Codes for Callbacks **/
    private final static int DELETE_CLAIM_STORAGE_PERM_REQUEST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create a toast and keep a reference to it
        mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);

        // Set window pixel format
        getWindow().setFormat(PixelFormat.RGBA_8888);

        // Set the layout from the resource file for generating this activity view
        setContentView(R.layout.list_claims_activity_layout);

        listFragment = (ListClaimsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.listClaimsFragment);

        // The theme must supply an action bar. getActionBar returns null otherwise, and the next
        // line throws.
        mActionBar = getActionBar();

        // Set title
        mActionBar.setTitle(R.string.actionBarTitleExpenseClaims);
        // Show home as up so it can be used to return to the dashboard
        mActionBar.setDisplayHomeAsUpEnabled(true);

        /**
         * If we have been opened with an intent to delete a claim or to move one to
         * unclaimed then the saved filter is not restored.
         */
        boolean deleteClaimFromIntent = false;
        Intent intent = getIntent();

        if (intent.hasExtra("deleteClaimID") ||
            intent.hasExtra("moveUnclaimedClaimID")) {
            deleteClaimFromIntent = true;
        }

        // The filter comes back from the "claimFilter" bundle written in onSaveInstanceState. It
        // is set without a reload because the fragment has not loaded yet.
        if (!deleteClaimFromIntent && savedInstanceState != null) {
            ClaimFilter filter = new ClaimFilter(savedInstanceState.getBundle("claimFilter"));
            listFragment.setClaimFilterNoReload(filter);
        }

        // Setup the Filter manager
        filterManager = new ClaimFilterManager(this);
        // Set the filter actions back to whatever the fragment is using -
        // at this point in time it should either be no filter or what it has been
        // restored to
        setFilterActionBar();

        // Get hold of the undobar controller
        Log.d(TAG, "Undo bar view: " + findViewById(R.id.undobar).toString());
        mUndoBarController = UndoBarController.getController(findViewById(R.id.undobar), this);

        // Find the background undoable stuff...
        mUndoableTaskFragment = UndoableTaskFragment.createOrRetrieveUndoableAsyncTaskFragment(this,UNDOABLE_TASK_FRAGMENT_TAG);

    }

    protected Intent getDashboardIntent() {
        return new Intent(this, DashboardActivity.class);
    }

    /**
     * Creates the options menu for the activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.claims_list_activity_menu, menu);
        return true;
    }

    /**
     * Called when the user clicks an option on the menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Hide the undo bar on any menu selection - in particular we don't want
        // the undo bar to be hanging around when we go to edit the categories or
        // payment types lists
        mUndoBarController.hideUndoBar(false);

        if (id == R.id.editCategoriesMenu) {
            // Edit the categories
            mCategoriesEditor = new CategoriesEditor(this, new CategoryUtils(this), null);
            return true;
        } else
        if (id == R.id.editPaymentTypesMenu) {
            startEditPaymentTypes();
            return true;
        }
        else if (id == android.R.id.home)
        {
            Intent dashboardIntent = getDashboardIntent();
            /* Use these flags to ensure that the dashboard is linked correctly into the activity
             stack */
            dashboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(dashboardIntent);
            finish();
            return true;
        }
        else if (id == R.id.actionBarDeleteAllClaims) {
            // Deleting all claims needs storage write permission. Without it the delete waits for
            // onRequestPermissionsResult and only runs there if access is granted.
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // If we don't have the permission then we should ask for it
                Log.d(TAG, "No Storage permission found - asking for it.");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        DELETE_CLAIM_STORAGE_PERM_REQUEST);
            } else {
                listFragment.deleteExpenseClaims();
            }

            return true;

        }
        else if (id == R.id.actionBarFilterClaims) {
            // With a filter set, the dialog opens even when no claims are shown so the filter can
            // be cleared. The toast appears only when there is no filter and no claims.
            if (listFragment.getClaimFilter().isFilterSet() != true && listFragment.areClaimsShown() == false) {
                showToast(R.string.toast_no_claims_to_filter);
            } else {
                filterManager.showFilterDialog(listFragment.getClaimFilter());
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link android.support.v4.app.ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link android.support.v4.app.ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {PackageManager#PERMISSION_GRANTED}
     *                     or {PackageManager#PERMISSION_DENIED}. Never null.
     * @see android.support.v4.app.ActivityCompat#requestPermissions(android.app.Activity, String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case DELETE_CLAIM_STORAGE_PERM_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0) {
                    return;
                }
                else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    return;
                } else {
                    listFragment.deleteExpenseClaims();
                }
                return;
            }
        }
        return;
    }


    protected void startEditPaymentTypes() {
        mPaymentTypesEditor = new PaymentTypesEditor(ListClaimsActivity.this, new PaymentTypeUtils(ListClaimsActivity.this),null);
    }

    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        // If both extras are present, only the delete runs. The single ID is wrapped in a
        // one-element array for the filter.
        if (intent.hasExtra("deleteClaimID")) {
            long[] claimIds = {intent.getLongExtra("deleteClaimID", 0)};
            SelectedClaimsFilter filter = new SelectedClaimsFilter(claimIds);
            listFragment.deleteClaimsWithUndo(filter, true);
        }
        else if (intent.hasExtra("moveUnclaimedClaimID")) {
            long[] claimIds = {intent.getLongExtra("moveUnclaimedClaimID", 0)};
            SelectedClaimsFilter filter = new SelectedClaimsFilter(claimIds);
            listFragment.moveClaimsToUnclaimedWithUndo(filter, true);
        }
        // The extras are consumed, so coming back to this screen does not run the task again.
        intent.removeExtra("deleteClaimID");
        intent.removeExtra("moveUnclaimedClaimID");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The filter is saved under "claimFilter" so onCreate can restore it, unless the intent
        // asks for a delete or move.
        outState.putBundle("claimFilter", listFragment.getClaimFilter().getBundle());
        mUndoBarController.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // The controller was created in onCreate, which runs before this, so its state can be
        // restored here.
        mUndoBarController.onRestoreInstanceState(state);
    }

    /*****************************************
     ** Implementation of ListActivity class *
     ****************************************/

    public void listItemSelected(long claimID) {
        Intent listClaimExpensesIntent = getListClaimExpensesIntent();
        // The receiving activity reads the claim under the "claimID" extra.
        listClaimExpensesIntent.putExtra("claimID", claimID);
        startActivity(listClaimExpensesIntent);
    }

    protected Intent getListClaimExpensesIntent() {
        return new Intent(this, ListClaimExpenseActivity.class);
    }

    public void setClaimFilter(ClaimFilter filter) {
        listFragment.setClaimFilter(filter);
        setFilterActionBar();
    }


    @Override
    public void listItemsDeleted() {
        // A delete can change whether the filter still applies, so the subtitle is recomputed.
        setFilterActionBar();
    }

    /*****************************************
     ** Implementation of ClaimFilterActivity *
     ****************************************/

    public void setFilterActionBar() {
        // The subtitle is the only sign that a filter is active. It is cleared with null when
        // there is none.
        if (listFragment.getClaimFilter().isFilterSet()) {
            mActionBar.setSubtitle(R.string.actionBarSubTitleFilterApplied);
        } else {
            mActionBar.setSubtitle(null);
        }
    }

    public void showToast(int resourceID) {
        mToast.setText(resourceID);
        mToast.setDuration(Toast.LENGTH_LONG);
        mToast.show();
    }



    /*****************************************
     ** Implementation of UndoActivity *
     ****************************************/
    private static final String UNDOABLE_TASK_FRAGMENT_TAG = "ACTIVITY_UNDOABLE_TASK_FRAGMENT";
    private UndoableTaskFragment mUndoableTaskFragment;

    @Override
    public UndoBarController getUndoController() {
        return mUndoBarController;
    }

    @Override
    public void onUndo(Bundle token) {

    }

    @Override
    public UndoableTaskFragment getUndoableTaskFragment() {
        return mUndoableTaskFragment;
    }
}
