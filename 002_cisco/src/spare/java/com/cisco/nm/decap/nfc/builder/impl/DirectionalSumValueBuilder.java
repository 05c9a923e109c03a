/*
 * Sums one numeric flow field across flows, but only for flows whose DIRECTION field matches the
 * configured side. The constructor resolves both the summed field and the DIRECTION field through
 * FieldInfoMap, and reads the null policy and is-egress flag from XML attributes. holderValue
 * starts the running total at zero, and getValue adds each matching flow's value into that holder.
 * Flows of the other direction leave the total unchanged.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.IntegerField;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

public class DirectionalSumValueBuilder implements ValueBuilder {

    private final String id_;
    private final String name_;
    private final int fieldId_;
    protected final int fieldEnterpriseNum_;
    private final String usage_;
    protected final boolean isNullAllowed_;
    protected final Interpreter.ResultHolder result_ = new Interpreter.ResultHolder();
    /**
     * When true, only flows whose direction equals EGRESS_VALUE are counted; when false, only
     * INGRESS_VALUE.
     */
    protected final boolean isEgress;
        
    private int directionFieldId;
    private  int directionFieldEnterpriseNum;
    
    private static final long INGRESS_VALUE = 0;
    private static final long EGRESS_VALUE = 1;
    
    public DirectionalSumValueBuilder(Node top, Configuration config)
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
        Node usageNode = top.getAttributes().getNamedItem("usage");
        this.usage_ = (usageNode==null) ? null : usageNode.getNodeValue();
        String isNullAllowedStr = top.getAttributes().getNamedItem("is-null-allowed").getNodeValue();
        // For both this and is-egress, any text other than exactly "true" gives false, with no
        // error raised.
        this.isNullAllowed_ = isNullAllowedStr.equals("true");
        String isEgressStr = top.getAttributes().getNamedItem("is-egress").getNodeValue();
        this.isEgress = isEgressStr.equals("true");
        FieldInfo dirField = FieldInfoMap.instance().get("DIRECTION");
        this.directionFieldId = dirField.getId();
        this.directionFieldEnterpriseNum = dirField.getEnterpriseNum();
    }

    public final AggField holderValue() {
        return new IntegerField(0L);
    }

    public final AggField getValue(Interpreter.DataFlow flow, AggField currentValue)
            throws Interpreter.FieldNotFoundException {
        IntegerField valObj = (IntegerField)currentValue;
        // The direction lookup always allows null, and a failed lookup is treated as direction 0,
        // so a flow without a direction counts as ingress.
        long directionValue = flow.getLongValue(this.directionFieldId, this.directionFieldEnterpriseNum, true, result_);
        if (!result_.ok) {
            directionValue = 0;
        }
        // Skips flows of the other side. With isEgress true and direction 0, the first test holds
        // and the total is returned unchanged. A direction other than 0 or 1 matches neither side.
        if ((directionValue != EGRESS_VALUE && this.isEgress) || 
                (directionValue != INGRESS_VALUE && !this.isEgress) ) {
            return valObj;
        }
        // result_ is reused from the direction lookup, so ok here reflects only this second call.
        long valueInFlow = flow.getLongValue(this.fieldId_, this.fieldEnterpriseNum_, isNullAllowed_, result_);
        if (result_.ok) {
            long accumulatedValue = valObj.getValue() + valueInFlow;
            // A negative sum is clamped to zero: a total of 5 plus a flow value of -8 stores 0
            // instead of -3.
            if (accumulatedValue < 0) {
                accumulatedValue = 0;
            }
            valObj.setValue(accumulatedValue);
        }
        return valObj;
    }

    public final String getName() {
        return this.name_;
    }

    public final String getId() {
        return this.id_;
    }

    public final int getType() {
        return IntegerField.type();
    }

    public final String getUsage() {
        return this.usage_;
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
