/*
 * Accumulates a per-direction sum of one integer flow field into an IntegerField holder that
 * starts at zero. The constructor resolves the summed field and the DIRECTION field to id and
 * enterprise-number pairs once, so getValue only performs lookups on the flow. Each getValue call
 * reads the flow's direction, treats a failed direction lookup as ingress, and adds the field only
 * when that direction matches the configured is-egress setting. The result_ holder is shared by
 * both lookups within a call and reused across calls.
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

/**
 * A {@link ValueBuilder value builder} that computes the sum of a field over
 * the ingress or egress traffic only.<p>
 *
 * <ul>
 *   <li>The builder assumes that any flow without a direction value has a
 *     direction of INGRESS.
 * </ul>
 */

public class DirectionalSumValueBuilder implements ValueBuilder
{
	public DirectionalSumValueBuilder(Node top, Configuration config)
					throws ConfigurationException
	{
		id_ = top.getAttributes().getNamedItem("id").getNodeValue();
		String name = XMLUtil.getChildText(top, "name");
		String fieldName = XMLUtil.getChildText(top, "field");

		// The field is mandatory because it also supplies the default result name and the
		// FieldInfo lookup below.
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
		String isNullAllowedStr = top.getAttributes()
						.getNamedItem("is-null-allowed").getNodeValue();
		// Only the exact string "true" enables null values; any other value, including "TRUE",
		// gives false, and the attribute must be present because its node is dereferenced
		// directly.
		isNullAllowed_ = isNullAllowedStr.equals("true") ? true : false;
		String isEgressStr = top.getAttributes()
						.getNamedItem("is-egress").getNodeValue();
		// Parsed the same way as is-null-allowed: only "true" makes this an egress sum, anything
		// else selects ingress.
		isEgress = isEgressStr.equals("true") ? true : false;

		/*
		 * set field info for direction field
		 */
		fieldInfo = FieldInfoMap.instance().get("DIRECTION");
		directionFieldId = fieldInfo.getId();
		directionFieldEnterpriseNum = fieldInfo.getEnterpriseNum();

	}


	public final AggField holderValue()
	{
		return new IntegerField(0);
	}

	public final AggField getValue(Interpreter.DataFlow flow, AggField currentValue)
					throws Interpreter.FieldNotFoundException
	{
		IntegerField valObj = (IntegerField) currentValue;
		long directionValue = flow.getLongValue(directionFieldId,
						directionFieldEnterpriseNum, true, result_);

		// A flow with no readable direction is counted as ingress, so an ingress builder includes
		// it and an egress builder skips it.
		if (!result_.ok) {
			directionValue = INGRESS_VALUE;
		}

		/*
		 * This accounting is done if direction is ingress and this is an
		 * "ingress-sum" ValueBuilder, or if direction is egress and this is
		 * an "egress-sum" ValueBuilder.
		 * All other combinations are ignored.
		 */
		if (((directionValue == EGRESS_VALUE) && isEgress) ||
			((directionValue == INGRESS_VALUE) && !isEgress))
		{
			long valueInFlow = flow.getLongValue(fieldId_, fieldEnterpriseNum_,
							isNullAllowed_, result_);
			// When the field lookup is not ok the running sum is left unchanged rather than reset.
			if (result_.ok) {
				long accumulatedValue = valObj.getValue() + valueInFlow;
				// Sums are clamped at zero: a holder at 10 with a flow value of -15 gives -5,
				// which is stored as 0, and a sum that wraps past Long.MAX_VALUE also turns
				// negative and is stored as 0.
				if (accumulatedValue < 0) {
					accumulatedValue = 0;
				}
				valObj.setValue(accumulatedValue);
			}
		}

		return valObj;
	}


	public final String getName()         { return name_; }

	public final String getId()           { return id_;   }

	public final int getType()            { return IntegerField.type(); }

	public final String getUsage()        { return usage_; }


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

	/*
	 * == Instance Data =======================================
	 */
	private final String id_;

	private final String name_;

	private final int fieldId_;

	protected final int fieldEnterpriseNum_;

	private final String usage_;

	protected final boolean isNullAllowed_;

	protected final Interpreter.ResultHolder result_ = new Interpreter.ResultHolder();

	protected final boolean isEgress;

	private int directionFieldId;
	private int directionFieldEnterpriseNum;

	private static final long INGRESS_VALUE = 0;
	private static final long EGRESS_VALUE = 1;
}
