/*
 * Tracks the earliest start time across aggregated flows. It reads a configured start-time field,
 * converts it to UTC seconds with TimeValueBuilder's static helper, and keeps the minimum in an
 * integer holder. The constructor lets the superclass parse the shared settings, then resolves the
 * field name to its id and enterprise number through FieldInfoMap.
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

public class StartTimeValueBuilder extends TimeValueBuilder {
	private final int startTimeFieldId_;
	private final int startTimeFieldEnterpriseNum_;
	private final String startTimeFieldName_;
	

	public StartTimeValueBuilder(Node top, Configuration config) throws ConfigurationException {
		super(top, config);
		
		startTimeFieldName_ = XMLUtil.getChildText(top, "start-time-field");
		if (startTimeFieldName_ == null) {
			throw new ConfigurationException("start-time-field not defined");
		}
		
		FieldInfo fieldInfo = FieldInfoMap.instance().get(startTimeFieldName_);
		if (fieldInfo == null) {
			throw new ConfigurationException("no field info for " + startTimeFieldName_);
		}
		
		startTimeFieldId_ = fieldInfo.getId();
		startTimeFieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();
	}
	

	
	public final AggField holderValue() {
		IntegerField field = new IntegerField(0);
		return field;
	}
	
	
	public final AggField getValue(Interpreter.DataFlow flow, AggField currentValue) throws Interpreter.FieldNotFoundException {
		// A FieldNotFoundException from the read is propagated to the caller unchanged.
		long startTimeInFlow = TimeValueBuilder.relativeTimeInFlowAsUTCTimeSecs(startTimeFieldId_, startTimeFieldEnterpriseNum_, flow);
		// For example, a holder at 0 takes 1000, then a flow at 900 lowers it to 900, while a
		// later 1200 leaves it unchanged.
		IntegerField field = (IntegerField)currentValue;
		// keep the earliest start time; 0 means none yet
		if (field.getValue() == 0 || startTimeInFlow < field.getValue()) {
			field.setValue(startTimeInFlow);
		}
		return currentValue;
	}	
}
