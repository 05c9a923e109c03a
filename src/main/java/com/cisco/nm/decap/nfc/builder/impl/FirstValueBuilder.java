package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.builder.Builder;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

/**
 * A value builder which simply sets its value to the first value set
 * for its contained builder.
 */
public class FirstValueBuilder implements ValueBuilder
{
	/**
	 * The id is looked up in the value builders first, then in the key builders. An id present in
	 * both resolves to the value builder. The builder must be defined earlier in the
	 * configuration.
	 */
	public FirstValueBuilder(Node top, Configuration config)
		throws ConfigurationException
	{
		id_ = top.getAttributes().getNamedItem("id").getNodeValue();

		Node usageNode = top.getAttributes().getNamedItem("usage");
		usage_ = (usageNode == null) ? null : usageNode.getNodeValue();

		// the name for the result field
		name_ = XMLUtil.getChildText(top, "name");

		// the name of the contained builder
		String builderId = XMLUtil.getChildText(top, "builder");
		Builder builder = (Builder) config.getValueBuilderMap().get(builderId);
		if (builder == null) {
			builder = (Builder) config.getKeyBuilderMap().get(builderId);
		}

		// check that it exists
		if (builder == null) {
			throw new ConfigurationException("builder not found: " + builderId);
		}

		builder_ = builder;
	}

	public String getName()
	{
		return name_;
	}

	public String getId()
	{
		return id_;
	}

	/**
	 * The type and the holder both come from the contained builder, so its getValue can fill this
	 * holder directly.
	 */
	public int getType()
	{
		return builder_.getType();
	}

	public String getUsage()
	{
		return usage_;
	}

	public AggField holderValue()
	{
		return builder_.holderValue();
	}

	/**
	 * The first flow that leaves the holder set fixes the value. Flows that leave it unset keep
	 * the slot open for later flows.
	 */
	public AggField getValue(Interpreter.DataFlow flow, AggField holder)
		throws Interpreter.FieldNotFoundException
	{
		// do not let this builder change the value once it has been set
		if (!holder.isSet()) {
			builder_.getValue(flow, holder);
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

	protected final Builder builder_;
}
