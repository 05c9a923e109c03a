package com.cisco.scmscm.adapters.custom;

import com.cisco.scmscm.adapters.custom.config.CFSink;

import java.util.List;

/**
 * The Interface ISink.
 */
public interface ISink {
    
    /**
     * Process rdr output.
     * 
     * @param generatedVals
     *            the generated vals
     * @param sinkId
     *            the sink id
     * @param tag
     *            the tag
     */
    public void processRDROutput(List<Object> generatedVals, String sinkId, int tag);

    /**
     * Initialize.
     * 
     * @throws Exception
     *             the exception
     */
    public void initialize() throws Exception;
    
    /**
     * Terminate.
     */
    public void terminate();
	
    /**
     * Initialize from sink spec.
     * 
     * @param snk
     *            the snk
     */
    public void initializeFromSinkSpec(CFSink snk);
    
    /**
     * Process rdr output.
     * 
     * @param outVals
     *            the out vals
     * @param tag
     *            the tag
     */
    public void processRdrOutput(Object[] outVals, long tag);
}
