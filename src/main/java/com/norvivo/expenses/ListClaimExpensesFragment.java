/*
 * Lists the expenses of one claim and adds two actions to the shared expense list: deleting the
 * claim and moving expenses back to unclaimed. A single expense is moved from its context menu
 * after a confirmation dialog, by a direct database call. For a multi-selection, the action bar
 * either hands the whole claim to the host activity, when every row is checked, or runs a move
 * task through the host's undoable task fragment. The claim ID always comes from mExpenseFilter.
 * Each completed move restarts loader 0 so the list reloads.
 */
package com.norvivo.expenses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.norvivo.expenses.model.ClaimFilter;
import com.norvivo.expenses.model.ClaimedExpensesMoveUnclaimed;
import com.norvivo.expenses.model.ClaimedExpensesMoveUnclaimedUndo;
import com.norvivo.expenses.model.ExpenseClaimsDelete;
import com.norvivo.expenses.model.ExpensesDatabase;
import com.norvivo.expenses.model.FragmentManagedAsyncTaskImpl;
import com.norvivo.expenses.model.SelectedExpensesFilter;

/**
 * The host activity must implement ListActivity below, because every action casts getActivity() to
 * it.
 */
public class ListClaimExpensesFragment extends ListExpensesFragment {
    public static final String TAG = "ListClaimExpensesFragment";

    /**
     * Activity that hosts this fragment must implement this interface
     */
    public interface ListActivity extends ListExpensesFragment.ListActivity {
        /**
         * Called instead of a per-expense task when every row in the list is checked, so the
         * action applies to the claim as a whole.
         */
        void deleteClaimWithUndo(long claimID);
        void moveClaimUnclaimedWithUndo(long claimID);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // The menu is only inflated for adapter-view context info, which matches the only kind
        // onContextItemSelected acts on.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.claim_expense_context_menu, menu);
        }

    }

    @Override
    protected void setupCABHandling() {
        // The handler is not kept in a field, so anything that links it to the list must happen
        // when it is constructed.
        new MultiChoiceContextActionsHandler();
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenuInfo conMenuInfo = item.getMenuInfo();
        if (conMenuInfo != null && conMenuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterConMenuInfo = (AdapterView.AdapterContextMenuInfo) conMenuInfo;
            if (item.getItemId() == R.id.expense_context_menu_move_unclaimed) {
                // The adapter row id is passed as the id of the expense to move.
                moveExpenseUnclaimed(adapterConMenuInfo.id);
                return true;
            }
        }
        // Any other context item, or a menu info that is not from the adapter view, goes to the
        // shared expense list handling.
        return super.onContextItemSelected(item);
    }

    /**
     * Asks for confirmation and then deletes the claim through the host's undoable task fragment,
     * using a filter that holds only this claim ID.
     */
    public void deleteExpenseClaim(final long claimID) {
        //Build a dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_expense_claim_dialog_title);
        builder.setMessage(R.string.delete_expense_claim_dialog);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which)
            {
                // Both buttons share this listener, so the negative button only closes the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final ClaimFilter claimFilter = new ClaimFilter();
                    claimFilter.setClaimID(claimID);
                    ((ListActivity) getActivity()).getUndoableTaskFragment().startTask(new UndoableTask() {
                                                                                                         @Override
                                                                                                         public FragmentManagedAsyncTaskImpl getTask(Context context) {
                                                                                                             return new ExpenseClaimsDelete(getActivity(),false, claimFilter);
                                                                                                         }

                                                                                                         @Override
                                                                                                         public String getTaskMessage() {
                                                                                                             return getActivity().getString(R.string.delete_claims_progress_dialog_messages);
                                                                                                         }

                                                                                                         // The cast requires the host to be
                                                                                                         // ListClaimExpenseActivity, a stricter type than
                                                                                                         // ListActivity.
                                                                                                         @Override
                                                                                                         public void taskComplete(boolean isCancelled, Bundle result) {
                                                                                                             ((ListClaimExpenseActivity)getActivity()).deleteClaimComplete();
                                                                                                         }
                                                                                                     }
                    );
                }
            }
        };
        builder.setPositiveButton(R.string.delete_expense_dialog_confirm, onClickListener);
        builder.setNegativeButton(R.string.delete_expense_dialog_cancel, onClickListener);


        builder.show();
    }


    /**
     * Replaces the base action-bar menu with the claimed-expenses menu and handles its delete and
     * move items.
     */
    private class MultiChoiceContextActionsHandler extends ListExpensesFragment.MultiChoiceContextActionsHandler {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.cab_claimed_expenses_menu, menu);
            // Set the count of items selected in the action bar title
            setTitle(mode);

            return true;
        }


        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            if (item.getItemId() == R.id.CABDeleteExpenses) {
                // Compares the checked count with the row count; for example, 3 of 3 checked hands
                // the whole claim to the activity, while 2 of 3 drops through to the superclass
                // delete.
                if (mListView.getCheckedItemCount() == mListView.getCount()) {
                    // The user has selected all items in the list - we jump over to using the claim
                    // as the selection criteria and then get the claims delete fragment to handle
                    // this
                    Log.d(TAG, "Detected all claims being selected and being deleted - send to Claim List view to handle.");
                    ((ListActivity) getActivity()).deleteClaimWithUndo(mExpenseFilter.getClaimID());
                    // Returning here skips the superclass, so the selection is not also deleted
                    // row by row.
                    return true;
                }
            } else
            if (item.getItemId() == R.id.CABMoveExpensesToUnclaimed) {
                // Detect if the user has selected all the items in the list
                if (mListView.getCheckedItemCount() == mListView.getCount()) {
                    // The user has selected all items in the list - we jump over to using the claim
                    // as the selection criteria and then get the claims list to handle
                    // this
                    Log.d(TAG, "Detected all claims being selected and being moved to unclaimed - send to Claim List view to handle.");
                    ((ListActivity) getActivity()).moveClaimUnclaimedWithUndo(mExpenseFilter.getClaimID());
                    // As with delete, a full selection moves the whole claim instead of the
                    // individual expenses.
                    return true;
                }
                // The checked IDs are read here, before clearChoices further down empties the
                // selection.
                final SelectedExpensesFilter filter = new SelectedExpensesFilter(mListView.getCheckedItemIds());
                ((ListActivity) getActivity()).getUndoableTaskFragment().startTask(new UndoableTask() {
                    // Set in taskComplete and read by getUndoMessage, so the undo text matches the
                    // number of expenses actually moved.
                    private long mExpensesMoved;
                    @Override
                    public String getTaskMessage() {
                        String message = getActivity().getString(R.string.move_unclaimed_progress_dialog_messages);

                        return message;
                    }

                    @Override
                    public FragmentManagedAsyncTaskImpl getTask(Context context) {
                        return new ClaimedExpensesMoveUnclaimed(getActivity(), filter);
                    }

                    @Override
                    public String getUndoMessage() {
                        String undoMessage;

                        // Exactly one moved expense picks the singular message; zero or several
                        // pick the plural one.
                        if (mExpensesMoved == 1)
                            undoMessage = getActivity().getString(R.string.bulk_move_claimed_expense_to_unclaimed_undo_bar_message);
                        else
                            undoMessage = getActivity().getString(R.string.bulk_move_claims_unclaimed_undo_bar_message);

                        return undoMessage;
                    }

                    @Override
                    public FragmentManagedAsyncTaskImpl getUndoTask(Context context, Bundle bundle) {
                        // The undo task gets the move result bundle plus this claim ID, so it can
                        // return the expenses to this claim.
                        return new ClaimedExpensesMoveUnclaimedUndo(getActivity(), bundle, mExpenseFilter.getClaimID());
                    }

                    @Override
                    public void taskComplete(boolean isCancelled, Bundle result) {
                        // Initialise the loader to load data
                        getLoaderManager().restartLoader(0, null, ListClaimExpensesFragment.this);
                        // The move task's result holds the moved IDs under "data", and their count
                        // sets mExpensesMoved.
                        long[] ids = result.getLongArray("data");
                        mExpensesMoved = ids.length;
                        // The removal animation is prepared only when the task was not cancelled.
                        if (isCancelled == false) {
                            // The move of the expenses is complete, but to the user this looks like the claim has
                            // been removed from the claim expense list. Unless there is an undo being done
                            // where we would repeat the animatiion, we need to finish it off with a pre change
                            // animation so that the list does not look jumpy.
                            mListViewAnimator.preListRemoval();
                        }
                    }

                });
                // Finish the action mode.
                mListView.clearChoices();
                // The action mode is finished right after the task starts, without waiting for it
                // to complete.
                mode.finish();

                // Returning true stops the superclass from also handling the move item.
                return true;
            }


            /** We did not handle the call, so use superclass to deal with it **/
            return super.onActionItemClicked(mode, item);
        }
    }

    /**
     * Moves one expense after confirmation by calling the database directly from the dialog click,
     * not through the undoable task fragment, so no undo task is created.
     */
    private void moveExpenseUnclaimed(final long id) {
        //Build a dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.move_expense_unclaimed_message);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which)
            {
                // Only the positive button acts; the negative one closes the dialog without
                // changes.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Move the expense to the unclaimed claim ID
                    ExpensesDatabase.getDB(getActivity()).moveExpenseFromClaimToUnclaimed(id);
                    ((ListActivity)getActivity()).showToast(R.string.move_expense_unclaimed_toast_complete);
                    // Initialise the loader to load any other data that might have already been found
                    getLoaderManager().restartLoader(0, null, ListClaimExpensesFragment.this);
                }
            }

        };
        // Both buttons use the same listener, which checks which button was pressed.
        builder.setPositiveButton(R.string.move_expenses_confirmed, onClickListener);
        builder.setNegativeButton(R.string.move_expenses_cancel, onClickListener);

        // The dialog is built fresh on each call, so nothing about it is kept in the fragment.
        builder.show();
    }
}
