/*
 * Stand-in for the maker's undo-bar library (com.norvivo.undobar), which is not served from any
 * repository. Written from the app's own call sites only (ListExpenseActivity,
 * ListClaimExpenseActivity, ListClaimsActivity, ListExpensesFragment, ListClaimsFragment,
 * UndoableTaskFragment). The library's own layout, strings and animations are gone, so the bar's
 * message TextView and "Undo" Button are built here in code, inside the app's R.id.undobar
 * LinearLayout (empty, initially GONE, dark and horizontal).
 *
 * Contract relied on by UndoableTaskFragment: on an undo click the listener's onUndo(token) runs
 * FIRST and the bar is hidden afterwards, so the commit listener (which the undo removes) never
 * sees onUndoBarHidden. Hiding is synchronous and notifies over a copy of the listener list,
 * because listeners remove themselves from inside onUndoBarHidden. Everything runs on the UI
 * thread.
 */
package com.norvivo.undobar;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UndoBarController
{
	/** Called when the user presses Undo, with the token given to showUndoBar. */
	public interface UndoListener
	{
		void onUndo(Bundle token);
	}

	/** Told when the bar is shown and when it is hidden (by time-out, touch, undo or code). */
	public interface UndoVisibilityListener
	{
		void onUndoBarVisible(UndoBarController controller);

		void onUndoBarHidden(UndoBarController controller);
	}

	/** The bar hides itself (as hideUndoBar(false)) after this long. */
	private static final long AUTO_HIDE_DELAY_MS = 5000;
	private static final long FADE_IN_MS = 200;

	// Prefixed so they cannot clash with the activities' own keys
	// ("expenseFilter", "viewPosition", "claimFilter").
	private static final String KEY_VISIBLE = "com.norvivo.undobar.visible";
	private static final String KEY_MESSAGE = "com.norvivo.undobar.message";
	private static final String KEY_TOKEN = "com.norvivo.undobar.token";

	private final ViewGroup mBarView;
	private final TextView mMessageView;
	private final Button mUndoButton;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<UndoVisibilityListener> mVisibilityListeners = new ArrayList<UndoVisibilityListener>();
	private UndoListener mDefaultListener;
	private UndoListener mUndoListener;
	private Bundle mUndoToken;
	private CharSequence mUndoMessage;
	private boolean mVisible;

	private final Runnable mAutoHide = new Runnable()
	{
		@Override
		public void run()
		{
			hideUndoBar(false);
		}
	};

	/**
	 * @param undoBarView the app's R.id.undobar LinearLayout, which the new controller fills.
	 * @param defaultListener used for an undo when showUndoBar was given no listener, and after a
	 *            restore.
	 */
	public static UndoBarController getController(View undoBarView, UndoListener defaultListener)
	{
		if (!(undoBarView instanceof LinearLayout))
		{
			throw new IllegalArgumentException("The undo bar view (R.id.undobar) must be a LinearLayout, got: " + undoBarView);
		}
		return new UndoBarController((LinearLayout) undoBarView, defaultListener);
	}

	private UndoBarController(LinearLayout barView, UndoListener defaultListener)
	{
		mBarView = barView;
		mDefaultListener = defaultListener;

		float density = barView.getResources().getDisplayMetrics().density;
		int pad = (int) (8 * density + 0.5f);

		mMessageView = new TextView(barView.getContext());
		mMessageView.setTextColor(Color.WHITE);
		mMessageView.setGravity(Gravity.CENTER_VERTICAL);
		mMessageView.setPadding(2 * pad, pad, pad, pad);

		mUndoButton = new Button(barView.getContext());
		mUndoButton.setText("Undo");
		mUndoButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				undoClicked();
			}
		});

		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		textParams.gravity = Gravity.CENTER_VERTICAL;
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.CENTER_VERTICAL;
		barView.addView(mMessageView, textParams);
		barView.addView(mUndoButton, buttonParams);
		barView.setVisibility(View.GONE);
	}

	/**
	 * Show the bar with the message, keep the token and listener for an undo, notify
	 * onUndoBarVisible and start the auto-hide timer. If the bar is already showing, its content,
	 * token and listener are replaced and the timer restarts (no hidden notification in between).
	 */
	public void showUndoBar(boolean immediate, CharSequence message, Bundle undoToken, UndoListener listener)
	{
		mHandler.removeCallbacks(mAutoHide);
		mUndoMessage = message;
		mUndoToken = undoToken;
		mUndoListener = listener;
		mMessageView.setText(message);

		mVisible = true;
		mBarView.animate().cancel();
		mBarView.setVisibility(View.VISIBLE);
		if (immediate)
		{
			mBarView.setAlpha(1f);
		}
		else
		{
			mBarView.setAlpha(0f);
			mBarView.animate().alpha(1f).setDuration(FADE_IN_MS);
		}

		for (UndoVisibilityListener l : new ArrayList<UndoVisibilityListener>(mVisibilityListeners))
		{
			l.onUndoBarVisible(this);
		}
		// A listener may have hidden the bar already.
		if (mVisible)
		{
			mHandler.postDelayed(mAutoHide, AUTO_HIDE_DELAY_MS);
		}
	}

	/**
	 * Hide the bar (set GONE at once), drop the token and notify onUndoBarHidden synchronously.
	 * Does nothing if the bar is already hidden, as it is called on every list touch.
	 */
	public void hideUndoBar(boolean immediate)
	{
		if (!mVisible)
		{
			return;
		}
		mVisible = false;
		mHandler.removeCallbacks(mAutoHide);
		mUndoToken = null;
		mUndoListener = null;
		mUndoMessage = null;

		mBarView.animate().cancel();
		mBarView.setAlpha(1f);
		mBarView.setVisibility(View.GONE);

		// A copy: listeners remove themselves from inside onUndoBarHidden.
		for (UndoVisibilityListener l : new ArrayList<UndoVisibilityListener>(mVisibilityListeners))
		{
			l.onUndoBarHidden(this);
		}
	}

	public void addUndoVisibilityListener(UndoVisibilityListener listener)
	{
		if (listener != null && !mVisibilityListeners.contains(listener))
		{
			mVisibilityListeners.add(listener);
		}
	}

	/** Removing null or a listener that was never added does nothing. */
	public void removeUndoVisibilityListener(UndoVisibilityListener listener)
	{
		if (listener != null)
		{
			mVisibilityListeners.remove(listener);
		}
	}

	public void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean(KEY_VISIBLE, mVisible);
		if (mVisible)
		{
			outState.putCharSequence(KEY_MESSAGE, mUndoMessage);
			outState.putBundle(KEY_TOKEN, mUndoToken);
		}
	}

	/** Re-shows the bar immediately, with the default listener, if it was visible when saved. */
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_VISIBLE, false))
		{
			showUndoBar(true, savedInstanceState.getCharSequence(KEY_MESSAGE), savedInstanceState.getBundle(KEY_TOKEN), null);
		}
	}

	private void undoClicked()
	{
		if (!mVisible)
		{
			return;
		}
		mHandler.removeCallbacks(mAutoHide);
		UndoListener listener = (mUndoListener != null) ? mUndoListener : mDefaultListener;
		Bundle token = mUndoToken;
		// onUndo first, then hide: the undo removes the commit listener, so hiding afterwards
		// does not also commit.
		if (listener != null)
		{
			listener.onUndo(token);
		}
		hideUndoBar(false);
	}
}
