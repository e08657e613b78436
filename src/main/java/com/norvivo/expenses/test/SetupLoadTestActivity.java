/*
 * Starts the bulk data setup as soon as the activity is created and closes the activity when the
 * task reports completion, ignoring progress updates.
 */
package com.norvivo.expenses.test;

import android.app.Activity;
import android.os.Bundle;

public class SetupLoadTestActivity extends Activity implements SetupBulkData.SetupBulkDataCompleteListener{
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	SetupBulkData testSetup = new SetupBulkData(this, this);
    	testSetup.execute();
	}
	
	@Override
	public void setupComplete() {
		// Called when the setup completes.
		this.finish();
	}

	@Override
	public void taskProgressUpdate(SetupBulkData.Progress prog) {
		
	}
}
