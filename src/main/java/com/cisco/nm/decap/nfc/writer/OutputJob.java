/*
 * Immutable description of one write: the aggregator, the per-device buffers, the time window and
 * the missed count. The six-argument constructor always makes a full job, and the seven-argument
 * one lets the caller mark the job partial.
 */
package com.cisco.nm.decap.nfc.writer;

import com.cisco.nm.decap.nfc.Aggregator;
import com.cisco.nm.decap.nfc.aggbuf.DeviceToAggBufferMap;

public class OutputJob
{
  public final Aggregator aggregator;
  public final DeviceToAggBufferMap deviceToAggBufMap;
  public final boolean isPartial;
  /**
   * Milliseconds; writers use them as Date values and divide them by 1000 for headers.
   */
  public final long startTime;
  public final long endTime;
  /**
   * Written into headers only for full jobs; partial jobs show partial instead.
   */
  public final int aggPeriodMinutes;
  /**
   * Copied as given into the MISSED header field and the missed XML element.
   */
  public final long missed;
 
  /** Constructor for a full output job, i.e. not partial.
   */
  public OutputJob(Aggregator aggregator,
                   DeviceToAggBufferMap deviceToAggBufMap,
                   int aggPeriodMinutes,
                   long startTime,
                   long endTime,
                   long missed)
  {
    this.aggregator       = aggregator;
    this.deviceToAggBufMap = deviceToAggBufMap;
    this.isPartial        = false;
    this.startTime        = startTime; 
    this.endTime          = endTime; 
    this.aggPeriodMinutes = aggPeriodMinutes;
    this.missed           = missed;
  }
  
  /** Constructor where the isPartial boolean can be specified.
   */
  public OutputJob(Aggregator aggregator,
                   DeviceToAggBufferMap deviceToAggBufMap,
                   int aggPeriodMinutes,
                   long startTime,
                   long endTime,
                   long missed,
                   boolean isPartial)
  {
    this.aggregator       = aggregator;
    this.deviceToAggBufMap = deviceToAggBufMap;
    this.isPartial        = isPartial;
    this.startTime        = startTime; 
    this.endTime          = endTime; 
    this.aggPeriodMinutes = aggPeriodMinutes;
    this.missed           = missed;
  }
}
