package com.norvivo.expenses;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvivo.expenses.model.AmountUtils;
import com.norvivo.expenses.model.AsyncQueryLoader;
import com.norvivo.expenses.model.AsyncScaledReceiptImageLoader;
import com.norvivo.expenses.model.CurrencyUtils;
import com.norvivo.expenses.model.ExpensesDatabase;

import java.util.Currency;

/**
 * Loads a specific expense entry and displays it to the user in read-only form.
 */

public class ViewExpenseFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private static final String TAG = "ViewExpenseFragment";
	private View  mGroupGroup;
	private View  mCategoryGroup;
	private View  mPaymentTypeGroup;
	private View  mNotesGroup;
	private View  mTaxAmountGroup;
	private View  mDescriptionGroup;
	private View  mDateGroup;
	private TextView mAmountTextView;
	private TextView mTaxAmountTextView;
	private TextView mDescriptionTextView;
	private TextView mExpenseDateTextView;
	private TextView mGroupTextView;
	private TextView mCategoryTextView;
	private TextView mPaymentTypeTextView;
	private TextView mNotesTextView;
	private ReceiptLoaderCallbacks mReceiptLoaderCallbacks;
	private ImageView mReceiptImageView;
	private ImageView mReceiptStatusImage;
	private View  mMileageOdometerGroup;
	private View  mMileageStartGroup;
	private View  mMileageEndGroup;
	private View  mMileageDistanceGroup;
	private View  mMileageRateGroup;
	private TextView mMileageStartTextView;
	private TextView mMileageEndTextView;
	private TextView mMileageDistanceTextView;
	private TextView mMileageRateTextView;
	/**
	 * onLoadFinished reads the cursor by position, so this order is a contract: index 1 is the
	 * account (shown as the group), 2 amount, 3 category, 4 payment type, 5 currency code, 6 date,
	 * 7 description, 8 receipt status, 9 note, 10 tax, 11 expense type, 12 to 15 mileage.
	 * Reordering or inserting a column shifts every read below.
	 */
	protected String[] ENTRY_COLUMNS = new String[] { "_id", "account", "amount", "category", "payment_type", "currency", "incurred_date", "description", "image", "note", "tax_amount", "expense_type", "mileage_start", "mileage_end", "mileage_distance", "mileage_rate" };
	// Loader identifiers
	private int EXPENSE_LOADER = 1;
	private int RECEIPT_LOADER = 2;
	// Formatter used to create dates that the user can see.
	private java.text.DateFormat dateFormatter;
	// Variable used to keep track of which entry we display.
	private long mExpenseToShow = 0;
	private String mExpenseType;

	/**
	 * Called when the view is being created
	 */
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View thisView = inflater.inflate(R.layout.view_expense, container, false);
		dateFormatter = DateFormat.getLongDateFormat(getActivity());
		// Local pointers to the buttons and main text boxes
		mGroupGroup = thisView.findViewById(R.id.groupGroup);
		mCategoryGroup = thisView.findViewById(R.id.categoryGroup);
		mPaymentTypeGroup = thisView.findViewById(R.id.paymentTypeGroup);
		mNotesGroup = thisView.findViewById(R.id.notesGroup);
		mDescriptionGroup = thisView.findViewById(R.id.descriptionGroup);
		mDateGroup = thisView.findViewById(R.id.dateGroup);
		mTaxAmountGroup = thisView.findViewById(R.id.taxAmountGroup);
		mAmountTextView = (TextView) thisView.findViewById(R.id.expenseAmountTextView);
		mTaxAmountTextView = (TextView) thisView.findViewById(R.id.expenseTaxAmountTextView);
		mDescriptionTextView = (TextView) thisView.findViewById(R.id.expenseDescriptionTextView);
		mExpenseDateTextView = (TextView) thisView.findViewById(R.id.expenseDateTextView);
		mGroupTextView = (TextView) thisView.findViewById(R.id.expenseGroupTextView);
		mCategoryTextView = (TextView) thisView.findViewById(R.id.expenseCategoryTextView);
		mPaymentTypeTextView = (TextView) thisView.findViewById(R.id.expensePaymentTypeTextView);
		mNotesTextView = (TextView) thisView.findViewById(R.id.expenseNotesTextView);
		mReceiptImageView = (ImageView) thisView.findViewById(R.id.receiptImage);
		mReceiptStatusImage = (ImageView) thisView.findViewById(R.id.receiptStatusImage);
		mMileageOdometerGroup = thisView.findViewById(R.id.mileageOdometerGroup);
		mMileageStartGroup = thisView.findViewById(R.id.mileageStartGroup);
		mMileageEndGroup = thisView.findViewById(R.id.mileageEndGroup);
		mMileageDistanceGroup = thisView.findViewById(R.id.mileageDistanceGroup);
		mMileageRateGroup = thisView.findViewById(R.id.mileageRateGroup);
		mMileageStartTextView = (TextView) thisView.findViewById(R.id.mileageStartTextView);
		mMileageEndTextView = (TextView) thisView.findViewById(R.id.mileageEndTextView);
		mMileageDistanceTextView = (TextView) thisView.findViewById(R.id.mileageDistanceTextView);
		mMileageRateTextView = (TextView) thisView.findViewById(R.id.mileageRateView);

		// Starts with every group hidden; they only reappear once the query returns a row.
		clearView();

		// Restore the previously shown expense, if any.
		if (savedInstanceState != null && savedInstanceState.containsKey("EXPENSE_ID"))
		{
			mExpenseType = savedInstanceState.getString("mExpenseType");
			showExpense(savedInstanceState.getLong("EXPENSE_ID"), mExpenseType);
		}
		mReceiptLoaderCallbacks = new ReceiptLoaderCallbacks();
		return thisView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The key is written even when nothing was shown, so a restore always re-queries, with id
		// 0 in that case.
		outState.putLong("EXPENSE_ID", mExpenseToShow);
		outState.putString("mExpenseType", mExpenseType);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	public void showExpense(long expenseID, String expenseType)
	{
		mExpenseToShow = expenseID;
		mExpenseType  = expenseType;
		// The id must be set before the restart, because setupExpenseLoader reads mExpenseToShow
		// when the loader is created. Restarting drops any load still running for the previous
		// expense.
		getLoaderManager().restartLoader(EXPENSE_LOADER, null, this);
	}

	/**
	 * Called when the fragment is brought into view.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// onStop destroys both loaders, so the query is rebuilt each time the fragment returns to
		// view.
		getLoaderManager().restartLoader(EXPENSE_LOADER, null, this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Stop all loaders.
		getLoaderManager().destroyLoader(EXPENSE_LOADER);
		getLoaderManager().destroyLoader(RECEIPT_LOADER);
	}

    /**
     * Callback from LoaderManager to handle creation of a AsyncQueryLoader
     * @param id	Identifier of the loader to create
     * @param args	The argument bundle containing data for the loader
	 */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
    	// The receipt loader is started with mReceiptLoaderCallbacks, so LoaderManager asks that
    	// object for it; this callback only ever builds the expense query.
    	if (id == EXPENSE_LOADER)
		{
    		// We are loading all of the data - set it up.
    		AsyncQueryLoader expenseLoader = new AsyncQueryLoader(getActivity(), ExpensesDatabase.getDB(getActivity()).getWritableDatabase());
    		setupExpenseLoader(expenseLoader);
    		return expenseLoader;
		}
    	else // RECEIPT_LOADER
    	{
    		// Receipt images are loaded using the ReceiptLoaderCallbacks, so
    		// we can return null here.
    		return null;
    	}
    }

    public long getVisibleExpenseID()
    {
    	return mExpenseToShow;
    }
    
    public String getVisibleExpenseType()
    {
    	return mExpenseType;
    }

	/**
	 * Called when the Loader has finished executing the query
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor result)
	{
		Log.d(TAG, "Loader finished, updating view.");
		// Anything other than exactly one row, including no row for the id, leaves an empty view.
		if (result != null && result.getCount() == 1)
		{
			// Expect only one row
			result.moveToFirst();
			// The group name is taken from the "account" column.
			String groupName = result.getString(1);
			if (groupName != null)
			{
				mGroupGroup.setVisibility(View.VISIBLE);
				mGroupTextView.setText(groupName);
			}
			else
				mGroupGroup.setVisibility(View.GONE);
			
			String note = result.getString(9);
			if (note != null)
			{
				mNotesGroup.setVisibility(View.VISIBLE);
				mNotesTextView.setText(note);
			}
			else
				mNotesGroup.setVisibility(View.GONE);
			long amount = result.getLong(2);
			// Currency.getInstance throws if the stored code is null or not a valid ISO 4217 code,
			// so a row without a usable currency fails here.
			Currency	currency = Currency.getInstance(result.getString(5));
			String displayAmount = AmountUtils.getDisplayAmount(ExpensesDatabase.ParseDBNumberToDecimal(amount), currency);
			mAmountTextView.setText(CurrencyUtils.getSafeSymbol(currency.getSymbol()) + displayAmount);
			long tax_amount = result.getLong(10);
			// A tax of zero or less is treated as no tax and its line is hidden.
			if (tax_amount > 0)
			{
				String displayTaxAmount = AmountUtils.getDisplayAmount(ExpensesDatabase.ParseDBNumberToDecimal(tax_amount), currency);
				mTaxAmountTextView.setText(CurrencyUtils.getSafeSymbol(currency.getSymbol()) + displayTaxAmount);
				mTaxAmountGroup.setVisibility(View.VISIBLE);
			}
			else
			{
				mTaxAmountGroup.setVisibility(View.GONE);
			}
			String category = result.getString(3);
			if (category != null)
			{
				mCategoryGroup.setVisibility(View.VISIBLE);
				mCategoryTextView.setText(category);
			}
			else
				mCategoryGroup.setVisibility(View.GONE);
			
			String paymentType = result.getString(4);
			if (paymentType != null)
			{
				mPaymentTypeGroup.setVisibility(View.VISIBLE);
				mPaymentTypeTextView.setText(paymentType);
			}
			else
				mPaymentTypeGroup.setVisibility(View.GONE);
			
			String receiptStatus = null;
			// The "image" column holds a one-letter receipt status, not a file name;
			// updateReceiptImage compares it to "Y", "N", "P" and "A".
			if (result.getString(8) != null)
				receiptStatus = result.getString(8);

			long date = result.getLong(6);
			// The long is passed to DateFormat.format(Object), which treats a Number as
			// milliseconds since the epoch.
			mExpenseDateTextView.setText(dateFormatter.format(date));
			mDateGroup.setVisibility(View.VISIBLE);

			String description = result.getString(7);
			if (description != null)
			{
				mDescriptionGroup.setVisibility(View.VISIBLE);
				mDescriptionTextView.setText(description);
			}
			else
				mDescriptionGroup.setVisibility(View.GONE);

			
			// This replaces the type passed to showExpense with the one stored in the row, so the
			// saved state reflects the database.
			mExpenseType = result.getString(11);
			// "M" marks a mileage expense
			if (mExpenseType != null  &&  mExpenseType.equals("M"))
			{
				long mileage_start    = result.getLong(12);
				long mileage_end      = result.getLong(13);
				long mileage_distance = result.getLong(14);
				long mileage_rate     = result.getLong(15);
				// The odometer block appears if either reading is positive; a missing reading
				// shows as an empty string.
				if (mileage_start > 0  ||  mileage_end > 0)
				{
					mMileageOdometerGroup.setVisibility(View.VISIBLE);
					if (mileage_start > 0)
					{
						// Distances are formatted with 1 in place of a currency, unlike the money
						// amounts above.
						final String distance_string = AmountUtils.getDisplayAmount(ExpensesDatabase.ParseDBNumberToDecimal(mileage_start), 1);
						mMileageStartTextView.setText(distance_string);
						mMileageStartGroup.setVisibility(View.VISIBLE);
					}
					else
					{
						mMileageStartTextView.setText("");
					}
					if (mileage_end > 0)
					{
						final String distance_string = AmountUtils.getDisplayAmount(ExpensesDatabase.ParseDBNumberToDecimal(mileage_end), 1);
						mMileageEndTextView.setText(distance_string);
						mMileageEndGroup.setVisibility(View.VISIBLE);
					}
					else
					{
						mMileageEndTextView.setText("");
					}
				}
				else
				{
					mMileageOdometerGroup.setVisibility(View.GONE);
				}
				{
					// For mileage entries the distance and rate are always shown, even when zero.
					mMileageDistanceGroup.setVisibility(View.VISIBLE);
					final String distance_string = AmountUtils.getDisplayAmount(ExpensesDatabase.ParseDBNumberToDecimal(mileage_distance), 1);
					mMileageDistanceTextView.setText(distance_string);
				}
				{
					mMileageRateGroup.setVisibility(View.VISIBLE);
					// The rate is converted with ParseDBNumberToAmount, with no currency symbol.
					final String rate_string = ExpensesDatabase.ParseDBNumberToAmount(mileage_rate);
					mMileageRateTextView.setText(rate_string);
				}
			}
			else
			{
				mMileageDistanceGroup.setVisibility(View.GONE);
				mMileageRateGroup.setVisibility(View.GONE);
				mMileageOdometerGroup.setVisibility(View.GONE);
			}
			
			updateReceiptImage(receiptStatus);
		}
		else
		{
			// Clear everything on the view.
			clearView();
		}
	}
	
	private void updateReceiptImage(String receiptStatus)
	{
		// Visibility is reset first because this view is reused from one expense to the next.
		mReceiptImageView.setVisibility(View.VISIBLE);
		mReceiptStatusImage.setVisibility(View.GONE);
		// Only "Y" means an image file exists to load; the other codes just pick a status icon.
		if (receiptStatus != null  &&  receiptStatus.equals("Y"))
		{
			String state = Environment.getExternalStorageState();

			// A read-only mount is accepted because the image is only read.
			if (state.equals(Environment.MEDIA_MOUNTED)  || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
				getLoaderManager().restartLoader(RECEIPT_LOADER, null, mReceiptLoaderCallbacks);
			// No disk?  Use an error image, and tell the user why.
			else
			{
				Log.d(TAG, "Unable to load receipt image - disk state indicates not available.");
				mReceiptImageView.setImageBitmap(null);
				mReceiptImageView.setVisibility(View.GONE);
				mReceiptStatusImage.setImageResource(R.drawable.alert);
				mReceiptStatusImage.setVisibility(View.VISIBLE);
				toastErrorMsgFromDiskState(state);
			}
		}
		else
		{
			mReceiptImageView.setImageBitmap(null);
			mReceiptImageView.setVisibility(View.GONE);
			if (receiptStatus != null  &&  receiptStatus.equals("N"))
			{
				mReceiptStatusImage.setImageResource(R.drawable.no_receipt_button);
				mReceiptStatusImage.setVisibility(View.VISIBLE);
			}
			else if (receiptStatus != null  &&  receiptStatus.equals("P"))
			{
				mReceiptStatusImage.setImageResource(R.drawable.receipt_available_button);
				mReceiptStatusImage.setVisibility(View.VISIBLE);
			}
			else if (receiptStatus != null  &&  receiptStatus.equals("A"))
			{
				mReceiptStatusImage.setImageResource(R.drawable.receipt_attached_button);
				mReceiptStatusImage.setVisibility(View.VISIBLE);
			}
			else
				mReceiptStatusImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Display a message explaining why the disk is not available.
	 * @param state	The external storage state
	 */
	private void toastErrorMsgFromDiskState(String state)
	{
		Log.d(TAG, "Unable to load receipt image - disk state: " + state);
		int messageId;
		// Shared and removed storage get their own messages; every other unavailable state falls
		// back to a general one.
		if (state.equals(Environment.MEDIA_SHARED))
			messageId = R.string.disk_error_shared;
		else if (state.equals(Environment.MEDIA_REMOVED))
			messageId = R.string.disk_error_removed;
		else
			messageId = R.string.disk_error_unavailable;
		Toast toast = Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Called when the loader is reset; clears the view.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> arg0)
	{
		clearView();
	}

	/**
	 * Method used by onCreateLoader to set the query for the expense to show.
	 */
	private void setupExpenseLoader(AsyncQueryLoader loader)
	{
		// Build the arguments, passing nulls for the arguments we want to ignore for now.
		String[] selectionArgs = new String[1];
		// The id is bound to the "_id=?" placeholder as a string argument.
		selectionArgs[0] = Long.toString(mExpenseToShow);
		loader.setNewQuery(false, "expenses", ENTRY_COLUMNS, "_id=?", selectionArgs, null, null, null, null);
	}

	/**
	 * Set the current view to an empty state.
	 */
	public void clearView()
	{
		mGroupGroup.setVisibility(View.GONE);
		mCategoryGroup.setVisibility(View.GONE);
		mPaymentTypeGroup.setVisibility(View.GONE);
		mNotesGroup.setVisibility(View.GONE);
		mTaxAmountGroup.setVisibility(View.GONE);
		mDescriptionGroup.setVisibility(View.GONE);
		mDateGroup.setVisibility(View.GONE);
		mMileageOdometerGroup.setVisibility(View.GONE);
		mMileageDistanceGroup.setVisibility(View.GONE);
		mMileageRateGroup.setVisibility(View.GONE);
		mAmountTextView.setText("");
		mDescriptionTextView.setText("");
		mExpenseDateTextView.setText("");
	}

	/**
	 * Loader callbacks that load the receipt image of the shown expense, scaled
	 * to the size used for display.
	 */
	private class ReceiptLoaderCallbacks implements LoaderManager.LoaderCallbacks<Bitmap>
	{
		/**
		 * Callback from LoaderManager to handle creation of a receipt scaling AsyncScaledReceiptImageLoader
		 * @param id	Identifier of the loader to create
		 * @param args	The argument bundle containing data for the loader
		 */
		@Override
    	public Loader<Bitmap> onCreateLoader(int id, Bundle args)
    	{
    		if (id == RECEIPT_LOADER)
    		{
    			// Setup the receipt loader to load the receipt image
    			mReceiptImageView.setImageBitmap(null);

        		// Setup the bounds of the image that we want to display on the screen.
    			int desiredWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.receiptImageWidth);
    			int desiredHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.receiptImageHeight);
    			// The image file is looked up by the expense id, so it must match the row just
    			// loaded.
    			AsyncScaledReceiptImageLoader scaledLoader = new AsyncScaledReceiptImageLoader(getActivity(), ExpensesDatabase.getImageFile(mExpenseToShow, false), desiredWidth, desiredHeight );
        		return scaledLoader;
    		}
    		return null;
    	}

    	/**
    	 * Called by the LoaderManager when the receipt image is ready.
    	 */
		@Override
		public void onLoadFinished(Loader<Bitmap> loader, Bitmap receiptBitmap)
		{
			// A null result means the image could not be loaded, so the alert icon takes its
			// place.
			if (receiptBitmap == null)
			{
				Log.e(TAG, "Receipt displayImage returned as null");
				mReceiptImageView.setImageBitmap(null);
				mReceiptImageView.setVisibility(View.GONE);
				mReceiptStatusImage.setImageResource(R.drawable.alert);
				mReceiptStatusImage.setVisibility(View.VISIBLE);
			}
			else
				mReceiptImageView.setImageBitmap(receiptBitmap);
		}

		/**
		 * Called by LoaderManager when we need to "roll back"
		 * to a stage without a result - set the image back to null
		 */
		@Override
		public void onLoaderReset(Loader<Bitmap> arg0)
		{
			// Drops the bitmap so the view no longer holds the reset loader's result.
			mReceiptImageView.setImageBitmap(null);
		}		
	}
}
