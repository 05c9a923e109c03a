/*
 * Accepts every sink call and discards it, logging at debug level except in the three-argument
 * processBucket, so a pipeline can run with no output.
 */
package com.cisco.scmscm.adapters.rag.sinks;

import com.cisco.scmscm.adapters.rag.IBucket;
import com.cisco.scmscm.adapters.rag.ISink;
import com.cisco.scmscm.adapters.rag.config.CFSink;

import org.apache.log4j.Logger;

/**
 * class NullSink is just a dummy sink that does nothing.
 *
 */
public class NullSink implements ISink {		
	
    private final Logger logcat = Logger.getLogger( this.getClass().getName() );

	@Override
	public void processBucket(long outtag, IBucket bucket) {
		logcat.debug("processBucket - doing nothing");		
	}
	
	@Override
	public void processBucket(long outtag, IBucket bucket, boolean check) {
		//NOOP!!		
	}
    
    @Override
	public void initialize() throws Exception {
		logcat.debug("initialize - doing nothing");
	}

	@Override
	public void flushOutput(long outtag) {
		logcat.debug("flushOutput for outtag "+outtag+" - doing nothing");
	}

	@Override
	public void flushOutput() {
		logcat.debug("flushOutput - doing nothing");
	}

	@Override
	public void terminate() {
		logcat.debug("terminate - doing nothing");		
	}

	@Override
	public void initializeFromSinkSpec(CFSink sinkSpec) {
		logcat.debug("initializeFromSinkSpec - doing nothing");		
	}

	@Override
	public void yooHoo() {
		logcat.debug("yooHoo - doing nothing");
	}
} // NullSink
