package com.cisco.scmscm.adapters.rag.aggregators.simple;

import com.cisco.scmscm.adapters.rag.IAggregator;
import com.cisco.scmscm.adapters.rag.IBucket;
import com.cisco.scmscm.adapters.rag.ISink;
import com.cisco.scmscm.adapters.rag.RAGAdapter;
import com.cisco.scmscm.adapters.rag.config.CFAggregation;
import com.cisco.scmscm.adapters.rag.config.CFChangeMonitor;
import com.cisco.scmscm.adapters.rag.config.CFClosure;
import com.cisco.scmscm.adapters.rag.config.CFClosureSpec;
import com.cisco.scmscm.adapters.rag.config.CFClosures;
import com.cisco.scmscm.adapters.rag.config.CFField;
import com.cisco.scmscm.adapters.rag.config.CFMaxMonitor;
import com.cisco.scmscm.adapters.rag.config.CFMetaField;
import com.cisco.scmscm.adapters.rag.config.CFMonitor;
import com.cisco.scmscm.adapters.rag.config.CFMonitors;
import com.cisco.scmscm.adapters.rag.config.CFTimeoutMonitor;

import java.lang.reflect.Array;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Groups records into buckets keyed by the ID fields, optionally with the record source as well.
 * It hands a bucket to the sink when a monitor triggers or a checkpoint is requested.
 */
public class SimpleAggregator implements IAggregator  {
	private static final String ATTRIB_NAME_OF_RECORD_SOURCE = "record-source";

	protected String aggID;
	protected long intag;
	protected long outtag;
	protected int numOfIdFields;
	protected int idFieldIndices[];
	protected int numOfAccumulatedFields;
	protected int[] accumulatedFieldsIndices;
	
	/**
	 * Guarded by bucketCollectionAccessLock wherever it is iterated or changed.
	 */
	protected Map<SimpleBucketID, IBucket> buckets = new HashMap<SimpleBucketID, IBucket>();

	protected CFClosures closures;
	protected String sinkID;
	protected ISink sink;
	protected CFMonitors monitors;

	// assuming the number of monitors of each type
	// is really smaller than the number of records,
	// it's worth it to do these calculations just once
	// (not upon each record read)
	protected boolean haveMaxMonitors = false;
	protected boolean haveChangeMonitors = false;
	protected boolean haveTimeoutMonitors = false;
	protected CFMaxMonitor[] maxMons = null;
	protected CFChangeMonitor[] changeMons = null;
	protected CFTimeoutMonitor[] timeoutMons = null;
	
	protected boolean aggregateByRecordSourceToo = false;

	protected final Logger logcat = Logger.getLogger(this.getClass().getName());

	protected final Object bucketCollectionAccessLock = new Object();

	public void initializeFromAggregationSpec(CFAggregation agg) {

		aggID = agg.getId();
		intag = agg.getIntag();
		outtag = agg.getOuttag();

		sinkID = agg.getSinkid();
		// The sink must be registered before this aggregation is set up, or setup fails with
		// IllegalArgumentException.
		sink = (ISink) RAGAdapter.sinks.get(sinkID);
		if (sink == null) {
			logcat.error("no sink found for sink ID " + sinkID + ", cancelling agg " + aggID);
			throw new IllegalArgumentException("no sink found for sink ID " + sinkID);
		}

		logcat.debug("initializeFromAggregationSpec: " + aggID + "/" + intag + "/" + outtag + "/" + sinkID); 

		numOfIdFields = agg.getBucketIdent().getFields().size();
		idFieldIndices = new int[numOfIdFields];
		for (int i = 0; i < numOfIdFields; i++) {
			idFieldIndices[i] = ((CFField) agg.getBucketIdent().getFields().get(i)).getIndex(); 
			logcat.debug("initializeFromAggregationSpec " + aggID + ": ID field " + i + " has index " + idFieldIndices[i]);
		}
		Iterator i = agg.getBucketIdent().getMetaFields().iterator();
		while (i.hasNext()) {
			CFMetaField mf = (CFMetaField) i.next();
			if (mf.getSource().equalsIgnoreCase(ATTRIB_NAME_OF_RECORD_SOURCE)) {
				logcat.debug("initializeFromAggregationSpec " + aggID + ": adding " + ATTRIB_NAME_OF_RECORD_SOURCE + " to ID spec");
				aggregateByRecordSourceToo = true;
			} else {
				logcat.warn("initializeFromAggregationSpec " + aggID + ": ignoring unknown source for metafield - " + mf.getSource());
			}
		}

		numOfAccumulatedFields = agg.getAccumulators().getFields().size();
		accumulatedFieldsIndices = new int[numOfAccumulatedFields];
		for (int accIdx = 0; accIdx < numOfAccumulatedFields; accIdx++) {
			accumulatedFieldsIndices[accIdx] = ((CFField) agg.getAccumulators().getFields().get(accIdx)).getIndex(); 
			logcat.debug("initializeFromAggregationSpec " + aggID + ": ACC field " + accIdx + " has index " + accumulatedFieldsIndices[accIdx]);
		}
		
		closures = agg.getClosures();
		Iterator closureIt = closures.getClosures().iterator();
		while (closureIt.hasNext()) {
			CFClosure closure = (CFClosure)closureIt.next(); 
			// A closure on a non-ID field is only warned about and still applied to records.
			if (ArrayUtils.indexOf(idFieldIndices, closure.getField()) == -1) {
				logcat.warn("closure field index " + closure.getField() +
						" is not among the bucket identification fields! proceeding anyway.");
			}
		}

		monitors = agg.getMonitors();
		
		logcat.debug("before initialize monitors");
		initializeMonitors();
		logcat.debug("after initialize monitors");
	}

	private void initializeMonitors() {

		LinkedHashSet maxMonsSet = new LinkedHashSet();
		LinkedHashSet changeMonsSet = new LinkedHashSet();
		LinkedHashSet timeoutMonsSet = new LinkedHashSet();

		Iterator i = monitors.getMonitors().iterator();
		while (i.hasNext()) {
			CFMonitor mon = (CFMonitor)i.next();
			if (!mon.isActive()) {
				logcat.debug("skipping non-active monitor " + mon);
				continue;
			}
			logcat.debug("found monitor: " + mon);
			if (mon instanceof CFMaxMonitor) {
				// Max monitors are kept only on accumulated fields and change monitors only on
				// non-accumulated fields. Others are logged and dropped.
				if (ArrayUtils.contains(accumulatedFieldsIndices, ((CFMaxMonitor)mon).getField())) { 
					haveMaxMonitors = true;
					maxMonsSet.add(mon);
				} else {
					logcat.error("deactivating max monitor on non-accumulated field " + ((CFMaxMonitor)mon).getField());
				}
			} else if (mon instanceof CFChangeMonitor) {
				if (!ArrayUtils.contains(accumulatedFieldsIndices, ((CFChangeMonitor)mon).getField())) {
					haveChangeMonitors = true;
					changeMonsSet.add(mon);
				} else {
					logcat.error("deactivating change monitor on accumulated field " + ((CFChangeMonitor)mon).getField());
				}
			} else if (mon instanceof CFTimeoutMonitor) {
				haveTimeoutMonitors = true;
				timeoutMonsSet.add(mon);
			}
		}
		// Each monitor array stays null when no active monitor of that type exists.
		if (haveMaxMonitors) {
			maxMons = (CFMaxMonitor[])maxMonsSet.toArray(new CFMaxMonitor[0]); 
		}
		if (haveChangeMonitors) {
			changeMons = (CFChangeMonitor[])changeMonsSet.toArray(new CFChangeMonitor[0]); 
		}
		if (haveTimeoutMonitors) {
			timeoutMons = (CFTimeoutMonitor[])timeoutMonsSet.toArray(new CFTimeoutMonitor[0]); 
		}
	}

	protected Object[] doTheClosuresThing(Object[] rdrVals) {
		Iterator i = closures.getClosures().iterator();
		while (i.hasNext()) {
			CFClosure c = (CFClosure)i.next();
			Iterator j = c.getClosureSpecs().iterator(); 
			while (j.hasNext()) {
				CFClosureSpec spec = (CFClosureSpec)j.next();
				// Rewrites the record in place. Specs run in order, so a later spec can remap a
				// value an earlier spec produced.
				if (spec.getEquivValues().contains(rdrVals[c.getField()])) {
					rdrVals[c.getField()] = spec.getPrimaryvalue();
				}
			}
		}
		return rdrVals;
	}

	public String getAggID() {
		return aggID;
	}

	public void setAggID(String aggID) {
		this.aggID = aggID;
	}

	public int getNumberOfActiveBuckets() {
		return buckets.size();
	}

	// Sends every bucket whose timeout monitor triggered to the sink and drops it.
	public void yooHoo() {
		long now = System.currentTimeMillis();
		synchronized (bucketCollectionAccessLock) {
			// Removing through the iterator allows buckets to be dropped during the loop without a
			// ConcurrentModificationException.
			for (Iterator<Map.Entry<SimpleBucketID, IBucket>> i = buckets.entrySet().iterator(); i.hasNext();) {
				IBucket bucket = i.next().getValue();
				if (bucket.someTimeoutMonitorTriggered(now, timeoutMons)) {
					// Checkpoint reason codes used here: 1 timeout, 2 max monitor, 3 change
					// monitor, 4 explicit request.
					bucket.updateCheckpointReasonAndTime((short) 1);
					sink.processBucket(outtag, bucket);
					i.remove();
				}
			}
		}
	}
	
	public void checkpointAllBuckets() {
		logcat.debug(aggID + ": checkpointing all buckets due to request");
		synchronized(bucketCollectionAccessLock) {
			for (Iterator<IBucket> i = buckets.values().iterator(); i.hasNext(); ) {
				IBucket bucket = (IBucket)i.next();
				bucket.updateCheckpointReasonAndTime((short) 4);
				sink.processBucket(outtag, bucket);
			}
			// Cleared once after the loop, because removing inside a values() loop without the
			// iterator would throw.
			buckets.clear(); // all buckets have just been checkpointed
		}
		logcat.debug(aggID + ": done checkpointing all buckets due to request");
	}

	// basic algorithm: 
	// if there's no matching bucket then
	//   create a new bucket.
	//   if a max-monitor tripped then
	//     send the newly created bucket to the sink.
	//   else
	//     add the new bucket to the collection.
	// else
	//   if a change-monitor tripped then
	//     send the existing bucket to the sink.
	//     remove the bucket from the list.
	//     create a new bucket, using the rdr.
	//     if a max-monitor tripped then
	//       send the new bucket to the sink.
	//     else.
	//       add the new bucket to the list.
	// 	 else
	//     update the existing bucket with the new rdr.
	//     if a max-monitor tripped then
	//       send the bucket to the sink.
	//       remove the bucket from the list.
	
	public boolean processRDR(int seBoxIPAsInt, Date timeStamp, Object[] inRdrVals) {

		Object[] rdrVals = doTheClosuresThing(inRdrVals); // returns the same array

		// One extra trailing slot holds the source IP, so equal IDs from different sources land in
		// different buckets.
		Object[] idFieldValues = new Object[aggregateByRecordSourceToo ? 1+numOfIdFields : numOfIdFields];
		for (int i = 0; i < numOfIdFields; i++) {
			idFieldValues[i] = rdrVals[idFieldIndices[i]];
		}
		if (aggregateByRecordSourceToo) {
			idFieldValues[numOfIdFields] = new Integer(seBoxIPAsInt);
		}
		SimpleBucketID rdrId = new SimpleBucketID(idFieldValues);
		
		synchronized(bucketCollectionAccessLock) {
			doTheBucketThing(seBoxIPAsInt, timeStamp, rdrVals, rdrId);
		}

		// Always returns true; every record is accepted.
		return true; 
	}
	protected void doTheBucketThing(int seBoxIPAsInt, Date timeStamp, Object[] rdrVals, SimpleBucketID rdrId) {
		// The map is expected to hold only SimpleBucket instances here.
		SimpleBucket bucket = (SimpleBucket)buckets.get(rdrId);
		if (bucket == null) {
			// no bucket for this ID yet, so create one
			bucket = new SimpleBucket(seBoxIPAsInt, timeStamp, rdrVals, this);
			
			// maybe trip a max monitor?
			if (haveMaxMonitors && bucket.someMaxMonitorTriggered(maxMons)) {
				logcat.debug(aggID + ": max monitor (right after creation) triggered for " + rdrId);
				bucket.updateCheckpointReasonAndTime((short) 2);
				sink.processBucket(outtag, bucket);
				// no need to remove the old bucket, cause it never got here..
			}
			else {
				buckets.put(rdrId, bucket);
			}
		}
		else { // bucket exists, so update it..
			// The new record is tested against the existing bucket before merging. On a change, it
			// starts the fresh bucket instead of joining the old one.
			if (haveChangeMonitors && bucket.someChangeMonitorTriggered(rdrVals, changeMons)) {
				logcat.debug(aggID + ": change monitor triggered for " + rdrId);
				bucket.updateCheckpointReasonAndTime((short) 3);
				sink.processBucket(outtag, bucket);
				buckets.remove(rdrId);
				// add a new bucket from the rdrVals
				logcat.debug(aggID + ": " + "creating really new bucket for " + rdrId);
				bucket = new SimpleBucket(seBoxIPAsInt, timeStamp, rdrVals, this);
				// maybe trip a max monitor?
				if (haveMaxMonitors && bucket.someMaxMonitorTriggered(maxMons)) {
					logcat.debug(aggID + ": max monitor (right after real-new creation) triggered for " + rdrId);
					bucket.updateCheckpointReasonAndTime((short) 2);
					sink.processBucket(outtag, bucket);
					// no need to remove the old bucket, cause it never got here..
				}
				else {
					buckets.put(rdrId, bucket);
				}
			}
			else { // combine the new rdr
				bucket.addRDRData(timeStamp, rdrVals);
				// Max monitors are checked after the merge, so the record that crosses the limit
				// is included in the emitted bucket.
				if (haveMaxMonitors && bucket.someMaxMonitorTriggered(maxMons)) {
					logcat.debug(aggID + ": max monitor triggered for " + rdrId);
					bucket.updateCheckpointReasonAndTime((short) 2);
					sink.processBucket(outtag, bucket);
					buckets.remove(rdrId);
				}
			}
		}
	}

	public int[] getAccumulatedFieldsIndices() {
		return accumulatedFieldsIndices;
	}
	public CFField.Kind[] getAccumulatedFieldsKinds() {
		return null;
	}
	public int[] getAccumulatedFieldsUnits() {
		return null;
	}
	public int getNumOfAccumulatedFields() {
		return numOfAccumulatedFields;
	}
	@Override
	public boolean isDisableUniqueCount() {
		return false;
	}
}
