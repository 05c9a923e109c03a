/*
 * Builds an aggregation key from one flow field read as a long. The constructor reads the
 * builder's id, optional name, field name and null policy from an XML config element, and resolves
 * the field name to an id and enterprise number through FieldInfoMap. holderValue supplies an
 * empty BooleanField, and getValue fills that holder from each flow, unsetting it when the lookup
 * does not succeed. One result_ holder is shared by every getValue call on this instance.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.BooleanField;
import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

public class BooleanKeyBuilder implements KeyBuilder {

    protected final String id_;
    protected final String name_;
    protected final int fieldId_;
    protected final int fieldEnterpriseNum_;
    protected final boolean isNullAllowed_;
    /**
     * Reused status holder for flow lookups: getValue reads its ok flag right after each
     * getLongValue call, so that call and the check must stay together.
     */
    protected final Interpreter.ResultHolder result_ = new Interpreter.ResultHolder();

    public BooleanKeyBuilder(Node top, Configuration config)
            throws ConfigurationException {
        this.id_ = top.getAttributes().getNamedItem("id").getNodeValue();
        String name = XMLUtil.getChildText(top, "name");
        String fieldName = XMLUtil.getChildText(top, "field");
        if (fieldName==null) {
            throw new ConfigurationException("field not defined");
        }
        // The display name falls back to the field name when no name child is given; for example,
        // field X with no name gives name_ X.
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
        // Only the exact strings "true" and "false" are accepted; anything else, such as "TRUE",
        // aborts configuration.
        if (isNullAllowedStr.equals("true")) {
            this.isNullAllowed_ = true;
        } else if (isNullAllowedStr.equals("false")) {
            this.isNullAllowed_ = false;
        } else {
            throw new ConfigurationException("unrecognized value for is-null-allowed: "+isNullAllowedStr);
        }

    }


    public final AggField holderValue() {
        return new BooleanField();
    }

    public final AggField getValue(Interpreter.DataFlow flow, AggField holder)
            throws Interpreter.FieldNotFoundException {
        BooleanField key = (BooleanField)holder;
        long keyInFlow = flow.getLongValue(this.fieldId_, this.fieldEnterpriseNum_, this.isNullAllowed_, this.result_);
        // When the lookup reports not ok, the key is unset rather than keeping whatever value the
        // holder had before.
        if (this.result_.ok) {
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
        return 8;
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
