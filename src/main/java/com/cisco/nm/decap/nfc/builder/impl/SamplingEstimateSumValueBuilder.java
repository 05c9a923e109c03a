/*
 * Accumulates an estimated total of an integer flow field. Each flow's value is multiplied by a
 * sampling interval when a configured key builder yields one. The constructor resolves the field
 * name to its id and enterprise number through FieldInfoMap, and it resolves the sampling key
 * through the configuration's key builder map. getValue adds each estimate to the running holder
 * and clamps negative totals to zero. result_ and samplingIntervalHolder_ are instance state
 * reused on every call.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.IntegerField;
import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.logging.NFCLogger;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sums a flow field, scaled by the sampling interval when one is known.
 */
public class SamplingEstimateSumValueBuilder implements ValueBuilder {
	private final String id_;
	private final String name_;
	private final int fieldId_;
	private final int fieldEnterpriseNum_;
	private final KeyBuilder samplingIntervalKey_;
	private IntegerField samplingIntervalHolder_ = null;
	private final String usage_;
	private final boolean isNullAllowed_;

	private final Interpreter.ResultHolder result_ = new Interpreter.ResultHolder();

	private final NFCLogger logger_ = (NFCLogger) NFCLogger.getLogger(getClass());
	private final boolean isDebugEnabled_ = logger_.isDebugEnabled();

	public SamplingEstimateSumValueBuilder(Node top, Configuration config) throws ConfigurationException {
		id_ = ((Element) top).getAttribute("id");

		// the subscribed field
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

		name_ = XMLUtil.getChildText(top, "name");
		if (name_ == null || name_.trim().length() == 0) {
			throw new ConfigurationException("name empty or not defined");
		}

		String samplingInfoKeyID = XMLUtil.getChildText(top, "sampling-interval-key");
		// The sampling-interval-key must name a key builder that is already registered in the
		// configuration.
		samplingIntervalKey_ = (KeyBuilder) config.getKeyBuilderMap().get(samplingInfoKeyID);
		if (samplingIntervalKey_ == null) {
			throw new ConfigurationException("sampling-interval-key not found: " + samplingInfoKeyID);
		}

		Node usageNode = top.getAttributes().getNamedItem("usage");
		// The usage attribute is optional and stays null when absent.
		usage_ = (usageNode == null ? null : usageNode.getNodeValue());

		String isNullAllowedStr = ((Element) top).getAttribute("is-null-allowed");
		// Only the exact string "true" enables nulls; an absent attribute or any other value gives
		// false.
		isNullAllowed_ = isNullAllowedStr.equals("true");
	}

	public final AggField holderValue() {
		return new IntegerField(0);
	}

	public final AggField getValue(Interpreter.DataFlow flow, AggField currentValue) throws Interpreter.FieldNotFoundException {
		IntegerField accumulatedValueHolder = (IntegerField) currentValue;

		// the subscribed value in the flow
		long valueInFlow = flow.getLongValue(fieldId_, fieldEnterpriseNum_, isNullAllowed_, result_);
		// When the field read does not succeed, the running total is left unchanged.
		if (result_.ok) {
			// now get the sampling interval
			long estimate;
			// The interval holder is created lazily from the key builder's own holder and then
			// reused; the cast assumes that key yields an IntegerField.
			if (samplingIntervalHolder_ == null) {
				samplingIntervalHolder_ = (IntegerField) samplingIntervalKey_.holderValue();
			}
			samplingIntervalKey_.getValue(flow, samplingIntervalHolder_);
			if (samplingIntervalHolder_.isSet()) {
				long interval = samplingIntervalHolder_.getValue();
				// For example, a flow value of 100 with a sampling interval of 10 adds 1000 to the
				// total.
				estimate = (valueInFlow * interval);
				if (isDebugEnabled_) {
					logger_.debug("debug", "name=" + name_ + ", valueInFlow=" + valueInFlow + ", interval=" + interval);
				}
			} else {
				// With no interval available, the raw value is counted as is.
				estimate = valueInFlow;
				if (isDebugEnabled_) {
					logger_.debug("debug", "name=" + name_ + ", valueInFlow=" + valueInFlow + ", interval not found");
				}
			}

			// accumulate estimate
			long accumulatedValue = accumulatedValueHolder.getValue() + estimate;
			// a negative total is reset to 0
			if (accumulatedValue < 0) {
				accumulatedValue = 0L;
			}
			if (isDebugEnabled_) {
				logger_.debug("debug", "name=" + name_ + ", previous total=" + accumulatedValueHolder.getValue() + ", new total=" + accumulatedValue);
			}
			accumulatedValueHolder.setValue(accumulatedValue);
		}

		// The same holder is returned whether or not it changed.
		return accumulatedValueHolder;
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
