package com.norvivo.expenses;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.norvivo.expenses.model.AmountUtils;
import com.norvivo.expenses.model.AsyncAmountSearch;
import com.norvivo.expenses.model.AsyncQueryLoader;
import com.norvivo.expenses.model.CurrencyUtils;
import com.norvivo.expenses.model.ExpensesDatabase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class EditMileageExpenseFragment extends EditExpenseFragmentBase implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * One fractional digit, matching MILEAGE_ODOMETER_DECIMAL_PLACES.
     */
    public static final String MILEAGE_ODOMETER_DECIMAL_FORMAT = "#.#";
    public static final int MILEAGE_ODOMETER_DECIMAL_PLACES = 1;
    AutoCompleteTextView mMileageStartView;
    EditText mMileageEndView;
    EditText mMileageRateView;
    EditText mMileageDistanceView;
    TextView mMileageAmountView;

    /**
     * True only while the distance comes from the start and end readings. The distance field is
     * disabled then.
     */
    boolean distanceCalculated = false;
    /**
     * Once true, automatic rate lookups no longer change the rate. It is also set by a description
     * suggestion and saved in the instance state.
     */
    boolean mileageRateEditedByUser = false;

    private AutoRecalculateEditListener editListener = new AutoRecalculateEditListener();
    private MileageRateAutoRecalculateListener rateEditListener = new MileageRateAutoRecalculateListener();
    private MileageAmounts mileageFocusListener = new MileageAmounts();

    private MileageStartReadingAutoSuggestManager startMileageAutoSuggestManager;
    protected MileageExpenseDescriptionAutoSuggestManager descriptionAutoSuggestManager;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.edit_mileage_expense, container, false);
        setupCommonWidgets(rootView);

        mMileageStartView = (AutoCompleteTextView) rootView.findViewById(R.id.startEditText);
        mMileageEndView = (EditText)rootView.findViewById(R.id.endEditText);
        mMileageRateView = (EditText)rootView.findViewById(R.id.mileageRateEditText);
        mMileageDistanceView = (EditText)rootView.findViewById(R.id.distanceEditText);
        mMileageAmountView = (TextView)rootView.findViewById(R.id.mileageExpenseAmount);

        // Setup the listeners to auto-recalculate the expense amount.
        mMileageStartView.addTextChangedListener(editListener);
        mMileageEndView.addTextChangedListener(editListener);
        mMileageRateView.addTextChangedListener(rateEditListener);
        mMileageRateView.setOnFocusChangeListener(new MileageRateChangeListener());
        // Manual changes to the mileage distance also recalculate the amount.
        mMileageDistanceView.addTextChangedListener(editListener);

        // Listener to format the parts that were entered
        mMileageStartView.setOnFocusChangeListener(mileageFocusListener);
        mMileageEndView.setOnFocusChangeListener(mileageFocusListener);
        mMileageDistanceView.setOnFocusChangeListener(mileageFocusListener);

        // Setup auto-suggests
        mDescriptionView.setAdapter(descriptionAutoSuggestManager.getAdatper());
        mDescriptionView.setOnItemClickListener(descriptionAutoSuggestManager);
        // The auto-suggest managers are created in onAttach, which runs before onCreateView, so
        // they exist here.
        mMileageStartView.setAdapter(startMileageAutoSuggestManager.getAdatper());

        // Set the distance view into focus
        mMileageDistanceView.requestFocus();

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Created here so onCreateView can bind their adapters.
        startMileageAutoSuggestManager = new MileageStartReadingAutoSuggestManager();
        descriptionAutoSuggestManager = new MileageExpenseDescriptionAutoSuggestManager();
    }

    /*
     * When the user is entering start and end, this calculates the distance.
     * In all cases the amount is recalculated from the rate and distance.
     */
    protected void recalculateMileageAmount() {
        long old_distance = expenseMileageDistance;
        long old_amount = expenseAmount;
        // Reset on every call so the distance field unlocks as soon as the readings stop producing
        // a distance.
        distanceCalculated = false;

        // Distance is derived only from two positive readings with the end above the start. In
        // every other case the typed distance is kept and the field stays editable.
        if ((expenseMileageStart > 0) &&
                (expenseMileageEnd > 0) &&
                (expenseMileageEnd > expenseMileageStart))
        {
            // Recalculate the mileage
            expenseMileageDistance = expenseMileageEnd - expenseMileageStart;
            distanceCalculated = true;
        }

        // Now calculate the mileage amount.
        int precision = expenseCurrency.getDefaultFractionDigits();
        // Currency.getDefaultFractionDigits returns -1 for pseudo-currencies. A negative scale
        // would round to tens, so it is clamped to whole units.
        precision = precision < 0 ? 0 : precision; // TODO: Check if NO currency has -1 digits

        // Amount is rate times distance, rounded half-up to the currency's fraction digits. A rate
        // of 0.45 over 12.5 gives 5.625, which becomes 5.63 for a two-digit currency.
        expenseAmount = ExpensesDatabase.ParseDecimalToDBNumber(
                ExpensesDatabase.ParseDBNumberToDecimal(expenseMileageRate).multiply(
                        ExpensesDatabase.ParseDBNumberToDecimal(expenseMileageDistance)).setScale(precision, RoundingMode.HALF_UP));

        // Refresh the EditText widgets.
        if (old_distance != expenseMileageDistance) {
            // The watcher is detached while the text is set. Otherwise setText would call back
            // into setValuesFromWidgets and into this method again.
            mMileageDistanceView.removeTextChangedListener(editListener);
            if (expenseMileageDistance != 0 ) {
                mMileageDistanceView.setText(ExpensesDatabase.ParseDBNumberToAmount(expenseMileageDistance));
                Log.d("EditExpenseFragmentBase","Distance raw text is "+mMileageDistanceView.getEditableText().toString());
                AmountUtils.formatEditableNumber(mMileageDistanceView.getEditableText(), MILEAGE_ODOMETER_DECIMAL_PLACES);
            } else {
                mMileageDistanceView.setText("");
            }
            mMileageDistanceView.addTextChangedListener(editListener);
        }
        // Only enable the mileageDistance view if it is not automatically calculated.
        if (distanceCalculated && mMileageDistanceView.isEnabled()) {
            mMileageDistanceView.setEnabled(false);
        }
        if (!distanceCalculated && !mMileageDistanceView.isEnabled()) {
            // We need to re-enable text entry
            mMileageDistanceView.setEnabled(true);
        }

        // And the text view for just the amount
        String formatted_amount = AmountUtils.getDisplayAmount(ExpensesDatabase.ParseDBNumberToDecimal(expenseAmount), expenseCurrency);
        mMileageAmountView.setText(CurrencyUtils.getSafeSymbol(expenseCurrency.getSymbol())+formatted_amount);
    }

    /*
     * This listener is used to reformat odometer values after the person has entered them.
     * This is added to start, end, and distance.
     */
    class MileageAmounts implements View.OnFocusChangeListener
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Formatting waits until focus leaves, so the text is not rewritten while being typed.
            if (hasFocus)
                return;
            // Attach only to EditText views; the cast fails for anything else.
            EditText text = (EditText)v;
            AmountUtils.formatEditableNumber(text.getEditableText(), MILEAGE_ODOMETER_DECIMAL_PLACES);
        }
    }

    /*
     * Take all the values entered on the screen and place them in our expense record.
     */
    @Override
    protected void setValuesFromWidgets()
    {
        super.setValuesFromWidgets();
        expenseMileageStart = ExpensesDatabase.ParseStringToDBNumber(mMileageStartView.getText().toString().trim());
        expenseMileageEnd = ExpensesDatabase.ParseStringToDBNumber(mMileageEndView.getText().toString().trim());
        expenseMileageRate = ExpensesDatabase.ParseStringToDBNumber(mMileageRateView.getText().toString().trim());
        expenseMileageDistance = ExpensesDatabase.ParseStringToDBNumber(mMileageDistanceView.getText().toString().trim());
    }

    /*
     * Take all the values from our expense record and place them on the screen.
     */
    @Override
    protected void setWidgetsFromValues()
    {
        super.setWidgetsFromValues();

        // Refresh the EditText widgets.
        mMileageStartView.removeTextChangedListener(editListener);
        // Readings of zero or less show as an empty field. Distance, below, shows whenever it is
        // non-zero.
        if (expenseMileageStart > 0) {
            mMileageStartView.setText(ExpensesDatabase.ParseDBNumberToAmount(expenseMileageStart));
            AmountUtils.formatEditableNumber(mMileageStartView.getEditableText(), MILEAGE_ODOMETER_DECIMAL_PLACES);
        }
        else
            mMileageStartView.setText("");
        mMileageStartView.addTextChangedListener(editListener);

        mMileageEndView.removeTextChangedListener(editListener);
        if (expenseMileageEnd > 0) {
            mMileageEndView.setText(ExpensesDatabase.ParseDBNumberToAmount(expenseMileageEnd));
            AmountUtils.formatEditableNumber(mMileageEndView.getEditableText(), MILEAGE_ODOMETER_DECIMAL_PLACES);
        }
        else
            mMileageEndView.setText("");
        mMileageEndView.addTextChangedListener(editListener);

        mMileageDistanceView.removeTextChangedListener(editListener);
        if (expenseMileageDistance != 0) {
            mMileageDistanceView.setText(ExpensesDatabase.ParseDBNumberToAmount(expenseMileageDistance));
            AmountUtils.formatEditableNumber(mMileageDistanceView.getEditableText(), MILEAGE_ODOMETER_DECIMAL_PLACES);
        }
        else
            mMileageDistanceView.setText("");
        mMileageDistanceView.addTextChangedListener(editListener);

        mMileageRateView.removeTextChangedListener(rateEditListener);
        if (expenseMileageRate > 0) {
            mMileageRateView.setText(ExpensesDatabase.ParseDBNumberToAmount(expenseMileageRate));
            Log.d("EditExpenseFragmentBase","Before amount formating - rate was "+expenseMileageRate+" formatted as "+ExpensesDatabase.ParseDBNumberToAmount(expenseMileageRate));
            // Rates keep three decimal places, unlike odometer values, which keep one.
            AmountUtils.formatEditableNumber(mMileageRateView.getText(), 3);
            Log.d("EditExpenseFragmentBase","After amount formating the milesage rate was "+mMileageRateView.getText());
        } else
            mMileageRateView.setText("");
        mMileageRateView.addTextChangedListener(rateEditListener);

        // And the text view for just the amount
        String formatted_amount = AmountUtils.getDisplayAmount(ExpensesDatabase.ParseDBNumberToDecimal(expenseAmount), expenseCurrency);
        mMileageAmountView.setText(CurrencyUtils.getSafeSymbol(expenseCurrency.getSymbol())+formatted_amount);
    }

    @Override
    public void loadExpense(long rowid, boolean asNewCopyOfExpense, long checkClaimID, boolean startedFromShortcut)
    {
        // Set before the base class loads the record.
        expenseType = "M";
        super.loadExpense(rowid, asNewCopyOfExpense, checkClaimID, startedFromShortcut);
        // For a new expense, try to load the last mileage rate used
        if (newExpense && !asNewCopyOfExpense) {
            // Load the mileage rates and find a match
            Loader loader = getLoaderManager().getLoader(0);
            // initLoader on first use. After that restartLoader, which rebuilds the query for the
            // current currency through onCreateLoader.
            if (loader == null) {
                // Create a new one and init it.
                getLoaderManager().initLoader(0, null, this);
            } else {
                // Call reset
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    @Override
    public void onCurrencySelectionChanged()
    {
        super.onCurrencySelectionChanged();
        // Currency changed, update the currency symbol and other things.
        recalculateMileageAmount();

        // A fresh rate lookup runs only for new expenses whose rate the user has not typed, since
        // its result replaces the rate.
        if (newExpense && !mileageRateEditedByUser) {
            // Reset the expense mileage..
            Loader loader = getLoaderManager().getLoader(0);
            if (loader == null) {
                // Create a new one and init it.
                getLoaderManager().initLoader(0, null, this);
            } else {
                // Call reset
                getLoaderManager().restartLoader(0, null, this);
            }
        }
    }

    /**
     * Method to save the state of the activity. We need to save whether the mileage rate was edited by the user.
     */
    @Override
    public void saveCurrentState(Bundle state) {
        super.saveCurrentState(state);
        // Kept in the state so a restored screen does not let a stored rate replace the user's.
        state.putBoolean("mileageRateEditedByUser", mileageRateEditedByUser);
    }

    @Override
    public void restoreState(Bundle state) {
        super.restoreState(state);
        mileageRateEditedByUser = state.getBoolean("mileageRateEditedByUser");
    }

    /**********************************************************************
     * Loader and Query Methods used to find matches for the mileage rate *
     **********************************************************************/

    private static final String MILEAGE_RATE_QUERY = "_id= (SELECT MAX (_id) FROM expenses WHERE currency = ? AND expense_type = 'M' AND mileage_rate > 0)";
    /**
     * Column order matters: onLoadFinished reads the currency at index 1 and the rate at index 2.
     * The query selects only the newest mileage expense in the currency with a positive rate, so
     * at most one row comes back.
     */
    private final String[] MILEAGE_RATE_COLUMNS = {"_id", "currency", "mileage_rate"};

    /*
     * This is the loader passed into the LoaderManager so values can be retrieved in an another thread.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        AsyncQueryLoader mLoader = new AsyncQueryLoader(getActivity(), ExpensesDatabase.getDB(getActivity()).getWritableDatabase());
        setupLoader(mLoader);
        return mLoader;
    }

    /*
     * Call back for getting a result from the async query
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        EditMileageExpenseActivity mileageAct = (EditMileageExpenseActivity)getActivity();
        if ((data != null) && (data.getCount() == 0)) {
            // Either no mileage rates were ever entered or none for this currency. Do nothing.
            Log.d("EditExpenseFragmentBase", "Mileage rate brought back no records.");
        } else
        if( ( data != null ) && ( data.getCount() == 1 ) && ( !mileageRateEditedByUser ) && ( newExpense ) ) {
            Log.d("EditExpenseFragmentBase","Found mileage rate, checknig we should still use it.");
            // we have a mileage rate to use !
            data.moveToFirst();

            // If the record has the same currency as the current expense then use its rate as a default.
            String rate_currency = data.getString(1);
            long rate = data.getLong(2);
            Log.d("EditExpenseFragmentBase","ID of Expense record with mileage rate: "+Long.toString(data.getLong(0)));

            // The currency may have changed while the query ran, so the stored rate is applied
            // only if it still matches the expense currency.
            if (rate_currency.equals(expenseCurrency.getCurrencyCode())) {
                Log.d("EditExpenseFragmentBase","Currencies match - updating rate to: "+Long.toString(rate));
                expenseMileageRate = rate;
                originalExpenseMileageRate = expenseMileageRate; // Reset the original value so it is no longer 0
                // Any change seen by the rate watcher marks the rate as user-edited, which would
                // block later automatic rates, so the watcher is off while the text is set.
                mMileageRateView.removeTextChangedListener(rateEditListener);
                // Update the rate and remove the listener so we don't register it as having been modified.
                if (expenseMileageRate > 0) {
                    mMileageRateView.setText(ExpensesDatabase.ParseDBNumberToAmount(expenseMileageRate));
                    AmountUtils.formatEditableNumber(mMileageRateView.getText(), 3);
                } else
                    mMileageRateView.setText("");
                mMileageRateView.addTextChangedListener(rateEditListener);
                // Recalculate the mileage amount.
                recalculateMileageAmount();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Something happened, recalculate.
        if (!mileageRateEditedByUser) {
            // Gives the loader the query for the current currency again, unless the user's own
            // rate should stand.
            setupLoader((AsyncQueryLoader) loader);
        }
    }

    private void setupLoader(AsyncQueryLoader mLoader) {
        // Set our query for this loader.
        String[] criteria = {expenseCurrency.getCurrencyCode()};
        mLoader.setNewQuery(false, "expenses", MILEAGE_RATE_COLUMNS,
                MILEAGE_RATE_QUERY, criteria, null, null, null, null);
    }


    /*******************************************************************************************************************
     * This object manages the auto-suggestion that can occur when a mileage expense matching this expense is found.   *
     *                                                                                                                 *
     * If it finds one, it will populate the mileage distance, rate, category, and currency with matches.               *
     *******************************************************************************************************************/
    class MileageExpenseDescriptionAutoSuggestManager implements FilterQueryProvider,
                                                    AdapterView.OnItemClickListener,
                                                    AsyncAmountSearch.AmountSearchListener
    {
        private static final String PARTIAL_DESC_QUERY = "description LIKE ? " +
                "AND " +
                "description IS NOT NULL AND " +
                "description != ? AND " +
                "expense_type = 'M'";

        private static final String NO_DESC_QUERY = "mileage_distance=? AND " +
                "currency=? AND " +
                "description IS NOT NULL AND " +
                "expense_type = 'M'";

        private final String LAST_DESCRIPTION_USED_QUERY = "description IS NOT NULL AND " +
                "description != ''" +
                        " AND " +
                        "expense_type = 'M'";

        private static final String LIST_ORDER = "incurred_date DESC,_id DESC";
        private final String[] LIST_COLUMNS = { "_id", "description" };
        private static final String GROUP_BY = "description";
        /**
         * Rows are grouped by description, so the two rows are two different descriptions, newest
         * first.
         */
        private static final String LIMIT = "2";
        private static final int MAX_MATCH_LENGTH = 7;
        private boolean distanceSearchTriggered = false;
        private boolean dropDownFromDistance = false;

        public SimpleCursorAdapter getAdatper() {

            String[] columns = new String[] { "description" };
            int[] to = new int[] { android.R.id.text1 };

            SimpleCursorAdapter adapter = new SimpleCursorAdapter(EditMileageExpenseFragment.this.getActivity(),
                    android.R.layout.simple_dropdown_item_1line, null, columns, to, 0);
            adapter.setFilterQueryProvider(this);
            // Column 1 is the description, so choosing a suggestion puts the description text into
            // the field.
            adapter.setStringConversionColumn(1);
            return adapter;
        }

        /**
         * This method is directly called with the auto-suggest.
         */
        public Cursor runQuery(CharSequence constraint) {
            SQLiteDatabase db = expensesDB.getWritableDatabase();
            String selection = null;
            String[] selectionArgs = null;
            dropDownFromDistance = false;

            if ((constraint == null) || ( constraint.length() == 0 )) {
                // No suggestions !
                // Do we have a mileage amount - if so, do a search for candidate descriptions.
                if (expenseAmount != 0) {
                    if (expenseCurrency == null) {
                        // Something is wrong with the mileage amount
                        return null;
                    }
	                // No text entered yet. We want to see if any other description matches against our mileage distance
	                // and currency - help the user out.
	                selectionArgs = new String[] { Long.toString(expenseMileageDistance) , expenseCurrency.getCurrencyCode()};   // TODO check cast of expenseMileageDistance to string.
	                // The distance is passed as the stored long value, to compare directly with
	                // mileage_distance.
	                selection = NO_DESC_QUERY;

	                Cursor cursor = db.query(true,
	        				"expenses",
	                    	LIST_COLUMNS, selection, selectionArgs,
	                    	GROUP_BY,
	                    	null, // having
	                    	LIST_ORDER,
		                    LIMIT
	        			);
	                dropDownFromDistance = true;
	                return cursor;
	            }
                else {
                    // No amount entered yet. We want to see if any other description matches against our last description
                    // help the user out.
                    Cursor cursor = db.query(true,
                            "expenses",
                            LIST_COLUMNS, LAST_DESCRIPTION_USED_QUERY, null,
                            GROUP_BY,
                            null, // having
                            LIST_ORDER,
                            LIMIT
                    );
                    return cursor;
                }
            } else {
            	// Search by partial description
            	// Don't search with long search terms
            	if (constraint.length() > MAX_MATCH_LENGTH)
            		return null;

           		// The first argument matches descriptions starting with the typed text. The second
           		// excludes a description equal to it, so the exact text typed is not offered
           		// again.
           		selectionArgs = new String[] {
            			constraint.toString() + "%",
            			constraint.toString()
            	};
    			selection = PARTIAL_DESC_QUERY;

    			Cursor cursor = db.query(true,
    					"expenses",
    					LIST_COLUMNS, selection, selectionArgs,
    					GROUP_BY,  // group by
    					null, // having
    					LIST_ORDER,
                        LIMIT  // Limit to first two results
    					);

                return cursor;
            }
        }

        /*
         * Act on a selection combobox.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Get the cursor and make a query for the most recent mileage expense matching this description.
            Log.d("EditExpenseFragmentBase","Detected item selection from the description.");
            // runQuery sets this flag afresh on every call, so it tells which kind of list the
            // picked item came from.
            if (dropDownFromDistance) {
                // This edit event came from a description based on distance - mark that this entry has been created from a dropdown.
                newAutopopulatedFromAmount = true;
            }
            // A search runs at most once per manager instance, since nothing here resets
            // distanceSearchTriggered, and only for a new expense with an empty distance.
            if ((!distanceSearchTriggered) && newExpense && mMileageDistanceView.getText().length() == 0) {
            	// We cannot directly change some fields being edited by the user as they have the focus with the cursor
            	// and this will move the cursor to the end of the text - instead we need to do the search in the background
            	// and update values without the user having the cursor in those fields.
            	String description = ((Cursor) parent.getItemAtPosition(position)).getString(1);
            	AsyncAmountSearch search = new AsyncAmountSearch(getActivity(), this);
            	search.execute(new String[] { description, "M"});
            	distanceSearchTriggered = true;
            }
        }

		@Override
		public void onAmountSearchResult(AsyncAmountSearch.SearchResult searchResult) {
			// TODO Have to re-do this as the user may have changed these fields since this thread was started.
			if (!mMileageDistanceView.hasFocus()) {
				if ((mMileageDistanceView.getText().length() == 0) &&
						(!mileageRateEditedByUser))
				{
					// We can only auto populate if the mileage distance is still blank and we have not edited this mileage (such as by selecting a currency in the expense summary)
					// Update the currency, mileage distance, mileage rate and category.
					// but first ensure we populate the user edits.
					setValuesFromWidgets();

					expenseCurrency = searchResult.currency;
					expenseMileageDistance = searchResult.mileageDistance;
                    expenseMileageRate = searchResult.mileageRate;
                    // The flag also stops later currency changes and loader results from replacing
                    // the suggested rate.
                    mileageRateEditedByUser = true;  // Prevent our text watcher from re-recalculating the values again
					if (expenseCategory == null && (searchResult.category != null)) {
						expenseCategory = searchResult.category;
						mCategoryUtils.setSpinnerPosition(mCategorySpinnerView, expenseCategory);
					}
					recalculateMileageAmount();
					setWidgetsFromValues();
					newAutopopulatedFromDescription = true;
				}
			}
		}
    }

    /***********************************************************************************************************
     * This object manages the auto-suggestion of the start reading, offering the last mileage end reading      *
     * used on a previous mileage expense.                                                                      *
     ***********************************************************************************************************/
    class MileageStartReadingAutoSuggestManager implements FilterQueryProvider {
        private final String LAST_MILEAGE_END_USED_QUERY = "mileage_end > 0 AND " +
                // Only match on mileage expenses
                "expense_type ='M' AND " +
                // Don't match on previous corporate events
                "status IS NULL";
        private final String LAST_MILEAGE_END_USED_QUERY_EXCLUDING_CURRENT = "mileage_end > 0 AND " +
                // Only match on mileage expenses
                "expense_type ='M' AND " +
                // Don't match on previous corporate events
                "status IS NULL AND " +
                "_id !=?";
        private static final String LIST_ORDER = "incurred_date DESC,_id DESC";
        private final String[] LIST_COLUMNS = {"_id", "mileage_end"};
        private static final String GROUP_BY = "mileage_end";
        /**
         * One row only: the end reading of the most recent qualifying mileage expense, ordered by
         * incurred date, then id.
         */
        private static final String LIMIT = "1";


        /*
         * Creates an adapter to suggest the last mileage end reading.
         */
        public SimpleCursorAdapter getAdatper() {

            String[] columns = new String[]{"mileage_end"};
            int[] to = new int[]{android.R.id.text1};

            SimpleCursorAdapter adapter = new SimpleCursorAdapter(EditMileageExpenseFragment.this.getActivity(),
                    android.R.layout.simple_dropdown_item_1line, null, columns, to, 0);
            adapter.setFilterQueryProvider(this);
            adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {

                /**
                 * We need to not use the default text formatting as that is chopping the small decimal places the mileage end is stored with.
                 *
                 * @param cursor The cursor whose value should be converted to a string.
                 * @return an #RRR.# string
                 */
                @Override
                public CharSequence convertToString(Cursor cursor) {
                    // "#.#" keeps at most one decimal and drops a zero fraction. 12345.0 shows as
                    // "12345" and 12345.67 as "12345.7".
                    BigDecimal mileage_end = ExpensesDatabase.ParseDBNumberToDecimal(cursor.getLong(1));
                    DecimalFormat odoMeterFormatter = new DecimalFormat(MILEAGE_ODOMETER_DECIMAL_FORMAT);
                    return odoMeterFormatter.format(mileage_end);
                }
            });
            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

                /**
                 * The default binding is changing the text format, we want to keep ours as we defined as set in the cursor to string converter.
                 */
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    // Only the mileage_end column is bound here. Returning false leaves other
                    // columns to the default binding.
                    if (columnIndex == 1) {
                        Log.d("EditExpenseFragmentBase", "Binding for column 1");
                        if (view instanceof TextView) {
                            Log.d("EditExpenseFragmentBase", "Confirmed view is a text view");
                            // We want to display mileage end as # or ##.# if non 0.
                            BigDecimal mileage_end = ExpensesDatabase.ParseDBNumberToDecimal(cursor.getLong(columnIndex));
                            DecimalFormat odoMeterFormatter = new DecimalFormat(MILEAGE_ODOMETER_DECIMAL_FORMAT);
                            ((TextView) view).setText(odoMeterFormatter.format(mileage_end));
                            return true;
                        }
                    }
                    return false;
                }
            });
            return adapter;
        }

        /**
         * This does the query to return the last mileage end value used.
         *
         * @param constraint - Only if this is null or 0 length do we run the query, otherwise we return null.
         * @return A cursor that can be used directly to populate the drop down text box.
         */
        public Cursor runQuery(CharSequence constraint) {
            SQLiteDatabase db = expensesDB.getWritableDatabase();
            String[] selectionArgs = null;
            String selection = null;

            // Suggestions appear only for an empty field; any typed text returns no cursor.
            if (constraint == null || constraint.length() == 0) {
                Cursor cursor = null;
                
                // When editing a saved expense, its own end reading is excluded, so the start
                // suggestion comes from a previous trip.
                if (expenseID != 0) {
                    selectionArgs = new String[] {Long.toString(expenseID) };
                    selection = LAST_MILEAGE_END_USED_QUERY_EXCLUDING_CURRENT;
                    cursor = db.query(true,
                                "expenses",
                                LIST_COLUMNS, selection, selectionArgs,
                                GROUP_BY,
                                null, // having
                                LIST_ORDER,
                                LIMIT
                                );
                } else {
                    selection = LAST_MILEAGE_END_USED_QUERY;
                    cursor = db.query(true,
                                "expenses",
                                LIST_COLUMNS, selection, null,
                                GROUP_BY,
                                null, // having
                                LIST_ORDER,
                                LIMIT
                                );
                }
                return cursor;
            }
            return null;
        }
    }


    /********************************************
     *  Listeners that make things magical by   *
     *  auto-populating values for the user     *
     ********************************************/

    class AutoRecalculateEditListener implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Update all of the expense values from the UI.
            setValuesFromWidgets();
            // And recalculate the mileage amount
            recalculateMileageAmount();
        }
    }

    /**
     * This listens for user changes to the mileage rate, including changes of focus.
     */
    class MileageRateChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Gaining focus does nothing. On losing focus the rate is formatted to three decimals
            // and stored, with an empty field stored as zero.
            if ((v == mMileageRateView) && (hasFocus))
                // Do nothing, we have only just received focus
                return;
            // Otherwise, we lost the focus and need to update the mileage rate ready for saving
            AmountUtils.formatEditableNumber(mMileageRateView.getText(), 3);
            String raw_rate = mMileageRateView.getText().toString();
            if (raw_rate.length() > 0)
                expenseMileageRate = ExpensesDatabase.ParseStringToDBNumber(raw_rate);
            else
                expenseMileageRate = 0;
        }
    }

    /**
     * This class overrides the OnTextChanged listener for changing the mileage rate so if the user edits it
     * we note and do not auto populate it.
     */
    class MileageRateAutoRecalculateListener extends AutoRecalculateEditListener {
        @Override
        public void onTextChanged(final CharSequence s, final int i, final int i1, final int i2) {
            super.onTextChanged(s,i,i1,i2);
            // Any text change reaching this watcher counts as a user edit, so programmatic updates
            // must remove it first.
            mileageRateEditedByUser = true;
        }
    }
}
