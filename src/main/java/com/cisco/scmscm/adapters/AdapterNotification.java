package com.cisco.scmscm.adapters;

import java.io.Serializable;

/**
 * A notification an adapter sends to the manager: an event type code (CMEventType) and a
 * message.
 */
public class AdapterNotification implements Serializable {
	private int type;
	private String message;

	public AdapterNotification(int type, String message) {
		this.type = type;
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public String toString() {
		return message;
	}
}
