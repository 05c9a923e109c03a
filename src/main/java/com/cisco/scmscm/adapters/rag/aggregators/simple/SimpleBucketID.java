package com.cisco.scmscm.adapters.rag.aggregators.simple;

import java.util.Arrays;

/**
 * Key of a bucket: the values of the bucket ID fields, in configuration order. Two IDs are equal
 * when their values are equal element by element, so equal values find the same bucket.
 */
public class SimpleBucketID {

	private final Object[] vals;

	public SimpleBucketID(Object[] vals) {
		this.vals = vals;
	}

	/**
	 * Returns the live array, not a copy.
	 */
	public Object[] getVals() {
		return vals;
	}

	public int hashCode() {
		return Arrays.hashCode(vals);
	}

	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass()
				&& Arrays.equals(vals, ((SimpleBucketID) o).vals);
	}

	public String toString() {
		return Arrays.toString(vals);
	}
}
