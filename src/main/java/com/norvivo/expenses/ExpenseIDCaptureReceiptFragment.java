/*
 * Declares one callback through which an implementer receives an expense ID.
 */
package com.norvivo.expenses;

public interface ExpenseIDCaptureReceiptFragment {

	public void setExpenseID(long lastExpenseID);
}
