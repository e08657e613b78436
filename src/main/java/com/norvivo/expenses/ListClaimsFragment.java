/*
 * Shows the user's expense claims in a list that is filled by an AsyncClaimLoader under loader id
 * 0, using the fragment's current ClaimFilter. The loader is restarted on each resume and after
 * every change. A single claim is deleted or moved to unclaimed from a long-press context menu
 * once the user confirms in a dialog. Several checked claims are handled through a contextual
 * action bar instead, which runs the work through the host activity's UndoableTaskFragment so the
 * undo bar can reverse it. The host activity must implement the nested ListActivity interface,
 * because the fragment casts getActivity() to it to report selections, show toasts, reach the undo
 * bar and start tasks. ClaimListAdapter builds each row with one total per currency and an
 * optional mileage total.
 */
package com.norvivo.expenses;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvivo.expenses.model.AsyncClaimLoader;
import com.norvivo.expenses.model.ClaimFilter;
import com.norvivo.expenses.model.CurrencyUtils;
import com.norvivo.expenses.model.ExpenseAmount;
import com.norvivo.expenses.model.ExpenseClaim;
import com.norvivo.expenses.model.ExpenseClaimsDelete;
import com.norvivo.expenses.model.ExpenseClaimsDeleteUndo;
import com.norvivo.expenses.model.ExpenseClaimsMoveUnclaimed;
import com.norvivo.expenses.model.ExpenseClaimsMoveUnclaimedUndo;
import com.norvivo.expenses.model.ExpensesDatabase;
import com.norvivo.expenses.model.FragmentManagedAsyncTaskImpl;
import com.norvivo.expenses.model.SelectedClaimsFilter;
import com.norvivo.undobar.UndoBarController;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class ListClaimsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<ExpenseClaim>>
	{
	static final private String TAG = "ListClaimsFragment";
	/**
	 * Set true by onLoadFinished when the result is null or non-empty, and false when loading
	 * starts, on reset or on an empty result; deleteExpenseClaims reads it to show a toast instead
	 * of the confirmation dialog when nothing is listed.
	 */
	private boolean claimsShown = false;
	private ClaimListAdapter mListAdapter;
	private TextView mEmptyView;
	private TextViewImageLoader textViewImageLoader;
	/**
	 * Given to every loader on creation and on reset, so changing it only affects the list after
	 * the next restart of loader 0.
	 */
	private ClaimFilter mClaimFilter;
	private ListViewAnimator mListViewAnimator;
	private ListView mListView;
	/**
	 * Installed on the list only while the undo bar is visible, and removed when the bar hides.
	 */
	private UndoBarHideOnTouch mUndoBarHideOnTouchListener;
	
	/**
	 * Callbacks the host activity must provide; the fragment reaches them by casting
	 * getActivity(), so an activity that does not implement this fails with a ClassCastException
	 * at the first such call.
	 */
	public interface ListActivity
		{

		void listItemSelected(long id);

		void showToast(int messageID);

		void listItemsDeleted();
		
		/**
		 * Retrieves the Undo Controller for the Activity.
		 */
		public UndoBarController getUndoController();
		
		/**
		 * Retrieve the UndoableTask container for this activity.
		 */
		UndoableTaskFragment getUndoableTaskFragment();

		}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
		{
		super.onCreateView(inflater, container, savedInstanceState);
		// The fragment's own layout replaces the default view; the list and empty view use the
		// android.R.id ids so ListFragment can find them and show the empty view when the adapter
		// has no rows.
		final View rootView = inflater.inflate(R.layout.list_claim, container, false);
		mListView = (ListView)rootView.findViewById(android.R.id.list);
		
		mEmptyView = (TextView)rootView.findViewById(android.R.id.empty);
		
		// The loader is given the empty view's line height, for the images embedded in the HTML
		// empty message that onLoadFinished sets.
		textViewImageLoader = new TextViewImageLoader(getActivity(), mEmptyView.getLineHeight());
		
		/*
		 * Enable multiple selection on the list when the user goes into contextual action bar mode.
		 */
		new MultiChoiceContextActionsHandler();
				
		return rootView;
		}
	
	@Override
	public void onStop()
		{
		super.onStop();
		/*
		 * We no longer need our loader - so clean it up.
		 */
		getLoaderManager().destroyLoader(0);
		}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		// Created here so a filter exists before onResume's first load hands it to the loader.
		mClaimFilter = new ClaimFilter();
		}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
		{
		super.onActivityCreated(savedInstanceState);
		// The adapter starts with no claims and reports zero rows until the first load finishes.
		mListAdapter = new ClaimListAdapter(getActivity(), null);
		setListAdapter(mListAdapter);
		
		// The same animator gets preListRemoval from the undoable tasks and postListChange when
		// new results arrive.
		mListViewAnimator = ListViewAnimator.getInstance(getListView());
		
		UndoBarController undoBar = ((ListActivity)getActivity()).getUndoController();
		mUndoBarHideOnTouchListener = new UndoBarHideOnTouch();
		// Ties the touch listener to the undo bar: touching the list while the bar is shown
		// dismisses it, and when the bar hides the list goes back to normal touch handling.
		undoBar.addUndoVisibilityListener(new UndoBarController.UndoVisibilityListener()
			{
			@Override
			public void onUndoBarVisible(UndoBarController controller)
				{
				mListView.setOnTouchListener(mUndoBarHideOnTouchListener);
				}

			@Override
			public void onUndoBarHidden(UndoBarController controller)
				{
				mListView.setOnTouchListener(null);
				}
			});
		
		}
	
	@Override
	public void onResume()
		{
		super.onResume();
		// The context menu is registered only between onResume and onPause, matching the
		// fragment's visible period.
		registerForContextMenu(mListView);
		Log.i(TAG, "Restarting loader");
		// restartLoader rather than initLoader discards any earlier results and reloads with
		// whatever filter is current now.
		getLoaderManager().restartLoader(0, null, this);
		}
	
	@Override
	public void onPause()
		{
		super.onPause();
		unregisterForContextMenu(mListView);
		}
	
	

	/**
	 * LoaderManager callbacks.
	 * 
	 */
	
	@Override
	public Loader<List<ExpenseClaim>> onCreateLoader(int loaderId, Bundle args)
		{
		// Cleared until the new loader delivers a non-empty result.
		claimsShown = false;
		AsyncClaimLoader loader = new AsyncClaimLoader(getActivity());
		setupLoader(loader);
		return loader;
		}

	@Override
	public void onLoadFinished(Loader<List<ExpenseClaim>> loader, List<ExpenseClaim> claims)
		{
		// Only an empty list takes the else branch; there the message depends on the filter, so a
		// filtered search with no matches reads differently from having no claims at all.
		if (claims == null || claims.size() > 0)
			{
			mListAdapter.setClaims(claims);
			mListViewAnimator.postListChange();
			claimsShown = true;
			} else
			{
			mListAdapter.setClaims(claims);
			if (mClaimFilter.isFilterSet())
				{
				mEmptyView.setText(R.string.list_claims_no_claims_found_filter);
				} else
				{
				String emptyClaims = getActivity().getString(R.string.list_claims_no_claims_found);
				// The unfiltered message is HTML, and textViewImageLoader supplies the images its
				// img tags name.
				mEmptyView.setText(Html.fromHtml(emptyClaims, textViewImageLoader, null));
				}
			claimsShown = false;
			}		
		}

	@Override
	public void onLoaderReset(Loader<List<ExpenseClaim>> loader)
		{
		// The adapter drops the loader's list, and the filter is applied again so a reused loader
		// still loads with the current filter.
		mListAdapter.setClaims(null);
		claimsShown = false;
		setupLoader((AsyncClaimLoader)loader);			
		}

	private void setupLoader(AsyncClaimLoader loader)
		{
		loader.setFilter(mClaimFilter);			
		}
	
	/**
	 * Controller methods.
	 */

	public void onListItemClick(ListView l, View v, int position, long id)
		{
		super.onListItemClick(l, v, position, id);
		((ListActivity)getActivity()).listItemSelected(id);
		}

	
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
		{
		super.onCreateContextMenu(menu, v, menuInfo);
		// Is this a claim?
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo == true)
			{
			// Get us an inflater
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.claim_context_menu, menu);		
			}
		}
	
	
	public boolean onContextItemSelected(MenuItem menuItem)
		{
		boolean ret = false;
		final ContextMenu.ContextMenuInfo menuInfo = menuItem.getMenuInfo();
		// The id in AdapterContextMenuInfo is the adapter's getItemId for the pressed row, which
		// is the claim's id.
		if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo == true)
			{
			ret = true;
			// Context menu item.
			AdapterView.AdapterContextMenuInfo adpMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
			int menuItemID = menuItem.getItemId();
			if (menuItemID == R.id.ClaimMoveUnclaimed)
				{
				moveClaimToUnclaimed(adpMenuInfo.id);
				} else if (menuItemID == R.id.ClaimDelete)
				{
				deleteClaim(adpMenuInfo.id);
				} else if (menuItemID == R.id.ClaimCancelContextMenu)
				{
				} else
				{
				// Items this menu does not define are left to the default handling.
				ret = super.onContextItemSelected(menuItem);
				}
			} else
			{
			ret = super.onContextItemSelected(menuItem);
			}
		return ret;
		}
	
	protected void moveClaimToUnclaimed(final long claimID)
		{
		// One listener serves both buttons and acts only on BUTTON_POSITIVE, so Cancel simply
		// dismisses the dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.move_expenses_unclaimed_title);
		alert.setMessage(R.string.move_expenses_unclaimed_message);
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int which)
				{
				if (which == DialogInterface.BUTTON_POSITIVE)
					{
					// A filter holding just this claim's id limits the move to the pressed claim.
					final ClaimFilter claimFilter = new ClaimFilter();
					claimFilter.setClaimID(claimID);
					
					UndoableTaskFragment fragment = ((ListActivity)getActivity()).getUndoableTaskFragment();
					fragment.startTask(new UndoableTask()
						{

						@Override
						public FragmentManagedAsyncTaskImpl getTask(Context context)
							{
							// Passes false where moveClaimsToUnclaimedWithUndo passes true, and
							// this task overrides no undo methods.
							return new ExpenseClaimsMoveUnclaimed(getActivity(), claimFilter, false);
							}

						@Override
						public String getTaskMessage()
							{
							return getActivity().getString(R.string.move_unclaimed_progress_dialog_messages);
							}

						@Override
						public void taskComplete(boolean result, Bundle returnData)
							{
							// Reloads the list once the task finishes so the moved claim's row
							// reflects the change.
							getLoaderManager().restartLoader(0, null, ListClaimsFragment.this);
							}
						});
					return;
					}
				
				}
			};
				
		alert.setPositiveButton(R.string.move_expenses_confirmed, listener);
		alert.setNegativeButton(R.string.move_expenses_cancel, listener);
		alert.show();

		}
	
	private void deleteClaim(final long id)
		{

        // Same confirmation flow as moveClaimToUnclaimed: only the positive button starts the
        // task.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.delete_expense_claim_dialog_title);
        alert.setMessage(R.string.delete_expense_claim_dialog);
        
        DialogInterface.OnClickListener dl = new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int which)
				{
                if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                    final ClaimFilter claimFilter = new ClaimFilter();
                    claimFilter.setClaimID(id);
                    
                    UndoableTaskFragment fragment = ((ListActivity)getActivity()).getUndoableTaskFragment();
                    fragment.startTask(new UndoableTask()
						{

						@Override
						public FragmentManagedAsyncTaskImpl getTask(Context context)
							{
							// Passes false where deleteClaimsWithUndo passes true, and no undo or
							// commit task is overridden here.
							return new ExpenseClaimsDelete(getActivity(), false, claimFilter);
							}

						@Override
						public String getTaskMessage()
							{
							return getActivity().getString(R.string.delete_claims_progress_dialog_messages);
							}

						@Override
						public void taskComplete(boolean result, Bundle returnData)
							{
	                        /*
	                         * Restart the loader - hopefully we'll have fewer claims to
	                         * deal with :-)
	                         */
	                        getLoaderManager().restartLoader(0, null, ListClaimsFragment.this);
							}
						});
                    }
				}
        	};
        alert.setPositiveButton(R.string.delete_expense_dialog_confirm, dl);
        alert.setNegativeButton(R.string.delete_expense_dialog_cancel, dl);
        alert.show();                
		}
	
	/**
	 * Replaces the filter without reloading; it takes effect on the next restart of loader 0, such
	 * as the one in onResume.
	 */
	public void setClaimFilterNoReload(ClaimFilter filter)
		{
        mClaimFilter = filter;	
		}

    /**
     * Replaces the filter and reloads at once, so the list shows only matching claims.
     */
    public void setClaimFilter(ClaimFilter filter)
    	{
        mClaimFilter = filter;
        getLoaderManager().restartLoader(0, null, this);
    	}

    public ClaimFilter getClaimFilter()
    	{
    	return mClaimFilter;
    	}

    public boolean areClaimsShown()
    	{
    	// Reflects the most recent load result, not the current adapter contents.
    	return claimsShown;
    	}

    public void deleteExpenseClaims()
		{
        ListActivity listActivity = (ListActivity)getActivity();
        // Uses the last load result; if nothing was listed, a toast explains why, worded
        // differently when a filter is active.
        if (claimsShown == false)
            {
            // No expenses to delete!
            if (mClaimFilter.isFilterSet() == true)
            	{
                listActivity.showToast(R.string.toast_no_claims_to_delete_filtered);
            	} else
                {
                listActivity.showToast(R.string.toast_no_claims_to_delete);
                }
            return;
            }
        
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.delete_multiple_expense_claims_dialog_title);
        // The dialog says whether the delete covers the filtered claims or every claim.
        if (mClaimFilter.isFilterSet() == true)
        	{
            alert.setMessage(R.string.delete_multiple_expense_claims_dialog_filter);
        	} else
            {
            alert.setMessage(R.string.delete_multiple_expense_claims_dialog_no_filter);
            }
        
        DialogInterface.OnClickListener dl = new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int which)
				{
                if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                    UndoableTaskFragment fragment = ((ListActivity)getActivity()).getUndoableTaskFragment();
                    fragment.startTask(new UndoableTask()
						{

						@Override
						public FragmentManagedAsyncTaskImpl getTask(Context context)
							{
		                    // mClaimFilter is read when the task is created, so the claims deleted
		                    // are those matching the filter in force at that moment.
		                    return new ExpenseClaimsDelete(getActivity(), false, mClaimFilter);
							}

						@Override
						public String getTaskMessage()
							{
							return getActivity().getString(R.string.delete_claims_progress_dialog_messages);
							}

						@Override
						public void taskComplete(boolean result, Bundle returnData)
							{
	                        /*
	                         * Remove any existing claim filter.
	                         */
		                    mClaimFilter.clear();
	                        getLoaderManager().restartLoader(0, null, ListClaimsFragment.this);
		                    ((ListActivity)getActivity()).listItemsDeleted();
							}
						});
                    }
				}
        	};
        alert.setPositiveButton(R.string.delete_expense_dialog_confirm, dl);
        alert.setNegativeButton(R.string.delete_expense_dialog_cancel, dl);
        alert.show();        
		}
    
    /**
     * Drives the contextual action bar for multi-select; its constructor switches the list into
     * modal multiple choice and registers itself as the listener.
     */
    class MultiChoiceContextActionsHandler implements AbsListView.MultiChoiceModeListener
    	{
    	/**
    	 * Template filled by TextUtils.expandTemplate with the checked count; for 4 checked claims
    	 * the ^1 placeholder becomes "4".
    	 */
    	String itemsSelectedTemplate;
    	
    	public MultiChoiceContextActionsHandler()
    		{
            Log.d(TAG, "Enabling multiple selection on list view for context action bar.");
            // In CHOICE_MODE_MULTIPLE_MODAL a long press checks a row and starts the action mode
            // handled below.
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            mListView.setMultiChoiceModeListener(this);
    		// Read once here, which needs an attached activity; the handler is built from
    		// onCreateView.
    		itemsSelectedTemplate = getActivity().getString(R.string.CABClaimsSelected);
    		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.cab_claims_menu, menu);
			// Setting the title on creation shows the count for the row whose long press started
			// the mode.
			setTitle(mode);
			return true;
			}

		@Override
		public void onDestroyActionMode(ActionMode mode)
			{
			// Do nothing.
			}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
			// Do nothing - simple enough for no preparation to be needed.
			return false;
			}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
			boolean actionTaken = false;
			int menuItemID = item.getItemId();
			if (menuItemID == R.id.CABDeleteClaims)
				{
                // getCheckedItemIds returns ids only because the adapter reports stable ids; these
                // are claim ids.
                SelectedClaimsFilter selectedClaims = new SelectedClaimsFilter(mListView.getCheckedItemIds());
                deleteClaimsWithUndo(selectedClaims, false);
                // Choices are cleared before finishing the mode so no rows stay checked after the
                // task starts.
                mListView.clearChoices();
                mode.finish();
                actionTaken = true;
				} else if (menuItemID == R.id.CABMoveClaimToUnclaimed)
                {
                SelectedClaimsFilter selectedClaims = new SelectedClaimsFilter(mListView.getCheckedItemIds());
                moveClaimsToUnclaimedWithUndo(selectedClaims, false);
                mListView.clearChoices();
                mode.finish();
                actionTaken = true;
				}
			// False for items this handler does not know, leaving them unconsumed.
			return actionTaken;
			}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
			{
			setTitle(mode);
			}
		
		private void setTitle(ActionMode mode)
			{
            // Title rules: 0 checked gives an empty title, 1 the singular string, and 2 or more
            // the template with the count, e.g. "3".
            int numClaims = mListView.getCheckedItemCount();
            if (numClaims == 0)
	            {
	            mode.setTitle("");
	            } else if (numClaims == 1)
        		{
            	mode.setTitle(R.string.CABClaimSelected);
        		} else if (numClaims > 1)
            	{
            	mode.setTitle(
            			TextUtils.expandTemplate(itemsSelectedTemplate, Integer.toString(numClaims)));
            	}			
			}
    	}
    
    /**
     * Delete the given claims, and any associated expenses, providing an
     * undo option.
     * @param filter
     * @param driveFromIntent
     */
    public void deleteClaimsWithUndo(final SelectedClaimsFilter filter, boolean driveFromIntent)
    	{
        
        // Runs in stages: getTask passes true with the selected ids; the undo bundle carries them
        // under "data"; getCommitTask rebuilds a filter from those ids with deleted flag "D" and
        // deletes with false when the bar hides; getUndoTask hands the same ids to
        // ExpenseClaimsDeleteUndo.
        UndoableTaskFragment fragment = ((ListActivity)getActivity()).getUndoableTaskFragment();
        fragment.startTask(new UndoableTask()
			{
        	// Picks the singular or plural undo message and is set from the number of ids in
        	// taskComplete.
        	private int claimsDeleted;
        	
			@Override
			public FragmentManagedAsyncTaskImpl getTask(Context context)
				{
				return new ExpenseClaimsDelete(getActivity(), true, filter);
				}

			@Override
			public String getTaskMessage()
				{
				return getActivity().getString(R.string.delete_claims_progress_dialog_messages);
				}

			@Override
			public String getUndoMessage()
				{
				// Exactly one claim uses the singular wording; any other count, including 0, uses
				// the plural one.
				if (claimsDeleted == 1)
					{
					return getActivity().getString(R.string.bulk_delete_claim_undo_bar_message);
					} else
					{
					return getActivity().getString(R.string.bulk_delete_claims_undo_bar_message);
					}
				}

			@Override
			public FragmentManagedAsyncTaskImpl getCommitTask(Context context, Bundle undoData)
				{
		        Log.d(TAG, "UndoBar hidden - deleting claims & expense receipts.");
		        // The ids come from the undo bundle rather than the original filter, so the commit
		        // acts on what the first task recorded.
		        SelectedClaimsFilter claimFilter = new SelectedClaimsFilter(undoData.getLongArray("data"));
                claimFilter.setDeletedFlag("D");
		        return new ExpenseClaimsDelete(getActivity(), false, claimFilter);
				}

			@Override
			public FragmentManagedAsyncTaskImpl getUndoTask(Context context, Bundle undoData)
				{
		        SelectedClaimsFilter claimFilter = new SelectedClaimsFilter(undoData.getLongArray("data"));
				return new ExpenseClaimsDeleteUndo(getActivity(), claimFilter);
				}

			@Override
			public void taskComplete(boolean result, Bundle undoData)
				{
                /*
                 * Restart the loader - hopefully we'll have fewer claims to
                 * deal with :-)
                 */
                getLoaderManager().restartLoader(0, null, ListClaimsFragment.this);

                if (result == true)
		            {
					} else
		            {
		            // On a false result the animator is primed for rows leaving the list, and the
		            // id count is stored, e.g. 3 ids select the plural undo message.
		            mListViewAnimator.preListRemoval();
		            claimsDeleted = undoData.getLongArray("data").length;
		            }				
				}
			});    	
    	}
    
    /**
     * Move the given claims to being un-claimed, with the option to undo.
     * @param filter
     * @param driveFromIntent
     */
    public void moveClaimsToUnclaimedWithUndo(final SelectedClaimsFilter filter, final boolean driveFromIntent)
    	{
        
        // Same staged pattern as deleteClaimsWithUndo, but the undo bundle keys the ids as
        // "claimIDs" and the undo task receives the whole bundle.
        UndoableTaskFragment fragment = ((ListActivity)getActivity()).getUndoableTaskFragment();
        fragment.startTask(new UndoableTask()
			{
			@Override
			public FragmentManagedAsyncTaskImpl getTask(Context context)
				{
				return new ExpenseClaimsMoveUnclaimed(getActivity(), filter, true);
				}


			@Override
			public String getTaskMessage()
				{
				return getActivity().getString(R.string.move_unclaimed_progress_dialog_messages);
				}

			@Override
			public String getUndoMessage()
				{
				return getActivity().getString(R.string.bulk_move_claims_unclaimed_undo_bar_message);
				}

			@Override
			public FragmentManagedAsyncTaskImpl getCommitTask(Context context, Bundle undoData)
				{
		        /*
		         * This means that the user has not undone the change - 
		         * so remove the temporary claims.
		         */
		        Log.d(TAG, "UndoBar hidden - deleting claims records");
		        // The commit runs when the undo bar hides without an undo, and limits the delete
		        // to the recorded claim ids carrying deleted flag "D".
		        ClaimFilter claimFilter = new SelectedClaimsFilter(undoData.getLongArray("claimIDs"));
		        /*
		         * Need to remove newly marked unclaimed entries marked for deletion.
		         */
		        claimFilter.setDeletedFlag("D");
		        ExpenseClaimsDelete deleteTask = new ExpenseClaimsDelete(getActivity(), false, claimFilter);
		        Log.d(TAG, "Deleting claims for: "+claimFilter.toString());
				return deleteTask;
				}

			@Override
			public FragmentManagedAsyncTaskImpl getUndoTask(Context context, Bundle undoData)
				{
				/*
				 * Undo Task
				 */
				return new ExpenseClaimsMoveUnclaimedUndo(getActivity(), undoData);	
				}

			@Override
			public void taskComplete(boolean result, Bundle undoData)
				{
                /*
                 * Restart the loader - hopefully we'll have fewer claims to
                 * deal with :-)
                 */
                getLoaderManager().restartLoader(0, null, ListClaimsFragment.this);

                int numberOfClaims = undoData.getLongArray("claimIDs").length;
                if (driveFromIntent == true)
                	{
                    if (result == false)
	                    {
	                    // A false result primes the animator for rows leaving the list.
	                    mListViewAnimator.preListRemoval();
	                    }
                	} else
                    {
                    if (result == false)
	                    {
	                    mListViewAnimator.preListRemoval();
	                    }
                    }

				}
			});    	
    	
    	}
    
    /**
     * Dismisses the undo bar on any touch of the list; returning false leaves the touch unconsumed
     * so scrolling and row clicks still work.
     */
    class UndoBarHideOnTouch implements View.OnTouchListener
		{

		@Override
		public boolean onTouch(View v, MotionEvent event)
			{
			((ListActivity)getActivity()).getUndoController().hideUndoBar(false);
	        return false;			
			}
		}

    /**
     * Adapter over the loaded claims; a null list is treated as empty, and row ids are claim ids,
     * which the multi-select action bar depends on.
     */
    public class ClaimListAdapter extends BaseAdapter
    	{
    	private List<ExpenseClaim> claims;
    	private DateFormat dateFormatter;
    	
    	public ClaimListAdapter(Context context, List<ExpenseClaim> claims)
    		{
    		// The date format follows the device's user date settings, so rows match the system's
    		// date style.
    		dateFormatter = android.text.format.DateFormat.getDateFormat(context);
    		this.claims = claims;
    		}
    	
    	public void setClaims(List<ExpenseClaim> claims)
    		{
    		this.claims = claims;
    		// A new list notifies a change; null marks the data invalid so the list drops its
    		// rows.
    		if (claims != null) notifyDataSetChanged(); else notifyDataSetInvalidated();
    		}
    	
		@Override
		public int getCount()
			{
			return (claims == null) ? 0 : claims.size();
			}

		@Override
		public Object getItem(int position)
			{
			return (claims == null) ? null : claims.get(position);
			}

		@Override
		public long getItemId(int position)
			{
			return (claims == null) ? 0 : claims.get(position).id;
			}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
			{
            View rowView;

            // A recycled view is reused only when its root is the claim row container, so views
            // from other layouts are never filled in here.
            if (convertView == null || convertView.getId() != R.id.OverallClaimContainer)
            	{
                // One of these not passed, so create a new view.
                LayoutInflater inflater = getActivity().getLayoutInflater();
                rowView = inflater.inflate(R.layout.claim_list_entry, parent, false);
            	} else
                {
            	rowView = convertView;
                }
            
            ExpenseClaim currentClaim = (ExpenseClaim)getItem(position);
        	/*
        	 * Match up the number of currency total views to the number required.
        	 */
        	LinearLayout containerTotalView = (LinearLayout)rowView.findViewById(R.id.ClaimTotalContainerView);
        	// Makes the number of total views equal the number of currency totals: e.g. 3 views
        	// and 1 total removes 2 from the front, while 1 view and 3 totals inflates 2 attached
        	// to the container; each loop pass rereads the child count.
        	int numToAdd = currentClaim.totals.size();
        	int numCurrent = containerTotalView.getChildCount();
        	if (numCurrent > numToAdd)
        		{
        		while (numCurrent > numToAdd)
        			{
        			containerTotalView.removeViewAt(0);
        			numCurrent = containerTotalView.getChildCount();
        			}        		
        		} else if (numCurrent < numToAdd)
            		{
        			while (numCurrent < numToAdd)
            			{
        				getActivity().getLayoutInflater().inflate(R.layout.claim_total_layout, containerTotalView, true);
            			numCurrent = containerTotalView.getChildCount();
            			}
            		}
        	/*
        	 * Update the claim date and status.
        	 */
            TextView dateTextView = ((TextView)rowView.findViewById(R.id.claimDateTextView));
            TextView statusTextView = ((TextView)rowView.findViewById(R.id.claimStatusTextView));
            // exportDate is used as milliseconds for java.util.Date.
            dateTextView.setText(dateFormatter.format(new Date(currentClaim.exportDate)));
            statusTextView.setText(currentClaim.getStatus());
            
            /*
             * Claim Label.
             */
            TextView labelTextView = ((TextView)rowView.findViewById(R.id.claimLabelTextView));
            // Visibility is set both ways because a recycled row may come from a claim with the
            // other state; GONE collapses the label's space.
            if (currentClaim.claimLabel != null)
            	{
                labelTextView.setVisibility(View.VISIBLE);
                labelTextView.setText(currentClaim.claimLabel);
            	} else
                {
                labelTextView.setVisibility(View.GONE);
                }
            
        	/*
        	 * Insert the totals.
        	 */
        	
        	for (int currentView = 0; currentView < numToAdd; currentView++)
        		{
        		// Child i shows totals[i]: the currency name found by its currency code in
        		// CurrencyUtils.currencyCodeToName, and the amount from getAmount.
        		View totalEntry = containerTotalView.getChildAt(currentView);
        		ExpenseAmount amount = currentClaim.totals.get(currentView);
        		((TextView)totalEntry.findViewById(R.id.currencyNameTextView)).setText(amount.toString());
        		((TextView)totalEntry.findViewById(R.id.currencyNameTextView)).setText(CurrencyUtils.currencyCodeToName.get(amount.currency.getCurrencyCode()));
        		((TextView)totalEntry.findViewById(R.id.expenseTotalAmountTextView)).setText(amount.getAmount());
        		}
        	
        	/*
        	 * Insert or remove the mileage entry if appropriate.
        	 */
        	LinearLayout totalMileage = (LinearLayout)rowView.findViewById(R.id.claimTotalMileageContainer);
        	// Only a positive mileage total shows the row, formatted through
        	// ExpensesDatabase.ParseDBNumberToAmount; zero or less hides it, again set both ways
        	// for recycled rows.
        	if (currentClaim.mileageTotal > 0)
        		{
        		totalMileage.setVisibility(View.VISIBLE);
        		((TextView)totalMileage.findViewById(R.id.totalMileageTextView)).setText(ExpensesDatabase.ParseDBNumberToAmount(currentClaim.mileageTotal));
        		} else
        		{
        		totalMileage.setVisibility(View.GONE);
        		}
        	
            return rowView;
			}
    	@Override
    	public boolean hasStableIds()
    		{
    		// Ids are claim ids, which lets the list's getCheckedItemIds report the selection in
    		// the action bar.
    		return true;
    		}    	
    	}
	}
