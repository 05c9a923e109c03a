/*
 * Holds one aggregation bucket: the first record's value array, running long sums for the
 * accumulated fields, the record count and the first and last record timestamps. The aggregator
 * passed in supplies the accumulated field indices, which map slots in accumulatedValues to
 * positions in the record array; the constructor, addRDRData, getValues and the max check all rely
 * on that mapping. Each monitor check warns at most once per bucket and otherwise reports whether
 * a checkpoint is wanted. updateCheckpointReasonAndTime stamps the reason and wall-clock time
 * before the aggregator hands the bucket to its sink.
 */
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
 * A simple implementation of a bucket.
 * 
 */
public class SimpleBucket implements IBucket {

  /**
   * Stays 0 until updateCheckpointReasonAndTime is called.
   */
  protected long checkpointTime = 0;

  protected short checkpointReason = 0;

  /**
   * Taken from the local clock, not from record timestamps, so timeout checks measure how long the
   * bucket has existed.
   */
  protected long creationTime; // local time; used by timeout monitors

  protected long firstTimeStamp; // from time of first RDR;

  protected long lastTimeStamp;

  protected int recordSource;

  protected int numRDRs = 0;

  /**
   * Slot i is the running sum of the record field at getAccumulatedFieldsIndices()[i].
   */
  protected long[] accumulatedValues;

  /**
   * Values of the first record only; later records change just the sums, and change monitors
   * compare each new record against these.
   */
  protected Object[] allValues;

  // no-repeat warnings system
  protected boolean warnedOnTimeout = false;

  protected boolean warnedOnChange = false;

  protected boolean warnedOnMax = false;

  protected IAggregator iAgg;

  public SimpleBucket(int recordSource, Date firstRdrTime, Object[] initialRdrVals,
      IAggregator iAgg) {
    this.creationTime = System.currentTimeMillis();
    this.firstTimeStamp = firstRdrTime.getTime();
    this.recordSource = recordSource;
    this.lastTimeStamp = this.firstTimeStamp;
    this.numRDRs = 1;
    this.iAgg = iAgg;
    this.allValues = initialRdrVals;
    this.accumulatedValues = new long[iAgg.getNumOfAccumulatedFields()];
    // Each accumulated field must hold a Number. For example, with indices {2, 5} and Integer 10
    // at position 2, slot 0 starts at 10.
    for (int i = 0; i < iAgg.getNumOfAccumulatedFields(); i++) {
      this.accumulatedValues[i] =
          ((Number) initialRdrVals[iAgg.getAccumulatedFieldsIndices()[i]]).longValue();
    }
  }

  public Object[] getValues() {
    Object[] result = new Object[this.allValues.length];
    System.arraycopy(this.allValues, 0, result, 0, this.allValues.length);
    // accumulated fields are replaced by their running sums
    for (int i = 0; i < this.iAgg.getNumOfAccumulatedFields(); i++) {
      // For example, if the first record had 10 at position 2 and a later one added 7, result[2]
      // is Long 17.
      result[this.iAgg.getAccumulatedFieldsIndices()[i]] = new Long(this.accumulatedValues[i]);
    }
    return result;
  }

  public long getFirstTimeStamp() {
    return this.firstTimeStamp;
  }

  public long getLastTimeStamp() {
    return this.lastTimeStamp;
  }

  public int getRecordSource() {
    return this.recordSource;
  }

  public int getBucketSize() {
    return this.numRDRs;
  }

  public long getCreationTime() {
    return this.creationTime;
  }

  /**
   * Warns once on the first exceeded maximum; otherwise returns true if an
   * exceeded monitor requests a checkpoint.
   */
  public boolean someMaxMonitorTriggered(CFMaxMonitor[] maxMons) {
    for (int i = 0; i < maxMons.length; i++) {
      CFMaxMonitor mon = maxMons[i];
      int index = mon.getField();
      long max = mon.getMaxvalue();
      for (int j = 0; j < this.iAgg.getAccumulatedFieldsIndices().length; j++) {
        // Strictly greater than: with a maximum of 100, a sum of 100 does not trigger and 101
        // does.
        if (this.iAgg.getAccumulatedFieldsIndices()[j] == index
            && this.accumulatedValues[j] > max) {
          // When a monitor both warns and checkpoints, the first exceeding call only warns and
          // returns nothing true; a later call returns the checkpoint.
          if (!this.warnedOnMax && mon.isWarn()) {
            this.warnedOnMax = true;
            String mesg =
                "max value reached on field index " + this.iAgg.getAccumulatedFieldsIndices()[j]
                    + " on bucket with values " + ArrayUtils.toString(this.getValues());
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

  /**
   * Warns once on the first changed field; otherwise returns true if a
   * changed monitor requests a checkpoint.
   */
  public boolean someChangeMonitorTriggered(Object[] rdrVals, CFChangeMonitor[] changeMons) {
    for (int i = 0; i < changeMons.length; i++) {
      CFChangeMonitor mon = changeMons[i];
      int index = mon.getField();
      // Compares against the first record's value, not the previous record's.
      if (!rdrVals[index].equals(this.allValues[index])) {
        if (!this.warnedOnChange && mon.isWarn()) {
          this.warnedOnChange = true;
          String mesg =
              "changed value detected on field index " + mon.getField() + " on rdr with values "
                  + ArrayUtils.toString(this.getValues());
          RAGAdapter.raglogcat.debug(mesg);
          UserLog.warn("RAGAdapter warning: " + mesg);
        } else if (mon.isCheckpoint()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Warns once on the first expired timeout; otherwise returns true if an
   * expired monitor requests a checkpoint.
   */
  public boolean someTimeoutMonitorTriggered(long now, CFTimeoutMonitor[] timeoutMons) {
    for (int i = 0; i < timeoutMons.length; i++) {
      CFTimeoutMonitor mon = timeoutMons[i];
      // Integer division truncates: with maxsec 60, 60999 ms gives 60 and does not expire, while
      // 61000 ms gives 61 and does.
      if ((now - this.creationTime) / 1000 > mon.getMaxsec()) {
        if (!this.warnedOnTimeout && mon.isWarn()) {
          this.warnedOnTimeout = true;
          String mesg = "timeout expired on rdr with values " + ArrayUtils.toString(this.getValues());
          RAGAdapter.raglogcat.debug(mesg);
          UserLog.warn("RAGAdapter warning: " + mesg);
        } else if (mon.isCheckpoint()) {
          return true;
        }
      }
    }
    return false;
  }

  public void addRDRData(Date timeStamp, Object[] rdrVals) {
    this.lastTimeStamp = timeStamp.getTime();
    this.numRDRs++;
    for (int i = 0; i < this.iAgg.getAccumulatedFieldsIndices().length; i++) {
      this.accumulatedValues[i] += ((Number) rdrVals[this.iAgg.getAccumulatedFieldsIndices()[i]])
          .longValue();
    }
  }

  public long getCheckpointTime() {
    return this.checkpointTime;
  }

  public short getCheckpointReason() {
    return this.checkpointReason;
  }

  /**
   * The aggregator passes 1 for timeout, 2 for max, 3 for change and 4 for a checkpoint-all
   * request.
   */
  public void updateCheckpointReasonAndTime(short reason) {
    this.checkpointReason = reason;
    this.checkpointTime = System.currentTimeMillis();
  }
}
