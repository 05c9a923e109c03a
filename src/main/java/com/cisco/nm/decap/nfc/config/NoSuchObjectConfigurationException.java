package com.cisco.nm.decap.nfc.config;

/**
 * An exception indicating that no such component 
 * was found in the configuration document
 * 
 */
public class NoSuchObjectConfigurationException extends ConfigurationException {
  /**
   * Thrown when the configuration document names no existing component.
   */
  public NoSuchObjectConfigurationException(String msg) { super(msg); }
  public NoSuchObjectConfigurationException(Throwable t) { super(t); }
}
