package com.cisco.nm.decap.nfc.config;

/**
 * Thrown when the NetFlow configuration is invalid or cannot be loaded. The cause is kept, because
 * XMLConfiguration unwraps a ConfigurationException thrown inside a reflective constructor call.
 */
public class ConfigurationException extends Exception {
	public ConfigurationException(String msg) {
		super(msg);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}

	public ConfigurationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
