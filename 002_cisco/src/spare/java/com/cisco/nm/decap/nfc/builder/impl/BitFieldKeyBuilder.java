/*
 * Extracts a bit field from a numeric flow value to use as an aggregation key: getValue shifts the
 * value right by the configured least significant bit and masks it to the configured width. The
 * constructor parses and range-checks those two numbers from the configuration, precomputes the
 * mask and picks a decimal or hex holder from the format attribute. A result holder reused across
 * calls tells getValue whether the flow supplied a value; if it did not, the key is left unset.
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
 * A key builder that extracts a portion of bits from the value of a
 * field in the data flow using shift and mask operations.
 * 
 *
 */
public class BitFieldKeyBuilder implements KeyBuilder {

    /**
     * Requires name, field, least-significant-bit (0 to 63) and num-bits (1 to 64) child elements,
     * plus format ('decimal' or 'hex') and is-null-allowed ('true' or 'false') attributes.
     * Out-of-range numbers are thrown as NumberFormatException so that they get the same message
     * as text that does not parse.
     */
    public BitFieldKeyBuilder (Node top, Configuration config)
            throws ConfigurationException
    {
        id_ = top.getAttributes().getNamedItem("id").getNodeValue();

        String str = XMLUtil.getChildText(top, "name");
        if (str == null) {
            throw new ConfigurationException("field not defined: name");
        }
        name_ = str;
        str = XMLUtil.getChildText(top, "field");
        if (str == null) {
            throw new ConfigurationException("field not defined: field");
        }
        fieldName_ = str;
        FieldInfo fieldInfo = FieldInfoMap.instance().get(fieldName_);
        if (fieldInfo == null) {
            throw new ConfigurationException("no field info for " + fieldName_);
        } else {
            fieldId_ = fieldInfo.getId();
            fieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();
        }

        str = XMLUtil.getChildText(top, "least-significant-bit");
        if (str == null) {
            throw new ConfigurationException("field not defined: least-significant-bit");
        }
        String bitStr = "least-significant-bit";
        try {
            lsb_ = Integer.parseInt(str);
            if ((lsb_ < 0) || (lsb_ >= 64)) {
                throw new NumberFormatException();
            }
        }
        catch (NumberFormatException ex) {
            throw new ConfigurationException("invalid " + bitStr + " in " + top.getNodeValue() + ": " + str);
        }

        str = XMLUtil.getChildText(top, "num-bits");
        if (str == null) {
            throw new ConfigurationException("field not defined: num-bits");
        }
        bitStr = "num-bits";
        try {
            int nbits = Integer.parseInt(str);
            if ((nbits <= 0) || (nbits > 64)) {
                throw new NumberFormatException();
            }
            // Keeps only the low nbits bits set: with nbits 4, -1 shifted right unsigned by 60
            // gives 0xF; with nbits 64 the shift is 0 and all bits stay set. The unsigned shift is
            // what makes the vacated high bits zero.
            mask_ = -1L >>> (64 - nbits);
        }
        catch (NumberFormatException ex) {
            throw new ConfigurationException("invalid " + bitStr + " in " + top.getNodeValue() + ": " + str);
        }

        String logStr = top.getAttributes().getNamedItem("format").getNodeValue();
        if (logStr.equals("decimal")) {
            format_ = DECIMAL_FORMAT;
        } else if (logStr.equals("hex")) {
            format_ = HEX_FORMAT;
        } else {
            throw new ConfigurationException("unrecognized format: " + logStr);
        }

        String isNullAllowedStr = top.getAttributes().getNamedItem("is-null-allowed")
                .getNodeValue();
        if (isNullAllowedStr.equals("true")) {
            isNullAllowed_ = true;
        } else if (isNullAllowedStr.equals("false")) {
            isNullAllowed_ = false;
        } else {
            throw new ConfigurationException("unrecognized value for is-null-allowed: "
                    + isNullAllowedStr);
        }

    }

    /**
     * The holder class depends only on the format; getValue fills either one the same way.
     */
    public final AggField holderValue ()
    {
        AggField value;
        if (format_ == DECIMAL_FORMAT) {
            value = new IntegerField();
        } else {
            value = new HexIntegerField();
        }
        return value;
    }

    public final AggField getValue (Interpreter.DataFlow flow, AggField holder)
        throws Interpreter.FieldNotFoundException
    {
        IntegerField key = (IntegerField) holder;

        // result_ is overwritten on each call and reports whether the flow gave a value.
        long val = flow.getLongValue(fieldId_, fieldEnterpriseNum_, isNullAllowed_, result_);
        if (!result_.ok) {
            key.unset();
        } else {
            // Unsigned shift, then mask. For example, the value 0xAB with lsb 4 and 4 bits gives
            // 0xAB >>> 4 = 0xA, masked to 10. If lsb plus the width exceeds 64, the bits past the
            // top come out as zero.
            val = val >>> lsb_;
            val = val & mask_;
            key.setValue(val);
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
        return IntegerField.type();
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

    protected final String fieldName_;

    protected final int fieldId_;
    protected final int fieldEnterpriseNum_;

    protected final int lsb_;
    protected final long mask_;

    /**
     * Format codes that holderValue compares against.
     */
    protected static final int DECIMAL_FORMAT = 0;
    protected static final int HEX_FORMAT = DECIMAL_FORMAT + 1;

    protected final int format_;

    protected final boolean isNullAllowed_;

    protected final Interpreter.ResultHolder result_ = new Interpreter.ResultHolder();
}
