package com.norvivo.expenses.model;

/**
 * Three-valued setting, so an unset value can be told apart from false.
 */
public class State {
	/** A constant representing the actual value "FALSE" */
	static final public int FALSE = 0;
	/** A constant representing the actual value "TRUE" */
	static final public int TRUE = 1;
	/** A constant representing the status of NOT_SET */
	static final public int NOT_SET = 2;
}
