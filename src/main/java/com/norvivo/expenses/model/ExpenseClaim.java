/*
 * Pairs claim status codes with display string resources and adds a claim's id, label, status code
 * and export date to the unclaimed-expenses summary. CLAIM_STATUS_CODES and CLAIM_STATUS_NAMES are
 * parallel arrays: getStatusPosition turns a code into an index, and getStatus and getStatusNames
 * read names at that index, so the two arrays must keep the same length and order.
 */
package com.norvivo.expenses.model;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.norvivo.expenses.R;

public class ExpenseClaim extends UnclaimedExpensesSummary {
	public static final String[] CLAIM_STATUS_CODES={"E","S","A","P"};
	public static final int[] CLAIM_STATUS_NAMES={R.string.claim_status_new,R.string.claim_status_submitted,
			R.string.claim_status_approved,R.string.claim_status_paid};
	
	private static final String TAG="ExpenseClaim";
	
	public long id;
	public String claimLabel;
	public String claimStatus;
	public long exportDate;
	
	public ExpenseClaim(Context context) {
		super(context);
	}
	
	/**
	 * This returns the string resource of the status displayed to the user, NOT a code.
	 */
	public int getStatus() {
		return (CLAIM_STATUS_NAMES[getStatusPosition(claimStatus)]);
	}
	
	public static String[] getStatusNames(Context context) {
		Resources r = context.getResources();
		String[] statusNames = new String[CLAIM_STATUS_NAMES.length];
		for(int i=0;i<CLAIM_STATUS_NAMES.length;i++)
		{
			statusNames[i]=r.getString(CLAIM_STATUS_NAMES[i]);
		}
		return statusNames;
	}
	
	/**
	 * Null or an unknown code falls back to position 0, the new status; for example "A" gives 2,
	 * while "X" logs an error and gives 0.
	 */
	public static int getStatusPosition(String claimStatus) {
		if (claimStatus == null)
			return (0);
		
		for (int i=0;i<CLAIM_STATUS_CODES.length;i++)
		{
			if (claimStatus.equals(CLAIM_STATUS_CODES[i]))
			{
				return i;
			}
		}
		Log.e(TAG,"Status code "+claimStatus+" not found");
		return 0;
	}
	
	public static String getStatusCode(int statusPosition) {
		// A position outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		return CLAIM_STATUS_CODES[statusPosition];
	}

}
