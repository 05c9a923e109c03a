/*
 * Reads one float field from each flow into a FloatField holder. The constructor resolves the
 * field name from the XML config through FieldInfoMap and uses it as the display name when no name
 * child exists. getValue replaces whatever the holder held with the current flow's value, so
 * nothing is accumulated across calls.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.FloatField;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

public class FloatValueBuilder implements ValueBuilder {

    protected final String name_;
    protected final String id_;
    protected final String usage_;
    protected final int fieldId_;
    protected final int fieldEnterpriseNum_;

    public FloatValueBuilder(Node top, Configuration config)
            throws ConfigurationException {
        this.id_ = top.getAttributes().getNamedItem("id").getNodeValue();
        Node usageNode = top.getAttributes().getNamedItem("usage");
        this.usage_ = (usageNode==null) ? null : usageNode.getNodeValue();
        String fieldName = XMLUtil.getChildText(top, "field");
        if (fieldName==null) {
            throw new ConfigurationException("field not defined");
        }
        FieldInfo fieldInfo = FieldInfoMap.instance().get(fieldName);
        if (fieldInfo==null) {
            throw new ConfigurationException("no field info for "+fieldName);
        }
        this.fieldId_ = fieldInfo.getId();
        this.fieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();
        // The name is read after the field lookup, so a bad field name fails first; with no name
        // child, name_ equals the field name.
        String name = XMLUtil.getChildText(top, "name");
        if (name!=null) {
            this.name_ = name;
        } else {
            this.name_ = fieldName;
        }
    }

    public final String getName() {
        return this.name_;
    }

    public final String getId() {
        return this.id_;
    }

	public int getType() {
		return 6;
	}

    public final String getUsage() {
        return this.usage_;
    }

    public AggField holderValue() {
        return new FloatField();
    }

    public AggField getValue(Interpreter.DataFlow flow, AggField holder)
    	throws Interpreter.FieldNotFoundException {
    	FloatField value =(FloatField) holder;
    	// Nulls are not allowed and no result holder is passed, so the value is stored as returned
    	// with no ok check; the method declares FieldNotFoundException and lets it propagate.
    	float valueInFlow = flow.getFloatValue(this.fieldId_, this.fieldEnterpriseNum_, false, null);
    	value.setValue(valueInFlow);
    	return holder;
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
