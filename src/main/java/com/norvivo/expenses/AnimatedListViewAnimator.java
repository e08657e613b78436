package com.norvivo.expenses;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

/**
 * Animates a ListView around the list reloads of the callers (View.animate, API 12+). <br>
 * Additions: the visible rows whose item ids were given to preListAddition fade and slide in. <br>
 * Removals: preListRemoval records the row tops by item id, and the rows left after the reload
 * move from their old to their new positions; rows that were not on screen before fade in. <br>
 * The work is done in an OnPreDrawListener, after the reloaded list has laid out. Item ids are
 * stable (cursor _id, claims adapter hasStableIds), so they identify the rows across reloads.
 */
public class AnimatedListViewAnimator extends ListViewAnimator
{
	private static final long ADD_DURATION_MS = 400;
	private static final long MOVE_DURATION_MS = 300;

	private final ListView mListView;
	/** Item ids added and not yet animated. */
	private final Set<Long> mPendingAdditions = new HashSet<Long>();
	/** Row tops by item id before a removal; null when no removal is pending. */
	private Map<Long, Integer> mRemovalTops;
	private boolean mPreDrawRegistered;

	private final ViewTreeObserver.OnPreDrawListener mPreDrawListener = new ViewTreeObserver.OnPreDrawListener()
	{
		@Override
		public boolean onPreDraw()
		{
			mListView.getViewTreeObserver().removeOnPreDrawListener(this);
			mPreDrawRegistered = false;
			animateChanges();
			return true;
		}
	};

	public AnimatedListViewAnimator( ListView theListView )
	{
		mListView = theListView;
	}

	@Override
	public void preListAddition( long [] addedObjectIDs )
	{
		if (addedObjectIDs == null)
		{
			return;
		}
		for (long id : addedObjectIDs)
		{
			mPendingAdditions.add(id);
		}
	}

	@Override
	public void preListRemoval( )
	{
		int count = mListView.getChildCount();
		if (count == 0)
		{
			mRemovalTops = null;
			return;
		}
		mRemovalTops = new HashMap<Long, Integer>();
		int first = mListView.getFirstVisiblePosition();
		for (int i = 0; i < count; i++)
		{
			mRemovalTops.put(mListView.getItemIdAtPosition(first + i), mListView.getChildAt(i).getTop());
		}
	}

	@Override
	public void postListChange()
	{
		if ((mPendingAdditions.isEmpty() && mRemovalTops == null) || mPreDrawRegistered)
		{
			return;
		}
		// The adapter has the new data but the list has not laid out yet: wait for the layout.
		mPreDrawRegistered = true;
		mListView.getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
	}

	private void animateChanges()
	{
		Map<Long, Integer> oldTops = mRemovalTops;
		mRemovalTops = null;
		int first = mListView.getFirstVisiblePosition();
		int count = mListView.getChildCount();
		for (int i = 0; i < count; i++)
		{
			View row = mListView.getChildAt(i);
			long id = mListView.getItemIdAtPosition(first + i);
			if (mPendingAdditions.contains(id))
			{
				row.setAlpha(0f);
				row.setTranslationX(-row.getWidth() / 4f);
				row.animate().alpha(1f).translationX(0f).setDuration(ADD_DURATION_MS);
			}
			else if (oldTops != null)
			{
				Integer oldTop = oldTops.get(id);
				if (oldTop == null)
				{
					row.setAlpha(0f);
					row.animate().alpha(1f).setDuration(MOVE_DURATION_MS);
				}
				else if (oldTop != row.getTop())
				{
					row.setTranslationY(oldTop - row.getTop());
					row.animate().translationY(0f).setDuration(MOVE_DURATION_MS);
				}
			}
		}
		mPendingAdditions.clear();
	}

}
