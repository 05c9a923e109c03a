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

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * A simple implementation of an aggregator.
 * 
 */
public class SimpleAggregator implements IAggregator {

  private static final String ATTRIB_NAME_OF_RECORD_SOURCE = "record-source";

  protected String aggID;
  protected long intag; // not used by this implementation.
  protected long outtag;
  protected int numOfIdFields;
  protected int[] idFieldIndices;
  protected int numOfAccumulatedFields;
  protected int[] accumulatedFieldsIndices;
  protected Map<SimpleBucketID, IBucket> buckets = new HashMap<SimpleBucketID, IBucket>();
  protected CFClosures closures;
  protected String sinkID;
  protected ISink sink;
  protected CFMonitors monitors;

  protected boolean haveMaxMonitors = false;
  protected boolean haveChangeMonitors = false;
  protected boolean haveTimeoutMonitors = false;
  protected CFMaxMonitor[] maxMons = null;
  protected CFChangeMonitor[] changeMons = null;
  protected CFTimeoutMonitor[] timeoutMons = null;

  protected boolean aggregateByRecordSourceToo = false;
  protected final Logger logcat = Logger.getLogger(getClass().getName());
  protected final Object bucketCollectionAccessLock = new Object();

  /**
   * Do aggregator-specific initialization.
   */
  public void initializeFromAggregationSpec(CFAggregation agg) {
    this.aggID = agg.getId();
    this.intag = agg.getIntag();
    this.outtag = agg.getOuttag();
    this.sinkID = agg.getSinkid();
    // The sink must already be registered under this ID. A missing sink aborts setup before any
    // field index is read.
    this.sink = (ISink) RAGAdapter.sinks.get(sinkID);
    if (this.sink == null) {
      logcat.error("no sink found for sink ID " + sinkID + ", cancelling agg " + this.aggID);
      throw new IllegalArgumentException("no sink found for sink ID " + sinkID);
    }
    logcat.debug("initializeFromAggregationSpec: " + this.aggID + "/" + this.intag + "/"
        + this.outtag + "/" + this.sinkID);
    // The order of ID fields in the spec fixes the order of values in every bucket key.
    this.numOfIdFields = agg.getBucketIdent().getFields().size();
    this.idFieldIndices = new int[this.numOfIdFields];
    for (int i = 0; i < this.numOfIdFields; i++) {
      // XXX assumption here that if anything fancy is done to create the value
      // (by the parser), the index will at least not duplicate the index of
      // another field. i.e. it will be unique.
      this.idFieldIndices[i] = ((CFField) agg.getBucketIdent().getFields().get(i)).getIndex();
      logcat.debug("initializeFromAggregationSpec " + this.aggID + ": ID field " + i + " has index "
          + this.idFieldIndices[i]);
    }
    for (Iterator i = agg.getBucketIdent().getMetaFields().iterator(); i.hasNext();) {
      CFMetaField mf = (CFMetaField) i.next();
      // Only the record-source metafield is understood, matched case-insensitively. Any other
      // source is logged and ignored.
      if (mf.getSource().equalsIgnoreCase(ATTRIB_NAME_OF_RECORD_SOURCE)) {
        logcat.debug("initializeFromAggregationSpec " + this.aggID
            + ": adding record-source to ID spec");
        this.aggregateByRecordSourceToo = true;
      } else {
        logcat.warn("initializeFromAggregationSpec " + this.aggID
            + ": ignoring unknown source for metafield - " + mf.getSource());
      }
    }
    this.numOfAccumulatedFields = agg.getAccumulators().getFields().size();
    this.accumulatedFieldsIndices = new int[this.numOfAccumulatedFields];
    for (int accIndex = 0; accIndex < this.numOfAccumulatedFields; accIndex++) {
      // XXX assumption here that if anything fancy is done to create the value
      // (by the parser), the index will at least not duplicate the index of
      // another field. i.e. it will be unique..
      this.accumulatedFieldsIndices[accIndex] =
          ((CFField) agg.getAccumulators().getFields().get(accIndex)).getIndex();
      logcat.debug("initializeFromAggregationSpec " + this.aggID + ": ACC field " + accIndex
          + " has index " + this.accumulatedFieldsIndices[accIndex]);
    }
    this.closures = agg.getClosures();
    for (Iterator closureIterator = this.closures.getClosures().iterator(); closureIterator
        .hasNext();) {
      CFClosure closure = (CFClosure) closureIterator.next();
      // A closure on a field outside the ID still rewrites that value. It changes only what is
      // stored, not which bucket the record joins.
      if (ArrayUtils.indexOf(this.idFieldIndices, closure.getField()) == -1) {
        logcat.warn("closure field index " + closure.getField()
            + " is not among the bucket identification fields! proceeding anyway.");
      }
    }
    this.monitors = agg.getMonitors();
    logcat.debug("before initialize monitors");
    // Must run after accumulatedFieldsIndices is filled, because monitors are accepted or rejected
    // by membership in it.
    initializeMonitors();
    logcat.debug("after initialize monitors");
  }

  /**
   * Sorts the active monitors by type; max monitors are kept only on accumulated
   * fields, change monitors only on non-accumulated fields.
   */
  private void initializeMonitors() {
    // Linked sets keep configuration order and drop repeats. Each array is built only when its
    // flag is set, so a kind with no active monitor leaves its array null, and every use checks
    // the flag first.
    LinkedHashSet maxMonsSet = new LinkedHashSet();
    LinkedHashSet changeMonsSet = new LinkedHashSet();
    LinkedHashSet timeoutMonsSet = new LinkedHashSet();
    for (Iterator i = this.monitors.getMonitors().iterator(); i.hasNext();) {
      CFMonitor mon = (CFMonitor) i.next();
      if (!mon.isActive()) {
        logcat.debug("skipping non-active monitor " + mon);
        continue;
      }
      logcat.debug("found monitor: " + mon);
      if (mon instanceof CFMaxMonitor) {
        if (ArrayUtils.contains(this.accumulatedFieldsIndices, ((CFMaxMonitor) mon).getField())) {
          this.haveMaxMonitors = true;
          maxMonsSet.add(mon);
        } else {
          logcat.error("deactivating max monitor on non-accumulated field "
              + ((CFMaxMonitor) mon).getField());
        }
      } else if (mon instanceof CFChangeMonitor) {
        if (!ArrayUtils.contains(this.accumulatedFieldsIndices, ((CFChangeMonitor) mon).getField())) {
          this.haveChangeMonitors = true;
          changeMonsSet.add(mon);
        } else {
          logcat.error("deactivating change monitor on accumulated field "
              + ((CFChangeMonitor) mon).getField());
        }
      } else if (mon instanceof CFTimeoutMonitor) {
        // Timeout monitors measure bucket age, so no field check applies.
        this.haveTimeoutMonitors = true;
        timeoutMonsSet.add(mon);
      }
    }
    if (this.haveMaxMonitors)
      this.maxMons = (CFMaxMonitor[]) maxMonsSet.toArray(new CFMaxMonitor[] {});
    if (this.haveChangeMonitors)
      this.changeMons = (CFChangeMonitor[]) changeMonsSet.toArray(new CFChangeMonitor[] {});
    if (this.haveTimeoutMonitors)
      this.timeoutMons = (CFTimeoutMonitor[]) timeoutMonsSet.toArray(new CFTimeoutMonitor[] {});
  }

  /**
   * Replaces values listed as equivalent in a closure spec with the spec's
   * primary value, in place.
   */
  protected Object[] doTheClosuresThing(Object[] rdrVals) {
    // Works on the caller's array in place, so the array passed to processRDR is altered too.
    // Specs are tried in order and each match overwrites the field, so a primary value that is
    // also listed among a later spec's equivalents is replaced again.
    for (Iterator i = this.closures.getClosures().iterator(); i.hasNext();) {
      CFClosure c = (CFClosure) i.next();
      for (Iterator j = c.getClosureSpecs().iterator(); j.hasNext();) {
        CFClosureSpec spec = (CFClosureSpec) j.next();
        if (spec.getEquivValues().contains(rdrVals[c.getField()])) {
          rdrVals[c.getField()] = spec.getPrimaryvalue();
        }
      }
    }
    return rdrVals;
  }

  public String getAggID() {
    return this.aggID;
  }

  public void setAggID(String aggID) {
    this.aggID = aggID;
  }

  public int getNumberOfActiveBuckets() {
    return this.buckets.size();
  }

  /**
   * Checkpoints and removes every bucket whose timeout monitor has triggered.
   */
  public void yooHoo() {
    // One instant is used for the whole sweep, and it is taken before waiting on the lock.
    long now = System.currentTimeMillis();
    synchronized (this.bucketCollectionAccessLock) {
      for (Iterator i = this.buckets.entrySet().iterator(); i.hasNext();) {
        Map.Entry mapping = (Map.Entry) i.next();
        IBucket bucket = (IBucket) mapping.getValue();
        // The flag is tested first because timeoutMons is null when no timeout monitor is active.
        if (this.haveTimeoutMonitors && bucket.someTimeoutMonitorTriggered(now, this.timeoutMons)) {
          // timeout monitor is inherently a checkpoint
          bucket.updateCheckpointReasonAndTime((short) 1);
          this.sink.processBucket(this.outtag, bucket, true);
          // Removing through the iterator lets entries leave the HashMap during the loop without a
          // ConcurrentModificationException.
          i.remove(); // very nice feature of the iterator object (as compared
          // with what the iterator object replaces)
        }
      }
    }
  }

  public void checkpointAllBuckets() {
    logcat.debug(this.aggID + ": checkpointing all buckets due to request");
    synchronized (this.bucketCollectionAccessLock) {
      // Every bucket is sent with reason 4, and the map is emptied once after the loop rather than
      // entry by entry.
      for (Iterator i = this.buckets.values().iterator(); i.hasNext();) {
        IBucket bucket = (IBucket) i.next();
        bucket.updateCheckpointReasonAndTime((short) 4);
        this.sink.processBucket(this.outtag, bucket, true);
      }
      this.buckets.clear();
    }
    logcat.debug(this.aggID + ": done checkpointing all buckets due to request");
  }

  /**
   * Closures run before the ID is built, so records with equivalent values share one bucket. With
   * record-source aggregation the source IP is appended as the last ID element: two ID fields give
   * a three-element key with the IP at index 2. Always returns true.
   */
  public boolean processRDR(int seBoxIPAsInt, Date timeStamp, Object[] inRdrVals) {
    // closure thing
    Object[] rdrVals = this.doTheClosuresThing(inRdrVals);
    // bucket ID value calculation
    Object[] idFieldValues =
        new Object[this.aggregateByRecordSourceToo ? 1 + this.numOfIdFields : this.numOfIdFields];
    for (int i = 0; i < this.numOfIdFields; i++) {
      idFieldValues[i] = rdrVals[this.idFieldIndices[i]];
    }
    // add in record source IP too
    if (this.aggregateByRecordSourceToo)
      idFieldValues[this.numOfIdFields] = new Integer(seBoxIPAsInt);
    SimpleBucketID rdrId = new SimpleBucketID(idFieldValues);
    // The ID is computed outside the lock. Only the lookup and update of the map are serialized
    // with yooHoo and checkpointAllBuckets.
    synchronized (this.bucketCollectionAccessLock) {
      this.doTheBucketThing(seBoxIPAsInt, timeStamp, rdrVals, rdrId);
    }
    return true;
  }

  protected void doTheBucketThing(int seBoxIPAsInt, Date timeStamp, Object[] rdrVals,
      SimpleBucketID rdrId) {
    // now for the bucketing thing
    SimpleBucket bucket = (SimpleBucket) this.buckets.get(rdrId);
    if (bucket == null) {
      bucket = new SimpleBucket(seBoxIPAsInt, timeStamp, rdrVals, this);
      // A single record can already exceed a maximum. Such a bucket is sent with reason 2 and is
      // not stored, so the map holds only buckets still under their maximums.
      if (this.haveMaxMonitors && bucket.someMaxMonitorTriggered(this.maxMons)) {
        this.logcat.debug(this.aggID + ": max monitor (right after creation) triggered for "
            + rdrId);
        bucket.updateCheckpointReasonAndTime((short) 2);
        this.sink.processBucket(this.outtag, bucket, true);
        // the bucket is not stored since it has been given up for processing;
        // next rdr will have its own bucket
      } else {
        this.buckets.put(rdrId, bucket);
      }
    } else {
      // must test for change monitors here
      if (this.haveChangeMonitors && bucket.someChangeMonitorTriggered(rdrVals, this.changeMons)) {
        this.logcat.debug(this.aggID + ": change monitor triggered for " + rdrId);
        bucket.updateCheckpointReasonAndTime((short) 3);
        this.sink.processBucket(this.outtag, bucket, true);
        // even if max monitor is triggered, we will not check for that!
        this.buckets.remove(rdrId); // get it out, so we don't see it again!
        this.logcat.debug(this.aggID + ": " + "creating really new bucket for "
            + rdrId);
        bucket = new SimpleBucket(seBoxIPAsInt, timeStamp, rdrVals, this);
        if (this.haveMaxMonitors && bucket.someMaxMonitorTriggered(this.maxMons)) {
          this.logcat.debug(this.aggID
              + ": max monitor (right after real-new creation) triggered for " + rdrId);
          bucket.updateCheckpointReasonAndTime((short) 2);
          this.sink.processBucket(this.outtag, bucket, true);
        } else {
          this.buckets.put(rdrId, bucket);
        }
      } else {
        // add this rdr's stuff into the bucket
        bucket.addRDRData(timeStamp, rdrVals);
        // A bucket that crosses a maximum after this record is added is sent with the record
        // included and then dropped. The next record with this ID starts a new bucket.
        if (this.haveMaxMonitors && bucket.someMaxMonitorTriggered(this.maxMons)) {
          this.logcat.debug(this.aggID + ": max monitor triggered for " + rdrId);
          bucket.updateCheckpointReasonAndTime((short) 2);
          this.sink.processBucket(this.outtag, bucket, true);
          this.buckets.remove(rdrId); // get it out, so we don't see it again!
        }
      }
    }
  }

  /**
   * Getter accessor.
   * 
   * @return the accumulatedFieldsIndices
   */
  public int[] getAccumulatedFieldsIndices() {
    // Returns the internal array. SimpleBucket relies on its order matching the order of its
    // accumulatedValues.
    return this.accumulatedFieldsIndices;
  }

  /**
   * See IAggregator
   */
  public CFField.Kind[] getAccumulatedFieldsKinds() {
    // not needed for this type of an aggregator
    return null;
  }

  /**
   * See IAggregator
   */
  public int[] getAccumulatedFieldsUnits() {
    // not needed for this type of an aggregator
    return null;
  }

  /**
   * See IAggregator
   * 
   * @return boolean - false
   */
  public boolean isDisableUniqueCount() {
    // not needed for this type of an aggregator
    return false;
  }

  /**
   * Getter accessor.
   * 
   * @return the numOfAccumulatedFields
   */
  public int getNumOfAccumulatedFields() {
    return this.numOfAccumulatedFields;
  }
}
