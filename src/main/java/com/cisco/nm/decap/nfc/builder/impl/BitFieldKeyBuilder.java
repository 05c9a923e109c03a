/*
 * Extracts a slice of bits from a numeric flow field and uses it as a key. The constructor reads
 * the name, field, least-significant-bit and num-bits children and the format and is-null-allowed
 * attributes from the XML node, and resolves the field name to an id and enterprise number through
 * FieldInfoMap. getValue then reads the field as a long, shifts it right by lsb_ and masks it with
 * mask_. holderValue supplies the holder that getValue fills.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.HexIntegerField;
import com.cisco.nm.decap.nfc.aggbuf.fields.IntegerField;
import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

/**
 * A KeyBuilder that extracts a range of bits from a numeric field
 * and uses the bits themselves as the key value.  This is useful for
 * bitfields such as TCP flags.
 */

public class BitFieldKeyBuilder implements KeyBuilder {

  protected final String id_;
  protected final String name_;
  protected final String fieldName_;
  protected final int fieldId_;
  protected final int fieldEnterpriseNum_;
  protected final int lsb_;
  protected final long mask_;

  protected static final int DECIMAL_FORMAT = 0;
  protected static final int HEX_FORMAT = 1;
  protected final int format_;

  protected final boolean isNullAllowed_;
  /**
   * One holder is reused by every getValue call on this builder; it reports whether the last
   * getLongValue read produced a value.
   */
  protected final Interpreter.ResultHolder result_ =
    new Interpreter.ResultHolder();

  /**
   * Create a KeyBuilder with a specified identifier and name that extracts a
   * configuration defined range of bits from input field.
   */

  public BitFieldKeyBuilder(Node top, Configuration config)
    throws ConfigurationException {
    id_ = top.getAttributes().getNamedItem("id").getNodeValue();
    String propertyName = "name";
    String property = XMLUtil.getChildText(top, propertyName);
    if(property == null)
      throw new ConfigurationException("field not defined: " + propertyName);
    name_ = property;
    propertyName = "field";
    property = XMLUtil.getChildText(top, propertyName);
    if(property == null)
      throw new ConfigurationException("field not defined: " + propertyName);
    fieldName_ = property;
    FieldInfo fieldInfo = FieldInfoMap.instance().get(fieldName_);
    if(fieldInfo == null)
      throw new ConfigurationException("no field info for " + fieldName_);
    fieldId_ = fieldInfo.getId();
    fieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();

    propertyName = "least-significant-bit";
    property = XMLUtil.getChildText(top, propertyName);
    if(property == null)
      throw new ConfigurationException("field not defined: " + propertyName);
    try {
      lsb_ = Integer.parseInt(property);
      // The upper bound keeps lsb_ below 64, because Java takes a long shift count modulo 64 and a
      // shift of 64 would act as a shift of 0.
      if((lsb_ < 0) || (lsb_ >= 64))
        throw new NumberFormatException();
    } catch (NumberFormatException ex) {
      // An out-of-range value is thrown as NumberFormatException on purpose, so it gets the same
      // ConfigurationException as unparsable text.
      throw new ConfigurationException("invalid " + propertyName +
          " in " + top.getNodeValue() + ": " + property);
    }
    propertyName = "num-bits";
    property = XMLUtil.getChildText(top, propertyName);
    if(property == null)
      throw new ConfigurationException("field not defined: " + propertyName);
    try {
      int nbits = Integer.parseInt(property);
      // The limits 1 to 64 matter because num-bits 0 would give a shift of 64, which acts as 0 and
      // yields an all-ones mask.
      if((nbits <= 0) || (nbits > 64))
        throw new NumberFormatException();
      // The mask has the low nbits bits set: 6 gives -1L >>> 58 = 0x3F, and 64 gives -1L >>> 0,
      // which is all ones.
      mask_ = -1L >>> (64 - nbits);
    } catch (NumberFormatException ex) {
      throw new ConfigurationException("invalid " + propertyName +
          " in " + top.getNodeValue() + ": " + property);
    }

    // The format attribute must be present and be exactly "decimal" or "hex".
    String formatStr =
      top.getAttributes().getNamedItem("format").getNodeValue();
    if(formatStr.equals("decimal"))
      format_ = DECIMAL_FORMAT;
    else if (formatStr.equals("hex"))
      format_ = HEX_FORMAT;
    else
      throw new ConfigurationException("unrecognized format: " + formatStr);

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
    // The holder class follows the configured format, and getValue later casts whichever holder it
    // receives to IntegerField.
    if(format_ == DECIMAL_FORMAT)
      return new IntegerField();
    else
      return new HexIntegerField();
  }

  /**
   * Place the key value in the holder and return the holder.
   */

  public final AggField getValue(Interpreter.DataFlow flow, AggField holder) 
    throws Interpreter.FieldNotFoundException {
    IntegerField key = (IntegerField)holder;
    long keyInFlow = flow.getLongValue(fieldId_, fieldEnterpriseNum_,
        isNullAllowed_, result_);
    // A failed read, such as a missing field or a null the configuration disallows, leaves the key
    // unset instead of zero.
    if(! result_.ok)
      key.unset();
    else {
      // The unsigned shift stops the sign bit from spreading into the slice. For example, 0x12
      // with lsb 1 and num-bits 3 gives 0x12 >>> 1 = 0x9, then 0x9 & 0x7 = 1.
      keyInFlow = keyInFlow >>> lsb_;
      keyInFlow = keyInFlow & mask_;
      key.setValue(keyInFlow);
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
    // The reported type is always the integer type, whether the format is decimal or hex.
    return IntegerField.type();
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
