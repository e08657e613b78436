/*
 * Shows a dialog for filtering the claim list by status and by date, and hands the result back to
 * the hosting activity. The constructor builds the status adapter once. showFilterDialog binds the
 * given ClaimFilter to freshly inflated views. Its OK and Clear buttons go through setFilter or
 * clearFilter, which change that same filter object and pass it to the activity; the activity must
 * be a ClaimFilterActivity for the cast to succeed. The date picker calls back into onDateSet on
 * this object, which updates mDateFilter for setFilter to read later, and picking a date or a
 * status ticks the matching check box.
 */
package com.norvivo.expenses;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.norvivo.expenses.model.ClaimFilter;
import com.norvivo.expenses.model.ExpenseClaim;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ClaimFilterManager implements DatePickerDialog.OnDateSetListener
{
    private static final String     TAG                     = "ClaimFilterManager";    
    private CheckBox                mDateFilterCheckBox;
    private CheckBox                mStatusFilterCheckBox;
    private Spinner                 mStatusSpinnerView;
    /**
     * True when the dialog opens with no stored status, so that the first onItemSelected callback
     * after the adapter is attached does not tick the status check box; every later selection does
     * tick it.
     */
    private boolean                 mFirstStatusSelectionFromStartup = false;
    private ArrayAdapter            mStatusAdapter;
    private ClaimFilter             mClaimFilter;
    private Activity                ourActivity;
    private Dialog                  listFilterDialog;
    private java.text.DateFormat    dateFormatter;
    private Button                  mDateFilterButton;
    /**
     * Date applied if the date box is ticked; both onDateSet and the no-date default put it at
     * 23:59:59 of the chosen day.
     */
    private Date                    mDateFilter;
    /**
     * Reused only to split mDateFilter into year, month and day for seeding the picker.
     */
    private Calendar                mCalendar = Calendar.getInstance();
    
    
    public ClaimFilterManager(Activity ourActivity)
    {
        this.ourActivity = ourActivity;
        this.dateFormatter = android.text.format.DateFormat.getLongDateFormat(ourActivity);
        mDateFilter = new Date();
        // The spinner shows status names, but setFilter uses the selected position as an index
        // into ExpenseClaim.CLAIM_STATUS_CODES, so the two arrays must list statuses in the same
        // order.
        this.mStatusAdapter = new ArrayAdapter(ourActivity, android.R.layout.simple_spinner_item, ExpenseClaim.getStatusNames(ourActivity));
        mStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public void showFilterDialog(ClaimFilter filter)
    {
        this.mClaimFilter = filter;
        View dialog = ourActivity.getLayoutInflater().inflate(R.layout.claim_filter_criteria, null, false);
        this.listFilterDialog = new Dialog(ourActivity, R.style.ExpenseAppDialog);
        listFilterDialog.setContentView(dialog);        
        // Find the filter date element
        mDateFilterButton = (Button)dialog.findViewById(R.id.filterDateButton);
        // A stored date of zero means no date was set, so the button starts at today, 23:59:59;
        // pressing OK with the date box ticked then filters on that moment.
        if (mClaimFilter.getDate() == 0l)
        {
            // Set end of the day
            GregorianCalendar gc = new GregorianCalendar();
            gc.set(GregorianCalendar.HOUR_OF_DAY, 23);
            gc.set(GregorianCalendar.MINUTE, 59);
            gc.set(GregorianCalendar.SECOND, 59);
            mDateFilter = gc.getTime();
        }
        else
            mDateFilter = new Date(mClaimFilter.getDate());
        mDateFilterButton.setText(dateFormatter.format(mDateFilter));
        mDateFilterButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                // Seeds the picker with the date currently on the button, so reopening it starts
                // where the user left off.
                mCalendar.setTime(mDateFilter);
                DatePickerDialog dpd = new DatePickerDialog(ourActivity, ClaimFilterManager.this, 
                                                            mCalendar.get(GregorianCalendar.YEAR),
                                                            mCalendar.get(GregorianCalendar.MONTH),
                                                            mCalendar.get(GregorianCalendar.DAY_OF_MONTH));
                dpd.show();
            }
        });
        this.mDateFilterCheckBox = (CheckBox) dialog.findViewById(R.id.filterByDateCheckBox);
        this.mStatusFilterCheckBox = (CheckBox) dialog.findViewById(R.id.filterByStatusCheckBox);
        // An unticked box means setFilter drops that criterion, even if the spinner or the date
        // button still holds a value.
        mDateFilterCheckBox.setChecked(mClaimFilter.isDateFilterSet());
        mStatusFilterCheckBox.setChecked(mClaimFilter.isStatusFilterSet());
        
        // Deal with the status filter spinner view.
        mStatusSpinnerView = (Spinner) dialog.findViewById(R.id.filterStatusSpinnerView);
        mStatusSpinnerView.setAdapter(mStatusAdapter);
        
        String claimStatus = mClaimFilter.getStatus();
        if (claimStatus != null)
        {
            mFirstStatusSelectionFromStartup = false;
            // Maps the stored status code back to its spinner index so the dialog reopens on the
            // current status.
            mStatusSpinnerView.setSelection(ExpenseClaim.getStatusPosition(claimStatus));
        }
        else
        {
            mFirstStatusSelectionFromStartup = true;
        }

        mStatusSpinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (!mFirstStatusSelectionFromStartup)
                    mStatusFilterCheckBox.setChecked(true);
                mFirstStatusSelectionFromStartup = false;
            }

            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });
        
        Button okButton = (Button) dialog.findViewById(R.id.filterSetButton);
        okButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                setFilter();
                listFilterDialog.dismiss();
            }
        });
        Button clearButton = (Button) dialog.findViewById(R.id.filterClearButton);
        clearButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                clearFilter();
                listFilterDialog.dismiss();
            }
        });
        
        listFilterDialog.setTitle(R.string.filter_claim_dialog_title);
        listFilterDialog.show();
    }
    
    private void setFilter()
    {
        ClaimFilterActivity ourActivity = (ClaimFilterActivity)this.ourActivity;
        // Clearing first means any criterion whose box is unticked is absent from the result; the
        // filter object passed to showFilterDialog is reused and handed back, not copied.
        mClaimFilter.clear();
        if (mStatusFilterCheckBox.isChecked())
        {
            // Use the associated Codes not the selected item to set the filter.
            mClaimFilter.setStatus(ExpenseClaim.CLAIM_STATUS_CODES[mStatusSpinnerView.getSelectedItemPosition()]);
        }
        if (mDateFilterCheckBox.isChecked())
        {
            // Stored as epoch milliseconds, the same form that showFilterDialog reads back through
            // getDate.
            mClaimFilter.setDate(mDateFilter.getTime());
        }
        ourActivity.setClaimFilter(mClaimFilter);
    }

    private void clearFilter()
    {
        ClaimFilterActivity ourActivity = (ClaimFilterActivity)this.ourActivity;
        mClaimFilter.clear();
        // An empty filter goes back to the activity even though the boxes and values in the dialog
        // are left as they were.
        ourActivity.setClaimFilter(mClaimFilter);
    }

    /**
     * Called by the DatePickerDialog when the user confirms a date. monthOfYear is zero-based like
     * GregorianCalendar's month, so it passes through unchanged, and the time is forced to
     * 23:59:59 of that day.
     */
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        mDateFilterCheckBox.setChecked(true);
        // Set the end of the day, not the beginning
        GregorianCalendar gc = new GregorianCalendar(year, monthOfYear, dayOfMonth, 23, 59, 59);
        mDateFilter = gc.getTime();
        mDateFilterButton.setText(dateFormatter.format(mDateFilter));
    }
    
}
