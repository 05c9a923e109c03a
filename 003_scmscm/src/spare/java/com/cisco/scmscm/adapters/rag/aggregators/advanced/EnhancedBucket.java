/*
 * Accumulates per-bucket totals for an aggregator: the constructor seeds the accumulated positions
 * from the first record, addRDRData folds each later record into them, and getValues returns a
 * scaled copy. The aggregator's index, kind and unit arrays are read in parallel, so entry i of
 * each describes the same accumulated field, stored at record position
 * getAccumulatedFieldsIndices()[i]. Timestamp updates and value access are synchronized on the
 * bucket. Monitor and checkpoint methods return fixed values.
 */
package com.cisco.scmscm.adapters.rag.aggregators.advanced;

import com.cisco.scmscm.adapters.rag.IAggregator;
import com.cisco.scmscm.adapters.rag.IBucket;
import com.cisco.scmscm.adapters.rag.RAGAdapter;
import com.cisco.scmscm.adapters.rag.config.CFChangeMonitor;
import com.cisco.scmscm.adapters.rag.config.CFField;
import com.cisco.scmscm.adapters.rag.config.CFMaxMonitor;
import com.cisco.scmscm.adapters.rag.config.CFTimeoutMonitor;
import com.cisco.scmscm.util.CachedInteger;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A bucket that accumulates the fields described by its aggregator
 * (sums, counts and unique counts).
 */
public class EnhancedBucket  implements Comparable<EnhancedBucket>, IBucket {

	/* Bucket fields */

	private long lastTimeStamp;

	/**
	 * The constructor stores the caller's record array here without copying it and overwrites its
	 * accumulated positions with Long totals; other positions keep the first record's values.
	 */
	private Object[] allValues;
	
	/**
	 * After construction this refers to the set made for the last uniq_count field; later updates
	 * use dcountSets instead.
	 */
	private Set<Integer> dcountHS = null;

	/**
	 * Distinct value sets per accumulated field position; stays null when unique counting is
	 * disabled or no uniq_count field exists.
	 */
	private Set<Integer>[] dcountSets = null;

	private IAggregator iAgg;
	
	/**
	 * Orders by hashCode alone, so two distinct buckets with equal hash codes compare as 0.
	 */
	public int compareTo(EnhancedBucket anotherEnhancedBucket) {
		int thisVal = this.hashCode();
		int anotherVal = anotherEnhancedBucket.hashCode();
		return (thisVal<anotherVal ? -1 : (thisVal==anotherVal ? 0 : 1));
	}
	


	/**
	 * Each count field starts at 1L, and so does each uniq_count field when unique counting is
	 * disabled. Other uniq_count fields start a set holding the record's value and store its size,
	 * 1L. Any other kind stores the record value as a long; a sum field of 5 becomes 5L.
	 */
	public EnhancedBucket(Date firstRdrTime, Object[] initialRdrVals, IAggregator iAgg) {
		this.lastTimeStamp = firstRdrTime.getTime();
		
		this.iAgg = iAgg;

		this.allValues = initialRdrVals;
		for (int i = 0; i < iAgg.getAccumulatedFieldsIndices().length; i++) {
			if (iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.count) {
				this.allValues[iAgg.getAccumulatedFieldsIndices()[i]] = 1L;
			} else if (iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.uniq_count) {
				if (iAgg.isDisableUniqueCount()) {
					this.allValues[iAgg.getAccumulatedFieldsIndices()[i]] = 1L;
				} else {
					dcountHS =  new HashSet<Integer>();
					if (dcountSets == null)
						dcountSets = new Set[iAgg.getAccumulatedFieldsIndices().length];
					dcountSets[i] = dcountHS;
					
					// The value is truncated to int before it is deduplicated.
					int ci = ((Number) initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).intValue();
				    Integer cachedValue = CachedInteger.getInstance().getCachedInteger(ci);
				    dcountHS.add(cachedValue);

					this.allValues[iAgg.getAccumulatedFieldsIndices()[i]] = (long) dcountHS.size();
				}
			} else {
				this.allValues[iAgg.getAccumulatedFieldsIndices()[i]] = ((Number) initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
			}
		}
	}

	public static int compare(EnhancedBucket bkt1, EnhancedBucket bkt2,
			int fieldIdx) {
		// Both positions must hold a Long or the cast throws.
		long bkt1Value = (Long) bkt1.allValues[fieldIdx];
		long bkt2Value = (Long) bkt2.allValues[fieldIdx];
		// A 0 result comes only from the same object; distinct buckets with equal values yield -1.
		if (bkt1 == bkt2)
			return 0;
		if (bkt1Value > bkt2Value) {
			return 1;
		} else {
			return -1;
		}
	}

	public synchronized Object[] getValues() {
		// Accumulated fields are divided by their units; rank fields are copied unchanged.
		Object[] result = (Object[])Array.newInstance(Object.class, this.allValues.length);
		System.arraycopy(this.allValues, 0, result, 0, this.allValues.length);

		for (int i = 0; i < iAgg.getNumOfAccumulatedFields(); i++) {
			if (iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.uniq_count) {
				if (iAgg.isDisableUniqueCount()) {
					result[iAgg.getAccumulatedFieldsIndices()[i]] = 1L;
				} else {
					// This stores the set size as an int rather than a long.
					result[iAgg.getAccumulatedFieldsIndices()[i]] = this.dcountSets[i].size();
				}

			} else if (iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.rank) {
				//don't change rank
			} else {
				// Integer division, so a sum of 2500 with unit 1000 is returned as 2.
				long newVal = (Long) this.allValues[iAgg.getAccumulatedFieldsIndices()[i]] / iAgg.getAccumulatedFieldsUnits()[i];
				result[iAgg.getAccumulatedFieldsIndices()[i]] = newVal;
			}
		}
		return result;
	}

	/**
	 * Each accumulated field is updated in place. A sum adds the record value, a count adds one,
	 * and an enabled uniq_count adds the value to its set and takes the new size. Other kinds such
	 * as rank keep the current value.
	 */
	public synchronized void addRDRData(Date timeStamp, Object[] rdrVals) {
		lastTimeStamp = timeStamp.getTime();

		long compVal = 0;
		for (int i = 0; i < iAgg.getAccumulatedFieldsIndices().length; i++) {
			if (RAGAdapter.raglogcat.isDebugEnabled())
				RAGAdapter.raglogcat.debug("xx field "+i+" is index "+iAgg.getAccumulatedFieldsIndices()[i]+" has value "+rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]+" of kind "+iAgg.getAccumulatedFieldsKinds()[i]);
			// Requires a Long at this position, which the constructor ensures unless updateValue
			// replaced it.
			compVal = (Long) this.allValues[iAgg.getAccumulatedFieldsIndices()[i]];
			if (iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.sum) {
				compVal = compVal + ((Number) rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
			} else if (iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.uniq_count) {
				if (iAgg.isDisableUniqueCount()) {
					compVal = 1L;
				} else {
					int ci = ((Number) rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).intValue(); 
				    Integer cachedValue = CachedInteger.getInstance().getCachedInteger(ci);
					dcountSets[i].add(cachedValue);
					compVal = dcountSets[i].size();
				}
			} else if (iAgg.getAccumulatedFieldsKinds()[i] == CFField.Kind.count) {
				compVal = compVal + 1;
			}
			if (RAGAdapter.raglogcat.isDebugEnabled())
				RAGAdapter.raglogcat.debug("xx field new value "+i+" is index "+iAgg.getAccumulatedFieldsIndices()[i]+" ACCUMULATOR has value "+compVal+" of kind "+iAgg.getAccumulatedFieldsKinds()[i]);
			this.allValues[iAgg.getAccumulatedFieldsIndices()[i]] = compVal;
		}
	}



	/* Access methods */

	public synchronized Object getValue(int idx) {
		return allValues[idx];
	}

	/**
	 * This can overwrite accumulated positions as well; addRDRData then casts that value to Long.
	 */
	public synchronized void updateValue(int idx, Object rdrVal) {
		allValues[idx] = rdrVal;
	}

	
	/* Bucket client interface */

	public synchronized void setLastTimeStamp(Date date) {
		lastTimeStamp = date.getTime();
	}

	// The following values are not stored; -111 is returned instead.
	public int getBucketSize() {
		return -111;
	}
	
	public long getCreationTime() {
		return -111;
	}

	public long getFirstTimeStamp() {
		return -111;
	}

	public long getLastTimeStamp() {
		return lastTimeStamp;
	}
	
	// Monitors and checkpoint data are not supported by this bucket.

	@Override
	public boolean someChangeMonitorTriggered(Object[] rdrVals,
			CFChangeMonitor[] changeMons) {
		return false;
	}

	@Override
	public boolean someMaxMonitorTriggered(CFMaxMonitor[] maxMons) {
		return false;
	}

	@Override
	public boolean someTimeoutMonitorTriggered(long now,
			CFTimeoutMonitor[] timeoutMons) {
		return false;
	}

	@Override
	public short getCheckpointReason() {
		return -111;
	}

	@Override
	public long getCheckpointTime() {
		return -111;
	}

	@Override
	public int getRecordSource() {
		return -111;
	}

	@Override
	public void updateCheckpointReasonAndTime(short reason) {
	}
}
