package com.cisco.nm.decap.nfc.filter;

import com.cisco.nm.decap.nfc.Interpreter;

/**
 * Allows to filter out certain flows based on predefined conditions
 */

public interface FilterCondition {
	
	/**
	 * @param flow DataFlow to be evaluated against the conditions.
	 * @return true if the DataFlow passes the filter tests.
	 */
	public abstract boolean evaluate(Interpreter.DataFlow flow) throws Interpreter.FieldNotFoundException;
	
	/**
	 * Names must match configuration strings exactly, since they are parsed with valueOf.
	 */
	public static enum CompareOp  { EQUALS, NOT_EQUALS, LESS_THAN, LESS_OR_EQUAL, GREATER_THAN, GREATER_OR_EQUAL };
	/**
	 * NOT_AND and NOT_OR negate the AND and OR results.
	 */
	public static enum LogicalOp  { AND, OR, NOT_AND, NOT_OR };
}
