package com.norvivo.expenses.model;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norvivo.expenses.UndoableTaskFragment;

/**
 * Base for background tasks whose Bundle result is kept until a Fragment asks for it, so a request
 * made after completion still gets the result.
 */
public abstract class FragmentManagedAsyncTaskImpl extends AsyncTask<Void,Void,Bundle>
{
	private UndoableTaskFragment			ourManager;
	private Bundle ourResult;
	private boolean taskRun = false;
	
	public static interface FragmentManagedAsyncTaskImplListener
	{
		public void FragmentManagedAsyncTaskImpComplete(Bundle results);
	}
	
	public void setAsyncTaskFragment(UndoableTaskFragment manager)
	{
		ourManager = manager;
	}

/**
 * The result is held until it is requested; the Fragment is passed in at the time of the request
 * rather than stored, and receives the result only if the task has finished.
 */
	public void requestDeliverResult(Fragment requester)
	{
		// The requester must implement FragmentManagedAsyncTaskImplListener, or this cast throws
		// ClassCastException.
		sendResultToListener((FragmentManagedAsyncTaskImplListener) requester);
	}
	
	private void sendResultToListener(FragmentManagedAsyncTaskImplListener requester)
	{
		//Check to see if we have finished processing. If we have then deliver the results to the Fragment
		if (taskRun) requester.FragmentManagedAsyncTaskImpComplete(ourResult);
	}
	
  @Override
  protected void onPostExecute(Bundle result)
  {
  	super.onPostExecute(result);
  	taskRun = true;
  	ourResult = result;
  	
  	// Both fields are set before the manager is notified, so a delivery request made in response
  	// finds the result. That result may be null.
  	if (ourManager != null)
  	{
    	ourManager.taskResultAvailable();
  	}
  }

  @Override
  protected abstract Bundle doInBackground(Void... param);
  
  /**
   * Override this if the implementation wants to handle progress updates.
   */
  public void requestDeliverProgressUpdate(Fragment requester)
  {
  	//Do nothing by default
  }
}
