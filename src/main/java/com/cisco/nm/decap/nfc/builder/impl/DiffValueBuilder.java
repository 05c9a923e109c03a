package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.Aggregator;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggBufferEntry;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.IntegerField;
import com.cisco.nm.decap.nfc.builder.Builder;
import com.cisco.nm.decap.nfc.builder.PostAggregationBuilder;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

/**
 * A value builder which computes the difference of two aggregation fields
 * to create a new field. The new field will take on the value of
 * (agg-field-1 - agg-field-2). There will be no field whenever
 * agg-field-1 or agg-field-2 does not have a value.
 */
public class DiffValueBuilder implements PostAggregationBuilder, ValueBuilder
{
	/**
	 * Both operand builders are looked up among the value builders only, so they must be defined
	 * earlier in the configuration. Each must hold an IntegerField, or a ConfigurationException is
	 * thrown. A missing "id" attribute fails with a NullPointerException, because getNamedItem
	 * returns null.
	 */
	public DiffValueBuilder(Node top, Configuration config)
			throws ConfigurationException
	{
		id_ = top.getAttributes().getNamedItem("id").getNodeValue();

		Node usageNode = top.getAttributes().getNamedItem("usage");
		usage_ = (usageNode == null) ? null : usageNode.getNodeValue();

		// the name for the result field
		name_ = XMLUtil.getChildText(top, "name");

		// the name of the first builder (minuend)
		String builderId = XMLUtil.getChildText(top, "builder-1");
		Builder builder = (Builder) config.getValueBuilderMap().get(builderId);

		// check that it exists
		if (builder == null) {
			throw new ConfigurationException("builder-1 not found: " + builderId);
		}

		// check that it is of the right type
		if (!(builder.holderValue() instanceof IntegerField)) {
			throw new ConfigurationException("incompatible builder-1 type");
		}
		builder1Id_ = builderId;

		// the name of the second builder (subtrahend)
		builderId = XMLUtil.getChildText(top, "builder-2");
		builder = (Builder) config.getValueBuilderMap().get(builderId);

		// check that it exists
		if (builder == null) {
			throw new ConfigurationException("builder-2 not found: " + builderId);
		}

		// check that it is of the right type
		if (!(builder.holderValue() instanceof IntegerField)) {
			throw new ConfigurationException("incompatible builder-2 type");
		}
		builder2Id_ = builderId;

		// These are the two operand ids that finalValue reads back from the buffer entry.
		requiredValues_ = new String[] { builder1Id_, builder2Id_ };
	}

	public String getName()
	{
		return name_;
	}

	public String getId()
	{
		return id_;
	}

	public int getType()
	{
		return 1;
	}

	public String getUsage()
	{
		return usage_;
	}

	public AggField holderValue()
	{
		return new IntegerField();
	}

	public String[] getRequiredKeys()
	{
		return requiredKeys_;
	}

	public String[] getRequiredValues()
	{
		return requiredValues_;
	}

	/**
	 * Runs after aggregation, on the entry's stored totals. If either operand is absent, the
	 * result is unset rather than zero. The difference is not clamped: 1500 - 400 gives 1100, and
	 * 400 - 1500 gives -1100.
	 */
	public AggField finalValue(AggField currentValue,
		AggBufferEntry aggBufEntry, Aggregator agg)
	{
		IntegerField f1 = (IntegerField) aggBufEntry.getValue(builder1Id_);
		IntegerField f2 = (IntegerField) aggBufEntry.getValue(builder2Id_);
		if (f1 == null || f2 == null) {
			// no result field
			currentValue.unset();
		} else {
			long v1 = f1.getValue();
			long v2 = f2.getValue();
			long diff = v1 - v2;
			((IntegerField) currentValue).setValue(diff);
		}

		return currentValue;
	}

	/**
	 * Per-flow aggregation leaves the holder untouched; the value only comes from finalValue.
	 */
	public AggField getValue(Interpreter.DataFlow flow, AggField holder)
	{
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

	protected final String builder1Id_;

	protected final String builder2Id_;

	protected final String[] requiredKeys_ = new String[0];

	protected final String[] requiredValues_;
}
