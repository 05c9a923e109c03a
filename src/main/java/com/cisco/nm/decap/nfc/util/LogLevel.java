package com.cisco.nm.decap.nfc.util;

import org.apache.log4j.Level;

/**
 * The library's extra log4j levels: PERF ranks just above DEBUG (10000) and TRACE just below it.
 * A log4j configuration names them as PERF#com.cisco.nm.decap.nfc.util.LogLevel.
 */
public class LogLevel extends Level {
    public static final LogLevel PERF = new LogLevel(10001, "PERF", 7);
    public static final LogLevel TRACE = new LogLevel(9999, "TRACE", 7);

    protected LogLevel(int level, String levelStr, int syslogEquivalent) {
        super(level, levelStr, syslogEquivalent);
    }

    /**
     * Called by log4j's OptionConverter for a level written as NAME#class.
     */
    public static Level toLevel(String sArg, Level defaultLevel) {
        if ("PERF".equalsIgnoreCase(sArg)) {
            return PERF;
        }
        if ("TRACE".equalsIgnoreCase(sArg)) {
            return TRACE;
        }
        return Level.toLevel(sArg, defaultLevel);
    }
}
