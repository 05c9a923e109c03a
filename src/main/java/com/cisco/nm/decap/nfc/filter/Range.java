/*
 * Holds an inclusive low-to-high pair of AggField values, used as both key and value in filter
 * target maps; a single value is stored with both ends set to the same object.
 */
package com.cisco.nm.decap.nfc.filter;

import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.config.ConfigurationException;

public class Range
     implements Comparable
{
    private AggField low = null;
    private AggField high = null;

    public Range() { }

    public Range(final AggField val)
    {
        low = val;
        high = val;
    }

    public Range(final AggField low, final AggField high)
            throws ConfigurationException
    {
        if (low.compareTo(high) > 0) {
            throw new ConfigurationException("Filter condition target range minimum (" + low +
                                             ") is greater than the maximum (" + high + ")");
        }
        this.low = low;
        this.high = high;
    }

    /**
     * A range sorts before another when its low is smaller, after it when its high is larger, and
     * equal otherwise. Example: the lookup [7,7] against [5,10] gives 0, and against [10,20] gives
     * -1.
     */
    public int compareTo(final Object o)
    {
        Range it = (Range)o;
        if (low.compareTo(it.low) < 0) return -1;
        if (high.compareTo(it.high) > 0) return 1;
        return 0;
    }

    /**
     * Equality follows compareTo, so a single value inside a range counts as equal to that range.
     */
    public boolean equals(final Object o)
    {
        return compareTo(o) == 0;
    }

    public void setValues(final AggField low, final AggField high)
            throws ConfigurationException
    {
        if (low.compareTo(high) > 0) {
            throw new ConfigurationException("Filter condition target range minimum (" + low +
                                             ") is greater than the maximum (" + high + ")");
        }
        this.low = low;
        this.high = high;
    }

    public void setValues(final AggField value)
    {
        this.low = value;
        this.high = value;
    }

    public AggField lowValue()
    {
        return low;
    }

    public AggField highValue()
    {
        return high;
    }

    /**
     * Compares references, not values, so it is true for ranges built from one AggField.
     */
    public boolean isSingleValue()
    {
        return (low == high);
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("[");
        buf.append(low.toString());
        // A range with equal ends prints as one value, such as [7].
        if (!low.equals(high)) {
            buf.append(", ");
            buf.append(high.toString());
        }
        buf.append("]");
        return buf.toString();
    }
}
