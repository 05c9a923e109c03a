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

import java.lang.reflect.Array;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Will perform basic aggregation of RDRs into buckets
 * which will be dumped onwards.
 * 
 */
public class SimpleAggregator implements IAggregator  {
	
    /**
	 * Meta field source name: <code>record-source</code>
	 * 
	 */
    private static final String ATTRIB_NAME_OF_RECORD_SOURCE = "record-source"; 
	
	/**
	 * Unique ID for aggregator as specified by
	 * user in setup file, used in runtime
	 * 
	 */
	protected String aggID;
	
	/**
	 * Input tag
	 * 
	 */
	protected long intag;
	
	/**
	 * Output towards sinks tag
	 * 
	 */
	protected long outtag;
	
	/**
	 * Number of individual fields per bucket ID,
	 * invariable per aggregator
	 */
	protected int numOfIdFields;
	
	/**
	 * Indices to postion of ID fields, order of this
	 * array determins the order of fields in bucket
	 * ID, invariable per aggregator
	 * 
	 */
	protected int[] idFieldIndices;
	
	/**
	 * Number of fields to be accumulated
	 * 
	 */
	protected int numOfAccumulatedFields;
	
	/**
	 * Indices to position of accumulated fields in RDRs
	 * 
	 */
	protected int[] accumulatedFieldsIndices;

	/**
	 * Indicates this aggregator is for SCE IP addresses
	 * 
	 */
	protected boolean sce_ip_agg;

	/**
	 * Holds open buckets mapped by IDs
	 * 
	 */
	protected Map<SimpleBucketID, IBucket> buckets = new HashMap<SimpleBucketID, IBucket>();

	/**
	 * Bundles CFClosure(s)
	 * 
	 */
	protected CFClosures closures;
	
	/**
	 * Target sink ID and direct reference
	 * 
	 */
	protected String sinkID;
    protected ISink sink;
    
    /**
     * Monitors configured for this aggregator
     * 
     */
    protected CFMonitors monitors;
    
    /**
     * Indicates there are max/change/timeout monitors
     * for this aggregator
     * 
     */
    protected boolean haveMaxMonitors = false;
    protected boolean haveChangeMonitors = false;
    protected boolean haveTimeoutMonitors = false;
    
    /**
     * Maintain pointers to max/change/timeout monitors
     * 
     */
    protected CFMaxMonitor[] maxMons = null;
    protected CFChangeMonitor[] changeMons = null;
    protected CFTimeoutMonitor[] timeoutMons = null;
    
    /**
     * Indicates record source is part of ID spec or not
     * 
     */
    protected boolean aggregateByRecordSourceToo = false;
    
	 /**
     * Logging facility
     * 
     */
    protected final Logger logcat = Logger.getLogger(getClass().getName());

    /**
     * Guards every access to buckets in the timeout, checkpoint and record paths, so a bucket is
     * never added while another thread is sending or removing buckets.
     */
    protected final Object bucketCollectionAccessLock = new Object(); 

    /**
     * Initializes this aggregator from its aggregation spec
     * 
     * @param agg
     */
	@Override
	public void initializeFromAggregationSpec(CFAggregation agg) {
		
		aggID = agg.getId();
		intag = agg.getIntag();
		outtag = agg.getOuttag();
		sinkID = agg.getSinkid();
		// Looked up before validation; a missing sink aborts initialization with
		// IllegalArgumentException and leaves the aggregator unusable.
		sink = (ISink) RAGAdapter.sinks.get(sinkID);
		sce_ip_agg = agg.isSce_ip_agg();
		
		if (sink == null) {
			logcat.error("no sink found for sink ID " + sinkID + ", cancelling agg " + aggID);
			throw new IllegalArgumentException("no sink found for sink ID " + sinkID);
		}
		
		logcat.debug("initializeFromAggregationSpec: " + aggID + "/" + intag + "/" + outtag + "/" + sinkID);
		
		// The order of the configured ID fields fixes the order of values inside every bucket ID.
		numOfIdFields = agg.getBucketIdent().getFields().size();
		idFieldIndices = new int[numOfIdFields];
		for (int i = 0; i < numOfIdFields; i++) {
			idFieldIndices[i] = ((CFField) agg.getBucketIdent().getFields().get(i)).getIndex();;
			logcat.debug("initializeFromAggregationSpec " + aggID + ": ID field " + i + " has index " + idFieldIndices[i]);
		}
		
		// process possible meta field
		for (Iterator i = agg.getBucketIdent().getMetaFields().iterator(); i.hasNext(); ) {
			CFMetaField mf = (CFMetaField) i.next();
			// A record-source meta field only takes effect for SCE IP aggregators; otherwise it is
			// logged and ignored.
			if (mf.getSource().equalsIgnoreCase(ATTRIB_NAME_OF_RECORD_SOURCE) && sce_ip_agg) {
				// bingo !		
				logcat.debug("initializeFromAggregationSpec " + aggID + ": adding record-source to ID spec");
				aggregateByRecordSourceToo = true;
			}
			else {
				logcat.warn("initializeFromAggregationSpec " + aggID + ": ignoring unknown source for metafield - " + mf.getSource());
			}
		}

		
		// accumulated fields
		numOfAccumulatedFields = agg.getAccumulators().getFields().size();
		accumulatedFieldsIndices = new int[numOfAccumulatedFields];
		for (int accIndex = 0; accIndex < numOfAccumulatedFields; accIndex++) {
			accumulatedFieldsIndices[accIndex] = ((CFField) agg.getAccumulators().getFields().get(accIndex)).getIndex();
			logcat.debug("initializeFromAggregationSpec " + aggID + ": ACC field " + accIndex + " has index " + accumulatedFieldsIndices[accIndex]);
		}
		
		closures = agg.getClosures();
		
		// now examine closure fields and look if any corresponds to something in ident fields, issue a warning
		// otherwise
		for (Iterator i = closures.getClosures().iterator(); i.hasNext(); ) {
			CFClosure closure = (CFClosure) i.next();
			// Closures on non-ID fields are still applied to every record; this only warns.
			if (ArrayUtils.indexOf(idFieldIndices, closure.getField()) == -1)
				logcat.warn("closure field index " + closure.getField() +
						" is not among the bucket identification fields! proceeding anyway.");
		}
		
		// monitors
		monitors = agg.getMonitors();
		logcat.debug("before initialize monitors");
		// Must run after accumulatedFieldsIndices is filled, since monitor validity depends on
		// which fields are accumulated.
		initializeMonitors();
		logcat.debug("after initialize monitors");
	}
	
	private void initializeMonitors() {
		// Linked sets keep configuration order and drop monitors that compare equal.
		LinkedHashSet maxMonsSet = new LinkedHashSet();
		LinkedHashSet changeMonsSet = new LinkedHashSet();
		LinkedHashSet timeoutMonsSet = new LinkedHashSet();
		
		for (Iterator i = monitors.getMonitors().iterator(); i.hasNext(); ) {
			CFMonitor mon = (CFMonitor) i.next();
			if (!mon.isActive()) {
				logcat.debug("skipping non-active monitor " + mon);
				continue;
			}
			
			logcat.debug("found monitor: " + mon);
			
			if (mon instanceof CFMaxMonitor) {
				 // Max monitors are kept only on accumulated fields and change monitors only on
				 // non-accumulated ones. Inactive monitors and other monitor types are dropped.
				 if (ArrayUtils.contains(accumulatedFieldsIndices, ((CFMaxMonitor) mon).getField())) {
					 haveMaxMonitors = true;
					 maxMonsSet.add(mon);
				 }
				 else logcat.error("deactivating max monitor on non-accumulated field " + ((CFMaxMonitor) mon).getField());
			}
			else if (mon instanceof CFChangeMonitor) {
				 if (! ArrayUtils.contains(accumulatedFieldsIndices, ((CFChangeMonitor) mon).getField())) {
					 haveChangeMonitors = true;
					 changeMonsSet.add(mon);
				 }
				 else logcat.error("deactivating change monitor on accumulated field " + ((CFChangeMonitor) mon).getField());
			}
			else if (mon instanceof CFTimeoutMonitor) {
				 haveTimeoutMonitors = true;
				 timeoutMonsSet.add(mon);
			}
		}
		
		// An array stays null when no monitor of its kind is active; the have* flags are checked
		// before the max and change arrays are used.
		if (haveMaxMonitors) maxMons = (CFMaxMonitor[]) maxMonsSet.toArray(new CFMaxMonitor[0]);
		if (haveChangeMonitors) changeMons = (CFChangeMonitor[]) changeMonsSet.toArray(new CFChangeMonitor[0]);
		if (haveTimeoutMonitors) timeoutMons = (CFTimeoutMonitor[]) timeoutMonsSet.toArray(new CFTimeoutMonitor[0]);
	}
	
	/**
	 * Will do substitution according to CFClosure(s) instances
	 * known by this aggregator, this method will modify
	 * <code>rdrVals</code> as a side effect
	 * 
	 * @param rdrVals Array with RDR val(s) in original order taken from incoming RDRs
	 * @return Array with modified RDR val(s) due to CFClosure(s)
	 */
	protected Object[] doTheClosuresThing(Object[] rdrVals) {
		for (Iterator i = closures.getClosures().iterator(); i.hasNext(); ) {
			CFClosure c = (CFClosure) i.next();
			for (Iterator j = c.getClosureSpecs().iterator(); j.hasNext(); ) {
				CFClosureSpec spec = (CFClosureSpec) j.next();
				// Values are replaced in place and later specs see earlier results. If one spec
				// maps A to B and a later spec lists B, A ends up as the later primary value.
				if (spec.getEquivValues().contains(rdrVals[c.getField()]))
					rdrVals[c.getField()] = spec.getPrimaryvalue();
			} // spec loop
		} // closures loop
			
		return rdrVals;
	}
	
	@Override
	public String getAggID() {
		return aggID;
	}
	
    /**
     * Returns number of buckets hold by this aggregator
     * 
     * @return Number of active buckets
     */
    @Override
    public int getNumberOfActiveBuckets() {
    	return buckets.size();
    }
	
	/**
	 * Used to trigger any internal timeout
	 * monitors
	 * 
	 */
	@Override
	public void yooHoo() {
		// Captured once, so every bucket in this pass is tested against the same instant.
		long now = System.currentTimeMillis();
		synchronized (bucketCollectionAccessLock) {
			for (Iterator i = buckets.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry mapping = (Map.Entry) i.next();
				IBucket bucket = (IBucket) mapping.getValue();
				if (bucket.someTimeoutMonitorTriggered(now, timeoutMons)) {
					// Reason 1 marks a timeout closing. Removal goes through the iterator so the
					// map can shrink while it is being walked.
					bucket.updateCheckpointReasonAndTime((short) 1);
					sink.processBucket(outtag, bucket, true);
					i.remove();
				}
			}
		} // synchro zone end
	}
	
	/**
	 * Will dump all open buckets to sink in
	 * reaction to some event
	 * 
	 */
	@Override
	public void checkpointAllBuckets() {
		logcat.debug(aggID + ": checkpointing all buckets due to request");
		
		synchronized (bucketCollectionAccessLock) {
			for (Iterator i = buckets.values().iterator(); i.hasNext(); ) {
				IBucket bucket = (IBucket) i.next();
				// Reason 4 marks a requested checkpoint. The map is cleared once after every
				// bucket has been sent.
				bucket.updateCheckpointReasonAndTime((short) 4);
				sink.processBucket(outtag, bucket, true);
			}
			
			buckets.clear();
		} // end synchro zone
		
		logcat.debug(aggID + ": done checkpointing all buckets due to request");
	}
	
	/**
	 * Reacts to incoming RDRs
	 * 
	 * @see com.cisco.scmscm.adapters.rag.IAggregator#processRDR(int, java.util.Date, java.lang.Object[])
	 */
	@Override
	public boolean processRDR(int seBoxIPAsInt, Date timeStamp,
			Object[] inRdrVals) {
		// Closures run before the ID is built, so equivalent values fall into the same bucket. The
		// caller's array is modified.
		Object[] rdrVals = doTheClosuresThing(inRdrVals);
		
		// create new bucket ID based on inRdrVal(s) and
		// bucket identification spec
		Object[] idFieldValues = (Object[]) Array.newInstance(Object.class, (aggregateByRecordSourceToo ? 1 + numOfIdFields : numOfIdFields));
		for (int i = 0; i < numOfIdFields; i++) {
			idFieldValues[i] = rdrVals[idFieldIndices[i]];
		}
		
		// add also the seBoxIPAsInt if aggregating
		// by record source
		if (aggregateByRecordSourceToo) {
			idFieldValues[numOfIdFields] = new Integer(seBoxIPAsInt);
		}

		else { // set seBoxIPAsInt to a placeholder value
			// Buckets then merge records from every source, so no single source IP is recorded
			// with them.
			seBoxIPAsInt = -111;
		}
			
		
		SimpleBucketID rdrId = new SimpleBucketID(idFieldValues);

		// The ID is built outside the lock; only bucket lookup and update are serialized.
		synchronized (bucketCollectionAccessLock) {
			doTheBucketThing(seBoxIPAsInt, timeStamp, rdrVals, rdrId);
		} // end of synchro zone
					
		// Always reports the record as handled.
		return true;
	}
	
	/**
	 * Creates, updates or checkpoints the bucket for the given ID,
	 * applying max and change monitors
	 * 
	 * @param seBoxIPAsInt
	 * @param timeStamp
	 * @param rdrVals
	 * @param rdrId
	 */
	protected void doTheBucketThing(int seBoxIPAsInt, Date timeStamp,
			Object[] rdrVals, SimpleBucketID rdrId) {
		// check if we must update bucket or create a new one
		SimpleBucket bucket = (SimpleBucket) buckets.get(rdrId);
		if (bucket == null) { // it's a brand new stuff
			bucket = new SimpleBucket(seBoxIPAsInt, timeStamp, rdrVals, this);
			// A bucket that hits a max monitor on its first record is sent with reason 2 and never
			// stored.
			if (haveMaxMonitors && bucket.someMaxMonitorTriggered(maxMons)) {
				logcat.debug(aggID + ": max monitor (right after creation) triggered for " + rdrId);
				bucket.updateCheckpointReasonAndTime((short) 2);
				sink.processBucket(outtag, bucket, true);
			}
			else {
				buckets.put(rdrId, bucket);
			}
		}
		else {
			// A change closes the old bucket with reason 3 without this record, and a fresh bucket
			// starts from it. That bucket is then checked against max monitors like any new one.
			if (haveChangeMonitors && bucket.someChangeMonitorTriggered(rdrVals, changeMons)) {
				logcat.debug(aggID + ": change monitor triggered for " + rdrId);
				bucket.updateCheckpointReasonAndTime((short) 3);
				sink.processBucket(outtag, bucket, true);
				buckets.remove(rdrId);
				// create new one
				logcat.debug(aggID + ": " + "creating really new bucket for " + rdrId);
				bucket = new SimpleBucket(seBoxIPAsInt, timeStamp, rdrVals, this);
				if (haveMaxMonitors && bucket.someMaxMonitorTriggered(maxMons)) {
					logcat.debug(aggID + ": max monitor (right after real-new creation) triggered for " + rdrId);
					bucket.updateCheckpointReasonAndTime((short) 2);
					sink.processBucket(outtag, bucket, true);
				}
				else {
					buckets.put(rdrId, bucket);
				}
			}
			else {
				// The record is added before the max check, so the record that crosses the limit
				// is part of the bucket that is sent.
				bucket.addRDRData(timeStamp, rdrVals);
				// look for possible monitors
				if (haveMaxMonitors && bucket.someMaxMonitorTriggered(maxMons)) {
					logcat.debug(aggID + ": max monitor triggered for " + rdrId);
					bucket.updateCheckpointReasonAndTime((short) 2);
					sink.processBucket(outtag, bucket, true);
					buckets.remove(rdrId);
				}
			}
		}
	}
	
	/**
	 * Returns accumulated fields indices invariable per aggregator
	 * 
	 */
	@Override
	public int[] getAccumulatedFieldsIndices() {
		return accumulatedFieldsIndices;
	}
	
	@Override
	public CFField.Kind[] getAccumulatedFieldsKinds() {
		// not relevant
		return null;
	}
	
	@Override
	public int[] getAccumulatedFieldsUnits() {
		// not relevant
		return null;
	}
	
	/**
	 * Returns number of accumulated fields invariable per aggregator
	 * 
	 */
	@Override
	public int getNumOfAccumulatedFields() {
		return numOfAccumulatedFields;
	}

	@Override
	public void setAggID(String aggID) {
		this.aggID = aggID;
	}

	@Override
	public boolean processBucket(EnhancedBucket bkt) {
		// not supported by this aggregator
		return false;
	}
	
	@Override
	public boolean isDisableUniqueCount(){
		return false;
	}

}
