/*
 * Filter condition whose value is produced from each flow by a builder found by name in the
 * configuration. The string constructors first turn their target text into fields through
 * AggFieldType, then chain into the constructors that hand the targets to the base class. Each
 * evaluation asks the builder to fill one holder field in place. That holder, or its text when it
 * is a mapped value, is what the base class compares.
 */
package com.cisco.nm.decap.nfc.filter;

import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.AggFieldType;
import com.cisco.nm.decap.nfc.aggbuf.fields.MappedValueFieldBase;
import com.cisco.nm.decap.nfc.aggbuf.fields.StringField;
import com.cisco.nm.decap.nfc.builder.Builder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;

public class BuilderFilterCondition extends FilterConditionBase {

	protected final Builder builder_;
	/**
	 * Obtained once from the builder and refilled for every flow, so getValueFromFlow returns the
	 * same object each time.
	 */
	protected final AggField fieldValue_;
	/**
	 * Created only when the holder is a MappedValueFieldBase. It then carries the holder's
	 * toString text, so the comparison is made on that string.
	 */
	protected final StringField mappedValue_;
	
	/**
	 * Constructor used for single-value target fields.
	 */
	public BuilderFilterCondition(String builder, String op, AggField target) throws ConfigurationException {
		super(op, target);
		builder_ = getBuilder(builder);
		fieldValue_ = builder_.holderValue();
		mappedValue_ = (fieldValue_ instanceof MappedValueFieldBase) ? new StringField() : null;
	}

	/**
	 * Constructor used for Range target fields.
	 */
	public BuilderFilterCondition(String builder, String op, Range[] target) throws ConfigurationException {
		super(op, target);
		builder_ = getBuilder(builder);
		fieldValue_ = builder_.holderValue();
		mappedValue_ = (fieldValue_ instanceof MappedValueFieldBase) ? new StringField() : null;
	}

	/**
	 * Constructor for a single-value target field given as a string.
	 */
	public BuilderFilterCondition(String builder, String op, String target) throws ConfigurationException {
		this(builder, op, AggFieldType.toAggField(builder, target));
	}
	
	/**
	 * Constructor for single or range target fields given as strings.
	 * Each entry into the target array is either a single value (length=1) or a range (length=2).
	 */
	public BuilderFilterCondition(String builder, String op, String[][] target) throws ConfigurationException {
		this(builder, op, getRanges(builder, target));
	}
	
	/**
	 * Each row becomes one Range: {{"5"}, {"10","20"}} gives a point range at 5 and the range 10
	 * to 20. An empty or three-element row fails with its index, and a low above the high fails in
	 * the Range constructor.
	 */
	private static Range[] getRanges(String builderName, String[][] target) throws ConfigurationException {
		Builder builder = getBuilder(builderName);
		Range[] result = new Range[target.length];

		for(int i = 0; i < target.length; i++) {
			String[] values = target[i];
			switch(values.length) {
				case 1 : result[i] = new Range(AggFieldType.toAggField(builder, values[0])); break;
				case 2 : result[i] = new Range(AggFieldType.toAggField(builder, values[0]), AggFieldType.toAggField(builder, values[1])); break;
				default: throw new ConfigurationException("expected 1 or 2 target values at index " + i + ", found " + values.length);
			}
		}
		
		return result;
	}

    private static Builder getBuilder(String builder) throws ConfigurationException {
    	// Key builders are searched before value builders, so a name present in both maps resolves
    	// to the key builder.
    	Builder b = (Builder) Configuration.getInstance().getKeyBuilderMap().get(builder);
    	
    	if (b == null)
    		b = (Builder) Configuration.getInstance().getValueBuilderMap().get(builder);
    	
    	if (b == null)
    		throw new ConfigurationException("builder not found: " + builder);
    	
    	return b;
    }

	protected AggField getValueFromFlow(Interpreter.DataFlow flow) throws Interpreter.FieldNotFoundException {
		builder_.getValue(flow, fieldValue_);

		AggField result;

		if (mappedValue_ == null) {
			result = fieldValue_;
		} else {
			mappedValue_.setValue(fieldValue_.toString());
			result = mappedValue_;
		}

		return result;
	}
}
