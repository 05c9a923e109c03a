package com.cisco.nm.decap.nfc.writer;

import java.io.File;

/**
 * Single shared instance of the "filesReady" file writer, used by all
 * aggregators and writer threads.
 */
public class FilesReadyFile extends FilesReadyFileBase {
  
  private static volatile FilesReadyFile instance_ = null;
  
  /**
   * Created lazily on first use. Every later call returns the same instance.
   */
  public static FilesReadyFile instance() {
    if (instance_ == null) {
      synchronized(FilesReadyFile.class) {
        if (instance_ == null) {
          instance_ = new FilesReadyFile(); 
        }
      }
    }
    return instance_;
  }
  
  protected FilesReadyFile() {
    // The depth of 3 matches the writer layout, where the date directory sits above the scheme and
    // device directories.
    super("filesready", "FORMAT A", 3);
  }
  
  @Override
  public String append(File file) {
    String canonicalPath = super.append(file);
    return canonicalPath;
  }
    
}
