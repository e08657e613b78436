package com.norvivo.expenses;

import android.app.Activity;

import com.norvivo.expenses.model.CategoryUtils;

public class CategoriesEditor extends ConfigurableListEditor {
	public interface CategoriesChangeListener {
		public void onCategoriesChanged(CategoryUtils categoryUtils); 
	}
	
	/**
	 * The categories being edited.
	 */
	private CategoryUtils mCategoryUtils;
	/**
	 * An optional listener that will be notified when the categories change.
	 */
	protected CategoriesChangeListener mListener;
	
	/**
	 * We need to be passed the current categories so that we can modify them.
	 * @param categoryUtils - NOT NULL
	 */
	public CategoriesEditor(Activity act, CategoryUtils categoryUtils, CategoriesChangeListener listener) {
		// The same CategoryUtils is edited by the superclass and handed to the listener, so the
		// listener sees every change.
		super(act, categoryUtils, R.string.edit_categories_dialog_title);
		mCategoryUtils = categoryUtils;
		mListener = listener;
	}
	
	@Override
	protected void onListChange() {
    	// The listener is optional; without it, changes go unreported.
    	if (mListener != null) {
    		mListener.onCategoriesChanged(mCategoryUtils);
    	}
	}

	@Override
	protected int getItemEditTitle() {
		return R.string.edit_categories_name_dialog_title;
	}
}
