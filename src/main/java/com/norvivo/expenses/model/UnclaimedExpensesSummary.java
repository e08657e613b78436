/*
 * Holds unclaimed-expense totals for display. Callers fill the public totals list and
 * mileageTotal, and getMileageDisplayText turns the mileage into text through a string resource
 * template read once at construction.
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.norvivo.expenses.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds a summary of the expenses that remain unclaimed.
 * UnclaimedExpensesSummary delivers pre-formatted strings for displays to the user.
 *
 */
public class UnclaimedExpensesSummary {

	private static final String TAG = "UnclaimedExpensesSummary";
	/**
	 * Held in database number form and converted by ExpensesDatabase.ParseDBNumberToAmount before
	 * display.
	 */
	public long mileageTotal = 0;
	public ArrayList<ExpenseAmount> totals = new ArrayList<ExpenseAmount>(5);
	private String mileage_display_template;
	private HashMap<String,Drawable> imageMap;

	public UnclaimedExpensesSummary(Context context) {
		this.mileage_display_template = context.getString(R.string.mileage_display_template);
	}

	/**
	 * Resets both totals so the object can be refilled; the template stays loaded.
	 */
	public void clear() {
		totals.clear();
		mileageTotal = 0;		
	}
	
	public String getMileageDisplayText()
	{
		String val = ExpensesDatabase.ParseDBNumberToAmount(mileageTotal).toString();
		// expandTemplate puts val in place of the template's ^1 placeholder.
		CharSequence summary_text = TextUtils.expandTemplate(mileage_display_template, val);
		return summary_text.toString();
	}

}
