/*
 * Formats money amounts as text. getDisplayAmount returns a default-locale string, with its
 * decimal places either fixed by a currency or capped by a caller's count. The
 * formatEditableNumber pair rewrite an Editable in place: they parse its text with
 * ExpensesDatabase.ParseStringToNumber and replace it with the formatted result. getEditAmount is
 * a guarded entry point to the currency variant.
 */
package com.norvivo.expenses.model;

import android.text.Editable;
import android.util.Log;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class AmountUtils {
	private static final String TAG = "AmountUtils";
	
	/**
	 * A shared US-locale instance, so its output uses '.' for decimals and ',' for grouping
	 * whatever the device locale is.
	 */
	public static final NumberFormat EXPORT_NUMBER_FORMAT = NumberFormat.getInstance(Locale.US);
	
	public static String getDisplayAmount(BigDecimal amount, Currency currency) {
		NumberFormat displayFormat = NumberFormat.getInstance();
		
		// Minimum and maximum are both set to the currency's fraction digits, so the output has
		// exactly that many. With a two-digit currency in a '.' locale, 5 becomes "5.00" and 5.006
		// rounds to "5.01".
		int decimalPlaces = currency.getDefaultFractionDigits();
		displayFormat.setMinimumFractionDigits(decimalPlaces);
		displayFormat.setMaximumFractionDigits(decimalPlaces);
		
		return displayFormat.format(amount);
	}
	
	public static String getDisplayAmount(BigDecimal amount, int maxDigits) {
		NumberFormat displayFormat = NumberFormat.getInstance();
		
		// Trailing zeros are dropped and at most maxDigits remain. With maxDigits 2, 3.10 shows as
		// "3.1" and 3 as "3".
		displayFormat.setMinimumFractionDigits(0);
		displayFormat.setMaximumFractionDigits(maxDigits);
		
		return displayFormat.format(amount);
	}
	
	public static void getEditAmount(Editable editAmount, Currency currency) {
		// With no currency given, the text is returned untouched.
		if(currency == null) {
			return;
		}
		// Currencies without fraction digits are left unformatted.
		if(currency.getDefaultFractionDigits() == -1) {
			return;
		}
		
		Log.d(TAG,"Formatting amount " + editAmount + " with currency " + currency);
		formatEditableNumber(editAmount, currency);
		Log.d(TAG,"After formatting amount " + editAmount);
		
	}
	
	public static void formatEditableNumber(Editable text, Currency curr) {
    	// Only format things if the text isnt empty
    	int len = text.length();
    	if(len == 0) {
    		return;
    	}
    	
    	// The currency instance adds the symbol and the currency's default fraction digits in the
    	// device locale. For example, 12.5 with USD in a US locale is written "$12.50".
    	NumberFormat formatter = NumberFormat.getCurrencyInstance();
    	formatter.setCurrency(curr);
    	BigDecimal aNumber = ExpensesDatabase.ParseStringToNumber(text.toString());
    	
    	String aResult = formatter.format(aNumber);
    	Log.d(TAG,"Number Format converted " + aNumber + " to " + aResult);
    	// The Editable is rewritten in place rather than returned, so the caller's own object ends
    	// up holding the formatted text.
    	text.clear();
    	text.append(aResult);
    }
	
	public static void formatEditableNumber(Editable text,int decimalDigits) {
    	// Only format things if the text isnt empty
    	int len = text.length();
    	if(len == 0) {
    		return;
    	}
    	
    	// Only the maximum is set, so the minimum stays at this format's default of zero. With
    	// decimalDigits 2, 4.567 becomes "4.57" and 4.5 stays "4.5".
    	NumberFormat formatter = NumberFormat.getInstance();
    	
    	formatter.setMaximumFractionDigits(decimalDigits);
    	
    	BigDecimal aNumber = ExpensesDatabase.ParseStringToNumber(text.toString());
    	
    	String aResult = formatter.format(aNumber);
    	Log.d(TAG,"Number Format converted " + aNumber + " to " + aResult + " with decimal places: " + decimalDigits);
    	text.clear();
    	text.append(aResult);
    }
}
