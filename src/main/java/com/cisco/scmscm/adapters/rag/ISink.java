/*
 * Contract for a sink that takes buckets with a local time, is set up by initializeFromSinkSpec
 * and initialize (which may throw), and can flush and terminate.
 */
package com.cisco.scmscm.adapters.rag;

import com.cisco.scmscm.adapters.rag.config.CFSink;

public interface ISink
{
   public void processBucket(long localCTime, IBucket bucket);

   public void processBucket(long localCTime, IBucket bucket, boolean releaseHighWaterBuckets);

   public void initialize() throws Exception;

   public void flushOutput(long localCTime);

   public void flushOutput();

   public void terminate();

   public void initializeFromSinkSpec(CFSink sinkSpec);

   public void yooHoo();
}
