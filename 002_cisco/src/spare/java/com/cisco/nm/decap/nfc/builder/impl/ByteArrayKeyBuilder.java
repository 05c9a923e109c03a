/*
 * Builds an aggregation key from a byte slice of one flow field. The constructor reads the id,
 * optional name, field name, null policy and the optional offset and length attributes from an XML
 * element. It resolves the field through FieldInfoMap and validates the numbers. getValue then
 * asks the flow for that slice and stores it in the ByteArrayField holder from holderValue, or
 * unsets the holder when the flow returns null.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.ByteArrayField;
import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ByteArrayKeyBuilder implements KeyBuilder {

    protected final String id_;
    protected final String name_;
    protected final int fieldId_;
    protected final int fieldEnterpriseNum_;
    protected final boolean isNullAllowed_;
    /**
     * Start index into the field's bytes; 0 when the offset attribute is absent or empty,
     * otherwise never negative.
     */
    protected final int offset_;
    /**
     * Number of bytes to take, or -1 for everything from offset_ onward; a configured length is
     * always positive.
     */
    protected final int length_;

    public ByteArrayKeyBuilder(Node top, Configuration config)
            throws ConfigurationException {
        this.id_ = top.getAttributes().getNamedItem("id").getNodeValue();
        String name = XMLUtil.getChildText(top, "name");
        String fieldName = XMLUtil.getChildText(top, "field");
        if (fieldName==null) {
            throw new ConfigurationException("field not defined");
        }
        if (name!=null) {
            this.name_ = name;
        } else {
            this.name_ = fieldName;
        }
        FieldInfo fieldInfo = FieldInfoMap.instance().get(fieldName);
        if (fieldInfo==null) {
            throw new ConfigurationException("no field info for "+fieldName);
        }
        this.fieldId_ = fieldInfo.getId();
        this.fieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();
        String isNullAllowedStr = top.getAttributes().getNamedItem("is-null-allowed").getNodeValue();
        if (isNullAllowedStr.equals("true")) {
            this.isNullAllowed_ = true;
        } else if (isNullAllowedStr.equals("false")) {
            this.isNullAllowed_ = false;
        } else {
            throw new ConfigurationException("unrecognized value for is-null-allowed: "+isNullAllowedStr);
        } 
        // DOM getAttribute returns an empty string for a missing attribute, so the empty check
        // below covers both a missing and an empty offset.
        String offsetStr = ((Element)top).getAttribute("offset");
        try {
            if (offsetStr.length()==0) {
                this.offset_ = 0;
            } else {
                // Non-numeric text such as "abc" raises NumberFormatException, which is turned
                // into a ConfigurationException naming the bad text; a negative number such as -2
                // parses but is rejected just below.
                this.offset_ = Integer.parseInt(offsetStr);
                if (this.offset_ < 0) {
                    throw new ConfigurationException("offset must be >= 0 if specified");
                }
            }
        } catch (NumberFormatException ex) {
            throw new ConfigurationException("invalid offset: "+offsetStr);
        }
        String lengthStr = ((Element)top).getAttribute("length");
        try {
            if (lengthStr.length()==0) {
                // -1 means the rest of the array
                this.length_ = -1;
            } else {
                this.length_ = Integer.parseInt(lengthStr);
                // Zero is rejected as well as negatives, which keeps -1 free to mean the rest of
                // the array: length="0" fails, length="4" is kept.
                if (this.length_ <= 0) {
                    throw new ConfigurationException("length must be > 0 if specified");
                }
            }
        } catch (NumberFormatException ex) {
            throw new ConfigurationException("invalid length: "+lengthStr);
        }
    }


    public final AggField holderValue() {
        return new ByteArrayField();
    }

    public final AggField getValue(Interpreter.DataFlow flow, AggField holder)
            throws Interpreter.FieldNotFoundException {
        ByteArrayField key = (ByteArrayField)holder;
        // A null return is the only sign of absence here; no result holder is passed, unlike the
        // long-valued builders.
        byte[] keyInFlow = 
            flow.getByteArrayValue(this.fieldId_, this.fieldEnterpriseNum_, this.isNullAllowed_,
                    this.offset_, this.length_);
        if (keyInFlow != null) {
            key.setValue(keyInFlow);
        } else {
            key.unset();
        }
        return key;
    }

    public final String getName() {
        return this.name_;
    }

    public final String getId() {
        return this.id_;
    }

    public final int getType() {
        return ByteArrayField.type();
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
