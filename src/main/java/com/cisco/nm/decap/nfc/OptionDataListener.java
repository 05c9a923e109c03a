package com.cisco.nm.decap.nfc;

/**
 * Receives the option data flows of a packet.
 */
public interface OptionDataListener {

	/**
	 * flowiter is shared with other listeners and reset before each call, so it should not be kept
	 * after returning.
	 */
	public void onOptionData(Packet packet, Interpreter.OptionDataFlowIterator flowiter) throws Interpreter.NDEFormatException;

}
