/*
 * Builds a running sum of one configured flow field. The constructor resolves the field once from
 * the XML node and FieldInfoMap. A caller takes the zero IntegerField from holderValue and passes
 * it back into getValue for each flow, which adds that flow's value in place and returns the same
 * object.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.IntegerField;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

public class SumValueBuilder implements ValueBuilder {

	private final String id_;
	private final String name_;
	private final int fieldId_;
	protected final int fieldEnterpriseNum_;
	private final String usage_;
	protected final boolean isNullAllowed_;
	
	/**
	 * One holder is reused by every getValue call; getLongValue fills it, and its ok flag decides
	 * whether the flow's value is added.
	 */
	protected final Interpreter.ResultHolder result_ = new Interpreter.ResultHolder();
	
	public SumValueBuilder(Node top, Configuration config) throws ConfigurationException {
		id_ = top.getAttributes().getNamedItem("id").getNodeValue();
		
		String name = XMLUtil.getChildText(top, "name");
		String fieldName = XMLUtil.getChildText(top, "field");
		if (fieldName == null) {
			throw new ConfigurationException("field not defined");
		}
		if (name != null) {
			name_ = name;
		} else {
			name_ = fieldName;
		}
		
		FieldInfo fieldInfo = FieldInfoMap.instance().get(fieldName);
		if (fieldInfo == null) {
			throw new ConfigurationException("no field info for " + fieldName);
		}
		fieldId_ = fieldInfo.getId();
		fieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();
		Node usageNode = top.getAttributes().getNamedItem("usage");
		usage_ = usageNode == null ? null : usageNode.getNodeValue();
		
		String isNullAllowedStr = top.getAttributes().getNamedItem("is-null-allowed").getNodeValue();
		// Only the exact text "true" enables nulls; any other value, such as "TRUE", leaves it
		// false.
		isNullAllowed_ = isNullAllowedStr.equals("true") ? true : false;

	}

	public final AggField holderValue() {
			return new IntegerField(0L);
	}

	public final AggField getValue(Interpreter.DataFlow flow, AggField currentValue)
			throws Interpreter.FieldNotFoundException {
		// The holder must be the IntegerField from holderValue, or the cast fails.
		IntegerField valObj = (IntegerField) currentValue;
		long valueInFlow = flow.getLongValue(fieldId_, fieldEnterpriseNum_, isNullAllowed_, result_);
		// When not ok, the running total is returned unchanged.
		if(result_.ok) {
			long accumulatedValue = valObj.getValue() + valueInFlow;
			// A negative total is clamped to zero: 5 plus -8 gives 0, and a sum that overflows
			// Long.MAX_VALUE wraps negative and also becomes 0.
			if (accumulatedValue < 0) {
				accumulatedValue = 0;
			}
			valObj.setValue(accumulatedValue);
		} 
		return valObj;
	}
	
	public final String getName() {
		return name_;
	}
	
    public final String getId() {
        return id_;
    }
    
	public final int getType() {
		return IntegerField.type();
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
}
