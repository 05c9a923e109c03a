/*
 * Computes a per-second or per-minute rate from the aggregated total of another integer value
 * builder. During aggregation getValue passes the holder through unchanged. After aggregation,
 * finalValue reads the quantity from the buffer entry and divides it by the aggregation period.
 * The constructor checks that the quantity builder exists and yields integers, and it derives the
 * default name and the usage string from the unit.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.Aggregator;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggBufferEntry;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.IntegerField;
import com.cisco.nm.decap.nfc.builder.PostAggregationBuilder;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.logging.NFCLogger;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

public class RateValueBuilder implements ValueBuilder, PostAggregationBuilder {
	private final String id_;
	private final String name_;
	private final String quantityId_;
	/**
	 * This one-element array is filled in the constructor with the quantity builder id, which
	 * declares that the quantity must be aggregated alongside this value.
	 */
	private final String[] requiredValues_ = { null };
	private final int timeUnit_;
	private final String usage_;

	private static final int SECONDS = 1;
	private static final int MINUTES = 2;

	private final NFCLogger logger_ = (NFCLogger) NFCLogger.getLogger(getClass());
	private final boolean isDebugEnabled_ = logger_.isDebugEnabled();

	public RateValueBuilder(Node top, Configuration config) throws ConfigurationException {
		id_ = top.getAttributes().getNamedItem("id").getNodeValue();

		quantityId_ = XMLUtil.getChildText(top, "quantity-value-builder");
		if (quantityId_ == null) {
			throw new ConfigurationException("quantity-value-builder not specified: " + id_);
		}

		// The quantity builder must already be registered in the configuration's value builder map
		// when this builder is constructed.
		ValueBuilder quantityValue = (ValueBuilder) config.getValueBuilderMap().get(quantityId_);
		if (quantityValue == null) {
			throw new ConfigurationException("unknown value builder: " + quantityId_);
		}

		if (quantityValue.getType() != IntegerField.type()) {
			throw new ConfigurationException("not an integer value builder: " + quantityId_);
		}

		requiredValues_[0] = quantityId_;

		String timeUnitStr = XMLUtil.getChildText(top, "unit");
		if (timeUnitStr == null) {
			throw new ConfigurationException("unit not specified: " + id_);
		}
		if (timeUnitStr.equals("seconds")) {
			timeUnit_ = SECONDS;
		} else if (timeUnitStr.equals("minutes")) {
			timeUnit_ = MINUTES;
		} else {
			throw new ConfigurationException("invalid unit: " + timeUnitStr);
		}

		// Without an explicit name, the name is derived from the unit; for example, a quantity
		// named "bytes" with unit minutes becomes "bytes-per-minute".
		String name = XMLUtil.getChildText(top, "name");
		if (name != null) {
			name_ = name;
		} else {
			switch (timeUnit_) {
			case SECONDS:
				name_ = quantityValue.getName() + "-per-second";
				break;
			case MINUTES:
				name_ = quantityValue.getName() + "-per-minute";
				break;
			default:
				name_ = null;
				break;
			}
		}

		switch (timeUnit_) {
		case SECONDS:
			usage_ = "rate-per-second";
			break;
		case MINUTES:
			usage_ = "rate-per-minute";
			break;
		default:
			usage_ = null;
			break;
		}
	}

	/**
	 * Returning null means no key dependencies.
	 */
	public String[] getRequiredKeys() {
		return null;
	}

	public String[] getRequiredValues() {
		return requiredValues_;
	}

	public final AggField holderValue() {
		return new IntegerField(0);
	}

	public final AggField getValue(Interpreter.DataFlow flow, AggField currentValue) {
		// the rate is computed after aggregation in finalValue
		return currentValue;
	}

	public AggField finalValue(AggField currentValue, AggBufferEntry aggBufEntry, Aggregator agg) {
		// The quantity is fetched from the same buffer entry by the builder id that was recorded
		// in requiredValues_.
		AggField quantityField = aggBufEntry.getValue(quantityId_);
		if (quantityField == null) {
			if (isDebugEnabled_) {
				Object[] logargs = { quantityId_, id_, agg.getAggregationScheme().getId(), agg.getName() };
				logger_.debug("ratevalue.quantitynotfound", logargs);
			}
			currentValue.unset();
		} else {
			// The aggregation period is treated as milliseconds and divided down with integer
			// arithmetic; for example, 300000 gives 300 seconds, which becomes 5 for the minutes
			// unit.
			long aggPeriod = agg.getAggregationPeriod() / 1000;
			if (timeUnit_ == MINUTES) {
				aggPeriod /= 60;
			}
			// A period shorter than one unit, for example 30000 ms with minutes, truncates to 0,
			// so it is clamped to 1 to avoid dividing by zero, and the rate then equals the total.
			if (aggPeriod == 0) {
				aggPeriod = 1;
			}
			// The division truncates; for example, 1000 over 300 seconds gives 3 per second, and
			// over 5 minutes gives 200 per minute.
			long rate = ((IntegerField) quantityField).getValue() / aggPeriod;
			((IntegerField) currentValue).setValue(rate);
		}

		return currentValue;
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
