package com.norvivo.expenses.model;

import android.os.Bundle;

import java.util.Date;

/**
 * Holds the criteria for selecting expenses and turns them into a parameterised SQL WHERE clause
 * with matching arguments. The clause is built lazily and cached, so every setter must clear
 * validSQL.
 */
public class ExpenseFilter implements Cloneable
{
	protected static final String	TAG	= "ExpenseFilter";
	private CategoryUtils			catUtils;
	private PaymentTypeUtils		paymentUtils;
	/**
	 * Zero means no date filter. Otherwise it is an upper bound, compared as incurred_date<=date.
	 */
	private long          date = 0l;			// Date <=
	private long					claimID = 0l;		// Claim ID
	private String				category = null;				// Category
	private String				paymentType;					// Payment Type
	private String				account = null;					// Account
	private int						hasReceipt = 2; //Can be 0 (no receipt),1 (has receipt) or 2 - anything.
	/**
	 * True only while sqlWhere and sqlArgs match the current fields. Any change to a criterion
	 * must reset it.
	 */
	private boolean				validSQL = false;
	private String				sqlWhere;
	private String				sqlArgs[];
	private String				status = null;
	private boolean       expenseTypeFiltered = false;
	private String				expenseType = null;
	
	/**
	 * Applied whenever no status filter is set, so by default records with any non-NULL status are
	 * left out.
	 */
	protected static final String DEFAULT_FILTER = "STATUS IS NULL";

	public ExpenseFilter(CategoryUtils catUtils,PaymentTypeUtils paymentUtil)
	{
		this.catUtils = catUtils;
		this.paymentUtils = paymentUtil;
	}

	/**
	 * Restores the fields written by getBundle. A missing key reads back as 0, null or false (2
	 * for the receipt), which leaves that criterion unset.
	 */
	public ExpenseFilter(CategoryUtils catUtils,PaymentTypeUtils paymentUtil,Bundle savedValues)
	{
		this.catUtils = catUtils;
		this.paymentUtils = paymentUtil;
		date		= savedValues.getLong("date");
		claimID = savedValues.getLong("claimID");
		category	= savedValues.getString("category");
		paymentType	= savedValues.getString("paymentType");
		account		= savedValues.getString("account");
		status		= savedValues.getString("status");
		expenseType = savedValues.getString("expenseType");
		expenseTypeFiltered = savedValues.getBoolean("expenseTypeFiltered");
		hasReceipt = savedValues.getInt("hasReceipt", 2);
	}

	@Override
	public ExpenseFilter clone() throws CloneNotSupportedException
	{
		ExpenseFilter newFilter = (ExpenseFilter)super.clone();
		
		// super.clone copies field references, so the clone shares the cached sqlArgs array.
		// Clearing validSQL makes the clone build its own on first use.
		newFilter.validSQL = false;
		
		return newFilter;
	}
	
	public Bundle getBundle()
	{
		Bundle b = new Bundle();
		b.putString("category", category);
		b.putString("paymentType", paymentType);
		b.putString("account", account);
		b.putLong("date", date);
		b.putLong("claimID",claimID);
		b.putString("status",status);
		b.putString("expenseType", expenseType);
		b.putBoolean("expenseTypeFiltered", expenseTypeFiltered);
		b.putInt("hasReceipt", hasReceipt);
		
		return b;
	}

	/**
	 * Clears any filter currently registered.
	 */
	public void clear()
	{
		date = 0l;
		claimID = 0l;
		category = null;
		paymentType = null;
		account = null;
		validSQL = false;
		status = null;
		expenseType = null;
		expenseTypeFiltered = false;
		hasReceipt = 2;
	}

	public boolean isDateFilterSet()
	{
		return (date != 0l);
	}
	
	public boolean isClaimIDSet()
	{
		return (claimID != 0l);
	}

	public long getDate()
	{
		return date;
	}
	
	public long getClaimID()
	{
		return claimID;
	}

	public void setClaimID(long newClaimID)
	{
		claimID = newClaimID;
		validSQL = false;
	}
	
	public void setDate(long newDate)
	{
		this.date = newDate;
		validSQL = false;
	}

	public String getStatus()
	{
		return status;
	}
	
	public void setStatus(String newStatus)
	{
		this.status = newStatus;
		validSQL = false;
	}
	
	public boolean isExpenseTypeFilterSet()
	{
		return expenseTypeFiltered;
	}	
	
	public String getExpenseType()
	{
		return expenseType;
	}
	
	/**
	 * Even a null value switches this filter on, matching rows where expense_type IS NULL. Only
	 * clear() switches it off.
	 */
	public void setExpenseType(String newExpenseType)
	{
		this.expenseType = newExpenseType;
		this.expenseTypeFiltered = true;
		validSQL = false;
	}	
	
	public boolean isCategoryFilterSet()
	{
		return (category != null);
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
		validSQL = false;
	}

	public boolean isPaymentTypeFilterSet()
	{
		return paymentType != null;
	}
	
	public boolean isStatusFilterSet()
	{
		return status != null;
	}
	
	public String getPaymentType()
	{
		return paymentType;
	}

	public void setPaymentType(String paymentType)
	{
		this.paymentType = paymentType;
		validSQL = false;
	}

	public boolean isAccountFilterSet()
	{
		return (account != null);
	}
	
	protected String getDefaultSQL()
	{
		//Only records with a NULL status are shown unless a status filter is set.
		if (status == null) return DEFAULT_FILTER;
		else return "";
	}

	public String getAccount()
	{
		return account;
	}
	
	public int getHasReceipt()
	{
		return hasReceipt;
	}

	/**
	 * Sets the account filter.  If account is an empty string, it means only show records whose account value is NULL.
	 * @param account - the value to filter on. If set to an empty string it means filter on a NULL account value.
	 */
	public void setAccount(String account)
	{
		this.account = account;
		validSQL = false;
	}
	
	/**
	 * Sets the hasReceipt filter.  Set to 0 to filter on records that have no receipt, 1 to filter on records that have a receipt, set to 2 to ignore this field.
	 * @param hasReceipt - valid values are 0, 1 or 2.
	 */
	public void setHasReceipt(int hasReceipt)
	{
		this.hasReceipt = hasReceipt;
		validSQL = false;
	}
	
	
	public String getSQLWhere()
	{
		buildSQL();
		return sqlWhere;
	}
	
	/**
	 * Returns null when no criterion is set. It returns an empty array when the only criteria set
	 * are IS NULL tests.
	 */
	public String [] getSQLArgs()
	{
		String dbgPrint = "";
		buildSQL();
		if (sqlArgs != null) { for (int count=0;count < sqlArgs.length; count++) dbgPrint += sqlArgs[count] + ","; }
		return sqlArgs;
	}
	
	private void buildSQL()
	{
		if (validSQL) return;
		//Seven single-argument filters plus two arguments for the receipt filter.
		String args[] = new String[9];
		int argsCount = 0;
		String where = "";
		boolean first = true;
		// Criteria are appended in a fixed order, and each ? stores its argument in that same
		// order, so placeholders and args stay aligned.
		if (date != 0l)
		{
			where += "incurred_date<=?";
			args[argsCount++] = Long.toString(date);
			first = false;
		}
		if (claimID != 0l)
		{
			if (! first) where += " AND ";
			where += "claim_id=?";
			args[argsCount++] = Long.toString(claimID);
			first = false;
		}
		if (category != null)
		{
			if (! first) where += " AND ";
			// The category "none" value becomes IS NULL with no argument, because =? never matches
			// a NULL column in SQL.
			if (catUtils.isNone(category))
			{
				where += "category IS NULL";
			}
			else
			{
				where += "category=?";
				args[argsCount++] = category;
			}
			first = false;
		}
		if (paymentType != null)
		{
			if (! first) where += " AND ";
			if (paymentUtils.isNone(paymentType))
			{
				where += "payment_type IS NULL";
			}
			else
			{
				where += "payment_type=?";
				args[argsCount++] = paymentType;
			}
			first = false;
		}
		if (account != null)
		{
			if (! first) where += " AND ";
			if (account.length() == 0)
			{
				//Is NULL
				where += "account IS NULL";
			}
			else
			{
				where += "account=?";
				args[argsCount++] = account;
			}
			first = false;
		}
		if (status != null)
		{
			if (! first) where += " AND ";
			where += "status=?";
			args[argsCount++] = status;
			first = false;
		}
		if (expenseTypeFiltered)
		{
			if (! first) where += " AND ";
			if (expenseType == null)
			{
				where += "expense_type IS NULL";
			}
			else
			{
				where += "expense_type=?";
				args[argsCount++] = expenseType;
			}
			first = false;
		}
		// This filter uses two placeholders. For example, hasReceipt 1 gives "(image=? OR
		// image=?)" with args "Y","A".
		if (hasReceipt != 2)
		{
			if (! first) where += " AND ";
			if (hasReceipt == 1)
			{
				//Has a receipt
				where += "(image=?";
				args[argsCount++] = "Y";
				where += " OR image=?";
				args[argsCount++] = "A";
				where += ")";
			}
			else
			{
				//Does not have a receipt.
				where += "(image!=?";
				args[argsCount++] = "Y";
				where += " AND image!=?";
				args[argsCount++] = "A";
				where += ")";
			}
			first = false;
		}
		
		// Copies only the used slots so the argument count equals the number of ? placeholders.
		// For example, date plus account gives 2 of the 9 slots.
		String limitedArgs[] = new String[argsCount];
		for (int i=0; i<argsCount; i++) limitedArgs[i] = args[i];
		
		// For example, claimID 5 with no status gives "claim_id=? AND STATUS IS NULL" with args
		// {"5"}. With nothing set, the result is the default alone with null args.
		String defaultSQL = getDefaultSQL();
		//Add on any default SQL that may be required:
		if ((defaultSQL != null) && (defaultSQL.length() > 0))
		{
			if (first)
			{
				sqlWhere = getDefaultSQL();
				sqlArgs = null;
			}
			else
			{
				sqlWhere = where + " AND "+ getDefaultSQL();
				sqlArgs = limitedArgs;
			}
		}
		else
		{
			sqlWhere = where;
			if (first) sqlArgs = null;
			else sqlArgs = limitedArgs;
		}
		//Set valid to true
		validSQL = true;
	}
	
	public String toString()
	{
		String toReturn = "Expense Filter Criteria:";
		if (date != 0l)
		{
			toReturn = "Expense Filter Criteria: Date:"+new Date(date).toLocaleString();
		}
		if (claimID != 0l)
		{
			toReturn += " Claim ID:" + claimID;
		}
		if (category != null)
		{
			toReturn += " Category:"+category;
		}
		if (paymentType != null)
		{
			toReturn += " paymentType: "+paymentType;
		}
		if (account != null)
		{
			toReturn += " Account:"+account;
		}
		if (status != null)
		{
			toReturn += " Status:"+status;
		}
		if (expenseTypeFiltered)
		{
			toReturn += " ExpenseType:"+expenseType;
		}
		if (hasReceipt != 2)
		{
			if (hasReceipt == 1)
			{
				toReturn += " Has Receipt Image";
			}
			else
			{
				toReturn += " Does not have receipt image";
			}
		}
		toReturn += " "+DEFAULT_FILTER;
		return toReturn;
	}

	public boolean isFilterSet()
	{
		return isDateFilterSet() || isCategoryFilterSet() || isAccountFilterSet() || isClaimIDSet() || isPaymentTypeFilterSet() || isStatusFilterSet() || isExpenseTypeFilterSet();
	}
}
