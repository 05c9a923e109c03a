/*
 * Stands in for the outside management framework: the agent's settings.
 */
package com.pcube.management.framework.agent;

import java.util.Hashtable;
import java.util.Map;

/**
 * An entry's value is the system property "com.pcube." + key when that is set, else the
 * default given for the entry.
 */
public class Configuration {
    private static final Map<String, String> defaults = new Hashtable<String, String>();

    public static void setEntryDefaultValue(String key, String value) {
        defaults.put(key, value);
    }

    public static String getValue(String key) {
        return System.getProperty("com.pcube." + key, defaults.get(key));
    }
}
