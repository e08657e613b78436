/*
 * Builds an SQL WHERE clause and its bound arguments for selecting claims, from up to four
 * optional criteria: an export-date ceiling, status, claim _id and deleted flag. The criteria
 * round-trip through a Bundle via the Bundle constructor and getBundle. Every setter and clear
 * drop the cached clause, and getSQLWhere or getSQLArgs rebuild it on their next call. When no
 * deleted flag is set, "deleted IS NULL" is appended so that deleted claims are left out by
 * default.
 */
package com.norvivo.expenses.model;

import android.os.Bundle;

import java.util.Date;

public class ClaimFilter {
	private static final String TAG = "ClaimFilter";
	private static final String DEFAULT_FILTER = "deleted IS NULL";
	/**
	 * A value of 0 means unset for date and claimID, and null means unset for status and
	 * deletedFlag.
	 */
	private long date = 0;
	private String status = null;
	private String deletedFlag = null;
	private long claimID = 0;
	
	private String sqlWhere;
	private String[] sqlArgs;
	/**
	 * Marks sqlWhere and sqlArgs as current, and each setter resets it so the next getter rebuilds
	 * them.
	 */
	private boolean validSQL = false;
	
	public ClaimFilter() {
	}
	
	/**
	 * Keys missing from the Bundle read back as 0 or null, so those criteria stay unset.
	 */
	public ClaimFilter( Bundle bundle ) {
		date = bundle.getLong( "date" );
		status = bundle.getString( "status" );
		claimID = bundle.getLong( "claimID" );
		deletedFlag = bundle.getString( "deletedFlag" );
	}
	
	public Bundle getBundle() {
		Bundle result = new Bundle();
		result.putString( "status", status );
		result.putLong( "date", date );
		result.putLong( "claimID", claimID );
		result.putString( "deletedFlag", deletedFlag );
		return result;
	}
	
	public void clear() {
		date = 0;
		status = null;
		claimID = 0;
		validSQL = false;
		// Deleted flag returns to non set so the default will be used.
		deletedFlag = null;
	}
	
	public boolean isDateFilterSet() {
		return (date != 0);
	}
	
	public boolean isStatusFilterSet() {
		return (status != null);
	}
	
	public long getClaimID() {
		return claimID;
	}

	public void setClaimID(long claimID) {
		this.claimID = claimID;
		validSQL = false;
	}

	public String getDeletedFlag() {
		return deletedFlag;
	}

	public void setDeletedFlag(String deletedFlag) {
		this.deletedFlag = deletedFlag;
		validSQL = false;
	}
	
	public boolean isDeletedFlagSet() {
		return (deletedFlag != null);
	}
	
	public long getDate() {
		return date;
	}
	
	public String getStatus() {
		return status;
	}

	public void setDate(long date) {
		this.date = date;
		validSQL = false;
	}

	public void setStatus(String status) {
		this.status = status;
		validSQL = false;
	}
	
	public String getSQLWhere() {
		buildSQL();
		return sqlWhere;
	}
	
	public String[] getSQLArgs() {
		buildSQL();
		return sqlArgs;
	}
	
	private void buildSQL() {
		if ( validSQL == true ) return;
		String where = "";
		// One slot per criterion, since each adds at most one argument.
		String[] args = new String[4]; // current limit of filter parts.
		int pos = 0;
		boolean empty = true;
		
		// Keeps claims exported on or before the given time, bound as its decimal string.
		if ( date != 0 ) {
			where += "export_date<=?";
			args[pos++] = Long.toString( date );
			empty = false;
		}
		if ( status != null ) {
			if ( empty ) {
				where += "status=?";
			} else {
				where += " AND status=?";
			}
			args[pos++] = status;
			empty = false;
		}
		if ( claimID != 0 ) {
			if ( empty ) {
				where += "_id=?";
			} else {
				where += " AND _id=?";
			}
			args[pos++] = Long.toString( claimID );
			empty = false;
		}
		if ( deletedFlag != null ) {
			if ( empty ) {
				where += "deleted=?";
			} else {
				where += " AND deleted=?";
			}
			args[pos++] = deletedFlag;
			empty = false;
		}
		// Example: status "open" and claimID 5 give "status=? AND _id=?" with args ["open","5"],
		// and the default then makes it "status=? AND _id=? AND deleted IS NULL".
		String[] trimmedArgs = new String[pos];
		for ( int i = 0; i < pos; i++ ) {
			trimmedArgs[i] = args[i];
		}
		
		// Apply default if required
		String defaultFilter = getDefaultSQL();
		// The default adds a clause but no argument. A null or empty default, or a deleted flag,
		// leaves the clause as built.
		if ( deletedFlag == null && defaultFilter != null && defaultFilter.length() > 0 ) {
			if ( empty ) {
				where = DEFAULT_FILTER;
			} else {
				where = where + " AND " + DEFAULT_FILTER;
			}
		}
		
		// Args are null when no criterion was set, even though the where clause may hold the
		// default, e.g. nothing set gives "deleted IS NULL" with null args.
		if (empty) {
			this.sqlWhere = where;
			this.sqlArgs = null;
		} else {
			this.sqlWhere = where;
			this.sqlArgs = trimmedArgs;
		}
		
		validSQL=true;
	}
	
	@Override
	public String toString() {
		String result = "Expense Filter Criteria:";
		
		if ( date != 0 ) {
			result += " Date:" + (new Date(date)).toLocaleString();
		}
		if ( status != null ) {
			result += " Status:" + status;
		}
		if ( deletedFlag != null ) {
			result += " Deleted Flag: " + deletedFlag;
		}
		return result;
	}
	
	/**
	 * A claim ID on its own does not count as a set filter here.
	 */
	public boolean isFilterSet() {
		return (isDateFilterSet() || isStatusFilterSet() || isDeletedFlagSet());
	}
	
	public String getDefaultSQL() {
		return DEFAULT_FILTER;
	}
}
