/*
 * Drives the expense editing screen's amount, tax, payment type, description suggestions and
 * receipt controls, on top of the shared fields and load logic inherited from
 * EditExpenseFragmentBase. Focus listeners and setValuesFromWidgets copy the text fields into
 * expenseAmount and expenseTaxAmount, and setWidgetsFromValues pushes those values back into the
 * widgets. Description suggestions come from SQL queries on the expenses table, and choosing one
 * on an empty new expense starts an AsyncAmountSearch whose result prefills amount, currency,
 * category and payment type. The string expenseReceiptStatus decides which menus, buttons and
 * images appear, and each change to it is followed by onMenuItemsChanged on the host and
 * updateReceiptImage. The host activity must implement the nested EditExpenseManager, since the
 * callbacks cast getActivity() to it.
 */
package com.norvivo.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.norvivo.expenses.model.AmountUtils;
import com.norvivo.expenses.model.ApplicationUtils;
import com.norvivo.expenses.model.AsyncAmountSearch;
import com.norvivo.expenses.model.AsyncScaledReceiptImageLoader;
import com.norvivo.expenses.model.AttachReceiptToExpense;
import com.norvivo.expenses.model.CurrencyUtils;
import com.norvivo.expenses.model.ExpensesDatabase;
import com.norvivo.expenses.model.FragmentManagedAsyncTaskImpl;
import com.norvivo.expenses.model.PaymentTypeUtils;

/**
 * Acts as the loader callback for the scaled receipt bitmap, as the payment-type change listener,
 * and as the context-menu creator for both the scan button and the receipt image.
 */
public class EditExpenseFragment extends EditExpenseFragmentBase
						implements LoaderManager.LoaderCallbacks<Bitmap>, View.OnClickListener, DatePickerDialog.OnDateSetListener, PaymentTypesEditor.PaymentTypesChangeListener {

	static final String TAG = "EditExpenseFragment";
	EditText mAmountView;
	EditText mTaxAmountView;
	protected ArrayAdapter<CharSequence> mPaymentTypeAdapter;
	protected ExpenseDescriptionAutoSuggestManager descriptionAutoSuggestManager;
	protected PaymentTypeUtils mPaymentTypeUtils;
	Spinner mPaymentTypeSpinnerView;
	private ExpenseAmountManager amountManager;
	private ExpenseTaxAmountManager taxAmountManager;
	private ImageView mReceiptImage;
	private ImageButton mReceiptScanButton;
	private View mReceiptImageThumbnailFrame;
	/**
	 * Set to the wall-clock time in milliseconds each time attachSelectedReceipt's task is
	 * created.
	 */
	private long mTaskStart;
	protected String[] CATEGORY_COLUMNS = {"_id", "category"};
	protected String CATEGORY_ORDER = "category";
	private boolean mDeviceHasCamera = false;
	/**
	 * True after the receipt image could not be shown, either because storage was not mounted or
	 * because the loader returned no bitmap; clicks on the image then show diskErrorMessage
	 * instead of opening the receipt. Only a successful load in onLoadFinished clears it.
	 */
	private boolean mDiskError = false;
	/**
	 * String resource id for the disk error toast; it stays 0 until setErrorMsgFromDiskState or
	 * onLoadFinished assigns one.
	 */
	private int diskErrorMessage = 0;
	/**
	 * Set by updateReceiptImageOnResume so that the next onResume reloads the receipt image once
	 * and then clears the flag.
	 */
	boolean mReLoadImageOnResume = false;
	
	@Override

	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The helpers and the first payment-type adapter are built here because onCreateView,
		// which the fragment lifecycle runs after attach, hands them to the widgets. This first
		// adapter is filled from getValues(null); setWidgetsFromValues later replaces it with one
		// built for the loaded payment type.
		amountManager = new ExpenseAmountManager ();
		taxAmountManager = new ExpenseTaxAmountManager();
		descriptionAutoSuggestManager = new ExpenseDescriptionAutoSuggestManager();
		mPaymentTypeUtils = new PaymentTypeUtils(activity);
	    mPaymentTypeAdapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, mPaymentTypeUtils.getValues(null));
	    mPaymentTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    setHasOptionsMenu(true);
	}
	
	/**
	 * Re-reads the amount field whenever focus changes, except when the amount field itself is
	 * gaining focus, so expenseAmount stays current once the user leaves the field. An empty field
	 * gives 0.
	 */
	class ExpenseAmountManager implements View.OnFocusChangeListener
	{
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (view==mAmountView && hasFocus)
				return;
			// The live Editable is handed to AmountUtils with the expense currency before the text
			// is read back and parsed.
			AmountUtils.getEditAmount(mAmountView.getText(), expenseCurrency);
			// Get the amount.
			String amountText = mAmountView.getText().toString();
			if (amountText.length() >0)
			{
				expenseAmount = ExpensesDatabase.ParseStringToDBNumber(amountText);
			}
			else
				expenseAmount = 0;
		}
	}
	
	/**
	 * Handles the tax field the same way ExpenseAmountManager handles the amount field, keeping
	 * expenseTaxAmount current.
	 */
	class ExpenseTaxAmountManager implements View.OnFocusChangeListener
	{
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (view==mTaxAmountView && hasFocus)
				return;
			AmountUtils.getEditAmount(mTaxAmountView.getText(), expenseCurrency);
			// Get the amount.
			String amountText = mTaxAmountView.getText().toString();
			if (amountText.length() >0)
			{
				expenseTaxAmount = ExpensesDatabase.ParseStringToDBNumber(amountText);
			}
			else
				expenseTaxAmount = 0;
		}
	}
	
	/**
	 * Supplies the description drop-down: runQuery picks which earlier descriptions to offer,
	 * onItemClick may launch an amount search, and onAmountSearchResult fills the form from that
	 * search.
	 */
	class ExpenseDescriptionAutoSuggestManager implements FilterQueryProvider, AdapterView.OnItemClickListener, AsyncAmountSearch.AmountSearchListener 
	{		
		/**
		 * Typed text longer than this matches none of runQuery's branches, so it returns null and
		 * no suggestions appear.
		 */
		private static final int MAX_MATCH_LENGTH = 7;
		/**
		 * Prefix match that leaves out a description exactly equal to the typed text, so a
		 * suggestion never just repeats what is already in the field.
		 */
		private static final String PARTIAL_DESC_QUERY = "description LIKE ? AND description IS NOT NULL AND description != ? AND expense_type IS NULL";
		private static final String NO_DESC_QUERY = "amount=? AND currency=? AND description IS NOT NULL AND expense_type IS NULL";
		private final String LAST_DESCRIPTION_USED_QUERY = "description IS NOT NULL AND description != '' AND expense_type IS NULL";
		private static final String GROUP_BY = "description";
		/**
		 * Each query is distinct and grouped by description, returning at most two descriptions,
		 * newest incurred_date first with _id breaking ties.
		 */
		private static final String LIMIT = "2";
		private static final String LIST_ORDER = "incurred_date DESC,_id DESC";
		private final String[] LIST_COLUMNS = new String[] {"_id", "description"};
		/**
		 * Set by the first qualifying click, after which no further amount search starts from this
		 * manager.
		 */
		private boolean amountSearchTriggered = false;
		/**
		 * Records whether the rows now shown came from the amount-and-currency query, so a click
		 * on one can flag the expense as autopopulated from its amount.
		 */
		private boolean dropDownFromAmount = false;
		
		public SimpleCursorAdapter getAdatper()
		{
			String[] columnsToDisplay = {"description"};
			int[] widgetsToBindTo = {android.R.id.text1};
			SimpleCursorAdapter mDescriptionAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, null, columnsToDisplay, widgetsToBindTo, 0);
			mDescriptionAdapter.setFilterQueryProvider(this);
			// Column 1 is description in LIST_COLUMNS, so choosing a row puts the description text
			// into the field.
			mDescriptionAdapter.setStringConversionColumn(1);
			return mDescriptionAdapter;
		}
		@Override
		public Cursor runQuery(CharSequence constraint) {
			// Called by the adapter's filter with the typed text. An empty field with a nonzero
			// amount offers descriptions of earlier expenses with the same amount and currency,
			// and with amount 0 it offers the most recently used descriptions. Text of one to
			// seven characters, for example "Taxi", binds "Taxi%" and "Taxi", matching
			// descriptions that start with Taxi but are not exactly Taxi.
			SQLiteDatabase mDB = expensesDB.getWritableDatabase();
			Cursor resultsCursor = null;
			// Cleared on every query so it only describes the rows currently offered.
			dropDownFromAmount = false;
			if (constraint == null || constraint.length() == 0)
			{
				if (expenseAmount != 0 )
				{
					// Without a currency the amount query cannot bind its second value, so no
					// suggestions are given.
					if (expenseCurrency == null)
						return null;
					String [] queryVals = {Long.toString(expenseAmount),expenseCurrency.getCurrencyCode()};
					resultsCursor = mDB.query(true, "expenses", LIST_COLUMNS, NO_DESC_QUERY, queryVals, GROUP_BY, null, LIST_ORDER, LIMIT);
					dropDownFromAmount = true;
				}
				else
				{
					resultsCursor = mDB.query(true, "expenses", LIST_COLUMNS, LAST_DESCRIPTION_USED_QUERY, null, GROUP_BY, null, LIST_ORDER, LIMIT);
				}
			}
			else if (constraint.length() <= MAX_MATCH_LENGTH)
			{
				String [] queryVals = {constraint.toString()+"%",constraint.toString()};
				resultsCursor = mDB.query(true, "expenses", LIST_COLUMNS, PARTIAL_DESC_QUERY, queryVals, GROUP_BY, null, LIST_ORDER, LIMIT);
			}
			return resultsCursor;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			if (dropDownFromAmount)
				newAutopopulatedFromAmount = true;
			// The search runs only for a new expense whose amount and tax fields are both still
			// empty, and only once per manager.
			if (!amountSearchTriggered && newExpense && mAmountView.getText().length() == 0 && mTaxAmountView.getText().length() == 0 )
			{
				// Trigger a search for previous expenses with this description.
				AsyncAmountSearch searchTask = new AsyncAmountSearch (getActivity(), this);
				// The adapter item is its Cursor, positioned on the clicked row.
				Cursor expenseCursor = (Cursor) parent.getItemAtPosition(position);
				// Columns of the cursor are _id, description
				String reportDesc = expenseCursor.getString(1);
				String[] params = {reportDesc};
				searchTask.execute(params);
				amountSearchTriggered = true;
			}
		}
		
		/**
		 * Runs when the background search finishes. Before overwriting anything it captures the
		 * current widgets into the fields, so values the user has already set are kept in the
		 * fields alongside the ones filled from the search.
		 */
		@Override
		public void onAmountSearchResult(AsyncAmountSearch.SearchResult searchResult)
		{
			// Is there anything to do - has the user re-touched amount?
			if (mAmountView.hasFocus() || mAmountView.getText().length() != 0 || mTaxAmountView.getText().length() != 0)
			{
				// Nothing to do.
				return;
			}
			// Update loaded values.
			setValuesFromWidgets();
			// Set new values - only amount, tax amount, currency, category and payment type
			expenseAmount = searchResult.amount;
			expenseTaxAmount = searchResult.taxAmount;
			expenseCurrency = searchResult.currency;
			mAmountView.setText(ExpensesDatabase.ParseDBNumberToAmount(expenseAmount));
			AmountUtils.getEditAmount(mAmountView.getText(), expenseCurrency);
			// Calls getSymbol on the found currency, so the search result must carry a non-null
			// currency.
			mCurrencyView.setText(CurrencyUtils.getSafeSymbol(expenseCurrency.getSymbol()));
			// A tax of 0 or less clears the tax field rather than showing a zero.
			if (expenseTaxAmount > 0)
			{
				mTaxAmountView.setText(ExpensesDatabase.ParseDBNumberToAmount(expenseTaxAmount));
				AmountUtils.getEditAmount(mTaxAmountView.getText(), expenseCurrency);
			}
			else
			{
				mTaxAmountView.setText("");
			}
			// Category and payment type are only filled when the user has not already chosen one.
			if (expenseCategory == null && searchResult.category != null)
			{
				expenseCategory = searchResult.category;
				mCategoryUtils.setSpinnerPosition(mCategorySpinnerView, expenseCategory);
			}
			if (expensePaymentType == null && searchResult.paymentType != null)
			{
				expensePaymentType = searchResult.paymentType;
				mPaymentTypeUtils.setSpinnerPosition(mPaymentTypeSpinnerView, expensePaymentType);
			}
			// Flags that these values were filled from the description search.
			newAutopopulatedFromDescription = true;
		}
	}
	
    /**
     * Inflates edit_expense, connects the amount, tax, payment-type and description widgets to the
     * helpers made in onAttach, then sets up the receipt scan button and image. It ends by
     * rendering the receipt and giving the amount field focus.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.edit_expense, container, false);
        setupCommonWidgets(rootView);
        
        mAmountView = (EditText) rootView.findViewById(R.id.amountEditText);
        mTaxAmountView = (EditText) rootView.findViewById(R.id.taxAmountEditText);
        mPaymentTypeSpinnerView = (Spinner) rootView.findViewById(R.id.paymentTypeSpinnerView);
        mPaymentTypeSpinnerView.setAdapter(mPaymentTypeAdapter);
        mDescriptionView.setAdapter(descriptionAutoSuggestManager.getAdatper());
        mDescriptionView.setOnItemClickListener(descriptionAutoSuggestManager);
        
        mAmountView.setOnFocusChangeListener(amountManager);
        mTaxAmountView.setOnFocusChangeListener(taxAmountManager);
        
        // Without a camera the scan button stays disabled and gets no click or context-menu
        // listeners.
        mDeviceHasCamera = ApplicationUtils.deviceHasCamera(getActivity());

        mReceiptImageThumbnailFrame = rootView.findViewById(R.id.receiptImageThumbnailFrame);
        mReceiptScanButton = (ImageButton) rootView.findViewById(R.id.receiptScanButton);

        if (mDeviceHasCamera)
        {
        	mReceiptScanButton.setEnabled(true);
        	// The click shows the status menu in status N or P, so the button takes context menus.
        	mReceiptScanButton.setOnCreateContextMenuListener(this);
            mReceiptScanButton.setOnClickListener(new View.OnClickListener(){

    			@Override
    			public void onClick(View v) {
    				// A null status asks for a new scan, "A" opens the attached file with its
    				// path, extension and MIME type, and "N" or "P" opens the context menu that a
    				// long press would show; other values do nothing here, and for "Y" the button
    				// is hidden by updateReceiptImage anyway.
    				if (expenseReceiptStatus == null)
    				{
    					// Asking for a new receipt scan to be done.
    					receiptScanRequest();
    				}
    				else if (expenseReceiptStatus.equals("A"))
    				{
    					// We have an attached receipt - show it!
    					((EditExpenseManager)getActivity()).onShowReceipt (expenseID, expenseAttachmentPath, expenseAttachmentExtension, expenseAttachmentMimeType);
    				}
    				else if (expenseReceiptStatus.equals("N") || expenseReceiptStatus.equals("P"))
    				{
    					// Offer the receipt status options, as per the context menu on the receipt image UI
    					mReceiptScanButton.showContextMenu();
    				}
    			}
            });

        }
        else
        {
        	mReceiptScanButton.setEnabled(false);
        }
        
        mReceiptImage = (ImageView) rootView.findViewById(R.id.receiptImage);
        mReceiptImage.setOnClickListener (new View.OnClickListener(){

			@Override
			public void onClick(View view) 
			{
				// The image only reacts for status "Y"; after a disk or load error it shows the
				// stored message instead of opening the receipt.
				if (expenseReceiptStatus != null && expenseReceiptStatus.equals("Y"))
				{
					if (mDiskError)
				    	((EditExpenseManager)getActivity()).showToast (diskErrorMessage);
					else
						((EditExpenseManager)getActivity()).onShowReceipt (expenseID);
				}
			}});
        // Now will be a good time to render the receipt.
        updateReceiptImage();
        mAmountView.requestFocus();
        return rootView;
    } 
    
    @Override
    public void onResume () {
    	super.onResume();
    	// The flag comes from updateReceiptImageOnResume and is cleared after one reload.
    	if (mReLoadImageOnResume) {
    		updateReceiptImage();
    		mReLoadImageOnResume = false;
    	}
    }
    
    protected void receiptScanRequest() {
    	// If there is no external storage or we can't write then we should report an error rather than doing a scan!
        String diskState = Environment.getExternalStorageState();
        // Scanning needs writable storage, so only MEDIA_MOUNTED proceeds; a read-only mount,
        // which updateReceiptImage still accepts for viewing, is reported as an error here.
        if (diskState.equals(Environment.MEDIA_MOUNTED)) {
        	((EditExpenseManager)getActivity()).onReceiptScanButton();
		} else {
	        setErrorMsgFromDiskState(diskState);
	        ((EditExpenseManager)getActivity()).showToast (diskErrorMessage);
		} 
    }
    
    @Override
    protected void setValuesFromWidgets () {
    	super.setValuesFromWidgets();
        // Requires a selected spinner item; the entry isNone recognizes is stored as a null
        // payment type.
        expensePaymentType = mPaymentTypeSpinnerView.getSelectedItem().toString();
        if (mPaymentTypeUtils.isNone(expensePaymentType))
        	expensePaymentType = null;
        
        // Text that ParseStringToDBNumber rejects with NumberFormatException is stored as 0
        // instead of the exception leaving this method; the tax block below does the same.
        try {
        	String amountText = mAmountView.getText().toString().trim();
        	if (amountText.length() >0 )
        		expenseAmount = ExpensesDatabase.ParseStringToDBNumber(amountText);
        	else
        		expenseAmount = 0;
        	Log.d(TAG, "Got DB long value of: "+Long.toString(expenseAmount)+" from widget values of: "+mAmountView.getText().toString());
        }
        catch (NumberFormatException e)
        {
        	expenseAmount = 0;
        }
        try {
        	String taxAmountText = mTaxAmountView.getText().toString().trim();
        	if (taxAmountText.length() >0 )
        		expenseTaxAmount = ExpensesDatabase.ParseStringToDBNumber(taxAmountText);
        	else
        		expenseTaxAmount = 0;
        }
        catch (NumberFormatException e)
        {
        	expenseTaxAmount = 0;
        }
    }
    
    @Override
    protected void setWidgetsFromValues() {
    	super.setWidgetsFromValues();
    	
        // A new expense with amount 0 leaves the field empty, while an existing expense always
        // shows its amount, even 0.
        if (expenseAmount > 0 || !newExpense)
        {
        	mAmountView.setText(ExpensesDatabase.ParseDBNumberToAmount(expenseAmount));
        	AmountUtils.getEditAmount(mAmountView.getText(), expenseCurrency);
        }
        if (expenseTaxAmount > 0 )
        {
        	mTaxAmountView.setText(ExpensesDatabase.ParseDBNumberToAmount(expenseTaxAmount));
        	AmountUtils.getEditAmount(mTaxAmountView.getText(), expenseCurrency);
        }
        else
        	mTaxAmountView.setText("");

        // Rebuilt from getValues with the loaded payment type, replacing the adapter built with
        // null in onAttach, and then positioned on that type.
        mPaymentTypeAdapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, mPaymentTypeUtils.getValues(expensePaymentType));
        mPaymentTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPaymentTypeSpinnerView.setAdapter(mPaymentTypeAdapter);
        mPaymentTypeUtils.setSpinnerPosition(mPaymentTypeSpinnerView, expensePaymentType);
        updateReceiptImage();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	setReceiptMenuOptions(menu);
    }
    
	@Override
	public void onPaymentTypesChanged(PaymentTypeUtils newPaymentTypeUtils) {
		mPaymentTypeUtils = newPaymentTypeUtils;
       	// The current selection is read while the old adapter is still attached, so it carries
       	// over into the list built from the new PaymentTypeUtils.
       	expensePaymentType = mPaymentTypeSpinnerView.getSelectedItem().toString();
        if (mPaymentTypeUtils.isNone(expensePaymentType))
        	expensePaymentType = null;
		mPaymentTypeAdapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, mPaymentTypeUtils.getValues(expensePaymentType));
		mPaymentTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPaymentTypeSpinnerView.setAdapter(mPaymentTypeAdapter);
		mPaymentTypeUtils.setSpinnerPosition(mPaymentTypeSpinnerView, expensePaymentType);
	}

	/**
	 * Called once a receipt image is stored; status "Y" makes updateReceiptImage start the bitmap
	 * loader and the menus switch to image options.
	 */
	public void setExpenseReceiptImageExists() {
		expenseReceiptStatus = "Y";
		((EditExpenseManager)getActivity()).onMenuItemsChanged();
		updateReceiptImage();
	}
    
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater menuInflater = getActivity().getMenuInflater();
	    if (expenseReceiptStatus != null && expenseReceiptStatus.equals("Y")) {
	    	menuInflater.inflate(R.menu.receipt_image_context_menu, menu);
	    }
	    else if (expenseReceiptStatus != null && expenseReceiptStatus.equals("A")) {
	    	menuInflater.inflate(R.menu.receipt_attached_context_menu, menu);
	    }
	    else
	    {
	    	menuInflater.inflate(R.menu.receipt_context_menu, menu);
	    	MenuItem item = menu.findItem(R.id.noReceipt);
	    	if (expenseReceiptStatus != null && expenseReceiptStatus.equals("N"))
	    	{
	    		item.setChecked(true);
	    	}
	    	else
	    	{
	    		item.setChecked(false);
	    	}
	    	item = menu.findItem(R.id.receiptAvailable);
	    	if (expenseReceiptStatus != null && expenseReceiptStatus.equals("P"))
	    	{
	    		item.setChecked(true);
	    	}
	    	else
	    	{
	    		item.setChecked(false);
	    	}
	    }
	  }
	  
	/**
	 * Shows on the options menu only the receipt items that fit the status: "Y" gives retake and
	 * delete, "A" gives remove and replace, and other values give the noReceipt and
	 * receiptAvailable toggles. Attach appears only when neither toggle is checked; for example a
	 * null status shows both toggles unchecked plus attach, while "P" shows both toggles with
	 * receiptAvailable checked and no attach.
	 */
	public void setReceiptMenuOptions (Menu menu)
	{
    	MenuItem item;
    	boolean deleteImage = false;
    	boolean retakeImage = false;
    	boolean noReceipt = false;
    	boolean receiptAvailable = false;
    	boolean attachReceiptFile = false;
    	boolean removeReceiptFile = false;
    	boolean replaceReceiptFile = false;
        if (expenseReceiptStatus != null && expenseReceiptStatus.equals("Y"))
	    {
	    	retakeImage = true;
	    	deleteImage = true;
	    }
        else if (expenseReceiptStatus != null && expenseReceiptStatus.equals("A"))
	    {
	    	removeReceiptFile = true;
	    	replaceReceiptFile = true;
	    }
	    else
	    {
	    	boolean checked = false;
	    	noReceipt = true;
	    	receiptAvailable = true;
	    	item = menu.findItem(R.id.noReceipt);
	    	if (expenseReceiptStatus != null && expenseReceiptStatus.equals("N"))
	    	{
	    		item.setChecked(true);
	    		checked = true;
	    	}
	    	else
	    	{
	    		item.setChecked(false);
	    	}
	    	item = menu.findItem(R.id.receiptAvailable);
	    	if (expenseReceiptStatus != null &&  expenseReceiptStatus.equals("P"))
	    	{
	    		item.setChecked(true);
	    		checked = true;
	    	}
	    	else
	    	{
	    		item.setChecked(false);
	    	}
	    	if (!checked) {
	    		// Neither option is selected so offer to attach a file!
	    		attachReceiptFile = true;
	    	}
	    }
    	// Now set visible / invisibilities!
    	menu.findItem(R.id.noReceipt).setVisible(noReceipt);
    	menu.findItem(R.id.receiptAvailable).setVisible(receiptAvailable);
    	menu.findItem(R.id.retakeReceiptImage).setVisible(retakeImage);
    	menu.findItem(R.id.deleteReceiptImage).setVisible(deleteImage);
    	menu.findItem(R.id.attachReceiptFile).setVisible(attachReceiptFile);
    	menu.findItem(R.id.removeReceiptFile).setVisible(removeReceiptFile);
    	menu.findItem(R.id.replaceReceiptFile).setVisible(replaceReceiptFile);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	// Receipt items handled by the shared helper stop here; all other items go to the base
    	// class.
    	if (handleReceiptMenuSelected(item))
    	{
    		return true;
    	}
    	else {
    		return super.onOptionsItemSelected(item);
    	}
    }
    
    /* Called when a context menu item is selected. */
    @Override
    public boolean onContextItemSelected (MenuItem item) 
    {
    	// Context-menu picks from the scan button or receipt image go through the same helper as
    	// the options menu.
    	if (handleReceiptMenuSelected(item))
    	{
    		return true;
    	}
    	else {
    		return super.onContextItemSelected(item);
    	}
    }
    
    // Called to handle the common control selections.
	private boolean handleReceiptMenuSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
		// Returns true for each receipt item it recognizes and false otherwise. Every status
		// change notifies the host to rebuild its menu before updateReceiptImage refreshes the
		// view.
		if ( itemId == R.id.deleteReceiptImage)
        	{
        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        		builder.setMessage(R.string.receipt_image_delete_confirm_title);
        		DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() 
        		{
					@Override
					public void onClick(DialogInterface dialog, int button) 
					{
						// The negative button shares this handler, so only the positive button
						// clears the status.
						if (button == DialogInterface.BUTTON_POSITIVE)
						{
							expenseReceiptStatus=null;
							((EditExpenseManager)getActivity()).onMenuItemsChanged();
							updateReceiptImage();
						}
					} };
				builder.setPositiveButton(R.string.receipt_image_delete_confirm_ok, clickHandler);
				builder.setNegativeButton(R.string.receipt_image_delete_confirm_cancel, clickHandler);
				builder.show();
				return true;
	        }
			else if ( item.getItemId() == R.id.retakeReceiptImage)
			{
				receiptScanRequest();
				return true;
			}
			else if ( item.getItemId() == R.id.noReceipt)
			{
				// Choosing noReceipt while status is already "N" clears it, so the item acts as a
				// toggle; receiptAvailable below works the same with "P".
				if (expenseReceiptStatus != null && expenseReceiptStatus.equals("N"))
				{
					// Toggle on / off
					expenseReceiptStatus = null;
				}
				else
				{
					expenseReceiptStatus="N";
				}
				((EditExpenseManager)getActivity()).onMenuItemsChanged();
				updateReceiptImage();
				return true;
			}
			else if ( item.getItemId() == R.id.receiptAvailable)
			{
				// Toggle on / off
				if (expenseReceiptStatus != null && expenseReceiptStatus.equals("P"))
				{
					expenseReceiptStatus = null;
				}
				else
				{
					expenseReceiptStatus="P";
				}
				((EditExpenseManager)getActivity()).onMenuItemsChanged();
				updateReceiptImage();
				return true;
			}	
			else if ( item.getItemId() == R.id.attachReceiptFile)
			{
				// Attach and replace both go to the host; attachSelectedReceipt later chooses
				// between a new and a replacing attachment from the status.
				onAttachReceiptFile();
				return true;
			}			
			else if ( item.getItemId() == R.id.replaceReceiptFile)
			{
				onAttachReceiptFile();
				return true;
			}			
			else if ( item.getItemId() == R.id.removeReceiptFile)
			{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    		builder.setMessage(R.string.receipt_image_remove_attachment_confirm_title);
	    		DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() 
	    		{
					@Override
					public void onClick(DialogInterface dialog, int button) 
					{
						if (button == DialogInterface.BUTTON_POSITIVE)
						{
							// Confirmed removal sets the status to null, which brings back the
							// receipt-status toggles and the plain camera icon.
							expenseReceiptStatus=null;
							((EditExpenseManager)getActivity()).onMenuItemsChanged();
							updateReceiptImage();
						}
					} };
				builder.setPositiveButton(R.string.receipt_image_remove_confirm_ok, clickHandler);
				builder.setNegativeButton(R.string.receipt_image_remove_confirm_cancel, clickHandler);
				builder.show();
				return true;
			}			
		else {
			return false;
		}
	}
	
	
		private void onAttachReceiptFile() {
			((EditExpenseManager)getActivity()).onAttachReceiptFile();
	}



		/**
		 * Status "Y" shows the image view and hides the scan button; any other status hides the
		 * image and shows the scan button, with an icon for "N", "P", "A" or none when a camera
		 * exists.
		 */
		void updateReceiptImage()
	    {
			if (expenseReceiptStatus != null && expenseReceiptStatus.equals("Y"))
	        {
	        	// Check that we can actually load this file!
	        	String diskState = Environment.getExternalStorageState();
	        	// Viewing accepts a read-only mount as well as a full one; any other state shows
	        	// the alert drawable and records a disk error message.
	        	if (!diskState.equals(Environment.MEDIA_MOUNTED) && !diskState.equals(Environment.MEDIA_MOUNTED_READ_ONLY ))
	        	{
	        		Log.d(TAG, "Unable to load receipt image - disk state indicates not available.");
	        		mReceiptImage.setImageResource(R.drawable.alert);
	        		mDiskError = true;
	        		setErrorMsgFromDiskState(diskState);
	        	}
	        	else
	        	{
	        		// Loader 0 is created the first time and restarted afterwards, so a newly
	        		// stored image replaces the bitmap already loaded.
	        		if (getLoaderManager().getLoader(0) == null) 
	        			getLoaderManager().initLoader(0, null, this);
	        		else
	        			getLoaderManager().restartLoader(0, null, this);
	        	}
	        	mReceiptImage.setVisibility(View.VISIBLE);
	        	mReceiptScanButton.setVisibility(View.GONE);
	        }
	        else
	        {
	        	mReceiptImage.setVisibility(View.INVISIBLE);
	        	mReceiptScanButton.setVisibility(View.VISIBLE);
	        	if (mDeviceHasCamera)
	        	{
	        		mReceiptScanButton.setEnabled(true);
	        		if (expenseReceiptStatus != null && expenseReceiptStatus.equals("N")) {
	        			mReceiptScanButton.setImageResource(R.drawable.no_receipt_button);
	        		} else if (expenseReceiptStatus != null && expenseReceiptStatus.equals("P")) {
	        			mReceiptScanButton.setImageResource(R.drawable.receipt_available_button);
	        		} else if (expenseReceiptStatus != null && expenseReceiptStatus.equals("A")) {
	        			mReceiptScanButton.setImageResource(R.drawable.receipt_attached_button);
	        		} else {
	        			mReceiptScanButton.setImageResource(android.R.drawable.ic_menu_camera);
	        		} 
	        	}
	        	else
	        	{
	        		// Without a camera the thumbnail frame is disabled and the scan button's icon
	        		// is left unchanged.
	        		mReceiptImageThumbnailFrame.setEnabled(false);
	        	}
	        }
	    }
		
		/**
		 * Maps MEDIA_SHARED and MEDIA_REMOVED to their own messages and every other state to a
		 * general unavailable message.
		 */
		private void setErrorMsgFromDiskState(String diskState) {
			Log.d(TAG, "Unable to load receipt image - disk state: "+diskState);
    		if (diskState.equals(Environment.MEDIA_SHARED))
    			diskErrorMessage = R.string.disk_error_shared;
    		else if (diskState.equals(Environment.MEDIA_REMOVED))
    			diskErrorMessage = R.string.disk_error_removed;
    		else
    			diskErrorMessage = R.string.disk_error_unavailable;
		}
		
		@Override
		public Loader<Bitmap> onCreateLoader(int loaderID, Bundle args) 
		{
			// The bitmap is scaled to the receiptImageWidth and receiptImageHeight dimensions, in
			// pixels, from the image file for the current expenseID.
			int imageWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.receiptImageWidth);
			int imageHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.receiptImageHeight);
			AsyncScaledReceiptImageLoader loader = new AsyncScaledReceiptImageLoader(getActivity(), ExpensesDatabase.getImageFile(expenseID,false), imageWidth, imageHeight);
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Bitmap> loader,
				Bitmap displayImage) 
		{
			// A null bitmap sets the unreadable-file error so the next click on the image shows a
			// toast; a real bitmap clears the error and turns on the long-press image menu.
			if (displayImage == null)
			{
				Log.e(TAG, "Receipt displayImage returned as null");
				mDiskError = true;
        		diskErrorMessage = R.string.disk_error_file_unreadable;
				mReceiptImage.setImageResource(R.drawable.alert);
			}
			else
			{
				mDiskError = false;
				mReceiptImage.setImageBitmap(displayImage);
				mReceiptImage.setOnCreateContextMenuListener(this);
			}
			
		}

		@Override
		public void onLoaderReset(Loader<Bitmap> arg0) 
		{
			// Nothing to do.
		}
		
		/**
		 * Callbacks the host activity must provide; each cast of getActivity() to this interface
		 * throws ClassCastException if it does not.
		 */
		public interface EditExpenseManager extends EditExpenseFragmentBase.EditExpenseManager
		{
			UndoableTaskFragment getUndoableTaskFragment();
			void onReceiptScanButton ();
			void onShowReceipt(long expenseID, String attachmentPath, String attachmentExtension, String attachmentMimeType);
			public void onMenuItemsChanged ();
			public void onShowReceipt (long expenseID);
			public void onAttachReceiptFile();
		}
		
		/**
		 * Only sets the flag; the image is reloaded in the next onResume rather than at once.
		 */
		public void updateReceiptImageOnResume () {
			mReLoadImageOnResume = true;
		}
		
		@Override
		public void loadExpense(long expenseID, boolean asNewCopyOfExpense, long checkClaimID, boolean startedFromShortcut) {
			// After the base class loads the expense, the host rebuilds its menu so the receipt
			// items match the loaded status.
			super.loadExpense(expenseID, asNewCopyOfExpense, checkClaimID, startedFromShortcut);
			((EditExpenseManager)getActivity()).onMenuItemsChanged();
		}
		
		/**
		 * Hands the attach work to the host's UndoableTaskFragment, which asks this UndoableTask
		 * for the task, its progress message and the completion callback. If a file is already
		 * attached (status "A"), the existing attachment extension is passed to
		 * AttachReceiptToExpense along with the new Uri.
		 */
		public void attachSelectedReceipt(final Uri selectedImage) {		
			
			UndoableTaskFragment undoableTaskFragment = ((EditExpenseManager)getActivity()).getUndoableTaskFragment();
			
			UndoableTask undoableTask = new UndoableTask (){

				@Override
				public FragmentManagedAsyncTaskImpl getTask(Context context) 
				{
					FragmentManagedAsyncTaskImpl someTask;
					if (expenseReceiptStatus != null && expenseReceiptStatus.equals("A")) {
						someTask = new AttachReceiptToExpense (getActivity(), expenseID, expenseAttachmentExtension, selectedImage);
					}
					else
					{
						someTask = new AttachReceiptToExpense (getActivity(), expenseID, selectedImage);					
					}
					mTaskStart = System.currentTimeMillis();
					return someTask;
				}

				@Override
				public String getTaskMessage() {
			    	String messages = getActivity().getString(R.string.attach_progress_dialog_messages);
			    	return messages;
				}

				@Override

				public void taskComplete(boolean cancelled, final Bundle bundle) 
				{
					// The status defaults to empty when absent, so only an explicit "OK" counts as
					// success.
					String statusString = bundle.getString("status", "");

					if (statusString.equals("OK"))
					{
						// The result bundle says whether the file became a receipt image, leading
						// to status "Y", or a stored attachment, leading to status "A" with its
						// extension, path and MIME type.
						if (bundle.getBoolean("imageReceipt")) {
							// An image receipt - we now have a receipt image!
							setExpenseReceiptImageExists();
						}else{
							setExpenseReceiptAttached(bundle.getString("attachmentExtension"), bundle.getString("attachmentPath"), bundle.getString("attachmentMimeType"));
						}
					}
					else
					{
						// Any other status shows a dialog that cannot be cancelled and whose
						// single button only dismisses it.
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.export_error_dialog_title);
						builder.setMessage(R.string.attach_receipt_error)
							   .setCancelable(false)
						       .setPositiveButton(R.string.attach_error_dialog_dismiss_button, new DialogInterface.OnClickListener() {
						           @Override
						           public void onClick(final DialogInterface dialog, final int id) 
						           {
						           }
						       });
							 
						final AlertDialog alert = builder.create();
						alert.show();
					}
				}
			};
			undoableTaskFragment.startTask(undoableTask);
		}

		/**
		 * The attachment details are recorded before the refresh, so the scan button's click can
		 * later open the file with them.
		 */
		public void setExpenseReceiptAttached(String attachmentExtension, String attachmentPath, String attachmentMimeType) {
			expenseReceiptStatus = "A";
			expenseAttachmentExtension = attachmentExtension;
			expenseAttachmentPath = attachmentPath;
			expenseAttachmentMimeType = attachmentMimeType;
			((EditExpenseManager)getActivity()).onMenuItemsChanged();
			updateReceiptImage();
		}

}
