package com.cisco.nm.decap.nfc.writer;

/**
 * write declares no checked exception, so implementations must deal with I/O failures themselves.
 */
public interface Writer {
  /** Write an output job to file(s).
   * 
   *  @param job - output job describing what to write
   *  @param releaseMemoryIncrementally - if true, the caller doesn't
   *   need the aggregation data upon completion of this call, so the
   *   writer can null out references to the data as the output is
   *   written.
   */
  public void write(OutputJob job, boolean releaseMemoryIncrementally);
}
