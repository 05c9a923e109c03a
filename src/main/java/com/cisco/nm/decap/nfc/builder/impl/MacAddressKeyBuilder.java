/*
 * Turns one configured flow field into a MAC address key. The constructor resolves the
 * XML-configured field name to its id and enterprise number once, through FieldInfoMap. After
 * that, getValue only has to ask the data flow for that field's bytes and copy them into a
 * caller-supplied MacAddressField, which holderValue creates. When the flow returns no bytes, the
 * holder is left unset rather than set to an empty address.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.MacAddressField;
import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

public class MacAddressKeyBuilder implements KeyBuilder
{
    public MacAddressKeyBuilder(Node top, Configuration config)
        throws ConfigurationException
    {
        // The id and is-null-allowed attributes are read without a presence check, so both must
        // appear on the element.
        id_ = top.getAttributes().getNamedItem("id").getNodeValue();

        String name = XMLUtil.getChildText(top, "name");
        String fieldName = XMLUtil.getChildText(top, "field");

        // Only field is mandatory; when name is absent the display name falls back to the field
        // name, so field "srcMac" with no name gives name_ "srcMac".
        if (fieldName == null) {
            throw new ConfigurationException("field not defined");
        }

        if (name != null) {
            name_ = name;
        } else {
            name_ = fieldName;
        }

        // Resolving the field here means getValue never touches FieldInfoMap, and an unknown field
        // name fails configuration instead of failing on every flow.
        FieldInfo fieldInfo = FieldInfoMap.instance().get(fieldName);

        if (fieldInfo == null) {
            throw new ConfigurationException("no field info for " +
                                             fieldName);
        }

        fieldId_ = fieldInfo.getId();
        fieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();

        String isNullAllowedStr = top.getAttributes()
            .getNamedItem("is-null-allowed")
            .getNodeValue();

        // Matching is exact and case-sensitive, so "TRUE" or an empty string is rejected.
        if (isNullAllowedStr.equals("true")) {
            isNullAllowed_ = true;
        } else if (isNullAllowedStr.equals("false")) {
            isNullAllowed_ = false;
        } else {
            throw new ConfigurationException("unrecognized value for "+
                                             "is-null-allowed: " +
                                             isNullAllowedStr);
        }
    }

    final public AggField holderValue()
    {
        return new MacAddressField();
    }
    
    /**
     * The holder must be a MacAddressField such as holderValue returns; it is filled in place and
     * returned, and a null from the flow unsets it so a value left from an earlier flow cannot
     * carry over.
     */
    final public AggField getValue(Interpreter.DataFlow flow, AggField holder)
        throws Interpreter.FieldNotFoundException
    {
        MacAddressField key = (MacAddressField) holder;
        byte[] keyInFlow = flow.getByteArrayValue(fieldId_, fieldEnterpriseNum_,
                                                  isNullAllowed_);

        if (keyInFlow != null) {
            key.setValue(keyInFlow);
        } else {
            key.unset();
        }

        return key;
    }
    
    final public String getName()
    {
        return name_;
    }

    final public String getId()
    {
        return id_;
    }

    final public int getType()
    {
        return MacAddressField.type();
    }

    public String toString()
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
    protected final boolean isNullAllowed_;
}
