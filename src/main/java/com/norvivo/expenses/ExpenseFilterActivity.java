package com.norvivo.expenses;

import com.norvivo.expenses.model.ExpenseFilter;

/*
 * This interface is used by activities that have sets of expenses displayed to which filters can be applied.
 */
public interface ExpenseFilterActivity
{
    /**
     * Called with the filter to apply to the expenses shown.
     */
    public void setExpenseFilter(ExpenseFilter filter);

}
