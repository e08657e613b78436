package com.norvivo.expenses.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Adapter;
import android.widget.Spinner;

public abstract class ConfigurableListUtils {
	private String[] mListValues;
	protected String mNoneValue;
	
	protected abstract String[] getDefaultItems( Context context );

	protected abstract String getPreferenceItemKey();
	
	protected abstract String getNoneValue( Context context );

	public ConfigurableListUtils( Context context ) {
		SharedPreferences prefs = context.getSharedPreferences( "expenses_config", Context.MODE_PRIVATE);
		// Abstract methods run from this constructor, so subclass implementations must not rely on
		// their own fields.
		mNoneValue = getNoneValue( context );

		// On first use the defaults are seeded and saved. After that the stored list always wins.
		if ( prefs.contains( getPreferenceItemKey() ) == false ) {
			// Need to initialise
			SharedPreferences.Editor editor = prefs.edit();
			initListItems( context, editor );
		} else {
			// Just retrieve them.
			initFromPreferences( prefs );
		}
	}
	
	public void setNewValues( Context context, String[] newValues ) {
		// Update in memory values
		mListValues = newValues;
		
		// Update persistent store.
		SharedPreferences prefs = context.getSharedPreferences( "expenses_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		saveValues( editor );
	}
	
	// In the worst case we have both the "other" value (currently set) and the "None" value not present in the list of values.
	public String[] getValues( String currentValue ) {
		// First check if the current category matches one of the stored values
		boolean found = false;
		for ( int i = 0; i < mListValues.length; i++ ) {
			if ( currentValue != null && currentValue.equals(mListValues[i])) {
				found = true;
				break;
			}
		}
		// Special case for null.
		if ( currentValue == null ) found = true;
		
		String[] values;
		// Layout is None at 0, then the current value at 1 if it is not in the list, then the
		// stored values. For example, list [A,B] with "X" gives [None,X,A,B], and with "A" gives
		// [None,A,B].
		int insertpos = 2;
		if ( found ) {
			values = new String[mListValues.length + 1];
			insertpos = 1;
		} else values = new String[mListValues.length + 2];
		
		// Add None/Uncategorized first.
		values[0] = mNoneValue;
		// Add the current value if needed.
		if ( found == false ) {
			values[1] = currentValue;
		}
		
		// Copy the rest.
		for ( int i = 0; i < mListValues.length; i++ , insertpos++) {
			values[insertpos] = mListValues[i];
		}
		return values;
	}
	
	public String[] getEditableValues() {
		return mListValues;
	}
	
	public boolean isNone( String value ) {
		if ( value == null ) return true;
		if ( value.equals(mNoneValue)) return true;
		return false;
	}
	
	
	protected void initListItems( Context context, SharedPreferences.Editor editor ) {
		mListValues = getDefaultItems( context );
		
		saveValues( editor );
	}
	
	private void saveValues( SharedPreferences.Editor editor ) {
		// Store the values as a comma separated list.
		String listItems = "";
		for ( int i = 0; i < mListValues.length; i++ ) {
			if ( listItems.length() > 0 ) {
				listItems += "," + mListValues[i];
			} else {
				listItems = mListValues[i];
			}
		}
		editor.putString( getPreferenceItemKey(), listItems );
		editor.commit();
	}
	
	protected void initFromPreferences( SharedPreferences prefs ) {
		String listValues = prefs.getString( getPreferenceItemKey(), "" );
		
		mListValues = listValues.split(",");
	}
	
	public void setSpinnerPosition( Spinner spinner, String someValue ) {
		Adapter adapter = spinner.getAdapter();
		for ( int i = 0; i < adapter.getCount(); i++ ) {
			String itemValue = (String) adapter.getItem(i);

			// A null value selects the None entry. If nothing matches, the selection is left
			// unchanged.
			if ( someValue == null && itemValue.equals(mNoneValue)) {
				spinner.setSelection( i, true );
				break;
			}
			if ( itemValue.equals( someValue )) {
				spinner.setSelection( i, true );
				break;
			}
		}
	}

}
