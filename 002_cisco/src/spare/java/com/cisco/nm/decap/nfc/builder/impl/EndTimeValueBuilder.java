/*
 * Keeps the latest end time seen across flows. After the shared setup in TimeValueBuilder, the
 * constructor resolves the end-time-field child to a field id and enterprise number. getValue
 * reads that field of each flow through the inherited relativeTimeInFlowAsUTCTimeSecs and keeps
 * the larger of it and the running value.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.IntegerField;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

public class EndTimeValueBuilder extends TimeValueBuilder {

    private final int endTimeFieldId_;
    private final int endTimeFieldEnterpriseNum_;
    private final String endTimeFieldName_;

    public EndTimeValueBuilder(Node top, Configuration config)
            throws ConfigurationException {

        super(top, config);
        this.endTimeFieldName_ = XMLUtil.getChildText(top, "end-time-field");
        if (this.endTimeFieldName_==null) {
            throw new ConfigurationException("end-time-field not defined");
        }
        FieldInfo fieldInfo = FieldInfoMap.instance().get(this.endTimeFieldName_);
        if (fieldInfo==null) {
            throw new ConfigurationException("no field info for "+this.endTimeFieldName_);
        }
        this.endTimeFieldId_ = fieldInfo.getId();
        this.endTimeFieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();
    }

    public final AggField holderValue() {
        // Starting at zero means the first flow with a time above zero replaces it.
        IntegerField field = new IntegerField(0L);
        return field;
    }

    public final AggField getValue(Interpreter.DataFlow flow, AggField currentValue)
            throws Interpreter.FieldNotFoundException {
        long endTimeInFlow = relativeTimeInFlowAsUTCTimeSecs(this.endTimeFieldId_, this.endTimeFieldEnterpriseNum_, flow);
        IntegerField field = (IntegerField)currentValue;
        // Only a strictly larger time replaces the held one: with 1000 held, a flow time of 900
        // keeps 1000, and 1200 stores 1200.
        if (endTimeInFlow > field.getValue()) {
            field.setValue(endTimeInFlow);
        }
        return currentValue;
    } 

}
