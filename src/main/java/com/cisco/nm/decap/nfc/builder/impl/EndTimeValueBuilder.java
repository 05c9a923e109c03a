/*
 * Tracks the latest end time across aggregated flows. The constructor resolves the configured
 * end-time-field to an id and enterprise number, and getValue converts that field to UTC seconds
 * through the inherited relativeTimeInFlowAsUTCTimeSecs helper and keeps the maximum in an
 * IntegerField.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.IntegerField;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

/**
 * A value builder that keeps the latest end time seen in the flows. The
 * end time is read from the <i>end-time-field</i> as a relative time and
 * converted to UTC seconds.
 */
public class EndTimeValueBuilder extends TimeValueBuilder
{
	public EndTimeValueBuilder(Node top, Configuration config)
			throws ConfigurationException
	{
		super(top, config);

		endTimeFieldName_ = XMLUtil.getChildText(top, END_TIME_FIELD_PROPERTY);

		// The end-time-field child is required; there is no default field.
		if (endTimeFieldName_ == null) {
			throw new ConfigurationException(END_TIME_FIELD_PROPERTY +
												" not defined");
		}

		FieldInfo fieldInfo =
			FieldInfoMap.instance().get(endTimeFieldName_);

		if (fieldInfo == null) {
			throw new ConfigurationException("no field info for " +
					endTimeFieldName_);
		}

		endTimeFieldId_ = fieldInfo.getId();
		endTimeFieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();
	}

	@Override
	public final AggField holderValue()
	{
		// Starting at 0 means the first flow with a positive end time always replaces the initial
		// value.
		IntegerField field = new IntegerField(0);
		return field;
	}

	@Override
	public final AggField getValue(Interpreter.DataFlow flow, AggField currentValue)
		throws Interpreter.FieldNotFoundException
	{
		long endTimeInFlow;

		endTimeInFlow = relativeTimeInFlowAsUTCTimeSecs(endTimeFieldId_,
			endTimeFieldEnterpriseNum_, flow);

		IntegerField field = (IntegerField) currentValue;
		// Keeps the maximum: a holder at 1000 becomes 1200 for a flow ending at 1200, and stays at
		// 1200 when a later flow ends at 900.
		if (endTimeInFlow > field.getValue()) {
			/*
			 * get the latest end time
			 */
			field.setValue(endTimeInFlow);
		}

		return currentValue;
	}

	private final int endTimeFieldId_;

	private final int endTimeFieldEnterpriseNum_;

	private final String endTimeFieldName_;

	private static final String END_TIME_FIELD_PROPERTY = "end-time-field";
}
