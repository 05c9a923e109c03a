/*
 * Builds one aggregation-key field from an IP-address field of a flow record. The constructor
 * reads the XML config once. It resolves the field name to an id and enterprise number through
 * FieldInfoMap, then fixes the output format and the null policy. Callers first get an empty
 * holder from holderValue and then fill it from each flow through getValue. The format picks both
 * the holder class and the type code that getType reports.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.HostnameInetAddressField;
import com.cisco.nm.decap.nfc.aggbuf.fields.InetAddressField;
import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.LiteInetAddress;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

/**
 * A KeyBuilder that moves a IP address to the holder.
 *
 * @see InetAddressField
 * @see HostnameInetAddressField
 */
public class InetAddressKeyBuilder implements KeyBuilder {
    /**
     * Value of the required id attribute; getId returns it and toString prints it.
     */
    protected final String id_;
    protected final String name_;
    /**
     * Field id and enterprise number are resolved once at construction, so each getValue call
     * skips the name lookup.
     */
    protected final int fieldId_;
    protected final int fieldEnterpriseNum_;
    /**
     * One of the two format constants below. holderValue switches on it to pick the holder class.
     */
    protected final int format_;
    /**
     * Type code fixed together with the format: 2 for standard notation, 3 for hostname.
     */
    protected final int type_;
    protected final boolean isNullAllowed_;

    protected static final int STANDARD_NOTATION_FORMAT = 0;
    protected static final int HOSTNAME_FORMAT = 1;

    /**
     * The id, format and is-null-allowed attributes are read without a null check. If one is
     * missing, getNamedItem yields null and construction stops with a NullPointerException rather
     * than a ConfigurationException.
     */
    public InetAddressKeyBuilder(Node top, Configuration config) throws ConfigurationException {
        id_ = top.getAttributes().getNamedItem("id").getNodeValue();
        String name;
        name = XMLUtil.getChildText(top, "name");
        String fieldName = XMLUtil.getChildText(top, "field");
        if (fieldName == null) {
            throw new ConfigurationException("field not defined");
        }
        // Without a name child element, the builder is named after its field.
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
        if (formatStr.equals("standard-notation")) {
            format_ = STANDARD_NOTATION_FORMAT;
            type_ = 2;
        } else if (formatStr.equals("hostname")) {
            format_ = HOSTNAME_FORMAT;
            type_ = 3;
        } else {
            throw new ConfigurationException("unrecognized format: " + formatStr);
        }
        String isNullAllowedStr = top.getAttributes().getNamedItem("is-null-allowed").getNodeValue();
        // Only the exact strings true and false are accepted; any other value, such as TRUE, is
        // rejected.
        if (isNullAllowedStr.equals("true")) {
            isNullAllowed_ = true;
        } else if (isNullAllowedStr.equals("false")) {
            isNullAllowed_ = false;
        } else {
            throw new ConfigurationException("unrecognized value for is-null-allowed: " + isNullAllowedStr);
        }
    }

    public final AggField holderValue() {
        switch(format_)
        {
            case STANDARD_NOTATION_FORMAT:
                return new InetAddressField();
            case HOSTNAME_FORMAT:
                return new HostnameInetAddressField();
        }
        // Reached only if format_ holds neither constant, which the constructor never allows.
        throw new IllegalStateException();
    }

    /**
     * The holder is cast to InetAddressField, so it should come from holderValue. The same holder
     * object is filled in place and returned.
     */
    public final AggField getValue(Interpreter.DataFlow flow, AggField holder) throws Interpreter.FieldNotFoundException {
        InetAddressField key = (InetAddressField)holder;
        // A null result means the flow carries no address for the field. The holder is then unset
        // instead of keeping the value from an earlier flow.
        LiteInetAddress keyInFlow = flow.getAddrValue(fieldId_, fieldEnterpriseNum_, isNullAllowed_);
        if (keyInFlow != null) {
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
    public final int getType() {
        return type_;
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
