/*
 * Combines child conditions with AND or OR, optionally negated; because it is itself a
 * FilterCondition, expressions nest into trees whose leaves are comparison conditions.
 */
package com.cisco.nm.decap.nfc.filter;

import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.logging.NFCLogger;

public class FilterExpression
        implements FilterCondition
{
    private final LogicalOp op_;
    private final FilterCondition[] conditions_;
    private final NFCLogger logger_ = (NFCLogger) NFCLogger.getLogger(getClass());
    private final boolean isDebugEnabled_ = logger_.isDebugEnabled();

    public FilterExpression(final String op, final FilterCondition[] conditions)
            throws ConfigurationException
    {
        try {
            op_ = LogicalOp.valueOf(op);
        } catch (Exception ex) {
            throw new ConfigurationException("op=" + op);
        }

        conditions_ = conditions;
    }

    public boolean evaluate(final Interpreter.DataFlow flow)
            throws Interpreter.FieldNotFoundException
    {
        boolean result;

        if (isDebugEnabled_) {
            logger_.debug("filterexpression.evaluate.called", new Object[]{op_.toString(), String.valueOf(conditions_.length)});
        }

        // Evaluation short-circuits: AND stops at the first false child and OR at the first true
        // one. With no children AND gives true and OR gives false, so NOT_AND gives false and
        // NOT_OR gives true.
        switch (op_) {
        case AND:
        case NOT_AND:
            result = true;
            for (int i = 0; i < conditions_.length; ++i) {
                if (conditions_[i].evaluate(flow) == false) {
                    result = false;
                    break;
                }
            }
            break;
        case OR:
        case NOT_OR:
            result = false;
            for (int i = 0; i < conditions_.length; ++i) {
                if (conditions_[i].evaluate(flow)) {
                    result = true;
                    break;
                }
            }
            break;
        default: throw new IllegalStateException("op=" + op_);
        }

        // Negation is applied after the loop, so NOT_AND is true as soon as any child is false.
        if (op_ == LogicalOp.NOT_AND || op_ == LogicalOp.NOT_OR) {
            result = !result;
        }

        if (isDebugEnabled_) {
            logger_.debug("filterexpression.evaluate.result", new Boolean(result));
        }

        return result;
    }
}
