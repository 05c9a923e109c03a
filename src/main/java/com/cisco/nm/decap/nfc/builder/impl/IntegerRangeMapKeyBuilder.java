/*
 * Maps a numeric flow field onto labels defined by configured integer ranges and single values,
 * and stores the result as an aggregation key. At construction all distinct labels are sorted as
 * strings and given key numbers 0, 1, 2 in that order. Each Range then takes the shared key object
 * for its label, and the ranges go into a TreeMap whose comparison treats overlapping ranges as
 * equal. For each flow, getValue finds the range holding the value and copies its key number. When
 * writing, MappedIntegerField turns the number back into its label, and falls back to the default
 * label or the raw value.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.IntegerField;
import com.cisco.nm.decap.nfc.aggbuf.fields.MappedValueField;
import com.cisco.nm.decap.nfc.aggbuf.fields.StringField;
import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A KeyBuilder that maps a numeric value for a field to a label.
 *
 * <p> Complications: Ranges possibly map to the same output term,
 * or an output term may apply to just one value (i.e. a range
 * with identical low and high values).  Output labels may be
 * alpha (e.g. 'less-than-eighty') or numeric ('2000-2999').  If
 * not numeric, we must apply rather arbitrary rules to figure
 * out the relative ordering of the labels (e.g. if '0' to '99'
 * maps to label 'small' and  '100' to '199' maps to label 'large',
 * maybe label 'small' comes before label 'large'...).  The only
 * constraint is that the resulting ordering be logical based on
 * how users will interpret that ordering.
 */
public class IntegerRangeMapKeyBuilder implements KeyBuilder {
    protected final String id_;
    protected final String name_;
    protected final int fieldId_;
    protected final int fieldEnterpriseNum_;
    protected final String defaultLabel_;
    /**
     * Each Range is stored as both key and value. Because compareTo returns 0 on overlap, a get
     * with any range finds the stored range that overlaps it.
     */
    protected final TreeMap rangeMap_ = new TreeMap();
    protected final boolean isNullAllowed_;

    protected final Interpreter.ResultHolder result_ = new Interpreter.ResultHolder();

    /**
     * Both maps are filled together in the constructor, one entry per distinct label; the second
     * map gives the inverse of the first.
     */
    private final Map aggregationKeyToLabelMap_ = new HashMap();
    private final Map labelToAggregationKeyMap_ = new HashMap();

    /**
     * An inner class, so write and toString can reach the builder's label map, default label and
     * write buffer.
     */
    protected class MappedIntegerField extends MappedValueField {
        public MappedIntegerField() {
            super();
        }
        public MappedIntegerField(long value) {
            super(value);
        }
        public MappedIntegerField(AggField unmappedValue) {
            super();
            this.unmappedValue = unmappedValue;
        }

        /**
         * A set field is copied by its number alone. An unset field keeps its unmapped value,
         * which is shared with the copy.
         */
        public AggField copy() {
            if (super.isSet()) {
                return new MappedIntegerField(value_);
            }
            if (unmappedValue != null) {
                return new MappedIntegerField(unmappedValue);
            } else {
                return new MappedIntegerField();
            }
        }

        /**
         * Output order: the label matching this key, then the default label, then the raw unmapped
         * value. If none applies, nothing is written.
         */
        public void write(Writer w, char[] buf) throws IOException {
            String label = (String)aggregationKeyToLabelMap_.get(this);
            if (label != null) {
                w.write(label);
            } else if (defaultLabel_ != null) {
                w.write(defaultLabel_);
            } else if (unmappedValue != null) {
                unmappedValue.write(w, unmappedValueWriteBuffer_);
            }
        }

        public String toString() {
            String result = (String)aggregationKeyToLabelMap_.get(this);
            if (result == null) {
                if (defaultLabel_ != null) {
                    result = defaultLabel_;
                } else if (unmappedValue != null) {
                    result = unmappedValue.toString();
                } else {
                    result = "";
                }
            }
            return result;
        }
    }

    /**
     * A closed interval [low, high], with the shared aggregation key of its label.
     */
    protected class Range implements Comparable {
        private int low, high;
        private final String mappedToName; 
        private final MappedIntegerField aggregationKey;

        /**
         * For a labelled range the key is taken from labelToAggregationKeyMap_, so that map must
         * be filled before any Range is built.
         */
        public Range(int low, int high, String mappedToName) {
            if (low > high) {
                throw new IllegalArgumentException("low > high: " + low + ", " + high);
            }
            this.low = low;
            this.high = high;
            this.mappedToName = mappedToName;
            if (mappedToName != null) {
                this.aggregationKey = (MappedIntegerField)labelToAggregationKeyMap_.get(mappedToName);
            } else {
                this.aggregationKey = new MappedIntegerField();
            }
        }

        /**
         * Takes either a range element with minimum and maximum children or a value element whose
         * text is a single integer. All ranges with the same label share one key object.
         */
        public Range(Node rangeConfig, Configuration config) throws ConfigurationException {
            Node labelNode = rangeConfig.getAttributes().getNamedItem("label");
            if (labelNode != null) {
                mappedToName = labelNode.getNodeValue();
                aggregationKey = (MappedIntegerField)labelToAggregationKeyMap_.get(mappedToName);
            } else {
                mappedToName = null;
                aggregationKey = new MappedIntegerField();
            }

            String type = rangeConfig.getNodeName();
            if (type.equals("range")) {
                String propertyName = "minimum";
		String property = XMLUtil.getChildText(rangeConfig, propertyName);
		if (property == null) {
		    throw new ConfigurationException("minimum in range not defined");
		}
                try {
                    low = Integer.parseInt(property);
                } catch (NumberFormatException ex) {
                    throw new ConfigurationException("minimum is not a valid integer");
                }
                propertyName = "maximum";
		property = XMLUtil.getChildText(rangeConfig, propertyName);
		if (property == null) {
		    throw new ConfigurationException("maximum in range not defined");
		}
                try {
                    high = Integer.parseInt(property);
                } catch (NumberFormatException ex) {
                    throw new ConfigurationException("maximum is not a valid integer");
                }
                if (low > high) {
                    throw new ConfigurationException("minimum > maximum in range: " + low + ", " + high);
                }
            } else if (type.equals("value")) { 
                String valueStr = XMLUtil.getNodeText(rangeConfig);
                try  {
                    int value = Integer.parseInt(valueStr);
                    low = value;
                    high = value;
                } catch (NumberFormatException ex) {
                    throw new ConfigurationException("value is not a valid integer");
                }
            } else {
                throw new ConfigurationException("unknown range node type: " + type);
            }
        }

        /**
         * Compares interval positions only. For example, [0,99] is below [100,199]. [50,150] and
         * [100,199] compare as 0 because they overlap, and so does [150,150].
         */
        public int compareTo(Object o) {
            Range other = (Range)o;
            if (high < other.low) {
                return -1;
            }
            if (low > other.high) {
                return 1;
            }
            return 0;
        }

        /**
         * Equality means overlap, so it is not transitive. It only serves TreeMap lookups here.
         */
        public boolean equals(Object o) {
            return compareTo(o) == 0;
        }

        /**
         * Only the bounds change; the label and key stay as set at construction.
         */
        public void setValues(int low, int high, String mappedToName) {
            this.low = low;
            this.high = high;
        }

        public String toString() {
            return mappedToName;
        }

        public MappedIntegerField getAggregationKey() {
            return aggregationKey;
        }
    }

    /**
     * A reusable single-point range, so the TreeMap can be searched for a value without building a
     * new Range each time.
     */
    protected class LookupKey extends Range {
        public LookupKey() {
            super(0, 0, null);
        }

        public void setValue(int val) {
            super.setValues(val, val, null);
        }
    }

    /**
     * Required id and is-null-allowed attributes are read without null checks. An absent
     * default-label child leaves defaultLabel_ null, which turns on the raw-value fallback.
     */
    public IntegerRangeMapKeyBuilder(Node top, Configuration config) throws ConfigurationException {
        id_ = top.getAttributes().getNamedItem("id").getNodeValue();
        String name;
        name = XMLUtil.getChildText(top, "name");
        String fieldName = XMLUtil.getChildText(top, "field");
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
        defaultLabel_ = XMLUtil.getChildText(top, "default-label");

        // getElementsByTagName searches all descendants. Only the first ranges element is used,
        // but range and value elements at any depth below it are collected.
        NodeList rangesContainer = ((Element)top).getElementsByTagName("ranges");
        if (rangesContainer == null || rangesContainer.getLength() == 0) {
            throw new ConfigurationException("ranges error for " + fieldName);
        }

        NodeList rangeList = ((Element)rangesContainer.item(0)).getElementsByTagName("range");
        NodeList valueList = ((Element)rangesContainer.item(0)).getElementsByTagName("value");

        // Build the label to aggregation key map.  This is complicated because the
        // config order of the ranges does not necessarily match the ordering by their
        // labels.
        TreeSet sortedLabels = new TreeSet();
        for (int i=0; i < rangeList.getLength(); ++i) {
            Node labelNode = rangeList.item(i).getAttributes().getNamedItem("label");
            if (labelNode != null) {
                sortedLabels.add(labelNode.getNodeValue());
            }
        }
        for (int i=0; i < valueList.getLength(); ++i) {
            Node labelNode = valueList.item(i).getAttributes().getNamedItem("label");
            if (labelNode != null) {
                sortedLabels.add(labelNode.getNodeValue());
            }
        }
        int nextAggregationKeyValue = 0;
        for (Iterator iter = sortedLabels.iterator(); iter.hasNext();) {
            String label = (String)iter.next();
            if (labelToAggregationKeyMap_.get(label) == null) {
                MappedIntegerField aggregationKey = new MappedIntegerField(nextAggregationKeyValue++);
                aggregationKeyToLabelMap_.put(aggregationKey, label);
                labelToAggregationKeyMap_.put(label, aggregationKey);
            }
        }

        // Build the ranges
        Range range;
        Range existing;
        // A new range overlapping any range already stored is rejected. For example, [0,99]
        // followed by [50,150] fails. Single values are checked against all ranges too.
        for (int i=0; i < rangeList.getLength(); ++i) {
            range = new Range(rangeList.item(i), config);
            existing = (Range)rangeMap_.get(range);
            if (existing != null) {
                throw new ConfigurationException("overlapping ranges: " + existing + ", " + range.mappedToName);
            }
            rangeMap_.put(range, range);
        }
        for (int i=0; i < valueList.getLength(); ++i) {
            range = new Range(valueList.item(i), config);
            existing = (Range)rangeMap_.get(range);
            if (existing != null) {
                throw new ConfigurationException("overlapping ranges: " + existing + ", " + range.mappedToName);
            }
            rangeMap_.put(range, range);
        }

        String isNullAllowedStr = top.getAttributes().getNamedItem("is-null-allowed").getNodeValue();
        if (isNullAllowedStr.equals("true")) {
            isNullAllowed_ = true;
        } else if (isNullAllowedStr.equals("false")) {
            isNullAllowed_ = false;
        } else {
            throw new ConfigurationException("unrecognized value for is-null-allowed: " + isNullAllowedStr);
        }
    }

    public final AggField holderValue() {
        return new MappedIntegerField();
    }

    /**
     * One instance per builder, overwritten on every getValue call before the map lookup.
     */
    private final LookupKey lookupRange_ = new LookupKey();

    /**
     * Example with ranges [0,99] labelled small and [100,199] labelled large: 150 finds [100,199],
     * and the holder gets large's key number, 0. The value 500 finds no range, so the holder is
     * unset and, if there is no default label, keeps 500 as its unmapped value.
     */
    public final AggField getValue(Interpreter.DataFlow flow, AggField holder) throws Interpreter.FieldNotFoundException {
        MappedIntegerField key = (MappedIntegerField)holder;
        long keyInFlow = flow.getLongValue(fieldId_, fieldEnterpriseNum_, isNullAllowed_, result_);
        if (result_.ok) {
            Range targetRange = null;
            // Values outside int range cannot be set on the int-based lookup key, so they are
            // treated as unmapped.
            if (keyInFlow >= Integer.MIN_VALUE && keyInFlow <= Integer.MAX_VALUE) {
                lookupRange_.setValue((int)keyInFlow);
                targetRange = (Range)rangeMap_.get(lookupRange_);
            }
            // A range's key is copied only when it reports being set; otherwise the value takes
            // the unmapped path.
            if (targetRange != null && targetRange.getAggregationKey().isSet()) {
                key.setValue(targetRange.getAggregationKey().getValue());
            } else {
                key.unset();
                if (defaultLabel_ == null) {
                    key.setUnmappedValue(new IntegerField(keyInFlow));
                }
            }
        } else {
            // The field is absent from the flow, so the holder is unset; any earlier unmapped
            // value is not cleared here.
            key.unset();
        }
        return key;
    }

    public final String getName() {
        return name_;
    }
    public final String getId() {
        return id_;
    }
    /**
     * Reports the string type because the key is written out as its label text.
     */
    public final int getType() {
        return StringField.type();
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

    /**
     * Taken from an IntegerField, so write has a buffer of the form that IntegerField uses when it
     * prints an unmapped raw value.
     */
    private final char[] unmappedValueWriteBuffer_ = new IntegerField().getWriteBuffer();
}
