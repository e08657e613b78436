package com.norvivo.expenses;

import android.os.Build;
import android.widget.ListView;

/**
 * This class handles animating or otherwise modifying a ListView based on API changes. <br>
 * Implement a derived ListView animator that can handle animation etc. from a provided ListView. The "top" item is where new items
 * will be added to.
 * 
 */
public class ListViewAnimator
{
	/**
	 * Callers get an animating implementation only where animation is supported. Otherwise they
	 * get this class, whose hooks do nothing.
	 */
	public static ListViewAnimator getInstance( ListView theListView )
	{
		if (isAnimationSupported())
		{
			return new AnimatedListViewAnimator(theListView);
		}
		else
		{
			return new ListViewAnimator();
		}
	}
	
	/**
	 * Animation is supported on API level 12 and above. Lower levels get the plain no-op animator.
	 */
	public static boolean isAnimationSupported()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1; 
	}

	
	/**
	 * Called before an item is added to the ListView.
	 * If you wants to create space for the item to add
	 * you can do it here. <br>
	 * This will be called prior to "postListChange" - so
	 * this can prepare for any animation and animate.
	 */
	public void preListAddition( long [] addedObjectIDs )
	{		
	}
	
	/**
	 * Called before an item is removed from the ListView.
	 * You can start making space etc each side if you want
	 * to animate the removal - or you can do nothing if your
	 * animation is to simply remove the item.
	 */
	public void preListRemoval( )
	{
	}
	
	
	/**
	 * Called following a change to the listview; any pending change should be finished by this call.
	 * For things like adding a new item to the top this should simply finish
	 * the addition.  For things like removing an item this
	 * should actually finish the job i.e. removing the item from the list.
	 */
	public void postListChange()
	{
	}

}
