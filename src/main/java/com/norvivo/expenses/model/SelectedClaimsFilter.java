package com.norvivo.expenses.model;

import android.os.Bundle;

/**
 * This class is used to generate a specific filter on a set of claims based on the raw IDs.
 * It extends the ClaimFilter, which is a wrapper that knows how to convert between the parameters of WHERE and the WHERE clause itself.
 *
 */
public class SelectedClaimsFilter extends ClaimFilter {

	/**
	 * Set only by the array constructor; the overrides below require it to be non-null.
	 */
	private long [] claimIDs;
	protected static final String TAG = "SelectedClaimsFilter";
	
	public SelectedClaimsFilter(long [] claim_ids)
	{
		claimIDs = claim_ids;
	}

	public SelectedClaimsFilter(Bundle sqlParams) {
		super(sqlParams);
	}

	/**
	 * One placeholder per id, appended after any parent clause; for example, ids {4,9} with no
	 * parent clause give "_id IN (?,?)". At least one id is required, since one "?" is always
	 * emitted.
	 */
	@Override
	public String getSQLWhere()
	{
		String defaultWhere = super.getSQLWhere();
		StringBuilder whereSQL = new StringBuilder(10 + claimIDs.length*2+defaultWhere.length());
		boolean needsAND = false;
		if (defaultWhere.length() > 0)
		{
			whereSQL.append(defaultWhere);
			needsAND = true;
		}
		if (needsAND)
		{
			whereSQL.append(" AND ");
		}
		whereSQL.append("_id IN (?");
		for(int i=1;i<claimIDs.length;i++)
		{
			whereSQL.append(",?");
		}
		whereSQL.append(")");
		return whereSQL.toString();
	}
	
	/**
	 * Parent arguments come first, then the ids, matching the order of the placeholders in
	 * getSQLWhere.
	 */
	@Override
	public String [] getSQLArgs()
	{
		String [] defaultArgs = super.getSQLArgs();
		int default_length = (defaultArgs!=null) ? defaultArgs.length:0;
		String [] args = new String[default_length + claimIDs.length];
		int i=0;
		for(i=0; i<default_length; i++)
		{
			args[i] = defaultArgs[i];
		}
		for(int claimIndex = 0;claimIndex<claimIDs.length;claimIndex++)
		{
			args[i] = Long.toString(claimIDs[claimIndex]);
			i++;
		}
		return args;
	}	
	
	@Override
	public String toString()
	{
		final StringBuilder repr = new StringBuilder(claimIDs.length*2+10);
		repr.append("Filter IDs: ");
		boolean firstLoop = true;
		for(long id : claimIDs)
		{
			if (!firstLoop)
			{
				repr.append(",");
			}
			repr.append(Long.toString(id));
			firstLoop = false;
		}
		return repr.toString();
	}	
	
	/**
	 * No default clause of its own; the selection comes only from the id list.
	 */
	@Override
	public String getDefaultSQL()
	{
		return "";
	}
}
