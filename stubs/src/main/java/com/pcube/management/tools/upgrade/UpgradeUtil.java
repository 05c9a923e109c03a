/*
 * Stands in for the outside management framework: configuration upgrade.
 */
package com.pcube.management.tools.upgrade;

import com.pcube.management.common.CompleteConfFile;

import java.util.Properties;

public class UpgradeUtil {

    /**
     * Carries every value of the old configuration into the new one, in place: a key takes the
     * old value, and sections or keys the new file lacks are added. A rules section of the same
     * name can rename a key (old=new) or drop it (old= with no value), so the new value stays.
     */
    public static void convertConfig(CompleteConfFile oldCfg, CompleteConfFile convertRules, CompleteConfFile newCfg) {
        for (String section : oldCfg.getSectionNames()) {
            Properties oldValues = oldCfg.getSection(section);
            Properties rules = convertRules.getSection(section);
            for (String key : oldValues.stringPropertyNames()) {
                String newKey = (rules == null) ? null : rules.getProperty(key);
                if (newKey == null) {
                    newKey = key;
                } else if (newKey.trim().length() == 0) {
                    continue;
                }
                newCfg.setProperty(section, newKey.trim(), oldValues.getProperty(key));
            }
        }
    }
}
