/*
 * Contract for a bucket that gathers record values over a span of first and last timestamps. It
 * keeps the time and reason of its latest checkpoint and tests its contents against max, change
 * and timeout monitor settings.
 */
package com.cisco.scmscm.adapters.rag;

import com.cisco.scmscm.adapters.rag.config.CFChangeMonitor;
import com.cisco.scmscm.adapters.rag.config.CFMaxMonitor;
import com.cisco.scmscm.adapters.rag.config.CFTimeoutMonitor;

import java.util.Date;

public interface IBucket
{
   /**
    * Reason codes returned by getCheckpointReason and passed to updateCheckpointReasonAndTime;
    * zero means no checkpoint has happened yet.
    */
   static final short CHECKPOINT_REASON_NO_CHECKPOINT_YET = 0;
   static final short CHECKPOINT_REASON_TIMEOUT_EXPIRED = 1;
   static final short CHECKPOINT_REASON_MAX_VALUE_REACHED = 2;
   static final short CHECKPOINT_REASON_CHANGED_VALUE = 3;
   static final short CHECKPOINT_REASON_REQUEST = 4;
   static final short CHECKPOINT_REASON_PERIODIC_AGGR = 5;
   static final short CHECKPOINT_REASON_OTHER = 6;

   Object[] getValues();

   long getFirstTimeStamp();

   long getLastTimeStamp();

   int getRecordSource();

   int getBucketSize();

   long getCreationTime();

   long getCheckpointTime();

   short getCheckpointReason();

   void updateCheckpointReasonAndTime(short reason);

   void addRDRData(Date timeStamp, Object[] recordValues);

   boolean someMaxMonitorTriggered(CFMaxMonitor[] maxMonitors);

   boolean someChangeMonitorTriggered(Object[] currentValues, CFChangeMonitor[] chgMonitors);
   
   boolean someTimeoutMonitorTriggered(long cTime, CFTimeoutMonitor[] timeoutMonitors);
}
