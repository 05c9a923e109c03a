package com.cisco.scmscm.adapters.rag.aggregators.advanced;

import java.util.Map;

import org.apache.commons.collections.bidimap.TreeBidiMap;

/**
 *  Frequency counter that keeps values for at most maxTopStorage keys. When that limit
 *  is exceeded, the key with the smallest value is dropped.
 *  
 */
public class ApproximateFrequencyCounter  {

	/**
	 * Used by the no-argument constructor as the number of keys kept.
	 */
	private static final int DEFAULT_MAX_TOP_STORAGE =100;
	private int maxTopStorage;
	// maps keys to their values; its inverse is ordered by those values
	private TreeBidiMap treeBidiMap;

	/**
	 * This class is used so that we can handle the condition when multiple keys in a TreeMap have
	 *  the same value. This class must always be unique to avoid "ambiguous key" conditions.
	 *  Wraps a long and adds a salt to ensure the uniqueness.
	 *   
	 */
	private static class UniqueLong extends Number implements Comparable<UniqueLong> {

		/**
		 * Shared by all counters; each new UniqueLong takes the next salt, so equal values sort by
		 * creation order.
		 */
		private static int uniqSalt = Integer.MIN_VALUE;
		private int salt;
		private long value;

		
		/**
		 * Returns the sum of both values, keeping the salt of the first one.
		 */
		static public UniqueLong add(UniqueLong thisValue, UniqueLong anotherValue  ) {
			// Keeps the first operand's salt, so the sum keeps that operand's place among equal
			// values.
			return new UniqueLong(thisValue.value + anotherValue.value, thisValue.salt);
		}
		
		static public UniqueLong createUniqueValue(long value) {
			return new UniqueLong(value);
		}
		
		private UniqueLong(long value) {
			this.value = value;
			this.salt = uniqSalt++;
		}

		private UniqueLong(long value, int salt) {
			this.value = value;
			this.salt = salt;
		}
		
		@Override
		public int compareTo(UniqueLong other) {
			// Orders by value, then by salt. Two equal counts still compare as different, so both
			// can be keys of the inverse map. The result is 0 only for the same value and the same
			// salt.
			if (this.value < other.value) return -1; else if (this.value == other.value) if (this.salt < other.salt) return -1; else if (this.salt == other.salt) return 0; else return 1; else return 1;
		}

		@Override
		public double doubleValue() {
			return this.value;
		}

		@Override
		public boolean equals(Object other) {
			if (other instanceof UniqueLong) {
				UniqueLong otherUniqueValue = (UniqueLong) other;
				return this.compareTo(otherUniqueValue) == 0;
			}
			return false;
		}

		@Override
		public float floatValue() {
			return this.value;
		}

		@Override
		public int hashCode() {
			// Equal objects share value and salt, so they get the same hash.
			return (int) (this.value + this.salt);
		}

		@Override
		public int intValue() {
			return (int) this.value;
		}

		@Override
		public long longValue() {
			return this.value;
		}

	};
	
	public ApproximateFrequencyCounter() {
		this(DEFAULT_MAX_TOP_STORAGE);
	}


	public ApproximateFrequencyCounter(int maxTopStorage) {
		this.maxTopStorage = maxTopStorage;
		this.treeBidiMap = new TreeBidiMap();
	}
	
	/**
	 * Inverse view, ordered by ascending value, so the smallest count comes first.
	 */
	public Map<Number, Object> getSortedEntries() {
		return this.treeBidiMap.inverseBidiMap();
	}

	/**
	 * Adds valueToAdd to any earlier value for the key. The fresh salt
	 * puts it last among equal values.
	 */
	public void updateFrequencyForKey(Object key, long valueToAdd) {
		UniqueLong value = createUniqueValueForKey(key, valueToAdd);
		this.treeBidiMap.put(key, value);
		trimToMaxStorageSize();
	}

	private UniqueLong createUniqueValueForKey(Object key, long updateValue) {
		UniqueLong value = ApproximateFrequencyCounter.UniqueLong.createUniqueValue(updateValue);
		UniqueLong previous = (UniqueLong) this.treeBidiMap.get(key);
		if (previous != null) {
			value = UniqueLong.add(value, previous);
		}
		return value;
	}

	/**
	 * Each put adds at most one key, so removing one entry is enough to get back to the limit.
	 * With the default of 100, the 101st distinct key evicts the smallest value. On a tie the
	 * entry with the lowest salt goes.
	 */
	private void trimToMaxStorageSize() {
		if (this.treeBidiMap.size() > this.maxTopStorage) {
			UniqueLong smallestValue = (UniqueLong) this.treeBidiMap.inverseOrderedBidiMap().firstKey();
			// drop the entry with the smallest frequency
			this.treeBidiMap.removeValue(smallestValue);
		}
	}
}
