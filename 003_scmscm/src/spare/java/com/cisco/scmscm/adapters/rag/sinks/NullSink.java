/*
 * Implements the sink interface by discarding everything: each method only writes a debug log
 * line, and the class keeps no state, so it produces no output and raises no errors of its own.
 */
package com.cisco.scmscm.adapters.rag.sinks;

import com.cisco.scmscm.adapters.rag.IBucket;
import com.cisco.scmscm.adapters.rag.ISink;
import com.cisco.scmscm.adapters.rag.config.CFSink;

import org.apache.log4j.Logger;

public class NullSink implements ISink {
    private final Logger logcat = Logger.getLogger(this.getClass().getName());

    /**
     * Buckets are dropped with no count kept and no error reported to the caller.
     */
    public void processBucket(long outtag, IBucket bucket) {
        logcat.debug("processBucket - doing nothing");
    }

    public void initialize() throws Exception {
        logcat.debug("initialize - doing nothing");
    }

    public void flushOutput(long outtag) {
        logcat.debug("flushOutput for outtag "+outtag+" - doing nothing");
    }

    public void flushOutput() {
        logcat.debug("flushOutput - doing nothing");
   }
    
    public void terminate() {
        logcat.debug("terminate - doing nothing");
    }

    public void initializeFromSinkSpec(CFSink sinkSpec) {
        logcat.debug("initializeFromSinkSpec - doing nothing");
    }

    public void yooHoo() {
        logcat.debug("yooHoo - doing nothing");
    }

}
