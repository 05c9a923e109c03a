package com.cisco.scmscm.adapters.rag.aggregators.simple;

import com.cisco.scmscm.adapters.rag.IAggregator;
import com.cisco.scmscm.adapters.rag.IBucket;
import com.cisco.scmscm.adapters.rag.ISink;
import com.cisco.scmscm.adapters.rag.RAGAdapter;
import com.cisco.scmscm.adapters.rag.aggregators.advanced.EnhancedBucket;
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

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * The simplest aggregator.
 * 
 * <ul>
 * <li>supports bucket identification by an ARBITRARY number of field values - as
 * long as their values do not change during the bucket's lifetime.</li>
 * <li>supports field accumulation by type <b>long</b> only</li>
 * </ul>
 * 
 */
public class SimpleAggregator implements IAggregator {

	protected String aggID;

	protected long intag;

	protected long outtag;

	// ID fields can be of any type
	protected int numOfIdFields;

	protected int[] idFieldIndices;

	// accumulated fields MUST be of type long!
	protected int numOfAccumulatedFields;

	protected int[] accumulatedFieldsIndices;

	/**
	 * Keyed by the ID field values, plus the record source when that is enabled; entries are added
	 * and removed under bucketCollectionAccessLock.
	 */
	protected Map<SimpleBucketID, IBucket> buckets = new HashMap<SimpleBucketID, IBucket>();

	// reference to the parent config
	protected CFClosures closures;

	// one and only output of this aggregation
	protected String sinkID;

	protected ISink sink;

	protected CFMonitors monitors;

	/**
	 * Each flag is set by initializeMonitors. The matching array stays null while its flag is
	 * false, so test the flag before using the array.
	 */
	protected boolean haveMaxMonitors = false;
	protected boolean haveChangeMonitors = false;
	protected boolean haveTimeoutMonitors = false;
	
	protected CFMaxMonitor[] maxMons = null; 
	protected CFChangeMonitor[] changeMons = null;
	protected CFTimeoutMonitor[] timeoutMons = null;
	
	protected boolean aggregateByRecordSourceToo = false;

	protected final Logger logcat = Logger.getLogger(getClass().getName());

	/**
	 * Guards every change to buckets, so timeout flushing, checkpointing and record processing
	 * never interleave.
	 */
	protected final Object bucketCollectionAccessLock = new Object();

	// metafield source that adds the record source to the bucket identification
	private static final String ATTRIB_NAME_OF_RECORD_SOURCE = "record-source";
	

	@Override
	public void initializeFromAggregationSpec(CFAggregation agg) {
		aggID = agg.getId();
		intag = agg.getIntag();
		outtag = agg.getOuttag();
		sinkID = agg.getSinkid();
		// A missing sink throws after aggID and the tags are already set, leaving the aggregator
		// partly initialized.
		sink = (ISink) RAGAdapter.sinks.get(sinkID);
		if (sink == null) {
			logcat.error("no sink found for sink ID " + sinkID + ", cancelling agg " + aggID);
			throw new IllegalArgumentException("no sink found for sink ID " + sinkID);
		}
		logcat.debug("initializeFromAggregationSpec: " + aggID + "/" + intag + "/" + outtag + "/" + sinkID);

		// ID fields can be of any type, so there's no need to
		// specially process them.
		numOfIdFields = agg.getBucketIdent().getFields().size();
		idFieldIndices = new int[numOfIdFields];
		for (int i = 0; i < numOfIdFields; i++) {
			idFieldIndices[i] = ((CFField) agg.getBucketIdent().getFields().get(i)).getIndex();
			logcat.debug("initializeFromAggregationSpec "+aggID+": ID field "+i+" has index "+idFieldIndices[i]);
		}
		
		// check if record source needs to be used in bucket identification
		Iterator i = agg.getBucketIdent().getMetaFields().iterator();
		while (i.hasNext()) {
			CFMetaField mf = (CFMetaField)i.next();
			if (mf.getSource().equalsIgnoreCase(ATTRIB_NAME_OF_RECORD_SOURCE)) {
				// 'activate' aggregation by record source
				logcat.debug("initializeFromAggregationSpec "+aggID+": adding record-source to ID spec");
				aggregateByRecordSourceToo = true;
			} else {
				logcat.warn("initializeFromAggregationSpec "+aggID+": ignoring unknown source for metafield - "+mf.getSource());
			}
		}
		
		// MUST be of type long
		numOfAccumulatedFields = agg.getAccumulators().getFields().size();
		accumulatedFieldsIndices = new int[numOfAccumulatedFields];
		for (int i1 = 0; i1 < numOfAccumulatedFields; i1++) {
			accumulatedFieldsIndices[i1] = ((CFField) agg.getAccumulators().getFields().get(i1)).getIndex();
			logcat.debug("initializeFromAggregationSpec "+aggID+": ACC field "+i1+" has index "+accumulatedFieldsIndices[i1]);
		}

		// after fetching the particulars, init references to
		// objects
		closures = agg.getClosures();

		// do a cross-check to see if all fields mentioned in closure specs are
		// among id field list
		Iterator i1 = closures.getClosures().iterator();
		while (i1.hasNext()) {
			CFClosure c = (CFClosure) i1.next();
			// Only a warning: the closure still rewrites that field in every record, whether or
			// not it is an ID field.
			if (ArrayUtils.indexOf(this.idFieldIndices, c.getField()) == -1) {
				logcat.warn("closure field index " + c.getField()
						+ " is not among the bucket identification fields! proceeding anyway.");
			}
		}

		monitors = agg.getMonitors();

		logcat.debug("before initialize monitors");
		initializeMonitors();
		logcat.debug("after initialize monitors");
	}

	/**
	 * Cache each monitor in a distinct list according to its class (MaxMonitor,
	 * ChangeMonitor). Care should be taken to avoid considering bad monitor
	 * criteria such as MaxMonitors for Change Fields (and vice-versa).
	 * 
	 */
	private void initializeMonitors() {
		// Insertion-ordered sets keep monitors in configuration order and drop duplicates.
		LinkedHashSet maxMonsSet = new LinkedHashSet();
		LinkedHashSet changeMonsSet = new LinkedHashSet();
		LinkedHashSet timeoutMonsSet = new  LinkedHashSet();
		
		Iterator i = monitors.getMonitors().iterator();
		while (i.hasNext()) {
			CFMonitor mon = (CFMonitor) i.next();
			if (!mon.isActive()) {
				logcat.debug("skipping non-active monitor " + mon);
				continue;
			}
			logcat.debug("found monitor: " + mon);
			if (mon instanceof CFMaxMonitor) {
				// Max monitors compare against running sums, so they are kept only on accumulated
				// fields. Change monitors compare against the first record's value, so they are
				// kept only on non-accumulated fields.
				if (ArrayUtils.contains(accumulatedFieldsIndices, ((CFMaxMonitor) mon).getField())) {
					haveMaxMonitors = true;
					maxMonsSet.add(mon);
				} else {
					logcat.error("deactivating max monitor on non-accumulated field " + ((CFMaxMonitor) mon).getField());
					continue;
				}
			} else if (mon instanceof CFChangeMonitor) {
				if (!ArrayUtils.contains(accumulatedFieldsIndices, ((CFChangeMonitor) mon).getField())) {
					haveChangeMonitors = true;
					changeMonsSet.add(mon);
				} else {
					logcat.error("deactivating change monitor on accumulated field " + ((CFChangeMonitor) mon).getField());
					continue;
				}
			} else if (mon instanceof CFTimeoutMonitor) {
				// Timeout monitors do not depend on a field, so there is no field check here.
				haveTimeoutMonitors = true;
				timeoutMonsSet.add(mon);
			
			}
		}
		if (haveMaxMonitors) maxMons = (CFMaxMonitor[]) maxMonsSet.toArray(new CFMaxMonitor[0]);
		if (haveChangeMonitors) changeMons = (CFChangeMonitor[]) changeMonsSet.toArray(new CFChangeMonitor[0]);;
		if (haveTimeoutMonitors) timeoutMons = (CFTimeoutMonitor[]) timeoutMonsSet.toArray(new CFTimeoutMonitor[0]);
	}

	/**
	 * consider the closures spec and modify values of the input RDR prior to
	 * forming an aggKey from it based on that spec
	 * 
	 * @param rdrVals
	 * @return
	 */
	protected Object[] doTheClosuresThing(Object[] rdrVals) {
		// Rewrites rdrVals in place and returns the same array. A value listed among a spec's
		// equivalent values becomes that spec's primary value. For example, with equivalents
		// {"a","b"} and primary "x", "b" becomes "x". Specs run in order, so a later spec sees the
		// earlier replacement.
		Iterator i = closures.getClosures().iterator();
		while (i.hasNext()) {
			CFClosure c = (CFClosure) i.next();
			Iterator j = c.getClosureSpecs().iterator();
			while (j.hasNext()) {
				CFClosureSpec spec = (CFClosureSpec) j.next();
				if (spec.getEquivValues().contains(rdrVals[c.getField()])) {
					rdrVals[c.getField()] = spec.getPrimaryvalue();
				}
			}
		}
		return rdrVals;
	}

	@Override
	public String getAggID() {
		return aggID;
	}

	@Override
	public void setAggID(String aggID) {
		this.aggID = aggID;
	}

	@Override
	public int getNumberOfActiveBuckets() {
		return buckets.size();
	}

	@Override
	public void yooHoo() {
		// Read once before taking the lock, so every bucket in this pass is judged against the
		// same time.
		long now = System.currentTimeMillis();
		synchronized (bucketCollectionAccessLock) {
			Iterator i = buckets.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry mapping = (Map.Entry) i.next();
				IBucket bucket = (IBucket) mapping.getValue();
				if (haveTimeoutMonitors && bucket.someTimeoutMonitorTriggered(now, timeoutMons)) {
					// Checkpoint reasons used here: 1 timeout, 2 max, 3 change, 4 on request.
					bucket.updateCheckpointReasonAndTime((short) 1);
					sink.processBucket(outtag, bucket, true);
					// flush bucket from cache
					i.remove();
				}
			}
		}
	}

	@Override
	public void checkpointAllBuckets() {
		logcat.debug(aggID + ": checkpointing all buckets due to request");
		synchronized (bucketCollectionAccessLock) {
			Iterator i = buckets.values().iterator();
			while (i.hasNext()) {
				IBucket bucket = (IBucket) i.next();
				bucket.updateCheckpointReasonAndTime((short) 4);
				sink.processBucket(outtag, bucket, true);
			}
			// flush all buckets from cache
			buckets.clear();
		}
		logcat.debug(aggID + ": done checkpointing all buckets due to request");
	}

	@Override
	public boolean processRDR(int seBoxIPAsInt, Date innerRdrStamp,
			Object[] inRdrVals) {

		// closures are applied first, before the bucket ID is formed
		Object[] rdrVals = doTheClosuresThing(inRdrVals);

		// the values in idFieldIndices are indices OF THE INPUT RDR FIELDS
		Object[] idFieldValues = new Object[aggregateByRecordSourceToo ? 1 + numOfIdFields
				: numOfIdFields];
		for (int i = 0; i < numOfIdFields; i++)
			idFieldValues[i] = rdrVals[idFieldIndices[i]];
		if (aggregateByRecordSourceToo)
			idFieldValues[numOfIdFields] = new Integer(seBoxIPAsInt);
		SimpleBucketID rdrId = new SimpleBucketID(idFieldValues);

		// concurrency control: only one function in this whole aggregator can
		// create a new bucket or remove an existing one
		synchronized (bucketCollectionAccessLock) {
			// try to retrieve the bucket object
			doTheBucketThing(seBoxIPAsInt, innerRdrStamp, rdrVals, rdrId);
		}
		// Always true in this aggregator.
		return true;
	}

	protected void doTheBucketThing(int seBoxIPAsInt, Date innerRdrStamp, Object[] rdrVals, 
			SimpleBucketID rdrId) {
		SimpleBucket bucket = (SimpleBucket) buckets.get(rdrId);

		// if not found, must create the object, but also ensure that
		// monitoring criteria are met right after creation
		if (bucket == null) {
			// create a brand-new bucket
			bucket = new SimpleBucket(seBoxIPAsInt, innerRdrStamp, rdrVals, this);

			// if there are max monitors, check them on this
			// newly-created bucket
			if (haveMaxMonitors && bucket.someMaxMonitorTriggered(maxMons)) {
				logcat.debug(aggID + ": max monitor (right after creation) triggered for " + rdrId);
				bucket.updateCheckpointReasonAndTime((short) 2);
				sink.processBucket(outtag, bucket, true);
			} else
				buckets.put(rdrId, bucket);
		}

		// if found, do NOT recreate the bucket object, but check
		// if monitoring criteria are met
		else {
			// if there are any change monitors, check them
			if (haveChangeMonitors && bucket.someChangeMonitorTriggered(rdrVals, changeMons)) {
				logcat.debug(aggID + ": change monitor triggered for " + rdrId);
				bucket.updateCheckpointReasonAndTime((short) 3);
				sink.processBucket(outtag, bucket, true);
				// flush this bucket from the cache
				buckets.remove(rdrId);
				// create another brand-new bucket
				logcat.debug(aggID + ": " + "creating really new bucket for "
						+ rdrId);
				bucket = new SimpleBucket(seBoxIPAsInt, innerRdrStamp, rdrVals, this);
				// if there are max monitors, check them on this
				// newly-created bucket
				if (haveMaxMonitors
						&& bucket.someMaxMonitorTriggered(maxMons)) {
					logcat.debug(aggID + ": max monitor (right after real-new creation) triggered for " + rdrId);
					bucket.updateCheckpointReasonAndTime((short) 2);
					sink.processBucket(outtag, bucket, true);
				} else
					buckets.put(rdrId, bucket);
			}

			// since none of the monitoring criteria
			// were triggered, simply add the rdr to the existing bucket, and
			// check for max monitors
			else {
				// add the rdr values and timestamp to the bucket
				bucket.addRDRData(innerRdrStamp, rdrVals);

				// if there are any max monitors, check them
				if (haveMaxMonitors && bucket.someMaxMonitorTriggered(maxMons)) {
					logcat.debug(aggID + ": max monitor triggered for " + rdrId);
					bucket.updateCheckpointReasonAndTime((short) 2);
					sink.processBucket(outtag, bucket, true);
					// flush this bucket from the cache
					buckets.remove(rdrId);
				}
			}
		}
	}

	@Override
	public int[] getAccumulatedFieldsIndices() {
		return accumulatedFieldsIndices;
	}

	
	@Override
	public CFField.Kind[] getAccumulatedFieldsKinds() {
		return null;
	}

	@Override
	public int[] getAccumulatedFieldsUnits() {
		return null;
	}

    @Override
    public int getNumOfAccumulatedFields() {
        return numOfAccumulatedFields;
    }

	@Override
	public boolean isDisableUniqueCount() {
		return false;
	}

	@Override
	public boolean processBucket(EnhancedBucket bucket) {
		return false;
	}

}
