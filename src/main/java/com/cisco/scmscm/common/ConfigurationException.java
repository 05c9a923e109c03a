/*
 * IOException subtype for configuration errors, carrying only a message.
 */
package com.cisco.scmscm.common;

import java.io.IOException;

public class ConfigurationException extends IOException {
    public ConfigurationException(String msg) {
        super(msg);
    }
}
