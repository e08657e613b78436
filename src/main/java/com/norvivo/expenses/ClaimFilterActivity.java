package com.norvivo.expenses;

import com.norvivo.expenses.model.ClaimFilter;

/**
 * Implementors must accept a null filter, as documented below.
 */
public interface ClaimFilterActivity {
	/**
	 * @param claimFilter - the current claim filter, may be null.
	 */
	public void setClaimFilter(ClaimFilter claimFilter);
}
