/*
 * Maps an IP address from a flow to the label of the configured range or single value that
 * contains it, giving one small numeric key per label for aggregation. The constructor first
 * collects every label, sorts them and numbers them from 0, storing both directions in two maps;
 * only then are the ranges parsed, because each Range looks up its label's key in those maps.
 * Ranges live in a TreeMap whose ordering treats overlapping ranges as equal, which rejects
 * overlaps at load time and lets getValue find the containing range with a one-address probe. The
 * keys print as a label, the default label or the raw address.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.InetAddressField;
import com.cisco.nm.decap.nfc.aggbuf.fields.MappedValueField;
import com.cisco.nm.decap.nfc.aggbuf.fields.StringField;
import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.LiteInetAddress;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import java.io.IOException;
import java.io.Writer;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This builder maps an IP address value from a flow into
 * a label based on ranges of IP addresses.  The ranges
 * are defined in the configuration.  <p>
 * 
 * IP address values that do not land into a range assume the
 * path defined by "default-label".  If default-label is not
 * defined then the IP address value is stored as a raw IP address.
 *
 */
public class AddressRangeMapKeyBuilder implements KeyBuilder
{

    /**
     * Inclusive address interval from low to high, with its label and that label's shared numeric
     * key; a Range without a label carries an unset key, so a lookup landing in it is treated like
     * a miss.
     */
    protected class Range implements Comparable {

        /**
         * Used only for lookup probes: it has no bounds until setValues is called, and its key
         * stays unset.
         */
        public Range ()
        {
            mappedToName = null;
            aggregationKey = new MappedAddressField();
        }

        public Range (LiteInetAddress low, LiteInetAddress high, String mappedToName)
        {
            if (low.compareTo(high) > 0) {
                throw new IllegalArgumentException("low > high: " + low + ", " + high);
            }

            this.low = low;
            this.high = high;
            this.mappedToName = mappedToName;
            if (mappedToName != null) {
                // Reads the label map, so that map must already be filled when a labelled Range is
                // built.
                aggregationKey = (MappedAddressField) labelToAggregationKeyMap_.get(mappedToName);
            } else {
                aggregationKey = new MappedAddressField();
            }
        }

        /**
         * Builds from a 'range' element with 'minimum' and 'maximum' child texts, or from a
         * 'value' element whose text is one address, giving low equal to high; any other element
         * name is a configuration error.
         */
        public Range (Node rangeConfig, Configuration config)
            throws ConfigurationException
        {
            Node nameNode = rangeConfig.getAttributes().getNamedItem("label");
            if (nameNode != null) {
                mappedToName = nameNode.getNodeValue();
                aggregationKey = (MappedAddressField) labelToAggregationKeyMap_.get(mappedToName);
            } else {
                mappedToName = null;
                aggregationKey = new MappedAddressField();
            }

            String nodeType = rangeConfig.getNodeName();
            if (nodeType.equals("range")) {
                String minStr = "minimum";
                String minPropertyStr = XMLUtil.getChildText(rangeConfig, minStr);
                if (minPropertyStr == null) {
                    throw new ConfigurationException(minStr +" in range not defined");
                }
                try {
                    low = LiteInetAddress.getByName(minPropertyStr);
                }
                catch (UnknownHostException ex) {
                    throw new ConfigurationException(minStr +" is not a valid address");
                }

                String maxStr = "maximum";
                String maxPropertyStr = XMLUtil.getChildText(rangeConfig, maxStr);
                if (maxPropertyStr == null) {
                    throw new ConfigurationException(maxStr +" in range not defined");
                }
                try {
                    high = LiteInetAddress.getByName(maxPropertyStr);
                }
                catch (UnknownHostException ex) {
                    throw new ConfigurationException(maxStr +" is not a valid address");
                }
                if (low.compareTo(high) > 0) {
                    throw new ConfigurationException(minStr +" is greater than "+ maxStr +" in range");
                }

            } else if (nodeType.equals("value")) {
                String valueStr = XMLUtil.getNodeText(rangeConfig);
                try {
                    LiteInetAddress address = LiteInetAddress.getByName(valueStr);
                    low = address;
                    high = address;
                } catch (UnknownHostException ex) {
                    throw new ConfigurationException("value is not a valid address");
                }
            } else {
                throw new ConfigurationException("unknown range node type: "+ nodeType);
            }
        }

        public int compareTo (Object o)
        {
            int result = 0;
            Range it = (Range) o;
            if (high.compareTo(it.low) < 0) {
                result = -1;
            } else if (low.compareTo(it.high) > 0) {
                result = 1;
            }
            return result;
        }

        /**
         * Equality means overlap, matching how the TreeMap finds entries.
         */
        public boolean equals (Object o)
        {
            return this.compareTo(o) == 0;
        }

        /**
         * Only the bounds are replaced; the label and key stay as they were built.
         */
        public void setValues (LiteInetAddress low, LiteInetAddress high, String mappedToName)
        {
            this.low = low;
            this.high = high;
        }

        public String toString ()
        {
            return mappedToName;
        }
        
        public MappedAddressField getAggregationKey () {
            return aggregationKey;
        }

        private LiteInetAddress low;
        private LiteInetAddress high;
        private final String mappedToName;
        private final MappedAddressField aggregationKey;
    }

    /**
     * Single-address probe: setting low and high to the same address makes a TreeMap get return
     * the stored range that contains it.
     */
    protected class LookupKey extends Range
    {
        public void setValue (LiteInetAddress val)
        {
            super.setValues(val, val, null);
        }
    }

    /**
     * Reads the id attribute, the name (defaulting to the field name), the field, default-label,
     * the first 'ranges' element and the is-null-allowed attribute, which must be exactly 'true'
     * or 'false'.
     */
    public AddressRangeMapKeyBuilder (Node top, Configuration config)
       throws ConfigurationException
    {
        rangeMap_ = new TreeMap();
        aggregationKeyToLabelMap_ = new HashMap();
        labelToAggregationKeyMap_ = new HashMap();
        unmappedValueWriteBuffer_ = new InetAddressField().getWriteBuffer();

        id_ = top.getAttributes().getNamedItem("id").getNodeValue();

        String name = XMLUtil.getChildText(top, "name");
        String field = XMLUtil.getChildText(top, "field");
        
        if (field == null) {
            throw new ConfigurationException("field not defined");
        }
      
        if (name != null) {
            name_ = name;
        } else {
            name_ = field;
        }

        FieldInfo fieldInfo = FieldInfoMap.instance().get(field);
        if (fieldInfo == null) {
            throw new ConfigurationException("no field info for "+ field);
        } else {
            fieldId_ = fieldInfo.getId();
            fieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();
        }
        defaultLabel_ = XMLUtil.getChildText(top, "default-label");

        // getElementsByTagName searches all descendants. Only the first 'ranges' element found is
        // used, and having none is an error.
        NodeList rangesContainer = ((Element) top).getElementsByTagName("ranges");
        if (rangesContainer == null || rangesContainer.getLength() == 0) {
            throw new ConfigurationException("ranges error for "+ field);
        }

        NodeList rangeList = ((Element) rangesContainer.item(0)).getElementsByTagName("range");
        NodeList valList = ((Element) rangesContainer.item(0)).getElementsByTagName("value");
        
        //first we sort all the labels so we can dole out consistent hash keys.
        //this is used in aggregation to differentiate values.
        TreeSet sortedLabels = new TreeSet();
        
        // The TreeSet removes duplicate labels, so several ranges with the same label share one
        // key.
        for (int i = 0; i < rangeList.getLength(); i++) {
            Node label = rangeList.item(i).getAttributes().getNamedItem("label");
            if (label != null) {
                sortedLabels.add(label.getNodeValue());
            }
        }
        for (int i = 0; i < valList.getLength(); i++) {
            Node label = valList.item(i).getAttributes().getNamedItem("label");
            if (label != null) {
                sortedLabels.add(label.getNodeValue());
            }
        }
        
        //set up hash keys.
        {
            // Keys follow sorted label order, so the same set of labels always gets the same
            // numbers; for example, labels 'dmz' and 'lan' become 0 and 1.
            int nextAggregationKeyValue = 0;
            Iterator iter = sortedLabels.iterator();
            while (iter.hasNext()) {
                String label = (String) iter.next();
                MappedAddressField aggKey = (MappedAddressField) labelToAggregationKeyMap_.get(label);
                if (aggKey == null) {
                    aggKey = new MappedAddressField(nextAggregationKeyValue++);
                    aggregationKeyToLabelMap_.put(aggKey, label);
                    labelToAggregationKeyMap_.put(label, aggKey);
                }
            }
        }

        
        // A non-null get means the new range overlaps a stored one, because overlapping ranges
        // compare equal.
        for (int i = 0; i < rangeList.getLength(); i++) {
            Range range = new Range(rangeList.item(i), config);
            Range existingRange = (Range) rangeMap_.get(range);
            if (existingRange != null) {
                //got overlap: fatal config error
                throw new ConfigurationException("overlapping ranges: "+ existingRange +", "+ range.mappedToName);
            } else {
                rangeMap_.put(range, range);
            }
        }
        
        // Single values are inserted after all ranges, so a value inside a configured range, or a
        // repeated value, is reported as an overlap here.
        for (int i = 0; i < valList.getLength(); i++) {
            Range range = new Range(valList.item(i), config);
            Range existingRange = (Range) rangeMap_.get(range);
            if (existingRange != null) {
                //got overlap: fatal config error
                throw new ConfigurationException("overlapping ranges: "+ existingRange +", "+ range.mappedToName);
            } else {
                rangeMap_.put(range, range);
            }
        }

        String isNullAllowedStr = top.getAttributes().getNamedItem("is-null-allowed").getNodeValue();
        if (isNullAllowedStr.equals("true")) {
            isNullAllowed_ = true;
        } else if (isNullAllowedStr.equals("false")) {
            isNullAllowed_ = false;
        } else {
            throw new ConfigurationException("unrecognized value for is-null-allowed: "+ isNullAllowedStr);
        }
    }

    public final AggField holderValue ()
    {
        AggField value = new MappedAddressField();
        return value;
    }

    /**
     * One probe object is reused by every getValue call, and each call overwrites its bounds
     * before the lookup.
     */
    private final LookupKey lookupRange_ = new LookupKey();

    /**
     * Fills the caller's holder instead of creating a field. A missing address leaves it unset. An
     * address outside every range, or inside an unlabelled one, leaves the numeric key unset.
     * Otherwise the holder takes the label's number.
     */
    public final AggField getValue (Interpreter.DataFlow flow, AggField holder)
      throws Interpreter.FieldNotFoundException
    {
        MappedAddressField key = (MappedAddressField) holder; 

        //this can return null.
        LiteInetAddress keyInFlow = flow.getAddrValue(fieldId_, fieldEnterpriseNum_, isNullAllowed_);

        if (keyInFlow == null) {
            key.unset();
        } else {
            lookupRange_.setValue(keyInFlow);
            Range targetRange = (Range) rangeMap_.get(lookupRange_);
            if ((targetRange == null) || (!targetRange.getAggregationKey().isSet())) {
                key.unset();
                if (defaultLabel_ == null) {
                    // The raw address is kept only when there is no default label, because write
                    // and toString prefer the default label over the raw address.
                    key.setUnmappedValue(new InetAddressField(keyInFlow));
                }
            } else {
                key.setValue(targetRange.getAggregationKey().getValue());
            }
        }
        return key;
    }

    public final String getName ()
    {
        return name_;
    }

    public final String getId ()
    {
        return id_;
    }

    public final int getType ()
    {
        return StringField.type();
    }

    public String toString ()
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

    protected final String id_;

    protected final String name_;

    protected final int fieldId_;
    protected final int fieldEnterpriseNum_;

    protected final String defaultLabel_;

    /**
     * Keys and values are the same Range objects, ordered by the overlap-based compareTo.
     */
    protected final TreeMap rangeMap_;

    protected final boolean isNullAllowed_;

    /**
     * Both label maps are filled once in the constructor and only read afterwards; key output uses
     * the key-to-label direction.
     */
    private final Map aggregationKeyToLabelMap_;
    private final Map labelToAggregationKeyMap_;

    //the mapped key writes its label (or the default label or raw address)
    //on output instead of the bare numeric key value, e.g. '1'.
    protected class MappedAddressField extends MappedValueField {
        public MappedAddressField () {
        }
        public MappedAddressField (long value) {
            super(value);
        }
        public MappedAddressField (AggField unmappedValue) {
            this.unmappedValue = unmappedValue;
        }
        /**
         * Copies whichever state is present: the numeric key, otherwise the raw address, otherwise
         * nothing. The raw address field object is shared with the copy.
         */
        public AggField copy ()
        {
            AggField newField;
            if (super.isSet()) {
                newField = new MappedAddressField(this.value_);
            } else if (unmappedValue != null) {
                newField = new MappedAddressField(unmappedValue);
            } else {
                newField = new MappedAddressField();
            }
            return newField;
        }
        
        /**
         * Looks this key up in the key-to-label map to print its label. If no label matches, it
         * falls back to the default label and then to the raw address, and writes nothing if
         * neither exists. The buf argument is not used; the raw address is written with the
         * builder's own buffer.
         */
        public void write (Writer w, char[] buf)
            throws IOException
        {
            String labelStr = (String) aggregationKeyToLabelMap_.get(this);
            if (labelStr != null) {
                w.write(labelStr);
            } else if (defaultLabel_ != null) {
                w.write(defaultLabel_);
            } else if (unmappedValue != null) {
                unmappedValue.write(w, unmappedValueWriteBuffer_);
            }
        }
        /**
         * Same fallback order as write, ending with an empty string.
         */
        public String toString ()
        {
            String result = (String) aggregationKeyToLabelMap_.get(this);
            if (result == null) {
                if (defaultLabel_ != null) {
                    result =  defaultLabel_;
                } else if (unmappedValue != null) {
                    result = unmappedValue.toString();
                } else {
                    result =  "";
                }
            }
            return result;
        }
    }
    
    /**
     * Taken once from an InetAddressField and reused for every raw-address write.
     */
    private final char[] unmappedValueWriteBuffer_;
}
