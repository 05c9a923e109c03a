package com.cisco.nm.decap.nfc.filter;

import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.config.ConfigurationException;

/**
 * This is a class representing a range of values that can be used in filters. 
 * Using Range, a single value is represented by setting both low and high
 * values to that one value. 
 *
 */
public class Range implements Comparable {
    /**
     * A single value is stored as the same object in low and high, which isSingleValue relies on.
     */
    private AggField low;
    private AggField high;
    
    
    /**
     * Default constructor
     */
    public Range() {
	// Both bounds stay null until setValues is called, so compareTo and toString cannot be used
	// before then.
	low = null;
	high = null;
    }

      
    
    /**
     * Constructor using a single value. Initializes low and high values to
     * be the same.
     */
    public Range(AggField val) {
	low = val;
	high = val;
    }
    
    /**
     * Constructor using low and high values.
     * @throws ConfigurationException if low is greater than high
     */
    public Range(AggField low, AggField high) throws ConfigurationException {
	// Equal bounds are allowed, and [5,5] is a valid range.
	if (low.compareTo(high) > 0) {
	    throw new ConfigurationException
		("Filter condition target range minimum (" +
		 low + ") is greater than the maximum (" + 
		 high + ")");
	}

	this.low = low;
	this.high = high;
    }

    /**
     * Implementation of the Comparable interface, which allows 
     * Range objects to be ordered.
     */
    public int compareTo(Object o) {
	// Returns -1 if this starts lower, 1 if it ends higher, and 0 otherwise. Against [10,20],
	// [12,12] gives 0, [5,5] gives -1 and [25,25] gives 1. A non-Range argument throws
	// ClassCastException.
	Range it = (Range)o;
	
	if (low.compareTo(it.low)<0)
	    return -1;
	else {
	    if (high.compareTo(it.high)>0)
		return 1;
	    else
		return 0;
	}
    }
    
    /**
     * Standard equals method of comparison. Pretty much repeats the
     * compareTo implementation, but will throw an exception if the
     * passed-in object is not of the correct type.
     */
    public boolean equals(Object o) {
	return compareTo(o)==0;
    }

    /** 
     * Standard setter. Will throw exception if low > high.
     * @throws ConfigurationException if low is greater than high
     */
    public void setValues(AggField low, AggField high) throws ConfigurationException {
	if (low.compareTo(high) > 0) {
	    throw new ConfigurationException
		("Filter condition target range minimum (" +
		 low + ") is greater than the maximum (" + 
		 high + ")");
	}
	
	this.low = low;
	this.high = high;
    }

    /** 
     * Setter with single value. Sets both low and high to the same value.
     */
    public void setValues(AggField val) {
	low = val;
	high = val;
    }

    /**
     * Getter for lower limit of range.
     */
    public AggField lowValue() {
	return low;
    }
    
    /**
     * Getter for upper limit of range.
     */
    public AggField highValue() {
	return high;
    }

    /**
     * Returns true if this Range object contains a single value, that is, 
     * if low value is the same as high value.
     */
    public boolean isSingleValue() {
	// Compares references, so separate but equal fields give false.
	return (low == high);
    }
    
    /** 
     * Prints a meaningful string.
     */
    public String toString() {
	StringBuffer buf = new StringBuffer();
	buf.append("[");
	buf.append(low.toString());
	// Prints "[5]" for a single value and "[1, 5]" for a range.
	if (!low.equals(high)) {
	    buf.append(", ");
	    buf.append(high.toString());
	}
	buf.append("]");
	return buf.toString();
    }
}
