package com.norvivo.expenses;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvivo.expenses.model.AmountUtils;
import com.norvivo.expenses.model.AsyncQueryLoader;
import com.norvivo.expenses.model.BulkDuplicateExpenses;
import com.norvivo.expenses.model.BulkDuplicateExpensesUndo;
import com.norvivo.expenses.model.CategoryUtils;
import com.norvivo.expenses.model.CurrencyUtils;
import com.norvivo.expenses.model.ExpenseFilter;
import com.norvivo.expenses.model.ExpensesDatabase;
import com.norvivo.expenses.model.ExpensesDelete;
import com.norvivo.expenses.model.ExpensesDeleteUndo;
import com.norvivo.expenses.model.ExpensesExport;
import com.norvivo.expenses.model.ExpensesMoveToClaim;
import com.norvivo.expenses.model.FragmentManagedAsyncTaskImpl;
import com.norvivo.expenses.model.PaymentTypeUtils;
import com.norvivo.expenses.model.SelectedExpensesFilter;
import com.norvivo.expenses.model.UnclaimedExpensesFilter;
import com.norvivo.undobar.UndoBarController;

import java.text.DateFormat;
import java.util.Currency;
import java.util.Date;

/**
 * Fragment used to show the list of expenses using a ListView components.
 * The list fragment handles the loading of the expenses via a loader and sets up
 * the contextual action bar, but expects ListActivity to handle user notifications
 * and the navigation to other screens.
 */
public class ListExpensesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * The position of each column here is relied on elsewhere: bindView reads columns 0 to 7 by
	 * index, and the click and duplicate handlers read column 6 as the expense type. Reordering or
	 * inserting a column changes what those reads return.
	 */
	protected String[] LIST_COLUMNS ={"_id","incurred_date","description","currency","amount","image","expense_type","mileage_distance"};
	/**
	 * Newest date first. The _id tie-break keeps expenses with the same date in a fixed order,
	 * newest row first, so rows do not shuffle between reloads.
	 */
	protected String LIST_ORDER="incurred_date DESC,_id DESC";
	
	private static final String TAG = "ListExpensesFragment";
	
	// The adapter supplying the expenses to the list widget.
	ExpenseListAdapter mListAdapter;
	public CategoryUtils mCatUtils;
	protected ListView mListView;
	PaymentTypeUtils mPaymentUtils;
	ExpensesDatabase expensesDB;
	
	ExpenseFilter mExpenseFilter;
	
	public ListViewAnimator mListViewAnimator;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Setup the layout for this fragment, and load the list view.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.list_expense, container, false);
		mListView = (ListView)view.findViewById(android.R.id.list);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Sort out the view to use for the empty case.
		mEmptyView = (TextView)view.findViewById(android.R.id.empty);
		// Embedded images are sized from the empty view's line height so they match the
		// surrounding text of the no-expenses message.
		textViewImageLoader = new TextViewImageLoader(getActivity(),mEmptyView.getLineHeight());
		// This must run after mListView is assigned and after the single choice mode above. The
		// handler replaces that mode with CHOICE_MODE_MULTIPLE_MODAL.
		setupCABHandling();
		
		return view;
		
	}
	
	protected void setupCABHandling()
	{
		new MultiChoiceContextActionsHandler();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// The loader caches the expense cursor, so we should stop it too.
		getLoaderManager().destroyLoader(0);
	}
	
	@Override
	public void onDestroyView()
	{
		// Called if I am rotated - so remove the progress dialog if showing.
		super.onDestroyView();
		if (mTaskProgressDialog != null)
		{
			mTaskProgressDialog.dismiss();
			mTaskProgressDialog = null;	
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    	super.onCreate(savedInstanceState); 
    	
    	// Setup category utilities so the list item display can have the right icon 
		// and title for specific category when binding the view. Payment utilities
		// the expense type label.
		mCatUtils = new CategoryUtils(getActivity());
		mPaymentUtils = new PaymentTypeUtils(getActivity());
		
		// Setup the initial filter.
		mExpenseFilter = new UnclaimedExpensesFilter(mCatUtils, mPaymentUtils);
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// The ListView component is available in the ListFragment after onActivityCreated.
		super.onActivityCreated(savedInstanceState);
		
		// Setup the database and adapter.
		expensesDB = ExpensesDatabase.getDB(getActivity());
		mListAdapter =  new ExpenseListAdapter(getActivity(),null);
    	setListAdapter(mListAdapter);
    
		
    	// getListView is overridden to return mListView, so the animator works on the list
    	// inflated in onCreateView.
    	mListViewAnimator = ListViewAnimator.getInstance(getListView());
    	
    	// Register the undoListVisibilityListener so the list can be tapped anywhere to dismiss the bar.
    	UndoBarController uc = ((ListActivity)getActivity()).getUndoController();
    	// The touch listener is attached to the list only while the undo bar is visible and is
    	// removed again when the bar hides.
    	mUndoBarHideOnTouchListener = new UndoBarHideOnTouch();
    	uc.addUndoVisibilityListener(new UndoBarController.UndoVisibilityListener() {
			
			@Override
			public void onUndoBarVisible(UndoBarController undoBarController) {
				mListView.setOnTouchListener(mUndoBarHideOnTouchListener);
				
			}
			
			@Override
			public void onUndoBarHidden(UndoBarController undoBarController) {
				mListView.setOnTouchListener(null);
				
			}
		});

	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Paired with unregisterForContextMenu in onPause.
		registerForContextMenu(mListView);
		// Restart the loader manager in order to reload the data - maybe it has been
		// changed due actions by the user on another screen.
		getLoaderManager().restartLoader(0, null, this);
		
	}

	@Override
	public void onPause()
	{
		super.onPause();
		unregisterForContextMenu(mListView);
		
	}
	
	private boolean expensesShown=false;
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// This is called when a new Loader needs to be created.  This
		// sample only has one Loader, so we don't care about the ID.
		expensesShown=false;
		// expensesShown stays false from here until onLoadFinished. Any action requested while a
		// load is running reports that there is nothing to act on.
		AsyncQueryLoader loader = new AsyncQueryLoader(getActivity(), expensesDB.getWritableDatabase());
		setupLoader(loader);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// Swap the new cursor in.  (The framework will take care of closing the
		// old cursor once we return.)
		if (data != null && data.getCount() == 0)
		{
			// An empty result is swapped out as a null cursor so the list shows mEmptyView instead
			// of an empty list.
			mListAdapter.swapCursor(null);
			if (mExpenseFilter.isFilterSet())
			{
				// The filter has excluded all expenses.
				mEmptyView.setText(R.string.list_expenses_no_expenses_found_filter);
			}
			else
			{
				String noExpenses = getActivity().getString(R.string.list_expenses_no_expenses_found);
				mEmptyView.setText(Html.fromHtml(noExpenses, textViewImageLoader, null));
			}
			
			// expensesShown gates delete, export, move and duplicate. While it is false those
			// actions only show a toast.
			expensesShown=false;
		}
		else
		{
			mListAdapter.swapCursor(data);
			mListViewAnimator.postListChange();
			expensesShown=true;
		}
		((ListActivity)getActivity()).listLoadCompleted(mListView);
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// This is called when the last Cursor provided to onLoadFinished()  
		// is about to be closed.
		mListAdapter.swapCursor(null);
		expensesShown=false;
		// The reset loader is handed the current filter again, so its next load uses the latest
		// query.
		setupLoader((AsyncQueryLoader)loader);
	}

	private void setupLoader(AsyncQueryLoader loader)
	{
		// The query is built from whatever mExpenseFilter holds at this moment. A later filter
		// change has no effect until the loader is created or reset again.
		loader.setNewQuery(false,
				"expenses", 
				LIST_COLUMNS, 
				mExpenseFilter.getSQLWhere(),
				mExpenseFilter.getSQLArgs(), 
				null, // group by
				null, // having
				LIST_ORDER, 
				null);
	}
	
	/**
	 * Called when an expense has been clicked.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// Move to the expense detail view.
		Cursor c = (Cursor)mListAdapter.getItem(position);
		String expenseType = c.getString(6);
		((ListActivity)getActivity()).listItemSelected(position,id,expenseType);
	}
	
	
	/**
	 * @return the list view showing the expenses.
	 */
	@Override
	public ListView getListView()
	{
		return mListView;
	}
	
	@Override
	public ExpenseListAdapter getListAdapter()
	{
		return mListAdapter;
	}
	

	/**
	 * This is only shown if the context menu was used when in single
	 * list view mode on phones.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu,
			View v,ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
		{
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.expense_context_menu, menu);

		}

	}

	/**
	 * Check which option from the context menu has been selected, and act
	 * appropriately upon it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		ContextMenu.ContextMenuInfo info = item.getMenuInfo();
		
		int ctxId = item.getItemId();
		
		if (info != null && info instanceof AdapterView.AdapterContextMenuInfo)
		{
			AdapterView.AdapterContextMenuInfo adpInfo = (AdapterView.AdapterContextMenuInfo)info;
			if (ctxId == R.id.expense_context_menu_duplicate)
			{
				ListActivity listActivity = (ListActivity)getActivity();
				Cursor c = (Cursor)mListAdapter.getItem(adpInfo.position);
				String expenseType = c.getString(6);
				listActivity.listItemDuplicate(adpInfo.id, expenseType);
				return true;
			}
			if (ctxId == R.id.expense_context_menu_delete)
			{
				deleteExpense(adpInfo.id);
				return true;
			}
			if (ctxId == R.id.expense_context_menu_cancel)
			{
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Called either from the context menu or from the menu button by ListActivity.
	 */
	public void deleteSelectedExpense(long expenseID)
	{
		if (!expensesShown)
		{
			((ListActivity)getActivity()).showToast(R.string.toast_no_expense_to_delete);
			return;
		}
		
		// Long.MIN_VALUE means no expense is selected.
		if (expenseID == Long.MIN_VALUE)
		{
			((ListActivity)getActivity()).showToast(R.string.toast_no_expense_to_delete);
		}
		else
		{
			deleteExpensesWithUndo(
					new SelectedExpensesFilter(new long[]{expenseID}));

		}
	}

	/**
	 * Shows the user a dialog to confirm that they really want to delete the expense,
	 * and deletes it if confirmed.
	 * @param expenseID
	 */
	private void deleteExpense(final long expenseID)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setMessage(R.string.delete_expense_dialog_title);
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which ==  DialogInterface.BUTTON_POSITIVE)
				{
					// Remove the entry from the database whilst we are at it.
					expensesDB.deleteExpense(expenseID);
					((ListActivity)getActivity()).showToast(R.string.edit_expense_deleted);
					// Unlike deleteSelectedExpense, this confirmed delete goes straight to the
					// database with no undo. The list is refreshed by reloading.
					getLoaderManager().restartLoader(0, null, ListExpensesFragment.this);
				}
			}
		};
		
		dlg.setPositiveButton(R.string.delete_expense_dialog_confirm, listener);
		dlg.setNegativeButton(R.string.delete_expense_dialog_cancel, listener);
		dlg.show();
	}
	
	/**
	 * Resets the expense filter to a new value, but doesn't loaded the new values into the list
	 * until setExepenseFilter is called
	 * @param updatedFilter
	 */
	public void setExpenseFilterNoReload(ExpenseFilter updatedFilter)
	{
		// The new filter is picked up by the loader restart in onResume, or by the next explicit
		// reload.
		mExpenseFilter = updatedFilter;
		
	}
	
	/**
	 * Resets the expense filter to a new value and reloads the data into the expense list.
	 * @param updatedFilter
	 */
	public void setExpenseFilter(ExpenseFilter updatedFilter)
	{
		mExpenseFilter = updatedFilter;
		getLoaderManager().restartLoader(0, null, this);
	}
	
	public ExpenseFilter getExpenseFilter()
	{
		return mExpenseFilter;
	}
	
	public boolean areExpensesShown()
	{
		return expensesShown;
	}
	
	/**
	 * Confirms that the user wants to delete the expenses returned by the current filter
	 * and tells the hosting activity when the deletion is complete.
	 * 
	 */
	public void deleteExpenses()
	{
		final ListActivity listActivity = (ListActivity)getActivity();
		if (!expensesShown)
		{
			if (mExpenseFilter.isFilterSet())
			{
				listActivity.showToast(R.string.toast_no_expenses_to_action_filtered);
			}
			else
			{
				listActivity.showToast(R.string.toast_no_expenses_to_delete);
			}
		}
		else
		{
			AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
			dlg.setTitle(R.string.delete_multiple_expenses_dialog_title);
			if (mExpenseFilter.isFilterSet())
			{
				dlg.setMessage(R.string.delete_multiple_expenses_dialog_filter);
			}
			else
			{
				dlg.setMessage(R.string.delete_multiple_expenses_dialog_no_filter);
			}
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
	
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (which ==  DialogInterface.BUTTON_POSITIVE)
					{
						// Run the delete task.
						UndoableTaskFragment tf = ((ListActivity)getActivity()).getUndoableTaskFragment();
						tf.startTask(new UndoableTask()
						{
			
							@Override
							public FragmentManagedAsyncTaskImpl getTask(Context context)
							{
								
								// This passes false with the live list filter and has no undo.
								// deleteExpensesWithUndo passes true first and false only in its
								// commit step.
								return new ExpensesDelete(getActivity(), false,
										mExpenseFilter);
								
							}

							// The filter object itself is cleared, not replaced. The reload that
							// follows therefore shows the list unfiltered, whether or not the task
							// was undone.
							@Override
							public void taskComplete(boolean undone, Bundle resultData)
							{
								//Reset the filter and reload.
								mExpenseFilter.clear();
								
								final ListActivity listActivity = (ListActivity)getActivity();	
								
								listActivity.showToast(R.string.list_expense_multiple_deleted);
								listActivity.listItemsDeleted();
								getLoaderManager().restartLoader(0, null, ListExpensesFragment.this);
								
							}

							@Override
							public String getTaskMessage()
							{
								return getActivity().getString(R.string.delete_progress_dialog_messages);
							}
			
						});
					}
				}
			};
			
			dlg.setPositiveButton(R.string.delete_expense_dialog_confirm, listener);
			dlg.setNegativeButton(R.string.delete_expense_dialog_cancel, listener);
			dlg.show();
			
		}
		

	}
	
	/**
	 * Asks for a claim label and then moves the expenses to a claim, either those
	 * given by the filter or, if it is null, those defined by the current list filter.
	 * @param filter
	 */
	public void moveExpensesToClaim(final ExpenseFilter filter)
	{
		if (!expensesShown)
		{
			final ListActivity listActivity = (ListActivity)getActivity();
			if (mExpenseFilter.isFilterSet())
			{
				listActivity.showToast(R.string.toast_no_expenses_to_action_filtered);
			}
			else
			{
				listActivity.showToast(R.string.toast_no_expenses_to_claim_no_filter);
			}
		}
		else
		{
			View moveToClaimDialog = getActivity().getLayoutInflater().inflate(R.layout.move_expenses_to_claim, null,false);
			final Dialog moveClaimedDialog = new Dialog(getActivity(),R.style.ExpenseAppDialog);
			moveClaimedDialog.setContentView(moveToClaimDialog);
			moveClaimedDialog.setTitle(R.string.move_expenses_to_claim_dlg_title);
			
			mClaimLabel = (EditText)moveClaimedDialog.findViewById(R.id.claimLabelEditText);
			
			Button moveB =(Button)moveClaimedDialog.findViewById(R.id.moveButton);
			Button cancelB =(Button)moveClaimedDialog.findViewById(R.id.cancelMoveButton);
			
			moveB.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					moveClaimedDialog.dismiss();
					// Grab the claim name if set, then start the claim task.
					String claimLabel =mClaimLabel.getText().toString().trim();
					// A blank or whitespace-only label is passed on as null.
					if (claimLabel.length() == 0)
					{
						claimLabel = null;
					}
					startMoveExpensesTask(claimLabel,filter);
					
				}
				
			});
			
			cancelB.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					moveClaimedDialog.dismiss();
					
				}
				
			});
			
			moveClaimedDialog.show();
			
		}

	}
	
	/**
	 * Initiates the process of exporting the expenses and ultimately sending them
	 * somewhere!  Starts the export task, and on completion exportComplete or
	 * errorDuringExport is called.
	 */
	public void exportExpenses()
	{
		if (!expensesShown)
		{
			final ListActivity listActivity = (ListActivity)getActivity();
			if (mExpenseFilter.isFilterSet())
			{
				listActivity.showToast(R.string.toast_no_expenses_to_action_filtered);
			}
			else
			{
				listActivity.showToast(R.string.toast_no_expenses_to_export_no_filter);
			}
		}
		else
		{
			startExportExpensesTask(null);
		}

	}
	
	/**
	 * Loads the images embedded in the no expenses found message.
	 */
	private TextViewImageLoader textViewImageLoader;
	
	/**
	 * The TV to show a message if there are no expenses to be displayed.
	 */
	private TextView mEmptyView;
	
	private EditText mClaimLabel;
	
	public static final String EXPORT_EXPENSES_TAG = "export-expenses";
	
	ProgressDialog mTaskProgressDialog;
	private long mTaskStart;
	private UndoBarHideOnTouch mUndoBarHideOnTouchListener;


	protected void startMoveExpensesTask(final String claimLabel,
										final ExpenseFilter filter)
	{
		UndoableTaskFragment tf = ((ListActivity)getActivity()).getUndoableTaskFragment();
		tf.startTask(new UndoableTask()
		{
			private boolean startedFromCAB = false;
			
			@Override
			public FragmentManagedAsyncTaskImpl getTask(
					Context context)
			{
				FragmentManagedAsyncTaskImpl backgroundTask;
				if (filter != null)
				{
					backgroundTask = new ExpensesMoveToClaim(getActivity(),claimLabel,filter);
					startedFromCAB=true;
				}
				else
				{
					// mExpenseFilter is read when the task is built, not when the dialog was
					// opened. A filter change in between applies to the move.
					backgroundTask = new ExpensesMoveToClaim(getActivity(),claimLabel,mExpenseFilter);
				}
				
				return backgroundTask;
				
			}

			@Override
			public void taskComplete(boolean undone, Bundle resultData)
			{
				// When the task has finished then notify the host so that the Claims screen has been updated.
				boolean movedFromCAB = startedFromCAB;
				// The result bundle carries the number of expenses moved under "expensesMoved" and
				// the claim id under "data".
				int numberMoved = resultData.getInt("expensesMoved");
				long claimId = resultData.getLong("data");
				ListActivity listActivity = (ListActivity)getActivity();
				final String resultCode = "OK";
				listActivity.listExportedToClaim(null, claimId,resultCode);
				
			}

			@Override
			public String getTaskMessage()
			{
				return getActivity().getString(R.string.move_claim_progress_dialog_messages);
			}
			
			
		});
	 }
	
	public void startExportExpensesTask(final ExpenseFilter filter)
	{
		UndoableTaskFragment tf = ((ListActivity)getActivity()).getUndoableTaskFragment();
		tf.startTask(new UndoableTask()
		{

			@Override
			public FragmentManagedAsyncTaskImpl getTask(Context context)
			{
				ExpensesExport  backgroundTask;
				if (filter != null)
				{
					backgroundTask = new ExpensesExport(getActivity(),filter);	
				}
				else
				{
					backgroundTask = new ExpensesExport(getActivity(),mExpenseFilter);
				}
				
				// Start time for the elapsed-time figures computed in exportComplete and
				// errorDuringExport.
				mTaskStart = System.currentTimeMillis();
				return backgroundTask;
				
			}

			@Override
			public void taskComplete(boolean undone, Bundle resultData)
			{
				// A null result bundle is how the export task reports failure.
				if (resultData != null)
				{
					// The export was successful.  Now we need to inform the user and
					// pass the file to be shared.
					exportComplete(resultData);
				}
				else
				{
					// Notify the user of the error.
					errorDuringExport();
				}
			}

			@Override
			public String getTaskMessage()
			{
				return getActivity().getString(R.string.export_progress_dialog_messages);
			}
		});
	}
	
	/**
	 * Called when the export is complete.  Builds a share intent for the exported
	 * file and lets the user choose where to send it.
	 * @param resultData
	 */
	public void exportComplete(Bundle resultData)
	{
		long timeTaken = System.currentTimeMillis()-this.mTaskStart;
		
		
		Uri uri = (Uri)resultData.get("saveUri");
		
		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_SUBJECT, "Expenses File");
		share.putExtra(Intent.EXTRA_STREAM, uri);
	
		// If the uri ends with .csv then set the mime type to be csv, otherwise assume it is a .zip file.
		String csvEnd = uri.getPath();
		// The text after the last dot is taken as the extension. "/x/report.csv" gives "csv". With
		// no dot, lastIndexOf gives -1 and the whole path is kept, so the zip type is used. The
		// check is case sensitive, so "CSV" is also treated as zip.
		csvEnd = csvEnd.substring(csvEnd.lastIndexOf('.')+1);
		if (csvEnd.equals("csv"))
		{
			share.setType("text/csv");
		}
		else
		{
			share.setType("application/zip");
		}
		
		selectAppToShareWith(share,resultData.getString("resultCode"));
		
	}
	
	/**
	 * Asks the user what application they want to use to either share or send the
	 * export intent.
	 * @param intent
	 */
	public void selectAppToShareWith(Intent intent,String resultCode)
	{

		startActivity(Intent.createChooser(intent, getString(R.string.export_select_app_title)));
		
		// resultCode must not be null, since equals is called on it. The warning dialog is shown
		// after the chooser starts.
		if (resultCode.equals("MISSING_RECEIPTS"))
		{
			AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
			dlg.setTitle(R.string.export_warning_dialog_title);
			dlg.setMessage(R.string.export_warning_dialog_message)
				.setCancelable(false)
				.setPositiveButton(R.string.export_error_dialog_dismiss_button, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Do nothing - just dismiss the dialog.
					}
				});

			AlertDialog alert = dlg.create();
			alert.show();
		}

	}
	
	public void errorDuringExport()
	{
		long timeTaken = System.currentTimeMillis()-this.mTaskStart;
		
		// Get the reason for the failure.
		String storageState=Environment.getExternalStorageState();
		// The default error messages.
		int errorID = R.string.export_error_dialog_message;
		// Shared and removed storage are checked before the general not-mounted case so they get
		// their specific messages. Any other state except MEDIA_MOUNTED gets the "unavailable"
		// message. When storage is mounted, the generic message is kept.
		if (storageState.equals(Environment.MEDIA_SHARED))
		{
			errorID = R.string.export_error_shared_storage_dialog_message;
		}
		else if (storageState.equals(Environment.MEDIA_REMOVED))
		{
			errorID = R.string.export_error_removed_storage_dialog_message;
		}
		else if (!storageState.equals(Environment.MEDIA_MOUNTED))
		{
			errorID = R.string.export_error_unavailable_storage_dialog_message;
		}
		
		// No result data - notify user of the error...
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setTitle(R.string.export_error_dialog_title);
		dlg.setMessage(errorID)
			.setCancelable(false)
			.setPositiveButton(R.string.export_error_dialog_dismiss_button, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Do nothing - just dismiss the dialog.
				}
			});

		AlertDialog alert = dlg.create();
		alert.show();

	}
	
	public void deleteExpensesWithUndo(final SelectedExpensesFilter filter)
	{
		UndoableTaskFragment tf = ((ListActivity)getActivity()).getUndoableTaskFragment();
		tf.startTask(new UndoableTask()
		{
			private int expensesDeleted;
			@Override
			public FragmentManagedAsyncTaskImpl getTask(Context context)
			{
				// This first stage passes true. getCommitTask later runs the final delete on the
				// same ids, and getUndoTask restores them.
				ExpensesDelete backgroundTask =new ExpensesDelete(getActivity(), true,filter);
				return backgroundTask;
			}
			
			@Override
			public FragmentManagedAsyncTaskImpl getCommitTask(Context context,
			        Bundle resultData)
			{
				// A filter of the expenses marked as deleted.
				ExpenseFilter doneFilter = new SelectedExpensesFilter(
				        resultData.getLongArray("data"));
				// The commit stage only touches the selected ids that carry status "D".
				doneFilter.setStatus("D");

				ExpensesDelete backgroundTask = new ExpensesDelete(getActivity(), false, doneFilter);
				Log.d(TAG,"Deleting receipts for: "+doneFilter.toString());
				return backgroundTask;
			}
			
			@Override
			public FragmentManagedAsyncTaskImpl getUndoTask(Context context,
					Bundle resultData)
			{
				SelectedExpensesFilter doneFilter = new SelectedExpensesFilter(
				        resultData.getLongArray("data"));
				ExpensesDeleteUndo backgroundTask = new ExpensesDeleteUndo(getActivity(), doneFilter);
				return backgroundTask;
			}

			@Override
			public void taskComplete(boolean undone, Bundle resultData)
			{
				// The list is reloaded in both cases, whether or not the delete was undone.
				getLoaderManager().restartLoader(0, null, ListExpensesFragment.this);
				
				if (!undone)
				{
					// This is called before the reloaded cursor arrives, so the animator can track
					// the rows being removed.
					mListViewAnimator.preListRemoval();
					expensesDeleted = resultData.getLongArray("data").length;
				}
			}

			@Override
			public String getTaskMessage()
			{
				return getActivity().getString(R.string.delete_progress_dialog_messages);
			}
			
			@Override
			public String getUndoMessage()
			{
				// expensesDeleted is 0 until taskComplete runs, so the plural message is chosen
				// until then.
				if (expensesDeleted == 1)
				{
					return getActivity().getString(R.string.bulk_delete_single_undo_bar_message);
				}
				else
				{
					return getActivity().getString(R.string.bulk_delete_undo_bar_message);
				}
			}
		});
	}
	
	public void duplicateExpensesWithUndo(final SelectedExpensesFilter filter)
	{
		UndoableTaskFragment tf = ((ListActivity)getActivity()).getUndoableTaskFragment();
		tf.startTask(new UndoableTask()
		{
			private int expensesDuplicated;
			
			@Override
			public FragmentManagedAsyncTaskImpl getTask(Context context)
			{
				BulkDuplicateExpenses backgroundTask = new BulkDuplicateExpenses(getActivity(),filter);
				return backgroundTask;
			}

			@Override
			public void taskComplete(boolean undone, Bundle resultData)
			{
				// The list jumps to the top before the reload that brings in the duplicated rows.
				mListView.setSelection(0);
				getLoaderManager().restartLoader(0, null, ListExpensesFragment.this);
				if (!undone)
				{
					long insertRowIds[] = resultData.getLongArray("data");
					// The inserted row ids are given to the animator before the reloaded cursor
					// arrives.
					mListViewAnimator.preListAddition(insertRowIds);
					expensesDuplicated = insertRowIds.length;	
				}
				
			}

			@Override
			public String getTaskMessage()
			{
				return getActivity().getString(R.string.bulk_duplicate_progress_dialog_messages);
			}
			
			@Override
			public String getUndoMessage()
			{
				if (expensesDuplicated == 1)
				{
					return getActivity().getString(R.string.bulk_duplicate_single_undo_bar_message);
				}
				else
				{
					return getActivity().getString(R.string.bulk_duplicate_undo_bar_message);
				}
				
			}
			
			@Override
			public FragmentManagedAsyncTaskImpl getUndoTask(Context context,
					Bundle resultData)
			{
				SelectedExpensesFilter doneFilter = new SelectedExpensesFilter(
				        resultData.getLongArray("data"));
				BulkDuplicateExpensesUndo backgroundTask = new BulkDuplicateExpensesUndo(getActivity(), doneFilter);
				return backgroundTask;
			}

			// Undo works from the row ids returned in "data", which BulkDuplicateExpensesUndo
			// removes.
			@Override
			public FragmentManagedAsyncTaskImpl getCommitTask(Context context,
					Bundle resultData)
			{
				// Commit task is null as all the work is done in the get task.
				return null;
			}
		});
	}
	
	public void duplicateExpense(long expenseID)
	{
		if (!expensesShown)
		{
			((ListActivity)this.getActivity()).showToast(R.string.toast_no_expense_to_duplicate);
			return;
		}

		// Long.MIN_VALUE means no expense is selected.
		if (expenseID == Long.MIN_VALUE)
		{
			((ListActivity)getActivity()).showToast(R.string.toast_no_expense_to_duplicate);
		}
		else
		{
			duplicateExpensesWithUndo(
					new SelectedExpensesFilter(new long[]{expenseID}));
		}
	}
	
	class UndoBarHideOnTouch implements View.OnTouchListener
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			UndoBarController uc = ((ListActivity)getActivity()).getUndoController();
			uc.hideUndoBar(false);
			// Returning false leaves the touch unconsumed, so the list still scrolls and handles
			// clicks while the bar is dismissed.
			return false;
		}
		
	}
	
	public class ExpenseListAdapter extends CursorAdapter
	{

		private DateFormat dateFormatter;
		private String distanceListTemplate;
		/**
		 * 0 means no row is marked, as long as no expense has _id 0.
		 */
		private long idOfDisplayedItem = 0;
		
		public ExpenseListAdapter(Context context, Cursor c) 
		{
			// Flags 0 registers no content observer. The list changes only when the loader is
			// restarted, which is why every task completion below calls restartLoader.
			super(context, c, 0);
			dateFormatter = android.text.format.DateFormat.getDateFormat(context);
			distanceListTemplate = context.getString(R.string.mileage_distance_list_template);
		}
		
		public void setDisplayedItem(long displayedItemId)
		{
			// The same id is marked again instead of being skipped, because the visible row may
			// have been rebound since it was last marked.
			if (displayedItemId == idOfDisplayedItem)
			{
				markDisplayedItem();
				return;
			}
			
			// The old row must be unmarked while idOfDisplayedItem still holds the old id, because
			// getDisplayedItemView looks the row up by that field.
			unmarkDisplayedItem();
			
			idOfDisplayedItem = displayedItemId;
			
			markDisplayedItem();
			
			
		}

		private void markDisplayedItem()
		{
			View itemView = getDisplayedItemView();
			if (itemView == null)
			{
				return;
			}
			
			itemView.findViewById(R.id.ExpenseEntryView).setBackgroundResource(R.drawable.list_selected_holo_light);
			
		}
		
		private void unmarkDisplayedItem()
		{
			View itemView = getDisplayedItemView();
			if (itemView == null)
			{
				return;
			}
			
			itemView.findViewById(R.id.ExpenseEntryView).setBackgroundDrawable(null);
		}
		
		private View getDisplayedItemView()
		{
			// Work out the offset of any visible views.
			int startPos = mListView.getFirstVisiblePosition();
			// Only on-screen rows are searched. A displayed item that is scrolled off screen gives
			// null here, and bindView applies its highlight when the row is bound again.
			for (int listOffset=0 ; listOffset < mListView.getChildCount() ; listOffset++)
			{
				// Child views only cover the visible window. Child N is adapter position
				// getFirstVisiblePosition()+N, so with the first visible position at 12, child 0
				// is row 12.
				long itemId = getItemId(startPos+listOffset);
				if (idOfDisplayedItem == itemId)
				{
					View itemView = mListView.getChildAt(listOffset);
					return itemView;
				}
			}		
			return null;		
		}
		
		@Override
		public void bindView(View view, Context context, Cursor c)
		{
			ViewHolder vh = (ViewHolder)view.getTag();
			vh.expenseDescriptionTextView.setText(c.getString(2));
			vh.expenseDateTextView.setText(dateFormatter.format(new Date(c.getLong(1))));
			// Column 3 must hold a currency code that Currency.getInstance accepts, otherwise
			// binding the row throws IllegalArgumentException.
			Currency curr = Currency.getInstance(c.getString(3));
			// Column 4 holds the amount in its database number form. It is converted before
			// formatting for the row's currency.
			String safeAmount =  AmountUtils.getDisplayAmount(ExpensesDatabase.ParseDBNumberToDecimal(c.getLong(4)), curr);
			vh.expenseAmountTextView.setText(CurrencyUtils.getSafeSymbol(curr.getSymbol())+safeAmount);

			boolean hasMileage=false;
				

			// The receipt indicator is shown only when the image column is "Y" or "A". Null or any
			// other value hides it.
			if (c.getString(5) != null && (c.getString(5).equals("Y") || c.getString(5).equals("A")))
			{
				view.findViewById(R.id.expenseReceiptIndicator).setVisibility(View.VISIBLE);
			}
			else
			{
				vh.expenseReceiptIndicator.setVisibility(View.GONE);
			}
			
			// Check to see if we should also highlight this as having a mileage entry.
			if (c.getString(6) != null && c.getString(6).equals("M"))
			{
				vh.expenseMileageDistanceTextView.setText(TextUtils.expandTemplate(distanceListTemplate, ExpensesDatabase.ParseDBNumberToAmount(c.getLong(7))));
				vh.expenseMileageDistanceTextView.setVisibility(View.VISIBLE);
				// Also blank the amount if zero
				if (c.getLong(4) == 0)
				{
					// For a mileage entry with no amount, only the distance is shown and the
					// amount is left blank rather than showing a zero value.
					vh.expenseAmountTextView.setText("");
				}
				hasMileage = true;
			}
			
			// Either show the mileage indicator, or hide the mileage views if they are no longer required.
			if (hasMileage)
			{
				vh.expenseMileageIndicator.setVisibility(View.VISIBLE);
			}
			else
			{
				vh.expenseMileageIndicator.setVisibility(View.GONE);
				vh.expenseMileageDistanceTextView.setVisibility(View.GONE);
			}

			// Recycled row views keep their old background, so both branches set it. The same
			// applies to every visibility set in this method.
			if (c.getLong(0) == idOfDisplayedItem)
			{
				vh.expenseEntryView.setBackgroundResource(R.drawable.list_selected_holo_light);
			}
			else
			{
				vh.expenseEntryView.setBackgroundDrawable(null);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// This is called when we need a new view for the data.  It should
			// return the new view, which the framework will take care of binding
			// content to
			View newView = getActivity().getLayoutInflater().inflate(R.layout.expense_list_entry, parent, false);
			// The holder caches the row's views. bindView reads it back from the tag and assumes
			// every row view came from this method.
			ViewHolder vh = new ViewHolder();
			vh.expenseMileageIndicator=newView.findViewById(R.id.expenseMileageIndicator);
			vh.expenseEntryView=newView.findViewById(R.id.ExpenseEntryView);
			vh.expenseDescriptionTextView=(TextView)newView.findViewById(R.id.expenseDescriptionTextView);
			vh.expenseDateTextView=(TextView)newView.findViewById(R.id.expenseDateTextView);
			vh.expenseAmountTextView=(TextView)newView.findViewById(R.id.expenseAmountTextView);
			vh.expenseReceiptIndicator=newView.findViewById(R.id.expenseReceiptIndicator);
			vh.expenseMileageDistanceTextView=(TextView)newView.findViewById(R.id.mileageDistanceTextView);
			newView.setTag(vh);
			
			return newView;
		}
		
	}
	
	static class ViewHolder
	{
		TextView expenseDateTextView,expenseDescriptionTextView,expenseAmountTextView,expenseMileageDistanceTextView;
		View expenseReceiptIndicator, expenseMileageIndicator, expenseEntryView;
	}
	
	/**
	 * Every getActivity() cast in this fragment assumes the host activity implements this
	 * interface. Any other host causes a ClassCastException.
	 */
	public interface ListActivity 
	{
		public void listExportedToClaim(Intent intent, long claimId,String resultCode);
		public void showToast(int messageID);
		public void listItemSelected(int position, long id,String type);
		public void listItemDuplicate(long expenseID, String type);
		public void listItemsDeleted();
		public void listLoadCompleted(ListView mListView);
		public UndoableTaskFragment getUndoableTaskFragment();
		public UndoBarController getUndoController();
	}
	
	protected class MultiChoiceContextActionsHandler implements AbsListView.MultiChoiceModeListener
	{
		String itemsSelectedTemplate;
		
		public MultiChoiceContextActionsHandler()
		{
			Log.d(TAG,"Enabling multiple selection on list view for context action bar.");
			// CHOICE_MODE_MULTIPLE_MODAL starts the contextual action bar when a row is
			// long-pressed, which is why onCreateView carries the NewApi suppression.
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			mListView.setMultiChoiceModeListener(this);
			itemsSelectedTemplate = getActivity().getString(R.string.CABExpensesSelected);
		}
		
		@Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// Inflate the list CAB menu options into the menu provided.
			mode.getMenuInflater().inflate(R.menu.cab_expenses_menu,menu);
			setTitle(mode);
			return true;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode,MenuItem item)
		{
			int itemId = item.getItemId();
			if (itemId == R.id.CABExportExpenses)
			{
				// getCheckedItemIds works because CursorAdapter reports stable ids, which are the
				// _id column. Export and move leave the action mode open.
				SelectedExpensesFilter selectedExpenses = new SelectedExpensesFilter(mListView.getCheckedItemIds()) ;
				startExportExpensesTask(selectedExpenses);
				return true;
			}
			if (itemId == R.id.CABMoveExpensesToClaim)
			{
				SelectedExpensesFilter selectedExpenses = new SelectedExpensesFilter(mListView.getCheckedItemIds()) ;
				moveExpensesToClaim(selectedExpenses);
				return true;
			}
			if (itemId == R.id.CABDuplicateExpenses)
			{
				// Duplicate and delete clear the checked rows and close the action mode once their
				// task has started.
				SelectedExpensesFilter filter = new SelectedExpensesFilter(mListView.getCheckedItemIds());
				duplicateExpensesWithUndo(filter);
				mListView.clearChoices();
				mode.finish();
				return true;
			}
			if (itemId == R.id.CABDeleteExpenses)
			{
				SelectedExpensesFilter filter = new SelectedExpensesFilter(mListView.getCheckedItemIds());
				deleteExpensesWithUndo(filter);
				mListView.clearChoices();
				mode.finish();
				return true;
			}
			return false;
		}
		
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
		{
			setTitle(mode);
		}
		
		protected void setTitle(ActionMode mode)
		{
			// Set the correct text in the CAB.
			int itemsSelected = mListView.getCheckedItemCount();
			// With no rows checked the title is blanked. With more than one, the count replaces ^1
			// in the template, so 3 checked rows gives "3".
			if (itemsSelected == 0)
			{
				mode.setTitle("");
			}
			else if (itemsSelected == 1)
			{
				mode.setTitle(R.string.CABExpenseSelected);
			}
			else if (itemsSelected > 1)
			{
				// The count is passed as a string because expandTemplate substitutes CharSequence
				// values.
				mode.setTitle(TextUtils.expandTemplate(itemsSelectedTemplate, Integer.toString(itemsSelected)));
			}
		}		
		
		/* Unused mode methods.
		 * 
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Nothing to do here yet.
			
		}

		/**
		 * Returning false tells the framework the menu was not changed.
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// No preparation needed.
	        return false;
		}
		
		
	}



}
