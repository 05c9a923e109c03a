/*
 * Contract for output sinks: RAGAdapter builds each one by reflection through a no-argument
 * constructor, configures it, initializes it, and calls terminate on it at shutdown.
 */
package com.cisco.scmscm.adapters.rag;

import com.cisco.scmscm.adapters.rag.config.CFSink;

public interface ISink
{
    public void processBucket( long ts, IBucket b );

    public void initialize() throws Exception;
    
    public void flushOutput( long ts );
    public void flushOutput( );

    public void terminate();

    /**
     * Called before initialize; if either call throws, RAGAdapter logs the error and leaves the
     * sink out of its sink collection.
     */
    public void initializeFromSinkSpec( CFSink s );

    /** called periodically by the housekeeper */
    public void yooHoo();
}
