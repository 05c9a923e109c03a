package com.cisco.scmscm;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the version strings of the collector and its components, read from the bundle
 * com/cisco/scmscm/version.properties under VERSION.* keys.
 */
public final class VersionStrings {
    private static final String BUNDLE_NAME = "com.cisco.scmscm.version";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private VersionStrings() {
    }

    /**
     * @return the value of key, or '!' + key + '!' when the bundle lacks it.
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
