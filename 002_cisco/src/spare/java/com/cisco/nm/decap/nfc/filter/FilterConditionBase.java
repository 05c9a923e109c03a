/*
 * Decides whether a flow passes by comparing one value taken from it against configured targets
 * under a comparison operator. Subclasses only supply that value through getValueFromFlow, and
 * evaluate does the comparison. Each constructor fills exactly one target form: a single value
 * compared directly, or a sorted map of ranges searched with a reused lookup range. evaluate picks
 * the branch by testing whether the single target is null.
 */
package com.cisco.nm.decap.nfc.filter;

import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.logging.NFCLogger;

import java.util.TreeMap;

/**
 * Allows to filter out certain flows based on predefined conditions
 */

public abstract class FilterConditionBase implements FilterCondition {

	private final CompareOp op_;

	protected final AggField singleTargetValue_;
	/**
	 * Key and value are the same Range. Ordering comes from Range.compareTo, under which a point
	 * range compares equal to any range containing it, so containsKey doubles as a membership
	 * test.
	 */
	protected final TreeMap<Range, Range> targetValues_;
	/**
	 * One mutable point range overwritten by every evaluate call, so range lookups create no new
	 * object per flow.
	 */
	protected final Range targetLookupValue_;

	private final NFCLogger logger_ = (NFCLogger)NFCLogger.getLogger(this.getClass());
	/**
	 * Read once per instance, so a later change of log level does not alter debug output here.
	 */
	private final boolean isDebugEnabled_ = logger_.isDebugEnabled();

	/**
	 * Constructor used for single-value targets.
	 */
	public FilterConditionBase(String op, AggField target) throws ConfigurationException {
		try {
			// valueOf throws for an unknown or null name, and the catch turns either case into a
			// ConfigurationException.
			op_ = CompareOp.valueOf(op);
		} catch(Exception ex) {
			throw new ConfigurationException("invalid op=" + op); 
		}
		
		singleTargetValue_ = target;
		targetValues_ = null;
		targetLookupValue_ = null;
	}
	
	public FilterConditionBase(String op, Range[] target) throws ConfigurationException {
		try {
			op_ = CompareOp.valueOf(op);
		} catch(Exception ex) {
			throw new ConfigurationException("invalid op=" + op); 
		}
		
		// An empty list is refused, which guarantees that firstKey and lastKey in evaluate find an
		// entry.
		if (target.length == 0) {
			throw new IllegalArgumentException("invalid target.length=" + target.length); 
		}
		
		singleTargetValue_ = null;
		
		// Initialize the target values from configuration. Check for overlapping ranges
		// (which would be ambiguous). Assumes that any ranges are mutually disjoint.
		targetValues_ = new TreeMap<Range, Range>(); 
		targetLookupValue_ = new Range();

		for(Range range : target) {
			// A range the comparator treats as equal to a stored key is rejected. With [10,20]
			// stored, adding [12,18] gives 12 not below 10 and 18 not above 20, so get finds
			// [10,20] and configuration fails.
			Range overlap = targetValues_.get(range);
			
			if (overlap != null) {
				throw new ConfigurationException("overlapping target values: " + overlap.toString() + ", " +
						range.toString());
			}
				
			targetValues_.put(range, range);
		}
	}

	protected abstract AggField getValueFromFlow(Interpreter.DataFlow flow) throws Interpreter.FieldNotFoundException;
	
	public boolean evaluate(Interpreter.DataFlow flow) throws Interpreter.FieldNotFoundException {
		AggField fieldValue = getValueFromFlow(flow);
		
		if(isDebugEnabled_) {
			logger_.debug("abstractfiltercondition.evaluate.called", fieldValue);
		}
		
		boolean result;
		
		if (singleTargetValue_ != null) {
			int cmp = fieldValue.compareTo(singleTargetValue_);
	
			switch(op_) {
				case EQUALS : result =  (cmp == 0); break;
				case NOT_EQUALS : result =  (cmp != 0); break;
				case LESS_THAN : result =  (cmp < 0); break;
				case LESS_OR_EQUAL : result =  (cmp <= 0); break;
				case GREATER_THAN : result =  (cmp > 0); break;
				case GREATER_OR_EQUAL : result =  (cmp >= 0); break;
				default : throw new IllegalStateException("op=" + op_);
			}
		} else {
			// Turns the value into a point range [v,v]. With targets [10,20] and [30,40] and v=35,
			// 35 is neither below 30 nor above 40, so EQUALS finds [30,40].
			targetLookupValue_.setValues(fieldValue);
			
			switch(op_) {
			case EQUALS : result =  targetValues_.containsKey(targetLookupValue_); break;
			case NOT_EQUALS : result =  !targetValues_.containsKey(targetLookupValue_); break;
			// Passes only below the lowest configured range, since firstKey holds the smallest low
			// end.
			case LESS_THAN : {
				Range target = targetValues_.firstKey();
				AggField lowTarget = target.lowValue();
				
				result = fieldValue.compareTo(lowTarget) < 0;
				
				break;
			}				
			// Passes at or below the lowest low end, or inside any range, so 15 passes with
			// targets [10,20] and [30,40].
			case LESS_OR_EQUAL :
			{
				Range target = targetValues_.firstKey();
				AggField lowTarget = target.lowValue();
				
				result = (fieldValue.compareTo(lowTarget) <= 0);
				
				if (!result) {
					result = targetValues_.containsKey(targetLookupValue_);
				}

				break;
			}
			case GREATER_THAN :
			{
				Range target = targetValues_.lastKey();
				AggField highTarget = target.highValue();
				
				result = fieldValue.compareTo(highTarget) > 0;
				
				break;
			}				
			// Mirrors LESS_OR_EQUAL at the top end: above the highest high end, or inside any
			// range.
			case GREATER_OR_EQUAL : 
			{
				Range target = targetValues_.lastKey();
				AggField highTarget = target.highValue();

				result = (fieldValue.compareTo(highTarget) > 0);

				if (!result) {
					result = targetValues_.containsKey(targetLookupValue_);
				}

				break;
			}
			default : throw new IllegalStateException("op=" + op_);
			}
			
		}
		
		if(isDebugEnabled_) {
			logger_.debug("abstractfiltercondition.evaluate.result", String.valueOf(result));
		}

		return result;
	}
}
