/*
 * Runs a dialog for editing an ExpenseFilter by date, category, payment type and account. Each
 * criterion has a checkbox that alone decides whether it is kept. showFilterDialog must run first,
 * since it binds the filter and every view the other handlers use. The date picker and the account
 * sub-dialog write the shared mDateFilter and mAccountFilter fields and tick their checkbox. Set
 * rebuilds the filter from the checked criteria and Clear empties it; both then hand the filter to
 * the hosting activity. Account suggestions come from a prefix query over the expenses table.
 */
package com.norvivo.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FilterQueryProvider;
import android.widget.Spinner;

import com.norvivo.expenses.model.CategoryUtils;
import com.norvivo.expenses.model.ExpenseFilter;
import com.norvivo.expenses.model.ExpensesDatabase;
import com.norvivo.expenses.model.PaymentTypeUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ExpenseFilterManager implements OnDateSetListener {

	/**
	 * The filter being edited. setFilter and clearFilter empty and refill this same object in
	 * place before passing it back.
	 */
	private ExpenseFilter mExpenseFilter;
	
	private Button mDateFilterButton;
	private CheckBox mDateFilterCheckBox;
	private CheckBox mCategoryFilterCheckBox;
	private Spinner mCategorySpinnerView;
	private ArrayAdapter mCategoryAdapter;
	private CheckBox mPaymentTypeFilterCheckBox;
	private Spinner mPaymentTypeSpinnerView;
	private ArrayAdapter mPaymentTypeAdapter;
	private CheckBox mAccountFilterCheckBox;
	private Button mAccountFilterButton;
	/**
	 * Account text shown on the button. It is never null once showFilterDialog has run, and the
	 * account dialog's OK button overwrites it.
	 */
	private String mAccountFilter;
	private AutoCompleteTextView mAccountView;
	/**
	 * setFilter and clearFilter cast this to ExpenseFilterActivity, so a host of any other type
	 * would throw ClassCastException there.
	 */
	private Activity ourActivity;
	private DateFormat dateFormatter;
	private Date mDateFilter;
	
	/**
	 * Scratch calendar, reused only to split mDateFilter into year, month and day for the picker.
	 */
	private Calendar mCalendar = Calendar.getInstance();

	private Dialog listFilterDialog;
	
	private CategoryUtils mCategoryUtils;

	private PaymentTypeUtils mPaymentTypeUtils;
	
	public ExpenseFilterManager(Activity currentActivity)
	{
		ourActivity = currentActivity;
		dateFormatter = android.text.format.DateFormat.getLongDateFormat(ourActivity);
		mDateFilter = new Date();
		
		mCategoryUtils = new CategoryUtils(ourActivity);
		// Both spinner adapters are built once here and reused by every dialog that
		// showFilterDialog creates.
		mCategoryAdapter = new ArrayAdapter<String>(ourActivity, android.R.layout.simple_spinner_item, mCategoryUtils.getValues(null));
		mCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPaymentTypeUtils = new PaymentTypeUtils(ourActivity);
		mPaymentTypeAdapter = new ArrayAdapter<String>(ourActivity, android.R.layout.simple_spinner_item, mPaymentTypeUtils.getValues(null));
		mPaymentTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
	
	public void showFilterDialog(ExpenseFilter theFilter)
	{
		
		mExpenseFilter = theFilter;
		
		// Create the dialog to display the filter options.
		
		LayoutInflater inflater = ourActivity.getLayoutInflater();
	
		// Inflate this data into the layout
		View dialogView = inflater.inflate(R.layout.expense_filter_criteria, null, false);
		// A fresh dialog and fresh views are made on each call; the fields always point at the
		// latest ones.
		listFilterDialog = new Dialog(ourActivity, R.style.ExpenseAppDialog);
		listFilterDialog.setContentView(dialogView);
		
		mDateFilterButton = (Button)dialogView.findViewById(R.id.filterDateButton);
		
		
		
		// A stored date of 0 counts as unset, so the default is 23:59:59 today, the same time of
		// day that onDateSet uses.
		if ( mExpenseFilter.getDate() == 0)
		{
			GregorianCalendar gc = new GregorianCalendar();
			gc.set(Calendar.HOUR_OF_DAY, 23);
			gc.set(Calendar.MINUTE, 59);
			gc.set(Calendar.SECOND, 59);
			mDateFilter = gc.getTime();
		}
		else
		{
			// The stored value is taken as epoch milliseconds, the form that setFilter saves.
			mDateFilter = new Date(mExpenseFilter.getDate());
		}
		
		mDateFilterButton.setText(dateFormatter.format(mDateFilter));
		
		mDateFilterButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				mCalendar.setTime(mDateFilter);
				// Passing this manager as the listener routes the picked date to onDateSet.
				// Calendar months are 0-based, so March is passed as 2.
				new DatePickerDialog(ourActivity, ExpenseFilterManager.this, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		
		mDateFilterCheckBox = (CheckBox)dialogView.findViewById(R.id.filterByDateCheckBox);
		mCategoryFilterCheckBox = (CheckBox)dialogView.findViewById(R.id.filterByCategoryCheckBox);
		mPaymentTypeFilterCheckBox = (CheckBox)dialogView.findViewById(R.id.filterByPaymentTypeCheckBox);
		mAccountFilterCheckBox = (CheckBox)dialogView.findViewById(R.id.filterByAccountCheckBox);
		
		// The boxes start from the filter's current state, and setFilter reads only these boxes to
		// decide what to keep.
		mDateFilterCheckBox.setChecked(mExpenseFilter.isDateFilterSet());
		mCategoryFilterCheckBox.setChecked(mExpenseFilter.isCategoryFilterSet());
		mPaymentTypeFilterCheckBox.setChecked(mExpenseFilter.isPaymentTypeFilterSet());
		mAccountFilterCheckBox.setChecked(mExpenseFilter.isAccountFilterSet());
		
		mCategorySpinnerView = (Spinner)dialogView.findViewById(R.id.filterCategorySpinnerView);
		mCategorySpinnerView.setAdapter(mCategoryAdapter);
		String selectedCategory = mExpenseFilter.getCategory();
		mCategoryUtils.setSpinnerPosition(mCategorySpinnerView, selectedCategory);

		mCategorySpinnerView.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			// The spinner may report the position set above once it is laid out; only another
			// item ticks the box.
			private int mShownPosition = mCategorySpinnerView.getSelectedItemPosition();

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position,
					long id) {
				// For example, if the spinner shows item 3 and reports 3 again, nothing changes;
				// picking 5 ticks the box and records 5.
				if (position != mShownPosition) mCategoryFilterCheckBox.setChecked(true);
				mShownPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
				
			}
		});
		
		mPaymentTypeSpinnerView = (Spinner)dialogView.findViewById(R.id.filterPaymentTypeSpinnerView);
		
		mPaymentTypeSpinnerView.setAdapter(mPaymentTypeAdapter);
		
		String selectedPaymentType = mExpenseFilter.getPaymentType();

		mPaymentTypeUtils.setSpinnerPosition(mPaymentTypeSpinnerView, selectedPaymentType);
		
		mPaymentTypeSpinnerView.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			// The spinner may report the position set above once it is laid out; only another
			// item ticks the box.
			private int mShownPosition = mPaymentTypeSpinnerView.getSelectedItemPosition();

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position,
					long id) {
				if (position != mShownPosition) mPaymentTypeFilterCheckBox.setChecked(true);
				mShownPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
				
			}
		});
		
		mAccountFilterButton = (Button)dialogView.findViewById(R.id.filterAccountButton);
		mAccountFilter = mExpenseFilter.getAccount();
		
		// Normalising null to an empty string keeps setText and setFilter from ever getting null.
		if (mAccountFilter == null) mAccountFilter = "";
		
		mAccountFilterButton.setText(mAccountFilter);
		
		mAccountFilterButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				displayAccountSelectDialog();
				
			}
		});
		
		Button setButton = (Button)dialogView.findViewById(R.id.filterSetButton);
		setButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View clickedView) {
				// The filter is built while the views are still bound; only then does the dialog
				// close.
				ExpenseFilterManager.this.setFilter();
				ExpenseFilterManager.this.listFilterDialog.dismiss();
			}
		});
		
		Button clearButton = (Button)dialogView.findViewById(R.id.filterClearButton);
		
		clearButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View clickedView) {
				ExpenseFilterManager.this.clearFilter();
				ExpenseFilterManager.this.listFilterDialog.dismiss();
			}
		});
		
		
		listFilterDialog.setTitle(R.string.filter_dialog_title);
		listFilterDialog.show();
	}
	
	private void setFilter()
	{
		ExpenseFilterActivity listActivity = (ExpenseFilterActivity)ourActivity;
		// Clearing first drops every unchecked criterion. If only Category is checked, the result
		// holds just the category, even if a date was set before.
		mExpenseFilter.clear();
		
		if (mAccountFilterCheckBox.isChecked() == true)
		{
			mExpenseFilter.setAccount(mAccountFilter);
		}
		
		if (mCategoryFilterCheckBox.isChecked() == true)
		{
			mExpenseFilter.setCategory(mCategorySpinnerView.getSelectedItem().toString());
		}
		
		if (mPaymentTypeFilterCheckBox.isChecked() == true)
		{
			mExpenseFilter.setPaymentType(mPaymentTypeSpinnerView.getSelectedItem().toString());
		}
		
		if (mDateFilterCheckBox.isChecked() == true)
		{
			// Stored as epoch milliseconds; showFilterDialog reads a value of 0 as no date.
			mExpenseFilter.setDate(mDateFilter.getTime());
		}
		
		listActivity.setExpenseFilter(mExpenseFilter);
		
	}
	
	private void clearFilter()
	{
		ExpenseFilterActivity listActivity = (ExpenseFilterActivity)ourActivity;
		// Empties the filter whatever the checkboxes show.
		mExpenseFilter.clear();
		listActivity.setExpenseFilter(mExpenseFilter);
	}
	
	/**
	 * Supplies account-name suggestions for the account dialog by querying past expenses.
	 */
	class ExpenseAccountAutoSuggestManager implements FilterQueryProvider
	{

		/**
		 * Newest expenses come first.
		 */
		private static final String LIST_ORDER = "incurred_date DESC";

		/**
		 * Grouping yields one row per account name. The _id column is included because cursor
		 * adapters need it.
		 */
		private static final String GROUP_BY = "account";
		
		/**
		 * Arguments are the typed text plus "%" and the exact text. Typing "Ban" matches "Bank
		 * card" but not an account named exactly "Ban". SQLite LIKE ignores ASCII case.
		 */
		private static final String PARTIAL_DESC_QUERY = "account LIKE ? AND account IS NOT NULL AND account != ?";
		/**
		 * At most two suggestions are returned.
		 */
		private static final String LIMIT = "2";
		
		private final String[] LIST_COLUMNS = { "_id", "account"};
		

		/**
		 * This method returns a new SimpleCursorAdapter which has account names matching the characters being entered by the user.
		 */
		public SimpleCursorAdapter getAdatper()
		{
			String[] fromColumns = {"account"};

			int[] toViews = {android.R.id.text1};
			
			
			// The adapter starts with no cursor; runQuery supplies one as the user types.
			SimpleCursorAdapter newAdapter = new SimpleCursorAdapter(ourActivity, android.R.layout.simple_dropdown_item_1line, null, fromColumns, toViews, 0);
			newAdapter.setFilterQueryProvider(this);
			// Column 1 is account, so picking a suggestion puts the account name into the field.
			newAdapter.setStringConversionColumn(1);
			return newAdapter;
		}
		
		@Override
		public Cursor runQuery(CharSequence pCharSequence) {
			SQLiteDatabase db = ExpensesDatabase.getDB(ourActivity).getWritableDatabase();
			String[] args = new String[]{pCharSequence.toString()+"%", pCharSequence.toString()};
			return db.query(true, "expenses", LIST_COLUMNS, PARTIAL_DESC_QUERY, args, GROUP_BY, null, LIST_ORDER, LIMIT);
		}
		
	}
	
	private void displayAccountSelectDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ourActivity);
		
		// A new view is made for each dialog, and the OK handler reads this one.
		mAccountView = (AutoCompleteTextView)ourActivity.getLayoutInflater().inflate(R.layout.account_name_selector, null);

		ExpenseAccountAutoSuggestManager autoCompleteTextViewAdapter = new ExpenseAccountAutoSuggestManager();
		
		mAccountView.setAdapter(autoCompleteTextViewAdapter.getAdatper());
		
		builder.setView(mAccountView);
		
		builder.setPositiveButton(R.string.ok_button, new Dialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface di, int which) {
				
				// OK always ticks the account box and stores the text, even when it is empty.
				// Cancel changes nothing.
				mAccountFilterCheckBox.setChecked(true);
				
				mAccountFilter = mAccountView.getText().toString();
				mAccountFilterButton.setText(mAccountFilter);
			}
		});
		
		builder.setNegativeButton(R.string.cancel_button, new Dialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface di, int which) {

			}
		});

		builder.show();
		
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Picking a date turns on the date criterion.
		mDateFilterCheckBox.setChecked(true);
		// The chosen day is stored at 23:59:59; monthOfYear is 0-based, matching what was passed
		// to the picker.
		mDateFilter = new GregorianCalendar(year, monthOfYear, dayOfMonth, 23, 59, 59).getTime();

		mDateFilterButton.setText(dateFormatter.format(mDateFilter));
	}
}
