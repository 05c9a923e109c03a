/*
 * Makes log4j create NFCLogger instances for loggers requested through NFCLogger.getLogger.
 */
package com.cisco.nm.decap.nfc.logging;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

public class NFCLoggerFactory implements LoggerFactory {
  public Logger makeNewLoggerInstance(String name) {
    return new NFCLogger(name);
  }
}
