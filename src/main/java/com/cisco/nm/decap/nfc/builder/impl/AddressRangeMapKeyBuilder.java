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
 * A KeyBuilder that maps an observed address value to a label based
 * on membership in a range.
 */

public class AddressRangeMapKeyBuilder implements KeyBuilder {

  protected final String id_;
  protected final String name_;
  protected final int fieldId_;
  protected final int fieldEnterpriseNum_;
  protected final String defaultLabel_;
  /**
   * Ranges are both key and value here. Because Range.compareTo returns 0 for any two overlapping
   * ranges, a get() with a one-address probe finds the range that contains it.
   */
  protected final TreeMap rangeMap_ = new TreeMap();
  protected final boolean isNullAllowed_;

  /**
   * Aggregation keys are numbered from 0 in sorted label order, so these two maps are filled
   * together and stay inverse to each other.
   */
  private final Map aggregationKeyToLabelMap_ = new HashMap();
  private final Map labelToAggregationKeyMap_ = new HashMap();

  /**
   * One buffer is reused for every write of an unmapped address by every field of this builder.
   */
  private final char[] unmappedValueWriteBuffer_
    = (new InetAddressField()).getWriteBuffer();

  /**
   * Holds either a label's numeric aggregation key or, when no label matched, the raw address kept
   * as unmappedValue.
   */
  protected class MappedAddressField extends MappedValueField {

    public MappedAddressField() {}

    public MappedAddressField(long value) {
      super(value);
    }

    public MappedAddressField(AggField unmappedValue) {
      this.unmappedValue = unmappedValue;
    }

    /**
     * A set key takes precedence over the unmapped address, matching the order used by write and
     * toString.
     */
    public AggField copy() {
      if(super.isSet())
      	return new MappedAddressField(value_);
      if(unmappedValue != null)
      	return new MappedAddressField(unmappedValue);
      return new MappedAddressField();
    }

    /**
     * Output order: the label, then the default label, then the raw address. If none applies,
     * nothing is written.
     */
    public void write(Writer w, char[] buf) throws IOException {
      String label = (String)aggregationKeyToLabelMap_.get(this);
      if(label != null)
	w.write(label);
      else if(defaultLabel_ != null)
	w.write(defaultLabel_);
      else if(unmappedValue != null)
        unmappedValue.write(w, unmappedValueWriteBuffer_);
    }

    /**
     * Uses the same precedence as write, but returns "" when nothing applies.
     */
    public String toString() {
      String result = (String)aggregationKeyToLabelMap_.get(this);
      if(result == null) {
	if(defaultLabel_ != null)
	  result = defaultLabel_;
	else if(unmappedValue != null)
	  result = unmappedValue.toString();
	else
	  result = "";
      }
      return result;
    }
  }

  /**
   * An inclusive address interval. Overlapping ranges compare as equal, so the ordering is only
   * consistent when all stored ranges are disjoint.
   */
  protected class Range implements Comparable {

    private LiteInetAddress low;
    private LiteInetAddress high;

    private final String mappedToName;
    private final MappedAddressField aggregationKey;

    /**
     * Used only for LookupKey. The bounds stay null until setValues is called.
     */
    public Range() {
      mappedToName = null;
      aggregationKey = new MappedAddressField();
    }

    /**
     * The label must already be in labelToAggregationKeyMap_, or aggregationKey is null.
     */
    public Range(LiteInetAddress low, LiteInetAddress high, String mappedToName) {
      if(low.compareTo(high) > 0)
	throw new IllegalArgumentException("low > high: " + low + ", " + high);
      this.low = low;
      this.high = high;
      this.mappedToName = mappedToName;
      if(mappedToName != null)
	aggregationKey =
	  (MappedAddressField)labelToAggregationKeyMap_.get(mappedToName);
      else
	aggregationKey = new MappedAddressField();
    }

    /**
     * The label lookup runs before the address is parsed. It relies on the builder registering
     * every label before any Range is built. An unlabeled range gets an unset key, so getValue
     * treats addresses in it as unmapped.
     */
    public Range(Node rangeConfig, Configuration config)
      throws ConfigurationException {
      Node labelNode = rangeConfig.getAttributes().getNamedItem("label");
      if(labelNode != null) {
	mappedToName = labelNode.getNodeValue();
	aggregationKey =
	  (MappedAddressField)labelToAggregationKeyMap_.get(mappedToName);
      } else {
	mappedToName = null;
	aggregationKey = new MappedAddressField();
      }

      String type = rangeConfig.getNodeName();
      if(type.equals("range")) {

	String propertyName = "minimum";
	String property = XMLUtil.getChildText(rangeConfig, propertyName);
	if(property == null)
	  throw new ConfigurationException("minimum in range not defined");
	try {
	  low = LiteInetAddress.getByName(property);
	} catch (UnknownHostException ex) {
	  throw new ConfigurationException("minimum is not a valid address");
	}

	propertyName = "maximum";
	property = XMLUtil.getChildText(rangeConfig, propertyName);
	if(property == null)
	  throw new ConfigurationException("maximum in range not defined");
	try {
	  high = LiteInetAddress.getByName(property);
	} catch (UnknownHostException ex) {
	  throw new ConfigurationException("maximum is not a valid address");
	}
	if(low.compareTo(high) > 0)
	  throw new ConfigurationException("minimum is greater than maximum in range");

      } else if(type.equals("value")) {

	// A single address is stored as a range with low == high.
	String valueStr = XMLUtil.getNodeText(rangeConfig);
	try {
	  LiteInetAddress address = LiteInetAddress.getByName(valueStr);
	  low = address;
	  high = address;
	} catch (UnknownHostException ex) {
	  throw new ConfigurationException("value is not a valid address");
	}

      } else
	throw new ConfigurationException("unknown range node type: " + type);
    }

    public int compareTo(Object o) {
      int result = 0;
      Range it = (Range)o;
      if(high.compareTo(it.low) < 0)
        result = -1;
      else if(low.compareTo(it.high) > 0)
        result = 1;
      return result;
    }

    public boolean equals(Object o) {
      return compareTo(o) == 0;
    }

    /**
     * Only the bounds change. The label and aggregation key keep the values they were built with.
     */
    public void setValues(LiteInetAddress low, LiteInetAddress high,
                          String mappedToName) {
      this.low = low;
      this.high = high;
    }

    public String toString() {
      return mappedToName;
    }

    public MappedAddressField getAggregationKey() {
      return aggregationKey;
    }

  }

  /**
   * A one-address probe for rangeMap_ lookups. A single instance is reused for every getValue
   * call.
   */
  protected class LookupKey extends Range {
    public void setValue(LiteInetAddress val) {
      super.setValues(val, val, null);
    }
  }

  /**
   * Create a KeyBuilder with a specified name that maps a specified field
   * to a set of labels based on address ranges.  The configuration
   * information specifies the set of addresses value (individual
   * addresses or address ranges) and the label to which they should be mapped.
   * The input field is any field that can be heterogeneously coerced
   * to an InetAddress.
   * <p>
   * There are two types of configuration nodes that we look for.  A "range"
   * node designates a range of address values.  The range should contain
   * children named "minimum" and "maximum" whose text can be parsed as an
   * InetAddress.  An example is:
   * <pre>
   *   &lt;range label="country/US/classA/interesting"&gt;
   *     &lt;minimum&gt;203.0.113.0&lt;/minimum&gt;
   *     &lt;maximum&gt;203.0.113.127&lt;/maximum&gt;
   *   &lt;/range&gt;
   * </pre>
   * A "value" node designates an individual address.
   * An example is:
   * <pre>
   *   &lt;value label="country/US/classA/interesting"&gt;203.0.113.9&lt;/value&gt;
   * </pre>
   * <p>
   * All ranges are inclusive on both ends.  The "label" attribute of a node
   * designates the label of the range.
   * All the ranges must be disjoint: for each address in the flow, at most
   * one range or value applies.
   */

  public AddressRangeMapKeyBuilder(Node top, Configuration config)
    throws ConfigurationException {
    // The id and is-null-allowed attributes must be present on the top node.
    id_ = top.getAttributes().getNamedItem("id").getNodeValue();

    String name = XMLUtil.getChildText(top, "name");
    String fieldName = XMLUtil.getChildText(top, "field");
    if(fieldName == null)
      throw new ConfigurationException("field not defined");
    if(name != null)
      name_ = name;
    else
      name_ = fieldName;
    FieldInfo fieldInfo = FieldInfoMap.instance().get(fieldName);
    if(fieldInfo == null)
      throw new ConfigurationException("no field info for " + fieldName);
    fieldId_ = fieldInfo.getId();
    fieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();
    defaultLabel_ = XMLUtil.getChildText(top, "default-label");

    // Only the first "ranges" element is used. Its range and value children are found at any
    // depth.
    NodeList rangesContainer = ((Element)top).getElementsByTagName("ranges");
    if(rangesContainer == null || rangesContainer.getLength() == 0)
      throw new ConfigurationException("ranges error for " + fieldName);
    NodeList rangeList =
      ((Element)rangesContainer.item(0)).getElementsByTagName("range");
    NodeList valueList =
      ((Element)rangesContainer.item(0)).getElementsByTagName("value");

    // Sort all the labels
    TreeSet sortedLabels = new TreeSet();
    for(int i = 0; i < rangeList.getLength(); i++) {
      Node labelNode = rangeList.item(i).getAttributes().getNamedItem("label");
      if(labelNode != null)
	sortedLabels.add(labelNode.getNodeValue());
    }
    for(int i = 0; i < valueList.getLength(); i++) {
      Node labelNode = valueList.item(i).getAttributes().getNamedItem("label");
      if(labelNode != null)
	sortedLabels.add(labelNode.getNodeValue());
    }

    // Put the aggregation keys in label order.
    int nextAggregationKeyValue = 0;
    for(Iterator iter = sortedLabels.iterator(); iter.hasNext(); ) {
      String label = (String)iter.next();
      if(labelToAggregationKeyMap_.get(label) == null) {
	MappedAddressField aggregationKey =
	  new MappedAddressField(nextAggregationKeyValue++);
	aggregationKeyToLabelMap_.put(aggregationKey, label);
	labelToAggregationKeyMap_.put(label, aggregationKey);
      }
    }

    // All ranges are inserted before any values. A value that falls inside an existing range, or
    // repeats another value, is reported as overlapping.
    for(int i = 0; i < rangeList.getLength(); i++) {
      Range range = new Range(rangeList.item(i), config);
      Range existing = (Range)rangeMap_.get(range);
      if(existing != null)
	throw new ConfigurationException("overlapping ranges: "
					 + existing + ", " + range.mappedToName);
      rangeMap_.put(range, range);
    }
    for(int i = 0; i < valueList.getLength(); i++) {
      Range range = new Range(valueList.item(i), config);
      Range existing = (Range)rangeMap_.get(range);
      if(existing != null)
	throw new ConfigurationException("overlapping ranges: "
					 + existing + ", " + range.mappedToName);
      rangeMap_.put(range, range);
    }

    String isNullAllowedStr =
      top.getAttributes().getNamedItem("is-null-allowed").getNodeValue();
    if(isNullAllowedStr.equals("true"))
      isNullAllowed_ = true;
    else if(isNullAllowedStr.equals("false"))
      isNullAllowed_ = false;
    else
      throw new ConfigurationException("unrecognized value for " +
					"is-null-allowed: " +
					isNullAllowedStr);

  }

  /**
   * Return an appropriate holder AggField value.
   */

  public final AggField holderValue() {
    return new MappedAddressField();
  }

  private final LookupKey lookupRange_ = new LookupKey();

  /**
   * Place the key value in the holder and return the holder.
   */

  public final AggField getValue(Interpreter.DataFlow flow, AggField holder) 
    throws Interpreter.FieldNotFoundException {
    // A null address unsets the holder. A match on a labeled range stores that label's key number.
    // Anything else is left unset, and the raw address is kept only when no default label exists.
    MappedAddressField key = (MappedAddressField)holder;
    LiteInetAddress keyInFlow =
      flow.getAddrValue(fieldId_, fieldEnterpriseNum_, isNullAllowed_);
    if(keyInFlow == null)
      key.unset();
    else {
      lookupRange_.setValue(keyInFlow);
      Range targetRange = (Range)rangeMap_.get(lookupRange_);
      if(targetRange != null && targetRange.getAggregationKey().isSet())
        key.setValue(targetRange.getAggregationKey().getValue());
      else {
        key.unset();
	if(defaultLabel_ == null) // unmapped values must get an InetAddressField
	  key.setUnmappedValue(new InetAddressField(keyInFlow));
      }
    }
    return key;
  }

  /**
   * Return the name associated with this KeyBuilder.
   */

  public final String getName() {
    return name_;
  }

  /**
   * Return the id associated with this KeyBuilder.
   */

  public final String getId() {
    return id_;
  }

  /**
   * Return the type of the values generated by the KeyBuilder.
   */

  public final int getType() {
    // The key is written out as label text, so its type is reported as a string.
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

}
