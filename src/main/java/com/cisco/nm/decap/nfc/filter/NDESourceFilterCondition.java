/*
 * Matches flows by the address of the device that exported their flow set. Configured host names
 * become point ranges at construction. Each evaluation stores the device address in one reused
 * field, which the base class then looks up among those ranges.
 */
package com.cisco.nm.decap.nfc.filter;

import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.InetAddressField;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.LiteInetAddress;

import java.net.UnknownHostException;

public class NDESourceFilterCondition extends FilterConditionBase {
	protected final InetAddressField fieldValue_;

	/**
	 * Constructor for a single, non-ranged source target address
	 */
	public NDESourceFilterCondition(String op, String source) throws ConfigurationException {
		// Even a single source goes through the range form, so every operator uses the range
		// branch of evaluate.
		this(op, new String[]{source});
	}

	/**
	 * Constructor for a list of source target addresses, each a single value.
	 */
	public NDESourceFilterCondition(String op, String[] sources) throws ConfigurationException {
		super(op, hostNamesToRanges(sources));
		fieldValue_ = new InetAddressField();
	}
	
	/**
	 * A name that getByName cannot resolve raises UnknownHostException, which is rewrapped so the
	 * whole list fails as a configuration error.
	 */
	private static Range[] hostNamesToRanges(String[] sources) throws ConfigurationException {
		try {
			Range[] r = new Range[sources.length];

			for(int i = 0; i < sources.length; i++) {
				LiteInetAddress addr = LiteInetAddress.getByName(sources[i]);
				InetAddressField addrField = new InetAddressField(addr);
				r[i] = new Range(addrField);
			}
			
			return r;
		} catch(UnknownHostException ex) {
			throw new ConfigurationException(ex);
		}
	}
	
	protected AggField getValueFromFlow(Interpreter.DataFlow flow) {
		LiteInetAddress ndeSourceAddr = LiteInetAddress.getByInetAddress(flow.flowSet().getDeviceAddress());
		fieldValue_.setValue(ndeSourceAddr);
		
		return fieldValue_;
	}	
}
