/*
 * Stands in for the outside management framework: system-property helpers.
 */
package com.pcube.management.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * System properties with a fallback to the defaults of an ini file (key=value lines).
 */
public class SystemProperties {
    private static java.util.Properties iniDefaults = new java.util.Properties();

    /** Loads the defaults that get() falls back to; a missing or unreadable file throws. */
    public static void setDefaultIniFile(File iniFile) throws IOException {
        java.util.Properties p = new java.util.Properties();
        InputStream in = new FileInputStream(iniFile);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        iniDefaults = p;
    }

    public static void setSystemPropertyIfNotSet(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    /** The int value of the system property, else of the ini default, else defaultValue. */
    public static int get(String key, int defaultValue) {
        String value = System.getProperty(key, iniDefaults.getProperty(key));
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
