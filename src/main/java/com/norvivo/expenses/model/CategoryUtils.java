/*
 * Supplies the category list to the shared configurable-list logic: defaults come from the
 * default_categories string array, the none entry from category_none, and the stored list lives
 * under the preference key "categories".
 */
package com.norvivo.expenses.model;

import android.content.Context;

import com.norvivo.expenses.R;

public class CategoryUtils extends ConfigurableListUtils {

	public CategoryUtils( Context context ) {
		super( context );
	}
	
	@Override
	protected String[] getDefaultItems( Context context ) {
		String[] items;
		items = context.getResources().getStringArray( R.array.default_categories );
		return items;
	}
	
	@Override
	protected String getNoneValue ( Context context ) {
		return context.getResources().getString( R.string.category_none );
	}

	@Override
	protected String getPreferenceItemKey() {
		return "categories";
	}

}
