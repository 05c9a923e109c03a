package com.cisco.scmscm.adapters.rag.aggregators.simple;

import com.cisco.scmscm.adapters.rag.IAggregator;
import com.cisco.scmscm.adapters.rag.IBucket;
import com.cisco.scmscm.adapters.rag.RAGAdapter;
import com.cisco.scmscm.adapters.rag.config.CFChangeMonitor;
import com.cisco.scmscm.adapters.rag.config.CFMaxMonitor;
import com.cisco.scmscm.adapters.rag.config.CFTimeoutMonitor;
import com.cisco.scmscm.common.UserLog;

import java.util.Date;

import org.apache.commons.lang.ArrayUtils;

/**
 * Simple bucket is an object which holds arbitrary-typed field values of an RDR,
 * along with accumulated LONG-valued (only) field values from multiple RDRs aggregated
 * into this bucket. 
 * The accumulated fields are those given by the aggregator.
 * 
 */
public class SimpleBucket implements IBucket {

	/**
	 * Stays 0 until updateCheckpointReasonAndTime is called.
	 */
	protected long checkpointTime = 0;

	protected short checkpointReason = 0;

	protected long creationTime;

	protected long firstTimeStamp;

	protected long lastTimeStamp;

	protected int recordSource;

	protected int numRDRs = 0;

	// this length should be that of the aggregation's numOfAccumulatedFields
	protected long[] accumulatedValues;

	// this contains the values of ALL fields of the RDR which fed this
	// bucket for the first time, but the VALUES OF THE ACCUMULATED FIELDS 
	// SHOULD ALWAYS BE COPIED FROM THE ACCUMULATORS MEMBER VARIABLE PRIOR
	// TO THE BUCKET CHECKPOINTING WHICH INVOLVED ITS CREATION OUT OF THIS LIST OF VALUES.
	// DO NOT CHANGE the values of the accumulated fields here when new RDRs
	// arrive for this bucket!
	protected Object[] allValues;

	protected boolean warnedOnTimeout = false;

	protected boolean warnedOnChange = false;

	protected boolean warnedOnMax = false;

	// the IAggregator ref is necessary for bucket just to know the 
	// aggregated fields indices.
	protected IAggregator iAgg;

	
	
	/**
	 * Keeps the caller's array itself, which processRDR has already passed through the closures.
	 * Every accumulated field must hold a Number, or the cast throws.
	 */
	public SimpleBucket(int recordSource, Date firstRdrTime, Object[] initialRdrVals, IAggregator iAgg) {
		creationTime = System.currentTimeMillis();
		firstTimeStamp = firstRdrTime.getTime();
		this.recordSource = recordSource;
		lastTimeStamp = firstTimeStamp;
		numRDRs = 1;
		this.iAgg = iAgg;
		this.allValues = initialRdrVals;

		accumulatedValues = new long[iAgg.getNumOfAccumulatedFields()];
		// copy the values of all aggregated fields...
		for (int i = 0; i < iAgg.getNumOfAccumulatedFields(); i++)
			accumulatedValues[i] = ((Number) initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
	}

	@Override
	public Object[] getValues() {
		// Works on a copy, so the stored first-record values stay unchanged; only the accumulated
		// slots are replaced with the current sums.
		Object[] result = new Object[this.allValues.length];
		System.arraycopy(this.allValues, 0, result, 0, this.allValues.length);
		for (int i = 0; i < iAgg.getNumOfAccumulatedFields(); i++)
			result[iAgg.getAccumulatedFieldsIndices()[i]] = new Long(accumulatedValues[i]);
		return result;
	}

	
	@Override
	public long getFirstTimeStamp() {
		return firstTimeStamp;
	}

	
	@Override
	public long getLastTimeStamp() {
		return lastTimeStamp;
	}

	@Override
	public int getRecordSource() {
		return recordSource;
	}

	@Override
	public int getBucketSize() {
		return numRDRs;
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public boolean someMaxMonitorTriggered(CFMaxMonitor[] maxMons) {
		for(int i = 0; i < maxMons.length; i++) {
			CFMaxMonitor mon = maxMons[i];
			int index = mon.getField();
			long max = mon.getMaxvalue();
			for (int j = 0; j < iAgg.getAccumulatedFieldsIndices().length; j++) {
				// Triggers only when the sum is strictly above the max. With a max of 100, a sum
				// of 100 does not trigger but 101 does.
				if (iAgg.getAccumulatedFieldsIndices()[j] == index && accumulatedValues[j] > max) {
					// The first hit on a warning monitor only logs and marks the bucket warned,
					// even if that monitor also checkpoints. Only a later call returns true. One
					// flag covers all max monitors of the bucket.
					if (!warnedOnMax && mon.isWarn()) {
						warnedOnMax = true;
						String mesg = "max value reached on field index "
								+ iAgg.getAccumulatedFieldsIndices()[j]
								+ " on bucket with values "
								+ ArrayUtils.toString(getValues());
						RAGAdapter.raglogcat.debug(mesg);
						UserLog.warn("RAGAdapter warning: " + mesg);
					} else if (mon.isCheckpoint()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean someChangeMonitorTriggered(Object[] rdrVals, CFChangeMonitor[] changeMons) {
		for(int i=0;i<changeMons.length;i++) {
			CFChangeMonitor mon = changeMons[i];
			int index = mon.getField();
			// Compares against the first record's value. A null value in the new record throws
			// NullPointerException.
			if (!rdrVals[index].equals(allValues[index])) {
				if (!warnedOnChange && mon.isWarn()) {
					warnedOnChange = true;
					String mesg = "changed value detected on field index "
							+ mon.getField() + " on rdr with values "
							+ ArrayUtils.toString(getValues());
					RAGAdapter.raglogcat.debug(mesg);
					UserLog.warn("RAGAdapter warning: " + mesg);
				} else if (mon.isCheckpoint()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean someTimeoutMonitorTriggered(long now, CFTimeoutMonitor[] timeoutMons) {
		for(int i=0;i<timeoutMons.length;i++) {
			CFTimeoutMonitor mon = timeoutMons[i];
			// Uses whole seconds of wall-clock age since creation, not record timestamps. A bucket
			// 30.9 s old counts as 30 and does not exceed a maxsec of 30.
			if (((now - creationTime) / 1000) > mon.getMaxsec()) {
				if (!warnedOnTimeout && mon.isWarn()) {
					warnedOnTimeout = true;
					String mesg = "timeout expired on rdr with values " + ArrayUtils.toString(getValues());
					RAGAdapter.raglogcat.debug(mesg);
					UserLog.warn("RAGAdapter warning: " + mesg);
				} else if (mon.isCheckpoint())
					return true;
			}
		}
		return false;
	}

	@Override
	public void addRDRData(Date timeStamp, Object[] rdrVals) {
		// Set from the latest arriving record, even if its stamp is earlier than the previous one.
		this.lastTimeStamp = timeStamp.getTime();
		numRDRs++;

		// if there are AggregatedFields, modify bucket
		// get the values of these fields from the rdr, and aggregate
		for (int i = 0; i < iAgg.getAccumulatedFieldsIndices().length; i++) {
			// Sums are plain long additions and wrap on overflow.
			accumulatedValues[i] += ((Number)rdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
		}
	}

	@Override
	public long getCheckpointTime() {
		return checkpointTime;
	}
	
	@Override
	public short getCheckpointReason() {
		return checkpointReason;
	}

	@Override
	public void updateCheckpointReasonAndTime(short reason) {
		checkpointReason = reason;
		checkpointTime = System.currentTimeMillis();
	}

}
