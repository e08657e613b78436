/*
 * Edits the list of payment types through ConfigurableListEditor, supplying the dialog titles and
 * reporting every list change to an optional listener along with the PaymentTypeUtils passed in at
 * construction.
 */
package com.norvivo.expenses;

import android.app.Activity;

import com.norvivo.expenses.model.PaymentTypeUtils;

public class PaymentTypesEditor extends ConfigurableListEditor {
	
	public interface PaymentTypesChangeListener
	{
		public void onPaymentTypesChanged(PaymentTypeUtils utils);
	}

	protected PaymentTypesChangeListener mListener;

	public PaymentTypesEditor(Activity creatorActivity, PaymentTypeUtils utils,
			PaymentTypesChangeListener changeListener) {
		super(creatorActivity, utils, R.string.edit_payment_types_dialog_title);
		mPaymentTypesUtils = utils;
		mListener = changeListener;
	}
	
	private PaymentTypeUtils mPaymentTypesUtils;
	
	

	@Override
	protected void onListChange() {
		// With a null listener, which ListExpenseActivity passes, changes are saved but nobody is
		// notified.
		if (mListener != null)
			mListener.onPaymentTypesChanged(mPaymentTypesUtils);
	}

	@Override
	protected int getItemEditTitle() {
		return R.string.edit_payment_types_name_dialog_title;
	}

}
