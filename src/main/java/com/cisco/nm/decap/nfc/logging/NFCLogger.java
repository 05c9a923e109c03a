package com.cisco.nm.decap.nfc.logging;

import com.cisco.nm.decap.nfc.util.LogLevel;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggerFactory;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Logger whose warn, debug, error, fatal and info overloads taking a String treat that String as a
 * key into the resource bundle. Java picks them over the inherited Object overloads whenever the
 * argument's static type is String, so literal text passed as a String is looked up as a key too.
 * trace and perf log their text as given.
 */
public class NFCLogger extends Logger {
  /**
   * The ResourceBundleName used for l7dlogging.
   */
  static String resourceBundleName = "com/cisco/nm/decap/nfc/logging/nfcrb";
  private static final String FQCN = NFCLogger.class.getName();
  /**
   * Gets the name of the ResourceBundle that this Logger uses for localization.
   * @return name of ResourceBundle to be used.
   */
  public static String getResourceBundleName() {
    return resourceBundleName;
  }

  /**
   * Sets the name of the ResourceBundle to be used when l7d logging.
   * @param rbName the fully-qualified name of the ResourceBundle to be used
   */
  public static void setResourceBundleName(String rbName) {
    // Affects only loggers constructed afterwards, because log4j keeps returning the same cached
    // logger for a name.
    resourceBundleName = rbName;
  }

  /**
   * Constructor.
   */
  protected NFCLogger(String name) {
    super(name);
    ResourceBundle rb = null;

    // A null name skips the lookup. The logger then has no bundle, and l7dlog writes each key as
    // the message text.
    if (resourceBundleName != null) {
      try {
        rb = ResourceBundle.getBundle(resourceBundleName);
      }
      catch (MissingResourceException mre) {
        // Construction still succeeds without a bundle. The logger has no repository yet, so this
        // is reported through log4j's internal logging with the bundle name and the exception.
        LogLog.error("ResourceBundle not found: " + resourceBundleName, mre);
      }
    }
    if (rb != null) {
      setResourceBundle(rb);
    }

  }

  /**
   * Both getLogger methods pass this factory so that the log4j repository creates NFCLogger
   * instances for new names.
   */
  static final LoggerFactory factory = new NFCLoggerFactory();

  /**
   * Get the instance of the Logger by name.
   */
  public static synchronized Logger getLogger(Class clas) {
    // The repository caches loggers by name. If this name was first created without this factory,
    // that plain Logger is returned and a caller's cast to NFCLogger fails.
    return Logger.getLogger(clas.getName(), factory);
  }

  public static synchronized Logger getLogger(String name) {
    return Logger.getLogger(name, factory);
  }

  protected void forcedLog(String fqcn, org.apache.log4j.Priority level, Object message,
                           java.lang.Throwable t) {
    // The caller's fqcn is replaced by this class's name, which log4j uses as the boundary when
    // locating the calling frame for location info.
    callAppenders(new LoggingEvent(FQCN, this, level, message, t));
  }

  /**
   * The "warn" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "warn" method. This method provides support for localization.
   */
  public void warn(String key) {
    // l7dlog checks the level, looks the key up in the bundle and formats the pattern with the
    // params. If the key is missing, log4j reports that at ERROR and logs the key text itself.
    super.l7dlog(Priority.WARN, key, null, null);
  }

  /**
   * The "warn" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "warn" method. This method provides support for localization.
   */
  public void warn(String key, Throwable t) {
    super.l7dlog(Priority.WARN, key, null, t);
  }

  /**
   * The "warn" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "warn" method. This method provides support for localization.
   */
  public void warn(String key, Object param0) {
    // A single value is wrapped in an array so that it fills {0} in the bundle pattern.
    super.l7dlog(Priority.WARN, key, new Object[]{param0}, null);
  }

  /**
   * The "warn" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "warn" method. This method provides support for localization.
   */
  public void warn(String key, Object[] params) {
    super.l7dlog(Priority.WARN, key, params, null);
  }

  /**
   * The "warn" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "warn" method. This method provides support for localization.
   */
  public void warn(String key, Object param0, Throwable t) {
    super.l7dlog(Priority.WARN, key, new Object[]{param0}, t);
  }

  /**
   * The "warn" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "warn" method. This method provides support for localization.
   */
  public void warn(String key, Object[] params, Throwable t) {
    super.l7dlog(Priority.WARN, key, params, t);
  }

  /**
   * Check whether this logger will log a method at the "perf" level.
   *
   * @return boolean True if PERF logging is enabled
   */
  public boolean isPerfEnabled() {
    // The repository-wide threshold is checked first, so it turns PERF off whatever this logger's
    // own level is.
    if (repository.isDisabled(10001)) {
      return false;
    }
    // True when PERF ranks at or above the effective level, which is inherited from ancestors when
    // this logger has none set.
    return LogLevel.PERF.isGreaterOrEqual(this.getEffectiveLevel());
  }

  /**
   * Log a message object with the "PERF" level.
   *
   * @param message The message object to send to the Logger
   */
  public void perf(String message) {
    // Unlike the keyed methods, the message is logged as given and is not looked up in the bundle.
    super.log(LogLevel.PERF, message);
  }

  /**
   * Log a message object with the "PERF" level.
   *
   * @param message   The message object to send to the Logger
   * @param throwable Any associated with the event
   */
  public void perf(String message, Throwable throwable) {
    super.log(LogLevel.PERF, message, throwable);
  }

  /**
   * Check whether this logger will log a method at the "trace" level.
   *
   * @return boolean True if TRACE logging is enabled
   */
  @Override
  public boolean isTraceEnabled() {
    // Same two-step check as isPerfEnabled, for TRACE.
    if (repository.isDisabled(9999)) {
      return false;
    }

    return LogLevel.TRACE.isGreaterOrEqual(this.getEffectiveLevel());
  }

  /**
   * Log a message object with the "TRACE" level.
   *
   * @param message The message object to send to the Logger
   */
  public void trace(String message) {
    super.log(LogLevel.TRACE, message);
  }

  /**
   * Log a message object with the "TRACE" level.
   *
   * @param message   The message object to send to the Logger
   * @param throwable Any associated with the event
   */
  public void trace(String message, Throwable throwable) {
    super.log(LogLevel.TRACE, message, throwable);
  }

  /**
   * The "debug" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "debug" method. This method provides support for localization.
   */
  public void debug(String key) {
    // Same key lookup as the warn overloads; the level check happens inside l7dlog.
    super.l7dlog(Priority.DEBUG, key, null, null);
  }

  /**
   * The "debug" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "debug" method. This method provides support for localization.
   */
  public void debug(String key, Throwable t) {
    super.l7dlog(Priority.DEBUG, key, null, t);
  }

  /**
   * The "debug" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "debug" method. This method provides support for localization.
   */
  public void debug(String key, Object param0) {
    super.l7dlog(Priority.DEBUG, key, new Object[]{param0}, null);
  }

  /**
   * The "debug" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "debug" method. This method provides support for localization.
   */
  public void debug(String key, Object[] params) {
    super.l7dlog(Priority.DEBUG, key, params, null);
  }

  /**
   * The "debug" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "debug" method. This method provides support for localization.
   */
  public void debug(String key, Object param0, Throwable t) {
    super.l7dlog(Priority.DEBUG, key, new Object[]{param0}, t);
  }

  /**
   * The "debug" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "debug" method. This method provides support for localization.
   */
  public void debug(String key, Object[] params, Throwable t) {
    super.l7dlog(Priority.DEBUG, key, params, t);
  }

  /**
   * The "error" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "error" method. This method provides support for localization.
   */
  public void error(String key) {
    super.l7dlog(Priority.ERROR, key, null, null);
  }

  /**
   * The "error" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "error" method. This method provides support for localization.
   */
  public void error(String key, Throwable t) {
    super.l7dlog(Priority.ERROR, key, null, t);
  }

  /**
   * The "error" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "error" method. This method provides support for localization.
   */
  public void error(String key, Object param0) {
    super.l7dlog(Priority.ERROR, key, new Object[]{param0}, null);
  }

  /**
   * The "error" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "error" method. This method provides support for localization.
   */
  public void error(String key, Object[] params) {
    super.l7dlog(Priority.ERROR, key, params, null);
  }

  /**
   * The "error" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "error" method. This method provides support for localization.
   */
  public void error(String key, Object param0, Throwable t) {
    super.l7dlog(Priority.ERROR, key, new Object[]{param0}, t);
  }

  /**
   * The "error" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "error" method. This method provides support for localization.
   */
  public void error(String key, Object[] params, Throwable t) {
    super.l7dlog(Priority.ERROR, key, params, t);
  }

  /**
   * The "fatal" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "fatal" method. This method provides support for localization.
   */
  public void fatal(String key) {
    super.l7dlog(Priority.FATAL, key, null, null);
  }

  /**
   * The "fatal" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "fatal" method. This method provides support for localization.
   */
  public void fatal(String key, Throwable t) {
    super.l7dlog(Priority.FATAL, key, null, t);
  }

  /**
   * The "fatal" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "fatal" method. This method provides support for localization.
   */
  public void fatal(String key, Object param0) {
    super.l7dlog(Priority.FATAL, key, new Object[]{param0}, null);
  }

  /**
   * The "fatal" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "fatal" method. This method provides support for localization.
   */
  public void fatal(String key, Object[] params) {
    super.l7dlog(Priority.FATAL, key, params, null);
  }

  /**
   * The "fatal" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "fatal" method. This method provides support for localization.
   */
  public void fatal(String key, Object param0, Throwable t) {
    super.l7dlog(Priority.FATAL, key, new Object[]{param0}, t);
  }

  /**
   * The "fatal" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "fatal" method. This method provides support for localization.
   */
  public void fatal(String key, Object[] params, Throwable t) {
    super.l7dlog(Priority.FATAL, key, params, t);
  }

  /**
   * The "info" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "info" method. This method provides support for localization.
   */
  public void info(String key) {
    super.l7dlog(Priority.INFO, key, null, null);
  }

  /**
   * The "info" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "info" method. This method provides support for localization.
   */
  public void info(String key, Throwable t) {
    super.l7dlog(Priority.INFO, key, null, t);
  }

  /**
   * The "info" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "info" method. This method provides support for localization.
   */
  public void info(String key, Object param0) {
    super.l7dlog(Priority.INFO, key, new Object[]{param0}, null);
  }

  /**
   * The "info" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "info" method. This method provides support for localization.
   */
  public void info(String key, Object[] params) {
    super.l7dlog(Priority.INFO, key, params, null);
  }

  /**
   * The "info" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "info" method. This method provides support for localization.
   */
  public void info(String key, Object param0, Throwable t) {
    super.l7dlog(Priority.INFO, key, new Object[]{param0}, t);
  }

  /**
   * The "info" method uses the Logger implementation of l7dlog() to provide a Logger-like
   * "info" method. This method provides support for localization.
   */
  public void info(String key, Object[] params, Throwable t) {
    super.l7dlog(Priority.INFO, key, params, t);
  }
  public static void main(String[] args) {
    // Adds a console appender to the root logger so the calls below print.
    BasicConfigurator.configure();
    // The cast holds only because getLogger uses the NFCLogger factory and nothing created this
    // name earlier.
    NFCLogger logger = (NFCLogger) NFCLogger.getLogger(NFCLogger.class);
    logger.warn("test");
    // Not a bundle key, so log4j reports the missing key and then logs this text unchanged.
    logger.warn("This is an unlocalized test");
    logger.debug("local.test", "local");
  }
}
