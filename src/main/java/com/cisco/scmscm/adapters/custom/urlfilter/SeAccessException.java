/*
 * A checked exception for failed SE access; the constructor that takes only a Throwable keeps the
 * cause's message but does not record the cause itself.
 */
package com.cisco.scmscm.adapters.custom.urlfilter;

public class SeAccessException extends Exception {

	public SeAccessException() {
	}

	public SeAccessException(String message) {
		super(message);
	}

	public SeAccessException(String message, Throwable t) {
		super(message, t);
	}

	public SeAccessException(Throwable cause) {
		super(cause.getMessage());
	}

}
