/*
 * An AutoCompleteTextView that lets filtering run with no text and re-sets empty text on focus, so
 * suggestions can appear before anything is typed.
 */
package com.norvivo.expenses;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class InstantAutoComplete extends AutoCompleteTextView {

	public InstantAutoComplete(Context context) {
		super(context);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("unused")
	private static final String TAG = "InstantAutoComplete";

	/**
	 * Always allows filtering, so suggestions show even when no text has been entered.
	 */
	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Re-setting empty text fires the view's own text-change handling. Because filtering is
		// always allowed, this starts a filter on focus and can show the suggestion list.
		if (focused && (getText().toString()).length() == 0) {
			setText("");
		}
	}

}
