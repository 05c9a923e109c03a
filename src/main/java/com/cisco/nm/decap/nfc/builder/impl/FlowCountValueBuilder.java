/*
 * Counts the flows aggregated into a record. The holder starts at zero and getValue adds one per
 * call without reading the flow, so the count equals the number of getValue calls made on that
 * holder.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.IntegerField;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

/**
 * Builder that returns the number of flows that were aggregated.
 */
public class FlowCountValueBuilder implements ValueBuilder
{
	public FlowCountValueBuilder(Node top, Configuration config)
			throws ConfigurationException
	{
		id_ = top.getAttributes().getNamedItem("id").getNodeValue();
		String propertyName = "name";
		String property = XMLUtil.getChildText(top, propertyName);

		// A name is required here because there is no flow field to fall back on, unlike the
		// field-based builders.
		if (property == null) {
			throw new ConfigurationException(propertyName + " not defined");
		}

		name_ = property;

		Node usageNode = top.getAttributes().getNamedItem("usage");
		usage_ = (usageNode == null) ? null : usageNode.getNodeValue();
	}

	public final AggField holderValue()
	{
		// The zero start value is what makes the increment in getValue yield a count of flows.
		return new IntegerField(0);
	}

	public final AggField getValue(Interpreter.DataFlow flow, AggField currentValue)
	{
		IntegerField v = (IntegerField) currentValue;
		long flowCount = v.getValue();
		// Example: a holder created by holderValue reads 0, and after three flows have been passed
		// through getValue it reads 3.
		flowCount++;
		v.setValue(flowCount);
		return v;
	}

	public final String getName()
	{
		return name_;
	}

	public final String getId()
	{
		return id_;
	}

	public final int getType()
	{
		return IntegerField.type();
	}

	public final String getUsage()
	{
		return usage_;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("id=");
		buf.append(getId());
		buf.append(", name=");
		buf.append(getName());
		buf.append(", class=");
		buf.append(Utils.unqualifiedClassName(this));
		return buf.toString();
	}

	private final String id_;

	private final String name_;

	private final String usage_;
}
