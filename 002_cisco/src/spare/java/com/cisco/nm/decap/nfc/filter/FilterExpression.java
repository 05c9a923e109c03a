/*
 * Combines child conditions under AND or OR, with NOT_AND and NOT_OR negating the combined result.
 * Children are evaluated in array order, and evaluation stops at the first one that decides the
 * outcome, so later children are not called.
 */
package com.cisco.nm.decap.nfc.filter;

import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.logging.NFCLogger;

/**
 * Allows to filter out certain flows based on predefined conditions
 */

public class FilterExpression implements FilterCondition {

	private final LogicalOp op_;
	private final FilterCondition[] conditions_;

	private final NFCLogger logger_ = (NFCLogger)NFCLogger.getLogger(this.getClass());
	private final boolean isDebugEnabled_ = logger_.isDebugEnabled();
	
	public FilterExpression(String op, FilterCondition[] conditions) throws ConfigurationException {
		try {
			op_ = LogicalOp.valueOf(op);
		} catch(Exception ex) {
			throw new ConfigurationException("op=" + op); 
		}
		
		// The array is kept as passed, not copied.
		conditions_ = conditions;
	}

	public boolean evaluate(Interpreter.DataFlow flow) throws Interpreter.FieldNotFoundException {
		if(isDebugEnabled_) {
			logger_.debug("filterexpression.evaluate.called", new Object[] { op_.toString(), String.valueOf(conditions_.length) });
		}
		
		boolean result;
		
		switch(op_) {
			case AND:
			case NOT_AND:
				result = true;
				// With no children, AND yields true and NOT_AND false, while OR below yields false
				// and NOT_OR true.
				for(int i = 0; i < conditions_.length; i++) {
					if (!conditions_[i].evaluate(flow)) {
						result = false;
						break;
					}
				}
				break;

			case OR:
			case NOT_OR:
				result = false;
				for(int i = 0; i < conditions_.length; i++) {
					if (conditions_[i].evaluate(flow)) {
						result = true;
						break;
					}
				}
				break;
				
			default : throw new IllegalStateException("op=" + op_);
		}
		
		// Negation happens once, after the loop, so NOT_AND is true as soon as any child fails.
		if (op_ == LogicalOp.NOT_AND || op_ == LogicalOp.NOT_OR) {
				result = !result;
		}

		if(isDebugEnabled_) {
			logger_.debug("filterexpression.evaluate.result", new Boolean(result));
		}

		return result;
	}
}
