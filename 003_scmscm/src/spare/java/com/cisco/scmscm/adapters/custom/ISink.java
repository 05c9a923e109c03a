package com.cisco.scmscm.adapters.custom;

import com.cisco.scmscm.adapters.custom.config.CFSink;

import java.util.List;

/* 
 * 	Each of the sink will have its initilaize and processRDRoutput method,
 * 	the processRDRoutput may require re-implementation for each sinks
 */

public interface ISink {

  public void processRDROutput(List<Object> outputRow, String RDRHandler,int seboxip);
  /**
   * Runs after initializeFromSinkSpec. Any exception here makes the adapter skip this sink
   * silently.
   */
  public void initialize() throws Exception;
  public void terminate();
  public void initializeFromSinkSpec(CFSink sinkSpec);
  
}
