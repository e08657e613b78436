package com.norvivo.expenses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.norvivo.expenses.model.FragmentManagedAsyncTaskImpl;
import com.norvivo.undobar.UndoBarController;

public class UndoableTaskFragment extends Fragment implements FragmentManagedAsyncTaskImpl.FragmentManagedAsyncTaskImplListener
{
	/**
	 * Tag so we can find this fragment again, if there are multiple undoable task fragments attached to
	 * the same host.
	 */
	public static final String FRAGMENT_TAG = "UndoableTaskFragment";

	static private final String TAG = "UndoableTaskFragment";

	/** The class that implements the operation to be performed */
	private UndoableTask mTaskHandler = null;
	
	/** The task being run or undone */
	private FragmentManagedAsyncTaskImpl mTask;

	/** The state of the current task - either no task running, a task/commit task running, or an undo task running */
	private int mTaskState = READY;
	private static final int READY = 0;
	private static final int TASK = 1;
	private static final int UNDO_TASK = 2;
	
	/** The UndoBarcontroller that will be used to present the resonse of this task to the user */
	UndoBarController mUndoBarController;

	/** Our presentation listener to be informed of all presentation events being executed on UndoBarController */
	UndoBarController.UndoVisibilityListener mUndoBarVisibilityCommitListener;
	
	/** Set when a task result arrived while the fragment was not resumed, so it is delivered on resume */
	private boolean hasUndeliveredResult = false;

	/** The result from the previous task - only used in case of pause running, so the commit method can be invoked */
	private Bundle mPreviousResult = null;
	
	/** The progress dialog displayed */
	private ProgressDialog mTaskProgressDialog;

	/**
	 * Time to wait before displaying the progress dialog.
	 */
	private static final long PROGRESS_BAR_DELAY = 350;
	
	
	/**
	 * Handler to allow us to delay the show of the progress dialog by a few mS as it is not
	 * a good user experience to show it for very short running operations.
	 */
	protected Handler mHideHandler = new Handler();
	
	/**
	 * Finds the undoable task fragment with the given tag, or constructs a new one and adds it to the host activity.
	 * 
	 * @param activity
	 *            Activity host for this fragment
	 * @param tag
	 *            Tag uniquely identifying this fragment. Needed if multiple undoable task fragments are attached to
	 *            the host.
	 * @return the existing or newly added fragment
	 */
	public static UndoableTaskFragment createOrRetrieveUndoableAsyncTaskFragment(FragmentActivity activity, String tag)
	{
		// Get reference to our current fragment.
		FragmentManager fm = activity.getSupportFragmentManager();
		UndoableTaskFragment undoTaskContainer = (UndoableTaskFragment)fm.findFragmentByTag(tag);

		// If we're starting for the first time create a new fragment and add it
		// to this activity. Otherwise re-use the one we've got.
		if (undoTaskContainer == null)
		{
			undoTaskContainer = new UndoableTaskFragment();
			// commit() is asynchronous, so findFragmentByTag finds the new fragment only after the
			// transaction has run.
			fm.beginTransaction().add(undoTaskContainer, tag).commit();
		}
		
		return undoTaskContainer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retain this fragment's state across activity instances.
		setRetainInstance(true);
	}
	
	/**
	 * Attach a (possibly modal/blocking) task to this fragment - this can be used to safely
	 * attach a task to a fragment by a parent activity.  It is the responsibility of the parent
	 * activity to make sure this is called only when the fragment is valid and properly initialised.
	 * @param task
	 */
	public void attachAsyncTask(FragmentManagedAsyncTaskImpl task)
	{
		mTask = task;
		mTask.setAsyncTaskFragment(this);
	}

	/**
	 * Get the current running task - this can be used to determine if the fragment is busy or not.
	 * @return
	 */
	public FragmentManagedAsyncTaskImpl getAsyncTask()
	{
		return mTask;
	}
	
	/**
	 * Detach the currently attached async task from this fragment.
	 */
	public void clearAsyncTask()
	{
		// Precondition: a task must be attached, because mTask is dereferenced without a null
		// check.
		mTask.setAsyncTaskFragment(null);
		mTask = null;
	}

	@Override
	public void FragmentManagedAsyncTaskImpComplete(Bundle result)
	{
		// Kill any existing modal progress dialog
		// Remove any initial started runnable.
		mHideHandler.removeCallbacks(mShowProgressDialogRunnable);
		if (mTaskProgressDialog != null)
		{	
			mTaskProgressDialog.dismiss();
			mTaskProgressDialog = null;
		}
		
		// Kept so onPause can build the commit task if the fragment pauses while the undo bar is
		// still showing.
		mPreviousResult = result;
		// Detaches the finished task before the switch; the undo branch attaches a new task
		// afterwards.
		clearAsyncTask();
		
		Log.d(TAG, "A task has completed - checking which one.");
		switch (mTaskState)
		{
			case TASK:
				
				// The main task has completed - 
				Log.d(TAG, "Main task has completed - flagging back to handler.");
				mTaskHandler.taskComplete(false, result);
								
				// Determine if an undo message is required or not.
				String displayMessage = mTaskHandler.getUndoMessage();
				if (displayMessage == null)
				{
					Log.d(TAG, "undoMessage is null - so marking fragement as ready to rock again.");
					// No undo message - so set ourselves to ready again.
					mTaskState = READY;
					// With no undo message, no undo bar is shown and no commit task is requested
					// on this path.
					return;
				}
				
				
				// The host activity must implement UndoActivity, or this cast throws a
				// ClassCastException once a task with an undo message completes.
				mUndoBarController = ((UndoActivity)getActivity()).getUndoController();
				
				// Listen for the undo bar being hidden - this means the user didn't undo,
				// so the changes get committed.
				
				mUndoBarVisibilityCommitListener =  new UndoBarController.UndoVisibilityListener()
				{
					
					@Override
					public void onUndoBarVisible(UndoBarController bar)
					{
						// Nothing to do at this point
					}
					
					@Override
					public void onUndoBarHidden(UndoBarController bar)
					{
						// Remove visibility listener and null it so onPause doesn't commit again.
						mUndoBarController.removeUndoVisibilityListener(mUndoBarVisibilityCommitListener);
						mUndoBarVisibilityCommitListener = null;
						
						// Undo bar is hidden, user didn't press undo - time to run the commit task,
						// if there is one, and then set the task as ready again.
						Log.d(TAG, "UndoBar hidden - running the commit task");
						// The commit task is built from the result captured when the main task
						// completed, not from mPreviousResult.
						FragmentManagedAsyncTaskImpl commitTask = mTaskHandler.getCommitTask(getActivity(), result);
						// The commit task is never attached to this fragment, so the state returns
						// to READY at once and startTask accepts new work while the commit may
						// still be running.
						mTaskState = READY;
						if (commitTask != null)
						{
							commitTask.execute();
						}
					}
				};

				mUndoBarController.addUndoVisibilityListener(mUndoBarVisibilityCommitListener);								
				mUndoBarController.showUndoBar(
						false,
						displayMessage,
						result,
						new UndoBarController.UndoListener()
						{

							@Override
							public void onUndo(Bundle token)
							{
								// Make sure we remove the visibility listener first.
								mUndoBarController.removeUndoVisibilityListener(mUndoBarVisibilityCommitListener);
								mUndoBarVisibilityCommitListener = null;
								
								// If the user has requested to undo by clicking on the bar,
								// start the undo task, update the running task to this task
								// and then display the progress dialog
								Log.d(TAG, "Undo of task requested, removed bar hidden listener");
								FragmentManagedAsyncTaskImpl undoTask = mTaskHandler.getUndoTask(getActivity(), token);
								// With no undo task there is nothing to run, so the undo is done at once.
								if (undoTask == null)
								{
									mTaskState = READY;
									mTaskHandler.taskComplete(true, token);
									return;
								}
								attachAsyncTask(undoTask);
								// The state must be UNDO_TASK before the delayed runnable fires,
								// because the runnable picks the dialog message from the state.
								mTaskState = UNDO_TASK;
								
								// Start a delay before showing the modal progress dialog with a Undo in progress
								// message on it.
								mHideHandler.removeCallbacks(mShowProgressDialogRunnable);
								mHideHandler.postDelayed(mShowProgressDialogRunnable, PROGRESS_BAR_DELAY);
								
								Log.d(TAG, "Started the Undo task.");
								undoTask.execute();
							}
						});
				
				break;
				
			case UNDO_TASK:
				// Finished undoing - just set task state to ready, and "undelete" changes
				Log.d(TAG, "Undo task completed, marking fragment as ready.");
				if (mTaskProgressDialog != null)
				{
					mTaskProgressDialog.dismiss();
					mTaskProgressDialog = null;
				}
				
				mTaskState = READY;
				mTaskHandler.taskComplete(true, result);
				
				break;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		Log.d(TAG, "in onPause.");
		// Our handling of the pause lifecycle state is simple.  If we're paused, 
		// and any undo windows exist - this is equivalent to hitting the hide button on the UndoBar
		// so just do this manually, but only once.
		if (mUndoBarVisibilityCommitListener != null)
		{
			Log.d(TAG, "in onPause - removing current visibility listener from UndoBarController.");
			mUndoBarController.removeUndoVisibilityListener(mUndoBarVisibilityCommitListener);
			mUndoBarVisibilityCommitListener = null;
			
			// Pause is moving us to background - so it's time for the commit task to run
			// if we haven't already
			Log.d(TAG, "Fragment is pausing - running the commit task");
			// mPreviousResult holds the main task's result here. When an undo runs, the undo path
			// clears this listener first, so this branch is not taken.
			FragmentManagedAsyncTaskImpl commitTask = mTaskHandler.getCommitTask(getActivity(),mPreviousResult);
			mTaskState = READY;
			if (commitTask != null)
			{
				commitTask.execute();
			}
			// The listener is removed before the bar is hidden, so this hide cannot reach
			// onUndoBarHidden and run the commit task a second time.
			mUndoBarController.hideUndoBar(true);
		}
	}
	
    @Override
	public void onResume()
    {
        super.onResume();

        Log.d(TAG, "in onResume.");
        // Delivers a result that arrived while the fragment was paused. The flag is cleared even
        // when no task is attached.
        if (hasUndeliveredResult)
        {
        	if (mTask != null)
        		mTask.requestDeliverResult(this);
        	hasUndeliveredResult = false;
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		Log.d(TAG, "in onConfigurationChanged.");
	}
	
	/**
	 * A task result is available.  If the fragment is resumed the task is asked to
	 * deliver it to this fragment now, otherwise it is delivered on the next resume.
	 */
	public void taskResultAvailable()
	{
		// Results are only requested while resumed, so the completion callback runs while the host
		// activity is available.
		if (isResumed())
		{
			if (mTask != null)
				mTask.requestDeliverResult(this);
		}
		else
		{
			hasUndeliveredResult = true;
		}
	}

	/**
	 * A task progress update is available to display to the user.  The update is
	 * delivered to this fragment's target fragment. Progress updates are never saved
	 * for later so if the fragment is paused it will just be ignored.
	 */
	public void taskProgressUpdatedAvailable()
	{
		if (isResumed())
		{
			if (mTask != null)
			{
				mTask.requestDeliverProgressUpdate(getTargetFragment());
			}
		}
	}

	
	/**
	 * Get a new task running.
	 * @param task : A UndoableTask implementation that will provide the required tasks, and notify
	 * when they are done.
	 * @return : true if a new task was started, false if a task was already running.
	 */
	public boolean startTask(UndoableTask task)
	{
		// Only one task runs at a time. The state stays TASK while the undo bar is showing, so new
		// tasks are refused until the bar is hidden or the undo finishes.
		if (mTaskState != READY)
		{
			return false;
		}
		mTaskHandler = task;
		FragmentManagedAsyncTaskImpl theTask = mTaskHandler.getTask(getActivity());
			
		attachAsyncTask(theTask);
		getActivity().getResources();
		// Set before execute so the completion callback takes the TASK branch.
		mTaskState = TASK;
		theTask.execute();
		
		// Start a delay before showing the modal progress dialog with a "in progress" message
		// on it - this is done to prevent the dialog from flashing on and off for really quick
		// updates.
		mHideHandler.removeCallbacks(mShowProgressDialogRunnable);
		// Quick tasks finish within the 350 ms delay, and the completion callback then removes
		// this runnable before the dialog ever appears.
		mHideHandler.postDelayed(mShowProgressDialogRunnable, PROGRESS_BAR_DELAY);
		Log.d(TAG,"Started async task.");
		return true;
	}
	
	/**
	 * The runnable that shows the progress dialog once the delay has passed.
	 */
	private Runnable mShowProgressDialogRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// If the fragment is not resumed when the delay expires, the dialog is skipped for
			// this task and is not rescheduled.
			if (isResumed())
			{
				Activity activity = getActivity();
				if (activity != null)
				{
					if (mTaskState == TASK)
					{
						mTaskProgressDialog = ProgressDialog.show(
								UndoableTaskFragment.this.getActivity(),
								activity.getString(R.string.task_progress_dialog_title),
								mTaskHandler.getTaskMessage(), true,
								false);
					}
					else if (mTaskState == UNDO_TASK)
					{
						mTaskProgressDialog = ProgressDialog.show(
								UndoableTaskFragment.this.getActivity(),
								activity.getString(R.string.task_progress_dialog_title),
								activity.getString(R.string.undo_operation_in_progress), true,
								false);						
					}
				}
			}
		}
	};
	
	/**
	 * Interface defining how the activity uses this class will access the
	 * undo controller for presenting the "Undo" option in the top of the screen.
	 *
	 */
	public interface UndoActivity
	{
		UndoBarController getUndoController();
	}
}
