package com.norvivo.expenses.model;

import java.util.Currency;

/**
 * Holds an amount and its currency, and can create a formatted display of the amount.
 *
 */
public class ExpenseAmount {
	public long amount;
	public Currency currency;
	
	/**
	 * The amount is in database units. It is converted to decimal, then prefixed with the
	 * display-safe currency symbol. The currency must be set.
	 */
	public String getAmount() {
		String amountString = AmountUtils.getDisplayAmount(ExpensesDatabase.ParseDBNumberToDecimal(amount), currency);
		
		return CurrencyUtils.getSafeSymbol(currency.getSymbol()) + amountString.toString();
	}
}
