package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

/**
 * Base class for builders that turn flow timestamps, read as 32-bit sysUptime milliseconds, into
 * times. A name child is required.
 */
public abstract class TimeValueBuilder implements ValueBuilder {

	protected final String name_;
	protected final String id_;
	private final String usage_;
	
	public TimeValueBuilder(Node top, Configuration config) throws ConfigurationException {
		id_ = top.getAttributes().getNamedItem("id").getNodeValue();
		name_ = XMLUtil.getChildText(top, "name");
		if (name_ == null) {
			throw new ConfigurationException("name not defined");
		}
		Node usageNode = top.getAttributes().getNamedItem("usage");
		usage_ = usageNode == null ? null : usageNode.getNodeValue();
	}

	public final String getName() {
		return name_;
	}
    
    public final String getId() {
        return id_;
    }
    
	public int getType() {
		return 4;
	}

	public final String getUsage() {
		return usage_;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("id=");
		buf.append(getId());
		buf.append(", name=");
		buf.append(getName());
		buf.append(", class=");
		buf.append(Utils.unqualifiedClassName(this));
		return buf.toString();
	}

	/**
	*
	* @param fieldId field id for timestamp
	* @param fieldEnterpriseNum enterprise number for fieldId
	* @param flow the data in flow from which the field value is to be extracted
	* @return the flow's time value converted to UTC time in seconds
   * @throws Interpreter.FieldNotFoundException if field not found
   */
	public static final long relativeTimeInFlowAsUTCTimeSecs(int fieldId, int fieldEnterpriseNum, Interpreter.DataFlow flow)
		throws Interpreter.FieldNotFoundException {
		/*
		  The arithmetic to get absolute time when the flow started/ended/etc involves subtracting unsigned value
		  from an unsigned value. The value subtracted maybe bigger than the value being subtracted. In such cases, the
		  *unsigned* difference , d, of flowTimeMillis from currentTimeMillis can be computed by the equivalent difference
		  (-d) by reversing the order, and then applying the negation. The code below computes this as shown.
		*/
		long timeInFlowMillis = flow.getLongValue(fieldId, fieldEnterpriseNum);
		long currentSysUptimeMillis = flow.flowSet().packetHeader().sysUptimeMillis();
		
		long howLongAgoMillis = timeDifferenceMillis(timeInFlowMillis, currentSysUptimeMillis);
		// A forward difference of 2^31 ms or more means the flow time lies after the header
		// uptime, so the reverse difference is used and negated. For example, with flow time 1000
		// and uptime 500, the forward difference is 4294966796, so howLongAgo becomes -500.
		if (howLongAgoMillis >= 0x80000000L) {
			howLongAgoMillis = - timeDifferenceMillis(currentSysUptimeMillis, timeInFlowMillis);
		}
		long timeInFlowAsUTCTime = 
			(flow.flowSet().packetHeader().timestampUTCSecs() - howLongAgoMillis/1000);
		return timeInFlowAsUTCTime;
	}
	
	/**
	 * Milliseconds from the start field to the end field, with the same 32-bit wraparound.
	 */
	public final static long timeDifferenceMillis(int startTimeFieldId, int startTimeFieldEnterpriseNum,
			int endTimeFieldId, int endTimeFieldEnterpriseNum, Interpreter.DataFlow flow) 
		throws Interpreter.FieldNotFoundException {
		long starttime = flow.getLongValue(startTimeFieldId, startTimeFieldEnterpriseNum);
		long endtime   = flow.getLongValue(endTimeFieldId, endTimeFieldEnterpriseNum);
		long diff = timeDifferenceMillis(starttime, endtime);
		return diff;
	}
	
    /**
     * Difference between two unsigned 32-bit millisecond values, allowing for wraparound.
     */
    private final static long timeDifferenceMillis(long firstTimeMillis, long lastTimeMillis) {
        // Both values must fit in unsigned 32 bits; negative or larger inputs throw
        // IllegalArgumentException.
        if ((firstTimeMillis & 0xFFFFFFFF00000000L) != 0 ||
        		(lastTimeMillis & 0xFFFFFFFF00000000L) != 0) {
            throw new IllegalArgumentException();
        }
        long diff;
        if (lastTimeMillis >= firstTimeMillis) {
        		diff = lastTimeMillis - firstTimeMillis;
        } else {
        		// Counter wraparound, for example first 4294967280 and last 16 give 16 + 16 = 32
        		// ms.
        		diff = lastTimeMillis + (0x100000000L - firstTimeMillis);
        }
        return diff;
    }
	
}
