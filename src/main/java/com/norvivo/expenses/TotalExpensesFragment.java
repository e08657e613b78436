/*
 * Shows the per-currency totals and the mileage of unclaimed expenses. It reloads them through
 * loader 0 on every resume and destroys that loader on stop. onLoadFinished either hides
 * everything when there are no totals or rebuilds the list, then reports the number of currency
 * totals to the host, which must implement TotalExpensesActivity. buildTotalsView reuses existing
 * row views, removing or inflating rows until their count matches the totals, and then fills them
 * in order.
 */
package com.norvivo.expenses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvivo.expenses.model.CurrencyUtils;
import com.norvivo.expenses.model.ExpenseAmount;
import com.norvivo.expenses.model.UnclaimedExpensesSummary;
import com.norvivo.expenses.model.UnclaimedExpensesSummaryAsyncLoader;

/**
 * This Fragment is used to represent a totals summary of unclaimed expenses.
 */
public class TotalExpensesFragment extends Fragment implements LoaderManager.LoaderCallbacks<UnclaimedExpensesSummary>
{
  private static final String TAG = "TotalExpensesFragment";
  // Columns that we will retrieve and group by currency
  protected String[] LIST_COLUMNS =
  { "ROWID AS _id", "currency", "SUM (amount)" };

  // Group the results by currency
  protected String LIST_ORDER_BY = "currency";
  protected String LIST_GROUP_BY = "currency";

  // The view that contains the list of totals & mileage
  private View mUnclaimedTotalView;
  /**
   * The empty view is shown only when buildTotalsView receives a null summary.
   */
  private TextView mEmptyView;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    View v = inflater.inflate(R.layout.total_expenses, container, false);
    mUnclaimedTotalView = v.findViewById (R.id.UnclaimedTotalView);
    mEmptyView = (TextView)v.findViewById(android.R.id.empty);
    

    Log.d(TAG, "Created views.");
    
    return v;
  }
  
  /**
   * Public constructor that just calls the super class.
   */
  public TotalExpensesFragment ()
  {
    super ();
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
  }
  
  
  @Override
  public void onResume()
  {
    // restartLoader is used rather than initLoader, so each resume drops any earlier result and
    // queries again. It pairs with destroyLoader in onStop.
    super.onResume ();
    // Reload the totals every time the fragment is resumed.
    
    getLoaderManager().restartLoader(0,
        null /* No extra args to pass */, this);
    
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Because the loader is destroyed here, the next onResume always starts a new load.
    getLoaderManager().destroyLoader(0);
  }

  /*
   * Callback methods for the summary loader
   */
  @Override
  public Loader<UnclaimedExpensesSummary> onCreateLoader(
    int id, Bundle args)
  {
    UnclaimedExpensesSummaryAsyncLoader loader = new UnclaimedExpensesSummaryAsyncLoader (getActivity ());
    Log.d(TAG, "Created UnclaimedExpensesSummaryAsyncLoader.");
    
    return loader;
  }

  @Override
  public void onLoadFinished(
    Loader<UnclaimedExpensesSummary> loader, UnclaimedExpensesSummary summary)
  {
    Log.d(TAG, "Loader finished, updating summary view.");
    // Throws ClassCastException if the host activity does not implement TotalExpensesActivity.
    TotalExpensesActivity parent = (TotalExpensesActivity)getActivity();
    // An empty totals list hides both views, including the empty text, and reports 0. A null
    // summary takes the else branch instead, and buildTotalsView shows the empty text for it.
    if ((summary != null) && (summary.totals.size() == 0))
    {
      Log.d(TAG, "No expenses found.");
      // Hide both the empty text and the totals.
      mEmptyView.setVisibility(View.GONE);
      mUnclaimedTotalView.setVisibility(View.GONE);
      parent.totalsLoaded(0);
    }
    else
    {
      Log.d(TAG, "Re-building views.");
      // A null summary reports 0 totals to the host.
      buildTotalsView(summary);
      // Tell the parent we've loaded
      parent.totalsLoaded(summary == null ? 0 : summary.totals.size());
    }
  }

  @SuppressWarnings("deprecation")
  private void buildTotalsView(UnclaimedExpensesSummary summary)
  {
    // A null summary, such as the one onLoaderReset passes, shows the empty text in place of the
    // totals.
    if (summary == null)
    {
      mUnclaimedTotalView.setVisibility (View.GONE);
      mEmptyView.setVisibility(View.VISIBLE);
    }
    else
    {
      mEmptyView.setVisibility(View.GONE);
      mUnclaimedTotalView.setVisibility(View.VISIBLE);
      LinearLayout totalsView = (LinearLayout)mUnclaimedTotalView.findViewById(R.id.UnclaimedTotalContainerView);
      
      int totalItems = summary.totals.size();
      // For example, 2 existing rows and 3 totals inflate one more row, while 4 rows and 3 totals
      // remove one row.
      int currentViews = totalsView.getChildCount();
      
      // Match the number of child views to the number of currency totals
      if (currentViews > totalItems)
      {
        // Need to drop some items
        while (currentViews > totalItems)
        {
          // Removes rows from the front. Every remaining row is overwritten below, so it does not
          // matter which rows are dropped.
          totalsView.removeViewAt(0);
          currentViews = totalsView.getChildCount();
        }
      }
      else if (currentViews < totalItems)
      {
        // Need to add some views
        while (currentViews < totalItems)
        {
          // attachToRoot is true, so each inflated row is added straight to totalsView. Reading
          // the child count again after each pass ends the loop once it reaches totalItems.
          getActivity().getLayoutInflater().inflate(R.layout.total_expense_list_entry, totalsView, true);
          currentViews = totalsView.getChildCount();
        }
      }
      
      // Now set the totals
      for (int i = 0 ; i < totalItems; i++)
      {
        // Row i shows total i, so the order of summary.totals is the display order.
        ExpenseAmount target = summary.totals.get(i);
        View currentView = totalsView.getChildAt(i);
        ((TextView)currentView.findViewById(R.id.currencyNameTextView)).setText(
            CurrencyUtils.currencyCodeToName.get(target.currency.getCurrencyCode()));
        ((TextView)currentView.findViewById(R.id.expenseTotalAmountTextView)).setText(target.getAmount());
      }
      
      
      // Update the mileage.
      LinearLayout mileageView = (LinearLayout)mUnclaimedTotalView.findViewById(R.id.unclaimedTotalMileageContainer);
      // A zero mileage total hides the mileage row entirely.
      if (summary.mileageTotal != 0)
      {
        mileageView.setVisibility(View.VISIBLE);
        Log.d(TAG, "Requesting mileage text from summary.");
        ((TextView)mileageView.findViewById(R.id.totalMileageTextView))
            .setText(summary.getMileageDisplayText());
      }
      else
      {
        mileageView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<UnclaimedExpensesSummary> loader)
  {
    Log.d(TAG, "onLoaderReset called.");
    buildTotalsView(null);
  }
  
  /**
   * Host contract: claimCount receives the number of currency totals, which is 0 when there are
   * none or the summary is null.
   */
  public interface TotalExpensesActivity
  {
    public void totalsLoaded(int claimCount);
  }
}
