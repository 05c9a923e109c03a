/*
 * Copies a floating-point flow field into a FloatField holder. The constructor resolves the field
 * name to an id and enterprise number and defaults the result name to the field name; getValue
 * then reads that field from each flow and stores it in the holder.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.FloatField;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

/**
 * A value builder which takes the flow value of a floating point field value.
 */
public class FloatValueBuilder implements ValueBuilder
{
	public FloatValueBuilder(Node top, Configuration config)
		throws ConfigurationException
	{
		id_ = top.getAttributes().getNamedItem("id").getNodeValue();

		Node usageNode = top.getAttributes().getNamedItem("usage");
		usage_ = (usageNode == null) ? null : usageNode.getNodeValue();

		// get the flow field
		String fieldName = XMLUtil.getChildText(top, "field");
		// Checked before the lookup so that a missing field element gives a clear configuration
		// error.
		if (fieldName == null) {
			throw new ConfigurationException("field not defined");
		}

		FieldInfo fieldInfo = FieldInfoMap.instance().get(fieldName);
		if (fieldInfo == null) {
			throw new ConfigurationException("no field info for " + fieldName);
		}

		fieldId_ = fieldInfo.getId();
		fieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();

		// the name for the result field
		String name = XMLUtil.getChildText(top, "name");

		// The result name is optional; without a name element the flow field name is reused.
		if (name != null) {
			name_ = name;
		} else {
			name_ = fieldName;
		}
	}

	public final String getName()
	{
		return name_;
	}

	public final String getId()
	{
		return id_;
	}

	public int getType()
	{
		return 6;
	}

	public final String getUsage()
	{
		return usage_;
	}

	public AggField holderValue()
	{
		return new FloatField();
	}

	public AggField getValue(Interpreter.DataFlow flow, AggField holder)
			throws Interpreter.FieldNotFoundException
	{
		FloatField value = (FloatField) holder;

		// Unlike the directional sum builder, no result holder is passed, so no ok flag is checked
		// after this lookup.
		float valueInFlow = flow.getFloatValue(fieldId_, fieldEnterpriseNum_,
				false, null);

		// Each call overwrites the holder, so after several flows are aggregated it holds the
		// value from the last one, not a sum or a maximum.
		value.setValue(valueInFlow);
		return holder;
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

	protected final String name_;

	protected final String id_;

	protected final String usage_;

	protected final int fieldId_;

	protected final int fieldEnterpriseNum_;
}
