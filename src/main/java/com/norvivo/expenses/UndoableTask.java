package com.norvivo.expenses;

import android.content.Context;
import android.os.Bundle;

import com.norvivo.expenses.model.FragmentManagedAsyncTaskImpl;

/**
 * This class represent a task that may be undone if the undo message is supplied.
 * getTaskMessage() - returns the message to display to the user, eg "Deleting expense".
 * getCommitTask() - return the task to actually run the command, or null for no command to run.
 * getUndoMessage() - return the message to the user to inform them of an undo action. eg "Undelete expense".
 * getUndoTask() - return the background async task to perform the undo. 
 *
 */
public abstract class UndoableTask
{
  /**
   * Return the message used to inform the user that this task is still
   * in progress.  For example "Deleting expense".
   * @return  The progress message, empty by default.
   */
  public String getTaskMessage()
  {
    // The default is an empty string, not null.
    return "";
  }
  
  /**
   * Return the background task to actually perform the task.
   * @param context
   * @return  The background task to *actually* perform the task.
   */
  public FragmentManagedAsyncTaskImpl getCommitTask(Context context, Bundle taskData)
  {
    // Null means there is no separate commit task to run.
    return null;
  }
  
  /**
   * Returns the background task to be used to actually run this task.
   * @param context
   * @return  The background task to perform the task required.
   */
  public abstract FragmentManagedAsyncTaskImpl getTask(Context context);
  
  
  /**
   * Return the message used to inform the user as to what the undo action will do.
   * For example "tap to undelete".
   * @return  The message to show in the undo bar.
   */
  public String getUndoMessage()
  {
    // Unlike getTaskMessage, the default here is null rather than an empty string.
    return null;
  }
  
  /**
   * Return the background task to actually perform the undo.
   * @param context
   * @return  The background async task to perform the task.
   */
  public FragmentManagedAsyncTaskImpl getUndoTask(Context context, Bundle taskData)
  {
    // Null means the task has no background undo work.
    return null;
  }

  /**
   * Invoked once the task has been completed in some capacity.
   * @param undone  False once the task has been completed, true once it has been undone.
   */
  public void taskComplete(boolean undone, Bundle taskData)
  {
     
  }
}
