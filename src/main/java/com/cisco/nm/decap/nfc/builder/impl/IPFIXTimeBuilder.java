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

/**
 * A value builder which takes the value of a time field, either absolute
 * or relative to the export time, in seconds or milliseconds.
 */
public class IPFIXTimeBuilder implements ValueBuilder
{
	/**
	 * The "time-base" and "resolution" attributes are mandatory; if either is missing, a
	 * NullPointerException is thrown. Their values are matched case-sensitively, and any other
	 * value throws a ConfigurationException.
	 */
	public IPFIXTimeBuilder(Node top, Configuration config)
		throws ConfigurationException
	{
		id_ = top.getAttributes().getNamedItem("id").getNodeValue();

		Node usageNode = top.getAttributes().getNamedItem("usage");
		usage_ = (usageNode == null) ? null : usageNode.getNodeValue();

		// get the flow field
		String fieldName = XMLUtil.getChildText(top, "field");
		if (fieldName == null) {
			throw new ConfigurationException("field not defined");
		}

		FieldInfo fieldInfo = FieldInfoMap.instance().get(fieldName);
		if (fieldInfo == null) {
			throw new ConfigurationException("no field info for " + fieldName);
		}

		fieldId_ = fieldInfo.getId();
		fieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();

		// get the name for the result field
		String name = XMLUtil.getChildText(top, "name");

		if (name != null) {
			name_ = name;
		} else {
			name_ = fieldName;
		}

		// get the timeBase and resolution

		String timeBaseStr = top.getAttributes().getNamedItem("time-base")
				.getNodeValue();

		if (timeBaseStr.equals("relative")) {
			timeBase_ = RELATIVE_TIME;
		} else if (timeBaseStr.equals("absolute")) {
			timeBase_ = ABSOLUTE_TIME;
		} else {
			throw new ConfigurationException("unrecognized time-base: "
					+ timeBaseStr);
		}

		String resolutionStr = top.getAttributes().getNamedItem("resolution")
				.getNodeValue();

		if (resolutionStr.equals("seconds")) {
			resolution_ = SECONDS_RESOLUTION;
		} else if (resolutionStr.equals("milliseconds")) {
			resolution_ = MILLISECONDS_RESOLUTION;
		} else {
			throw new ConfigurationException("unrecognized resolution: "
					+ resolutionStr);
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
		return 4;
	}

	public final String getUsage()
	{
		return usage_;
	}

	public AggField holderValue()
	{
		return new IntegerField();
	}

	public AggField getValue(Interpreter.DataFlow flow, AggField holder)
			throws Interpreter.FieldNotFoundException
	{
		IntegerField value = (IntegerField) holder;

		/*
		 * Field value in the flow is taken as is, without any
		 * conversions or overflow detection.
		 */
		long timeInFlow = flow.getLongValue(fieldId_, fieldEnterpriseNum_);

		/*
		 * use the timestamp on the packet that caused the flow to be
		 * exported as the reference.
		 */
		if (timeBase_ == RELATIVE_TIME) {
			// Relative times are taken back from the export packet's timestamp, in the configured
			// resolution. For example, with milliseconds, an export at 1,000 s becomes 1,000,000
			// ms, and a field value of 2,500 gives 997,500.
			long exportTime = flow.flowSet().packetHeader().timestampUTCSecs();
			// convert to milliseconds if needed
			if (resolution_ == MILLISECONDS_RESOLUTION) {
				// The header timestamp is in whole seconds. It is scaled so that both operands
				// share one unit, which means sub-second export precision is not available.
				exportTime *= 1000;
			}
			value.setValue(exportTime - timeInFlow);
		} else {
			// Absolute values are copied unchanged, and resolution_ is not applied to them.
			value.setValue(timeInFlow);
		}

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

	protected final int timeBase_;

	protected final int resolution_;

	/**
	 * RELATIVE_TIME and SECONDS_RESOLUTION share the value 1, so timeBase_ and resolution_ must
	 * only be compared against their own constants.
	 */
	public static final int RELATIVE_TIME = 1;

	public static final int ABSOLUTE_TIME = 2;

	public static final int SECONDS_RESOLUTION = 1;

	public static final int MILLISECONDS_RESOLUTION = 2;
}
