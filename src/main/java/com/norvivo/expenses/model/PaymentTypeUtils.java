/*
 * Supplies the payment-type specifics to ConfigurableListUtils: the default entries from a
 * string-array resource, the none entry from a string resource, and the preference key
 * "paymentTypes".
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.content.res.Resources;

import com.norvivo.expenses.R;

public class PaymentTypeUtils extends ConfigurableListUtils
{

	public PaymentTypeUtils(Context ourContext)
	{
		super(ourContext);
	}

	@Override
	protected String[] getDefaultItems(Context ourContext)
	{
		Resources res = ourContext.getResources();
		return res.getStringArray(R.array.default_payment_types);
	}

	@Override
	protected String getNoneValue(Context ourContext)
	{
		return ourContext.getResources().getString(R.string.payment_type_none);
	}

	@Override
	protected String getPreferenceItemKey()
	{
		return "paymentTypes";
	}

}
