/*
 * Edits one row of the "expenses" table. onAttach sets up the database and helpers,
 * setupCommonWidgets binds the shared views, and loadExpense either loads a row or inserts a blank
 * one. Working values live in the expense* fields, and a snapshot of them lives in the original*
 * fields. hasExpenseChanged compares the two, and the result decides whether save, revert or
 * delete purges the row, restores it or writes it. If none of those closed the expense explicitly,
 * onPause writes the widget values back. The host activity must implement EditExpenseManager,
 * because getActivity() is cast to it, and setupCommonWidgets must run after onAttach and before
 * loadExpense.
 */
package com.norvivo.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.Spinner;

import com.norvivo.expenses.model.CategoryUtils;
import com.norvivo.expenses.model.CurrencyUtils;
import com.norvivo.expenses.model.ExpensesDatabase;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Acts as its own date-set listener, its own click listener for the date button, and the receiver
 * of category list changes from a categories editor.
 */
public class EditExpenseFragmentBase extends Fragment implements DatePickerDialog.OnDateSetListener, View.OnClickListener,
   CategoriesEditor.CategoriesChangeListener
{
	/**
	 * Callbacks the host activity must supply; delete, revert and save cast getActivity() to this
	 * interface, so any other host fails with a ClassCastException.
	 */
	public static interface EditExpenseManager
	{
		/**
		 * Receives a string resource id, such as R.string.edit_expense_deleted, rather than
		 * literal text.
		 */
		public void showToast(int strID);
		public void onExpenseDeleted();
		/**
		 * The flag is whatever goHome value was passed to revertExpenseChanges.
		 */
		public void onExpenseReverted(boolean revertWasExplicit);
	}

	static final String TAG="EditExpenseFragmentBase";

	DateFormat dateFormatter;

	ExpensesDatabase expensesDB;
	protected ExpenseAccountAutoSuggestManager accountAutoSuggestManager;
	protected CategoryUtils mCategoryUtils;
	protected CurrencyUtils mCurrencyUtils;

	/**
	 * Column order matters: loadExpense reads the cursor by position, so index 9 must stay "note",
	 * index 14 "mileage_distance", and 16 to 18 the attachment extension, path and mime type;
	 * reordering this array silently mixes up fields.
	 */
	protected String[] ENTRY_COLUMNS = new String []
	{
			"_id","account","amount","category","payment_type","currency","incurred_date","description","image","note","tax_amount",
			"mileage_start","mileage_end","mileage_rate","mileage_distance","expense_type",
			"attachment_extension", "attachment_path","attachment_mime_type"
	};

	protected ArrayAdapter<CharSequence> mCategoryAdapter;
	/**
	 * Set by delete, revert and save so that the following onPause does not write the row back,
	 * for example re-creating values for a row that was just purged.
	 */
	boolean explicitClose = false;

	/**
	 * True for a blank expense or a copy created by loadExpense; a new expense that is left
	 * unchanged is purged instead of kept.
	 */
	boolean newExpense = false;
	/**
	 * Both autopopulated flags travel through saveCurrentState and restoreState.
	 */
	boolean newAutopopulatedFromAmount = false;
	boolean newAutopopulatedFromDescription = false;
	boolean mStartedFromShortcut = false;

	/**
	 * claim_id is written only when expenseInClaim is true, so an expense not in a claim never has
	 * that column touched by an update.
	 */
	long claimID = 0;
	boolean expenseInClaim = false;

	/**
	 * Zero means no row exists yet; writeExpenseRecord then inserts and stores the id that the
	 * database returns.
	 */
	long expenseID = 0;
	protected String expenseCategory = null;
	protected String expenseDescription = null;
	protected String expenseAccount = null;
	protected String expensePaymentType = null;
	protected String expenseNote = null;
	long expenseDate;
	/**
	 * Must be non-null before writeExpenseRecord, hasExpenseChanged or setWidgetsFromValues run,
	 * since each dereferences it.
	 */
	volatile Currency expenseCurrency = null;
	/**
	 * Stored unchanged in the "amount" column as a long.
	 */
	volatile long expenseAmount = 0;
	protected long expenseMileageStart;
	protected long expenseMileageEnd;
	protected long expenseMileageRate;
	volatile long expenseMileageDistance = 0;
	String expenseType = null;
	volatile long expenseTaxAmount = 0;
	/**
	 * "Y" is treated as a receipt image, "A" as a file attachment and null as no receipt; the
	 * purge logic in save, revert and delete branches on these values.
	 */
	String expenseReceiptStatus = null;
	String expenseAttachmentPath = null;
	String expenseAttachmentExtension = null;
	String expenseAttachmentMimeType = null;

	/**
	 * Snapshot fields, filled by recordOriginalValues or restoreState. hasExpenseChanged compares
	 * against them and restoreExpenses copies them back.
	 */
	String originalExpenseCategory = null;
	String originalExpenseDescription = null;
	String originalExpenseAccount = null;
	String originalExpensePaymentType = null;
	String originalExpenseNote = null;
	Currency originalExpenseCurrency = null;
	long originalExpenseAmount = 0;
	protected long originalExpenseMileageStart;
	protected long originalExpenseMileageEnd;
	protected long originalExpenseMileageRate;
	protected long originalExpenseMileageDistance;
	long originalExpenseTaxAmount = 0;
	long originalExpenseDate;
	String originalExpenseReceiptStatus = null;
	String originalExpenseAttachmentPath = null;
	String originalExpenseAttachmentExtension = null;
	String originalExpenseAttachmentMimeType = null;

	// Shared UI components
	Spinner mCategorySpinnerView;
	/**
	 * Null until setupCommonWidgets has run; setValuesFromWidgets and setWidgetsFromValues
	 * dereference all of these views.
	 */
	AutoCompleteTextView mDescriptionView;
	EditText mNoteView;
	AutoCompleteTextView mAccountView;
	Button mDateView;
	Button mCurrencyView;

	/**
	 * Kept as fields because the inner item-click listener reads the list and dismisses the dialog
	 * after the builder method has returned.
	 */
	private CurrencyListAdapter currencyListAdapter;
	private Dialog currencySelectionDialog;


	@Override
	public void onAttach(Activity activity)
	{
	   super.onAttach(activity);

	   // The long date format follows the device's locale settings and formats the date button
	   // text.
	   dateFormatter = android.text.format.DateFormat.getLongDateFormat(activity);
	   expensesDB = ExpensesDatabase.getDB(activity);
	   accountAutoSuggestManager = new ExpenseAccountAutoSuggestManager();
	   mCategoryUtils = new CategoryUtils(activity);
	   // getValues(null) builds the initial category list with no stored category to include;
	   // loadExpense later rebuilds it for the loaded value.
	   mCategoryAdapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, mCategoryUtils.getValues(null));
	   mCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	   // setupCommonWidgets uses this adapter and the suggest manager, so onAttach must run first.
	   mCurrencyUtils = CurrencyUtils.getCurrencyUtils(activity);
	}


	/**
	 * Call this to setup common widgets available across all activities.  Don't
	 * forget to include the expense_common_layout into your layout before calling
	 * this.
	 * @param view
	 */
	public void setupCommonWidgets(View view)
	{
	   // These ids come from the common layout; if a view is missing, findViewById returns null
	   // and the calls below throw.
	   mDateView = (Button)view.findViewById(R.id.expenseDate);
	   mCurrencyView = (Button)view.findViewById(R.id.currencyButton);
	   mCategorySpinnerView = (Spinner)view.findViewById(R.id.categorySpinnerView);
	   mCategorySpinnerView.setAdapter(mCategoryAdapter);
	   mNoteView = (EditText)view.findViewById(R.id.notesEditText);
	   mAccountView = (AutoCompleteTextView)view.findViewById(R.id.accountAutoCompleteTextView);
	   // Account suggestions are produced on demand by ExpenseAccountAutoSuggestManager.runQuery
	   // as the user types.
	   mAccountView.setAdapter(accountAutoSuggestManager.getAdatper());
	   mDescriptionView = (AutoCompleteTextView)view.findViewById(R.id.descriptionMultiAutoCompleteTextView);

	   // Routes date button taps to this fragment's onClick, which opens the date picker.
	   mDateView.setOnClickListener(this);
	   mCurrencyView.setOnClickListener(new View.OnClickListener()
	   {

		@Override
		  public void onClick(View v)
		  {
			 // A fresh dialog and adapter are built on every tap, so the list always reflects the
			 // currency current at that moment.
			 LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			 View currencySelectView = layoutInflater.inflate(R.layout.currency_select_layout, null, false);
			 currencySelectionDialog = new Dialog(getActivity(),R.style.ExpenseAppDialog);
			 currencySelectionDialog.setTitle(R.string.currency_select_title);
			 currencySelectionDialog.setContentView(currencySelectView);
			 ListView listView = (ListView)currencySelectView.findViewById(R.id.currency_select_list_view);
			 currencyListAdapter = new CurrencyListAdapter(getActivity(),mCurrencyUtils,expenseCurrency);
			 listView.setAdapter(currencyListAdapter);
			 // Marks the first row as checked.
			 listView.setItemChecked(0, true);
			 listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			 {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
			 			// The tapped position indexes the adapter's own currency list, so the two
			 			// must stay in the same order.
			 			Currency newCurrency = currencyListAdapter.mCurrencies.get(position);
			 			// Choosing the currency already in use changes nothing and only closes the
			 			// dialog.
			 			if (newCurrency.getCurrencyCode().equals(expenseCurrency.getCurrencyCode()) == false)
			 			{
			 				// The chosen currency also becomes the default, which loadExpense uses
			 				// for the next blank expense.
			 				mCurrencyUtils.setDefaultCurrency(newCurrency);
			 				expenseCurrency = newCurrency;
			 				mCurrencyView.setText(CurrencyUtils.getSafeSymbol(expenseCurrency.getSymbol()));
			 				// Lets subclasses react after both the field and the button text show
			 				// the new currency.
			 				onCurrencySelectionChanged();
			 			}
			 			// No matter what just dismiss the dialog
			 			currencySelectionDialog.dismiss();
				}
			 });
			 currencySelectionDialog.show();
		}
	   });
	}


	/**
	 * Hook for subclasses; it runs only when the user picks a currency different from the current
	 * one.
	 */
	protected void onCurrencySelectionChanged()
	{
		// Does nothing by default.
	}


	/**
	 * The only thing we have to do here is save the expense record,
	 * not the edit state.  This method will be called if the activity is
	 * paused as the orientation changes.
	 */
	@Override
	public void onPause()
	{
	   // Also runs on rotation, so unsaved typing reaches the database even when no explicit save
	   // happened.
	   super.onPause();
	   persistExpense();
	}


	@Override
	public void onCategoriesChanged(CategoryUtils newCategories)
	{
	   // Set category to current selection
	   mCategoryUtils = newCategories;
	   // The selection is read before the adapter is replaced, because the new adapter would reset
	   // the spinner; the "none" entry is stored as null.
	   expenseCategory = mCategorySpinnerView.getSelectedItem().toString();
	   if (mCategoryUtils.isNone(expenseCategory))
	   {
	   	expenseCategory = null;
	   }
	   // Passing the current category to getValues lets the rebuilt list include it, so
	   // setSpinnerPosition can select it again.
	   mCategoryAdapter =  new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, mCategoryUtils.getValues(expenseCategory));
	   mCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	   mCategorySpinnerView.setAdapter(mCategoryAdapter);
	   mCategoryUtils.setSpinnerPosition(mCategorySpinnerView, expenseCategory);
	}


	@Override
	public void onClick(View v)
	{
	   // Only the date button registers this listener; the currency button has its own.
	   showSetDateDialog();
	}


	protected void showSetDateDialog()
	{
	   // The stored epoch milliseconds are split into fields in the default time zone;
	   // Calendar.MONTH is zero-based, which matches what DatePickerDialog expects.
	   Date dateSet = new Date(expenseDate);

	   // Get default values
	   Calendar dateCal = Calendar.getInstance();
	   dateCal.setTime(dateSet);

	   // Show the dialogue
	   DatePickerDialog dateChanger = new DatePickerDialog(getActivity(),this,dateCal.get(Calendar.YEAR),dateCal.get(Calendar.MONTH),dateCal.get(
	         Calendar.DAY_OF_MONTH));
	   // The chosen date comes back through onDateSet.
	   dateChanger.show();
	}


	public void deleteExpense ()
	{
	   // Nothing is deleted until the user confirms in this dialog.
	   AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getActivity());
	   confirmBuilder.setMessage(R.string.delete_expense_dialog_title);
	   DialogInterface.OnClickListener yesNoClicker = new DialogInterface.OnClickListener()
	   {

		  @Override
		  public void onClick(DialogInterface dialog, int which)
		  {
			 // The cancel button shares this listener; any button other than the positive one does
			 // nothing.
			 if (which == Dialog.BUTTON_POSITIVE)
			 {
				// For an attachment ("A"), the file is passed along so the delete call can also
				// handle it; image receipts and plain expenses use the id-only overload.
				if ((expenseReceiptStatus != null) && (expenseReceiptStatus.equals("A")))
				{
					File attachmentFile = ExpensesDatabase.getReceiptAttachmentFile(expenseID,expenseAttachmentExtension , false);
					expensesDB.deleteExpense(expenseID,attachmentFile);
				}
				else
				{
					expensesDB.deleteExpense(expenseID);
				}
				((EditExpenseManager)getActivity()).showToast(R.string.edit_expense_deleted);
				// Set before the manager callback, which may close the screen and trigger onPause.
				explicitClose = true;
				((EditExpenseManager)getActivity()).onExpenseDeleted();
			 }
		  }
	   };
	   confirmBuilder.setPositiveButton(R.string.delete_expense_dialog_confirm, yesNoClicker);
	   confirmBuilder.setNegativeButton(R.string.delete_expense_dialog_cancel, yesNoClicker);

	   confirmBuilder.show();
	}


	/**
	 * Reads the widgets first, so unsaved typing counts toward the change check.
	 */
	public void revertExpenseChanges(final boolean goHome)
	{
	   // Record what its values should be.
	   setValuesFromWidgets();

	   // A new expense that was never edited is purged without asking, because there is nothing to
	   // lose.
	   if (newExpense && (hasExpenseChanged() == false))
	   {
		  expensesDB.purgeExpense(expenseID);
		  explicitClose = true;
		  ((EditExpenseManager)getActivity()).onExpenseReverted(goHome);
		  return;
	   }

	   if (hasExpenseChanged() == false)
	   {
		  // For an existing, unchanged expense, the row is rewritten from the current values,
		  // which match the snapshot in every compared field, and the screen closes without a
		  // prompt.
		  writeExpenseRecord(false);
		  explicitClose = true;
		  ((EditExpenseManager)getActivity()).onExpenseReverted(goHome);
		  return;
	   }

	   // Confirm the user wants to throw away their changes (and possibly their
	   // new expense)
	   AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(getActivity());
	   // Only a real change reaches this confirmation.
	   confirmBuilder.setMessage(R.string.revert_expenses_changes_dialog_title);
	   DialogInterface.OnClickListener yesNoClicker = new DialogInterface.OnClickListener()
	   {

		  @Override
		  public void onClick(DialogInterface dialog, int which)
		  {
			 if (which == Dialog.BUTTON_POSITIVE)
			 {
				// A new expense is removed entirely, together with its attachment file when the
				// status is "A"; an existing one goes back to its snapshot.
				if (newExpense)
				{
					// Just delete the expense entry
					if ((expenseReceiptStatus != null) && (expenseReceiptStatus.equals("A")))
					{
						File attachmentFile = ExpensesDatabase.getReceiptAttachmentFile(expenseID,expenseAttachmentExtension , false);
						expensesDB.purgeExpense( expenseID,attachmentFile );
					}
					else
					{
						expensesDB.purgeExpense( expenseID );
					}
				}
				else
				{
					// Restore all the old values
					restoreExpenses();
				}

				// Set before notifying the manager so the following onPause skips persistExpense.
				explicitClose = true;
				((EditExpenseManager)getActivity()).onExpenseReverted(goHome);
			 }
		  }
	   };
	   confirmBuilder.setPositiveButton(R.string.revert_expenses_changes_ok_button, yesNoClicker);
	   confirmBuilder.setNegativeButton(R.string.delete_expense_dialog_cancel, yesNoClicker);

	   confirmBuilder.show();
	}


	/**
	 * This method is called on pause.  If the expense hasn't been explicitly
	 * closed (via a revert, save or delete) then we need to save any changes
	 * the user may have made.
	 */
	private void persistExpense()
	{
	   // After a save, revert or delete, writing again could bring back a purged row or overwrite
	   // a restored one.
	   if (explicitClose == true)
		  return;

	   setValuesFromWidgets();
	   writeExpenseRecord(false);
	}

	public boolean isNewExpense()
	{
		return newExpense;
	}

	/**
	 * Called by activities if they want to explicitly save their expense.
	 */
	public void saveExpense()
	{
	   // Set first so that any onPause after this point does not write a second time.
	   explicitClose = true;
	   setValuesFromWidgets();

	   boolean expenseChanged = hasExpenseChanged();
	   // The blank row inserted by loadExpense is removed when the user saved without editing
	   // anything.
	   if (newExpense && (expenseChanged == false))
	   {
		  // Nothing to do
		  expensesDB.purgeExpense(expenseID);
		  return;
	   }

	   // If we've changed anything then store the last used currency
	   // for the next expense creation.
	   if (expenseChanged)
	   {
		   // Only a real change records the currency as last used.
		   mCurrencyUtils.recordLastUsedCurrency(expenseCurrency);
	   }

	   // No matter what if we've had an image and its been replaced by something else
	   // then purge it as we don't want to collect those photos.
	   if ((originalExpenseReceiptStatus != null) && originalExpenseReceiptStatus.equals("Y"))
	   {
	   	if ((expenseReceiptStatus == null) || (!expenseReceiptStatus.equals("Y")))
	   	{
	   		// Purge the original receipt.
	   		ExpensesDatabase.purgeExpenseReceiptImage(expenseID);
	   	}
	   }

	   // Same will be done for attachments
	   if ((originalExpenseReceiptStatus != null) && originalExpenseReceiptStatus.equals("A"))
	   {
	   	// The attachment purge uses the current expenseAttachmentExtension value.
	   	if ((expenseReceiptStatus == null) || (!expenseReceiptStatus.equals("A")))
	   	{
	   		// Purge the original receipt.
	   		ExpensesDatabase.purgeExpenseReceiptAttachment(expenseID, expenseAttachmentExtension);
	   	}
	   }

	   // The row is written even when nothing changed.
	   writeExpenseRecord(true);

	   if (newExpense)
	   {
		   // For a new expense, the toast is shown only when ListViewAnimator reports that
		   // animation is unsupported; an existing expense gets its toast only when something
		   // changed.
		   if (ListViewAnimator.isAnimationSupported() == false)
		   {
		  		((EditExpenseManager)getActivity()).showToast(R.string.edit_expense_saved_new);
		   }
	   }
	   else if (expenseChanged)
	   {
	   	// Existing expense and its been changed so notify the user.
	   	((EditExpenseManager)getActivity()).showToast(R.string.edit_expense_saved_existing);
	   }
	}


	/**
	 * Builds the full set of editable columns and either inserts or updates. savingFlag does not
	 * affect the body shown here.
	 */
	private void writeExpenseRecord(boolean savingFlag)
	{
	   // Collect set values
	   ContentValues values = new ContentValues();
	   values.put("account", expenseAccount);
	   values.put("note", expenseNote);
	   values.put("category", expenseCategory);
	   values.put("payment_type", expensePaymentType);
	   // Throws a NullPointerException if expenseCurrency is still null.
	   values.put("currency", expenseCurrency.getCurrencyCode());
	   values.put("amount", expenseAmount);
	   values.put("tax_amount",expenseTaxAmount);
	   values.put("mileage_start",expenseMileageStart);
	   values.put("mileage_end",expenseMileageEnd);
	   values.put("mileage_rate",expenseMileageRate);
	   values.put("mileage_distance",expenseMileageDistance);
	   values.put("expense_type",expenseType);
	   values.put("description", expenseDescription);
	   values.put("incurred_date", expenseDate);
	   // Null receipt and attachment values are written as SQL NULL, so clearing them on an update
	   // overwrites the old stored value.
	   if (expenseReceiptStatus == null)
	   {
	      values.putNull("image");
	   }
	   else
	   {
	      values.put("image", expenseReceiptStatus);
	   }
	   if (expenseAttachmentExtension == null)
	   {
	      values.putNull("attachment_extension");
	   }
	   else
	   {
	      values.put("attachment_extension", expenseAttachmentExtension);
	   }
	   if (expenseAttachmentMimeType == null)
	   {
		      values.putNull("attachment_mime_type");
		   }
		   else
		   {
		      values.put("attachment_mime_type", expenseAttachmentMimeType);
		   }
	   if (expenseAttachmentPath == null)
	   {
	      values.putNull("attachment_path");
	   }
	   else
	   {
	      values.put("attachment_path", expenseAttachmentPath);
	   }

	   // Without a claim, claim_id is left out of the values, so an update keeps whatever the row
	   // already holds.
	   if (expenseInClaim)
	   {
	      values.put("claim_id", claimID);
	   }

	   // Write to database
	   SQLiteDatabase db = expensesDB.getWritableDatabase();
	   // SQLiteDatabase.insert returns the new row id, or -1 on error, and that value becomes
	   // expenseID; later calls then update instead of inserting again.
	   if (expenseID == 0)
	   {
		  // Create new record
		  expenseID = db.insert("expenses", null, values);
	   }
	   else
	   {
		  // Update existing record
		  String whereClause = "_id=?";
		  // The id is bound as a selection argument rather than concatenated into the where
		  // clause.
		  String[] whereArgs =
			 { Long.toString(expenseID) };
		  db.update("expenses", values, whereClause, whereArgs  );
	   }
	}


	/**
	 * Only account, note, category and description come from widgets here. Currency and date are
	 * updated directly by their dialogs, and amount, tax and mileage are left to other code.
	 */
	protected void setValuesFromWidgets()
	{
	   expenseAccount = mAccountView.getText().toString().trim();
	   // Blank or whitespace-only text becomes null, so a cleared field compares equal to an
	   // originally null one in hasExpenseChanged.
	   if (expenseAccount.length() == 0)
		  expenseAccount = null;
	   expenseNote = mNoteView.getText().toString().trim();
	   if (expenseNote.length() == 0)
		  expenseNote = null;
	   expenseCategory = mCategorySpinnerView.getSelectedItem().toString();
	   // The spinner's "none" choice is stored as null rather than as its display text.
	   if (mCategoryUtils.isNone(expenseCategory))
	   {
	   	expenseCategory = null;
	   }
	   expenseDescription = mDescriptionView.getText().toString().trim();
	   if (expenseDescription.length() == 0)
		  expenseDescription = null;
	}


	/**
	 * checkExpenseID 0 creates a blank expense; otherwise that row is loaded, and
	 * asNewCopyOfExpense turns it into a new row holding the same values.
	 */
	public void loadExpense(long checkExpenseID, boolean asNewCopyOfExpense, long checkClaimID, boolean startedFromShortcut)
	{
	   SQLiteDatabase db = expensesDB.getWritableDatabase();

	   claimID = checkClaimID;
	   // Any non-zero claim id marks the expense as belonging to that claim.
	   if (checkClaimID != 0)
	   {
		  expenseInClaim = true;
	   }
	   else
	   {
		  expenseInClaim = false;
	   }

	   if (checkExpenseID == 0)
	   {
		  // Create a blank expense for editing.
		  newExpense = true;
		  // The shortcut flag is only recorded for blank expenses.
		  mStartedFromShortcut = startedFromShortcut;

		  // Start the new expense at midnight of the current day.
		  GregorianCalendar gregCal = new GregorianCalendar();
		  // Example: a new expense created at 15:42 gets today's date at 00:00:00.000 local time.
		  gregCal.set(Calendar.HOUR_OF_DAY, 0);
		  gregCal.set(Calendar.MINUTE, 0);
		  gregCal.set(Calendar.SECOND, 0);
		  gregCal.set(Calendar.MILLISECOND, 0);
		  expenseDate = gregCal.getTime().getTime();
		  expenseCurrency = mCurrencyUtils.getDefaultCurrency(getActivity());
		  // The snapshot is taken before the first write, so it holds the blank state; any later
		  // edit makes hasExpenseChanged true.
		  recordOriginalValues();
		  // This insert gives the blank expense a real id right away.
		  writeExpenseRecord(false);
		  setWidgetsFromValues();
	   }
	   else
	   {
		  // Get the current state from the expense database.
		  this.expenseID = checkExpenseID;
		  String whereClause = "_id=?";
		  String[] whereArgs =
			 { Long.toString(expenseID) };

		  Cursor expenseSQLCursor = db.query("expenses", ENTRY_COLUMNS, whereClause, whereArgs, null, null, null);

		  // A missing row, or any count other than one, is logged and the fields are left as they
		  // were; widgets are not refreshed.
		  if (expenseSQLCursor.getCount() != 1)
		  {
			 Log.e(TAG, "Error retrieving expense ID: " + whereArgs[0]);
			 expenseSQLCursor.close();
			 return;
		  }

		  expenseSQLCursor.moveToFirst();
		  expenseAccount = expenseSQLCursor.getString(1);
		  expenseNote = expenseSQLCursor.getString(9);
		  expenseAmount = expenseSQLCursor.getLong(2);
		  Log.d(TAG,"Loaded expense amount "+expenseAmount);
		  expenseTaxAmount = expenseSQLCursor.getLong(10);
		  expenseCategory = expenseSQLCursor.getString(3);
		  expensePaymentType = expenseSQLCursor.getString(4);
		  // Check the receipt status
		  if (expenseSQLCursor.getString(8) != null)
		  {
		     expenseReceiptStatus = expenseSQLCursor.getString(8);
		     // Get all the receipt details as well
		     expenseAttachmentExtension = expenseSQLCursor.getString(16);
		     expenseAttachmentPath = expenseSQLCursor.getString(17);
		     expenseAttachmentMimeType = expenseSQLCursor.getString(18);
		  }
		  else
		  {
		     expenseReceiptStatus = null;
		  }

		  expenseMileageStart = expenseSQLCursor.getLong(11);
		  expenseMileageEnd = expenseSQLCursor.getLong(12);
		  expenseMileageRate = expenseSQLCursor.getLong(13);
		  expenseMileageDistance = expenseSQLCursor.getLong(14);
		  expenseType = expenseSQLCursor.getString(15);

	      // Normal expense data retrieved.
	      expenseCurrency = Currency.getInstance(expenseSQLCursor.getString(5));
	      expenseDate = expenseSQLCursor.getLong(6);
	      expenseDescription = expenseSQLCursor.getString(7);
	      expenseSQLCursor.close();
	      // The snapshot records the source row before any copy changes. A copy therefore differs
	      // from it at least in date, which keeps it from being purged as unchanged.
	      recordOriginalValues();
	      if (asNewCopyOfExpense == true)
	      {
	         // Create a new record from the copied values
	         expenseID = 0;
	         newExpense = true;
	         // Unlike a blank expense, a copy keeps the current time of day.
	         expenseDate = (new Date()).getTime();
	         // The copy starts with no receipt status.
	         expenseReceiptStatus = null;
	         writeExpenseRecord(false);
	      }

	      // Show the loaded values in the widgets.
	      setWidgetsFromValues();
	   }
	}


	/**
	 * Pushes the working values into the widgets; loadExpense calls it after loading or creating a
	 * row.
	 */
	protected void setWidgetsFromValues()
	{
	   mAccountView.setText(expenseAccount);
	   mNoteView.setText(expenseNote);
	   // The category list is rebuilt so that it includes the expense's stored category before
	   // that entry is selected.
	   mCategoryAdapter =  new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, mCategoryUtils.getValues(expenseCategory));
	   mCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	   mCategorySpinnerView.setAdapter(mCategoryAdapter);
	   mCategoryUtils.setSpinnerPosition(mCategorySpinnerView, expenseCategory);
	   mCurrencyView.setText(CurrencyUtils.getSafeSymbol(expenseCurrency.getSymbol()));
	   mDateView.setText(dateFormatter.format(expenseDate));
	   mDescriptionView.setText(expenseDescription);
	}


	/**
	 * Copies every compared field into the snapshot. expenseType and the attachment fields are not
	 * compared by hasExpenseChanged, but the attachment fields are still restored by
	 * restoreExpenses.
	 */
	private void recordOriginalValues()
	{

		originalExpenseDate = expenseDate;
		originalExpenseCategory = expenseCategory;
		originalExpensePaymentType = expensePaymentType;
		originalExpenseDescription = expenseDescription;
		originalExpenseAccount = expenseAccount;
		originalExpenseNote = expenseNote;
		originalExpenseReceiptStatus = expenseReceiptStatus;
		originalExpenseAttachmentPath = expenseAttachmentPath;
		originalExpenseAttachmentExtension = expenseAttachmentExtension;
	   originalExpenseAttachmentMimeType = expenseAttachmentMimeType;
		originalExpenseCurrency = expenseCurrency;
		originalExpenseAmount = expenseAmount;
	   originalExpenseTaxAmount = expenseTaxAmount;
	   originalExpenseMileageStart = expenseMileageStart;
	   originalExpenseMileageEnd = expenseMileageEnd;
	   originalExpenseMileageRate = expenseMileageRate;
	   originalExpenseMileageDistance = expenseMileageDistance;
	}


	/**
	 * Compares the working values with the snapshot and returns at the first difference. The date,
	 * the nullable strings, the currency code and the numeric fields are compared; expenseType and
	 * the attachment path, extension and mime type are not.
	 */
	private boolean hasExpenseChanged()
	{
	   if (originalExpenseDate != expenseDate)
	   {
		  return true;
	   }
	   // Because && binds tighter than ||, this is true when exactly one side is null; for
	   // example, original "Travel" with current null returns true.
	   if ((originalExpenseCategory != null) && (expenseCategory == null) || ((originalExpenseCategory == null) && (expenseCategory != null)))
	   {
		  return true;
	   }
	   // Both non-null: compared with equals, which is case-sensitive, so "travel" against
	   // "Travel" counts as a change.
	   if ((originalExpenseCategory != null) && (expenseCategory != null) && (originalExpenseCategory.equals(expenseCategory) == false))
	   {
		  return true;
	   }

	   if ((originalExpensePaymentType != null) && (expensePaymentType == null) || ((originalExpensePaymentType == null) && (expensePaymentType != null)))
	   {
		  return true;
	   }
	   if ((originalExpensePaymentType != null) && (expensePaymentType != null) && (originalExpensePaymentType.equals(expensePaymentType) == false))
	   {
		  return true;
	   }
	   if ((originalExpenseDescription != null) && (expenseDescription == null) || ((originalExpenseDescription == null) && (expenseDescription != null)))
	   {
		  return true;
	   }
	   if ((originalExpenseDescription != null) && (expenseDescription != null) && (originalExpenseDescription.equals(expenseDescription) == false))
	   {
		  return true;
	   }
	   if ((originalExpenseAccount != null) && (expenseAccount == null) || ((originalExpenseAccount == null) && (expenseAccount != null)))
	   {
		  return true;
	   }
	   if ((originalExpenseAccount != null) && (expenseAccount != null) && (originalExpenseAccount.equals(expenseAccount) == false))
	   {
		  return true;
	   }
	   if ((originalExpenseNote != null) && (expenseNote == null) || ((originalExpenseNote == null) && (expenseNote != null)))
	   {
		  return true;
	   }
	   if ((originalExpenseNote != null) && (expenseNote != null) && (originalExpenseNote.equals(expenseNote) == false))
	   {
		  return true;
	   }
	   if ((originalExpenseReceiptStatus != null) && (expenseReceiptStatus == null) || ((originalExpenseReceiptStatus == null) && (expenseReceiptStatus != null)))
	   {
		  return true;
	   }
	   if ((originalExpenseReceiptStatus != null) && (expenseReceiptStatus != null) && (originalExpenseReceiptStatus.equals(expenseReceiptStatus) == false))
	   {
		  return true;
	   }
	   // Currencies are compared by code, so two instances of the same currency count as equal.
	   if (originalExpenseCurrency.getCurrencyCode().equals(expenseCurrency.getCurrencyCode()) == false)
	   {
		  return true;
	   }
	   if (originalExpenseAmount != expenseAmount)
	   {
		  return true;
	   }
	   if (originalExpenseTaxAmount != expenseTaxAmount)
	   {
		  return true;
	   }

	   if (originalExpenseMileageStart != expenseMileageStart)
	   {
		  return true;
	   }
	   if (originalExpenseMileageEnd != expenseMileageEnd)
	   {
		  return true;
	   }
	   if (originalExpenseMileageRate != expenseMileageRate)
	   {
		  return true;
	   }
	   if (originalExpenseMileageDistance != expenseMileageDistance)
	   {
		  return true;
	   }
	   return false;
	}


	@Override
	public void onDateSet(DatePicker picker, int year, int monthOfYear, int dayOfMonth)
	{
	   // monthOfYear is zero-based, as GregorianCalendar expects; the result is local midnight of
	   // the chosen day, so any time of day carried over from a copy is dropped.
	   GregorianCalendar newDateCal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
	   expenseDate = newDateCal.getTime().getTime();
	   mDateView.setText(dateFormatter.format(expenseDate));
	}


	/**
	 * Saves the snapshot, ids and flags, plus the current expenseType; other working values are
	 * not put in the bundle. The keys must match restoreState exactly.
	 */
	public void saveCurrentState(Bundle saveTo)
	{
	   saveTo.putString("originalExpenseAccount", originalExpenseAccount);
	   saveTo.putLong("originalExpenseAmount", originalExpenseAmount);
	   saveTo.putLong("originalExpenseTaxAmount", originalExpenseTaxAmount);
	   saveTo.putString("originalExpenseCategory", originalExpenseCategory);
	   // Requires a non-null original currency, or this call throws.
	   saveTo.putString("originalExpenseCurrency", originalExpenseCurrency.getCurrencyCode());
	   saveTo.putLong("originalExpenseDate", originalExpenseDate);
	   saveTo.putString("originalExpenseDescription", originalExpenseDescription);
	   saveTo.putString("originalExpenseNote", originalExpenseNote);
	   saveTo.putString("originalExpenseReceiptStatus", originalExpenseReceiptStatus);
	   saveTo.putString("originalExpensePaymentType", originalExpensePaymentType);
	   saveTo.putString("originalExpenseAttachmentPath", originalExpenseAttachmentPath);
	   saveTo.putString("originalExpenseAttachmentExtension", originalExpenseAttachmentExtension);
	   saveTo.putString("originalExpenseAttachmentMimeType", originalExpenseAttachmentMimeType);
	   saveTo.putLong("expenseID", expenseID);
	   saveTo.putBoolean("newExpense", newExpense);
	   saveTo.putLong("claimID", claimID);
	   saveTo.putBoolean("expenseInClaim", expenseInClaim);
	   saveTo.putBoolean("newAutopopulatedFromAmount", newAutopopulatedFromAmount);
	   saveTo.putBoolean("newAutopopulatedFromDescription", newAutopopulatedFromDescription);

	   saveTo.putString("expenseType", expenseType);
	   saveTo.putLong("originalExpenseMileageStart", originalExpenseMileageStart);
	   saveTo.putLong("originalExpenseMileageEnd", originalExpenseMileageEnd);
	   saveTo.putLong("originalExpenseMileageRate", originalExpenseMileageRate);
	   saveTo.putLong("originalExpenseMileageDistance", originalExpenseMileageDistance);

	}


	public long getExpenseID()
	{
		return expenseID;
	}


	/**
	 * Mirror of saveCurrentState. Missing long and boolean keys read as 0 and false, and missing
	 * strings read as null.
	 */
	public void restoreState(Bundle savedData)
	{
	   originalExpenseAccount = savedData.getString("originalExpenseAccount");
	   originalExpenseAmount = savedData.getLong("originalExpenseAmount");
	   originalExpenseTaxAmount = savedData.getLong("originalExpenseTaxAmount");
	   originalExpenseCategory = savedData.getString("originalExpenseCategory");
	   // A missing or invalid currency code makes Currency.getInstance throw.
	   originalExpenseCurrency = Currency.getInstance(savedData.getString("originalExpenseCurrency"));
	   originalExpenseDate = savedData.getLong("originalExpenseDate");
	   originalExpenseDescription = savedData.getString("originalExpenseDescription");
	   originalExpenseNote = savedData.getString("originalExpenseNote");
	   originalExpenseReceiptStatus = savedData.getString("originalExpenseReceiptStatus");
	   originalExpensePaymentType = savedData.getString("originalExpensePaymentType");
	   originalExpenseAttachmentPath = savedData.getString("originalExpenseAttachmentPath");
	   originalExpenseAttachmentExtension = savedData.getString("originalExpenseAttachmentExtension");
	   originalExpenseAttachmentMimeType = savedData.getString("originalExpenseAttachmentMimeType");
	   expenseID = savedData.getLong("expenseID");
	   newExpense = savedData.getBoolean("newExpense");
	   claimID = savedData.getLong("claimID");
	   expenseInClaim = savedData.getBoolean("expenseInClaim");
	   newAutopopulatedFromAmount = savedData.getBoolean("newAutopopulatedFromAmount");
	   newAutopopulatedFromDescription = savedData.getBoolean("newAutopopulatedFromDescription");

	   originalExpenseMileageStart = savedData.getLong("originalExpenseMileageStart");
	   originalExpenseMileageEnd = savedData.getLong("originalExpenseMileageEnd");
	   originalExpenseMileageRate = savedData.getLong("originalExpenseMileageRate");
	   originalExpenseMileageDistance = savedData.getLong("originalExpenseMileageDistance");
	   expenseType = savedData.getString("expenseType");
	}


	/**
	 * Return the expense values back to their originals
	 */
	private void restoreExpenses()
	{
	   // Reached only when newExpense is true: the row is purged instead of restored, along with
	   // its attachment file when the status is "A".
	   if (newExpense)
	   {
		  Log.w(TAG, "Original expense ID was zero - deleting.");
		  if ((expenseReceiptStatus != null) && (expenseReceiptStatus.equals("A")))
		  {
				File attachmentFile = ExpensesDatabase.getReceiptAttachmentFile(expenseID,expenseAttachmentExtension , false);
				expensesDB.purgeExpense( expenseID,attachmentFile );
		  }
		  else
		  {
				expensesDB.purgeExpense( expenseID );
		  }

		  return;
	   }

	   // Restore the original values.
	   expenseDate = originalExpenseDate;
	   expenseCategory = originalExpenseCategory;
	   expensePaymentType = originalExpensePaymentType;
	   expenseDescription = originalExpenseDescription;
	   expenseAccount = originalExpenseAccount;
	   expenseNote = originalExpenseNote;
	   expenseCurrency = originalExpenseCurrency;
	   expenseTaxAmount = originalExpenseTaxAmount;
	   expenseAmount = originalExpenseAmount;
	   expenseMileageStart = originalExpenseMileageStart;
	   expenseMileageEnd = originalExpenseMileageEnd;
	   expenseMileageRate = originalExpenseMileageRate;
	   expenseMileageDistance = originalExpenseMileageDistance;
	   // Keep the same id.
	   if ((originalExpenseReceiptStatus == null) || (originalExpenseReceiptStatus.equals("Y") == false))
	   {
	      // Was not an image.
    	  if ((expenseReceiptStatus != null) && (expenseReceiptStatus.equals("Y") == true))
    	  {
    		  // But has one now - delete the existing one as it will be replaced by original
    		  ExpensesDatabase.purgeExpenseReceiptImage(expenseID);
    	  }
	   }

	   // Same rule for attachments. It runs before the original extension is copied back on the
	   // next lines, so the purge uses the current file's extension; reversing these steps would
	   // target the wrong file.
	   if ((originalExpenseReceiptStatus == null) || (originalExpenseReceiptStatus.equals("A") == false))
	   {
	      // Was not an attachment.
    	  if ((expenseReceiptStatus != null) && (expenseReceiptStatus.equals("A") == true))
    	  {
    		  // But has one now - delete the existing one as it will be replaced by original
    		  ExpensesDatabase.purgeExpenseReceiptAttachment(expenseID,expenseAttachmentExtension);
    	  }
	   }

      expenseAttachmentPath = originalExpenseAttachmentPath;
      expenseAttachmentExtension = originalExpenseAttachmentExtension;
      expenseAttachmentMimeType = originalExpenseAttachmentMimeType;
	   expenseReceiptStatus = originalExpenseReceiptStatus;
	   // Writes the restored values over the same row id.
	   writeExpenseRecord(false);
	}


	/**
	 * Class used for auto suggesting from exisiting accounts.
	 *
	 */
	class ExpenseAccountAutoSuggestManager implements FilterQueryProvider
	{
	    /**
	     * Column 1, "account", is the one the adapter converts to text for the field.
	     */
	    private final String[] LIST_COLUMNS =
			 { "_id", "account" };

	    private static final String NO_DESC_QUERY = "account IS NOT NULL";
	    /**
	     * The second argument excludes an exact match, so a value typed in full is not offered
	     * back as a suggestion.
	     */
	    private static final String PARTIAL_DESC_QUERY = "account LIKE ? AND account IS NOT NULL AND account != ?";
	    /**
	     * With distinct rows grouped by account, sorted newest first and limited to 2, the result
	     * is at most two distinct accounts, led by the most recently used.
	     */
	    private static final String LIST_ORDER = "incurred_date DESC,_id DESC";
	    private static final String GROUP_BY = "account";
	    /**
	     * Input longer than this many characters gets no suggestions at all.
	     */
	    private static final int     MAX_MATCH_LENGTH=5;
	    private static final String LIMIT = "2";


	    public SimpleCursorAdapter getAdatper()
	    {
	        SimpleCursorAdapter expenseAutoCompleteAdapter;
	        String[] adapterCols = new String[] { "account" };
	        int[] adapterRowViews = new int[] { android.R.id.text1 };
    	    // Starts with no cursor; the adapter's filter fills it through runQuery.
    	    expenseAutoCompleteAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, null, adapterCols, adapterRowViews, 0);
    	    expenseAutoCompleteAdapter.setFilterQueryProvider(this);
    	    // Index 1 of LIST_COLUMNS is "account", which becomes the text placed in the field
    	    // when a suggestion is picked.
    	    expenseAutoCompleteAdapter.setStringConversionColumn(1);
    	    return expenseAutoCompleteAdapter;
	    }


		/**
		 * Runs whenever the AutoCompleteTextView filters. Returning null gives no suggestions.
		 */
		@Override
		public Cursor runQuery(CharSequence charSeq)
		{
			Cursor result = null;
			SQLiteDatabase db = expensesDB.getWritableDatabase();
	        // Empty or null input lists the most recent accounts without any filtering.
	        if ((charSeq == null) || (charSeq.length() == 0))
	        {
	            // Just get the last two records.
	        	result = db.query(true,"expenses", LIST_COLUMNS, NO_DESC_QUERY, null, GROUP_BY, null, LIST_ORDER, LIMIT);
	        }
	        else if (charSeq.length() > MAX_MATCH_LENGTH)
	        {
	            // Over max length - return nothing.
	            result = null;
	        }
	        else
	        {
	            String matchStr = charSeq.toString();
	            // Example: typing "Ac" binds "Ac%" and "Ac", matching accounts that start with
	            // "Ac" except "Ac" itself. SQLite's LIKE ignores case for ASCII letters by
	            // default. Input such as "Client" (6 characters) never gets here, because the
	            // length check above returns null.
	            String [] partialMatchArgs = new String[] {matchStr+"%",matchStr};
	            result = db.query(true,"expenses", LIST_COLUMNS, PARTIAL_DESC_QUERY, partialMatchArgs, GROUP_BY, null, LIST_ORDER, LIMIT);
	        }
	        return result;
		}

	}
}
