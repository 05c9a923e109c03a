package com.cisco.scmscm.adapters.custom;

import com.cisco.scmscm.adapters.custom.config.CFSink;

import java.util.List;

/**
 * This is the interface that should be implemented by all sinks that
 * the CustomAdapter can support.
 *
 */
public interface ISink {
    /**
     * Gets the output values in outindex order, the processor's header line and the sender IP as
     * an int.
     */
    public void processRDROutput(List<Object> strList, String customRdrHeader, int sceIPAddr);
    public void initialize() throws Exception;
    public void terminate();
    public void initializeFromSinkSpec(CFSink sinkSpec);
	void processRdrOutput(Object[] outRdrVals, String rdrHeader);
}
