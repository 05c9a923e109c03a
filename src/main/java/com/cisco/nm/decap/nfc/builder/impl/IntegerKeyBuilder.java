/*
 * Builds one aggregation-key field from a numeric field of a flow record. The constructor resolves
 * the configured field name to an id and enterprise number, then reads the decimal-or-hex format
 * and the null policy. holderValue gives an empty holder of the matching class, and getValue
 * refills that holder from each flow. Success or failure of the read comes back through one
 * ResultHolder kept by the builder.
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
 * A KeyBuilder that moves a numeric value for a field to the holder.
 *
 * @see IntegerField
 * @see HexIntegerField
 */
public class IntegerKeyBuilder implements KeyBuilder {
    protected final String id_;
    protected final String name_;
    protected final int fieldId_;
    protected final int fieldEnterpriseNum_;
    protected final int format_;
    /**
     * Passed to the flow lookup on every read; it is set only from the literal strings true or
     * false.
     */
    protected final boolean isNullAllowed_;

    /**
     * A single instance is reused by every getValue call. Its ok flag is overwritten on each flow
     * lookup and read right after it.
     */
    protected final Interpreter.ResultHolder result_ = new Interpreter.ResultHolder();

    protected static final int DECIMAL_FORMAT = 0;
    protected static final int HEX_FORMAT = 1;

    /**
     * Required attributes id, format and is-null-allowed are read without null checks, so a
     * missing one raises a NullPointerException.
     */
    public IntegerKeyBuilder(Node top, Configuration config) throws ConfigurationException {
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
        String formatStr = top.getAttributes().getNamedItem("format").getNodeValue();
        // Only decimal and hex are valid; any other string fails configuration.
        if (formatStr.equals("decimal")) {
            format_ = DECIMAL_FORMAT;
        } else if (formatStr.equals("hex")) {
            format_ = HEX_FORMAT;
        } else {
            throw new ConfigurationException("unrecognized format: " + formatStr);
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
        // Hex format yields a HexIntegerField, decimal an IntegerField. getValue casts to
        // IntegerField, so the hex holder must also pass that cast.
        if (format_ == DECIMAL_FORMAT) {
            return new IntegerField();
        }
        return new HexIntegerField();
    }

    public final AggField getValue(Interpreter.DataFlow flow, AggField holder) throws Interpreter.FieldNotFoundException {
        IntegerField key = (IntegerField)holder;
        // The returned long means something only when result_.ok is true. Otherwise the holder is
        // unset so it keeps no stale value.
        long keyInFlow = flow.getLongValue(fieldId_, fieldEnterpriseNum_, isNullAllowed_, result_);
        if (result_.ok) {
            key.setValue(keyInFlow);
        } else {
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
     * Reports IntegerField's type whatever the format, so hex and decimal keys share one type
     * code.
     */
    public final int getType() {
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
