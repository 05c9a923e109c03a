/*
 * Evaluates one comparison between a value a subclass extracts from a data flow and a configured
 * target, which is either a single value or a set of ranges. The chosen constructor sets the mode:
 * exactly one of singleTargetValue_ and targetValues_ is non-null, and evaluate branches on that.
 * Ranges are kept in a TreeMap ordered by Range.compareTo, which treats a single value lying
 * inside a range as equal to it, so a map lookup finds the containing range.
 */
package com.cisco.nm.decap.nfc.filter;

import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.logging.NFCLogger;

import java.util.TreeMap;

public abstract class FilterConditionBase implements FilterCondition
{
    private final CompareOp op_;
    protected final AggField singleTargetValue_;
    protected final TreeMap<Range, Range> targetValues_;
    /**
     * One mutable lookup key, reused by every multi-value evaluation instead of allocating a new
     * Range each time.
     */
    protected final Range targetLookupValue_;
    private final NFCLogger logger_ = (NFCLogger) NFCLogger.getLogger(getClass());
    private final boolean isDebugEnabled_ = logger_.isDebugEnabled();

    public FilterConditionBase(final String op, final AggField target)
            throws ConfigurationException
    {
        try {
            op_ = CompareOp.valueOf(op);
        } catch (Exception ex) {
            throw new ConfigurationException("invalid op=" + op);
        }
        singleTargetValue_ = target;
        targetValues_ = null;
        targetLookupValue_ = null;
    }

    public FilterConditionBase(final String op, final Range[] target)
            throws ConfigurationException
    {
        try {
            op_ = CompareOp.valueOf(op);
        } catch (Exception ex) {
            throw new ConfigurationException("invalid op=" + op);
        }

        // evaluate calls firstKey and lastKey, which need at least one range in the map.
        if (target.length == 0) {
            throw new IllegalArgumentException("invalid target.length=" + target.length);
        }

        singleTargetValue_ = null;
        targetValues_ = new TreeMap<Range,Range>();
        targetLookupValue_ = new Range();
        for (Range range : target) {
            // A new range that compares equal to one already stored is rejected as overlapping.
            Range overlap = targetValues_.get(range);
            if (overlap != null) {
                throw new ConfigurationException("overlapping target values: " + overlap.toString() + ", " + range.toString());
            }
            targetValues_.put(range, range);
        }
    }

    abstract protected AggField getValueFromFlow(final Interpreter.DataFlow flow) throws Interpreter.FieldNotFoundException;

    public boolean evaluate(final Interpreter.DataFlow flow)
            throws Interpreter.FieldNotFoundException
    {
        boolean result;
        int cmp;
        final AggField fieldValue = getValueFromFlow(flow);

        if (isDebugEnabled_) {
            logger_.debug("abstractfiltercondition.evaluate.called", fieldValue);
        }

        if (singleTargetValue_ != null) {
            cmp = fieldValue.compareTo(singleTargetValue_);
            switch (op_) {
            case EQUALS: result = (cmp == 0); break;
            case NOT_EQUALS: result = (cmp != 0); break;
            case LESS_THAN: result = (cmp <  0); break;
            case LESS_OR_EQUAL: result = (cmp <= 0); break;
            case GREATER_THAN: result = (cmp >  0); break;
            case GREATER_OR_EQUAL: result = (cmp >= 0); break;
            default: throw new IllegalStateException("op=" + op_);
            }
        } else {            // lookup value in multi-value targets
            // Example: with targets [1,5] and [10,20], the value 7 lies in neither, so EQUALS is
            // false, LESS_THAN compares 7 with 1, and GREATER_THAN compares 7 with 20.
            targetLookupValue_.setValues(fieldValue);
            switch (op_) {
            case EQUALS: result = targetValues_.containsKey(targetLookupValue_); break;
            case NOT_EQUALS: result = !targetValues_.containsKey(targetLookupValue_); break;
            case LESS_THAN: // fieldValue < targetValues_.firstKey().lowValue()
                final AggField lowTarget = targetValues_.firstKey().lowValue();
                result = (fieldValue.compareTo(lowTarget) < 0); break;
            // True when the value is at or below the lowest range's low end, or lies inside any
            // range.
            case LESS_OR_EQUAL:
                final AggField lowTarget2 = targetValues_.firstKey().lowValue();
                result = (fieldValue.compareTo(lowTarget2) <= 0);
                if (!result) {
                    result = targetValues_.containsKey(targetLookupValue_);
                }
                break;
            case GREATER_THAN:
                final AggField highTarget = targetValues_.lastKey().highValue();
                result = (fieldValue.compareTo(highTarget) > 0); break;
            // True when the value is above the highest range's high end, or lies inside any range.
            case GREATER_OR_EQUAL:
                final AggField highTarget2 = targetValues_.lastKey().highValue();
                result = (fieldValue.compareTo(highTarget2) > 0);
                if (!result) {
                    result = targetValues_.containsKey(targetLookupValue_);
                }
                break;

            default: throw new IllegalStateException("op=" + op_);
            }
        }

        if (isDebugEnabled_) {
            logger_.debug("abstractfiltercondition.evaluate.result", String.valueOf(result));
        }

        return result;
    }
}
