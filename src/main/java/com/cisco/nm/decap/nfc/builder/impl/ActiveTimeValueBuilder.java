/*
 * Builds a running millisecond total for an aggregation from two flow fields named in the XML
 * configuration. The constructor resolves the start-time-field and end-time-field names to field
 * ids and enterprise numbers through FieldInfoMap, and fails configuration if either name is
 * absent or unknown. holderValue supplies a zeroed IntegerField. Each getValue call adds the
 * difference that timeDifferenceMillis reports for one flow to that holder.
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

public class ActiveTimeValueBuilder
    extends TimeValueBuilder
{
    private final int startTimeFieldId_;
    private final int startTimeFieldEnterpriseNum_;
    private final String startTimeFieldName_;
    private final int endTimeFieldId_;
    private final int endTimeFieldEnterpriseNum_;
    private final String endTimeFieldName_;

    public ActiveTimeValueBuilder(Node top, Configuration config)
        throws ConfigurationException
    {
        super(top, config);

        startTimeFieldName_ = XMLUtil.getChildText(top, "start-time-field");
        if (startTimeFieldName_ == null) {
            throw new ConfigurationException("start-time-field not defined");
        }
        // Resolving names at construction means an unknown field name fails configuration once,
        // rather than failing on every flow.
        FieldInfo fieldInfo = FieldInfoMap.instance().get(startTimeFieldName_);
        if (fieldInfo == null) {
            throw new ConfigurationException("no field info for " + startTimeFieldName_);
        }
        startTimeFieldId_ = fieldInfo.getId();
        startTimeFieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();

        endTimeFieldName_ = XMLUtil.getChildText(top, "end-time-field");
        if (endTimeFieldName_ == null) {
            throw new ConfigurationException("end-time-field not defined");
        }
        fieldInfo = FieldInfoMap.instance().get(endTimeFieldName_);
        if (fieldInfo == null) {
            throw new ConfigurationException("no field info for " + endTimeFieldName_);
        }
        endTimeFieldId_ = fieldInfo.getId();
        endTimeFieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();
    }

    @Override
    public final AggField holderValue()
    {
        IntegerField p = new IntegerField(0L);
        return p;
    }

    @Override
    public final AggField getValue(Interpreter.DataFlow flow, AggField currentValue)
        throws Interpreter.FieldNotFoundException
    {
        // The cast requires currentValue to be an IntegerField, such as the holder from
        // holderValue; anything else throws ClassCastException.
        IntegerField p = (IntegerField) currentValue;
        long timeDiffInFlowMillis =
            timeDifferenceMillis(startTimeFieldId_, startTimeFieldEnterpriseNum_,
                                 endTimeFieldId_, endTimeFieldEnterpriseNum_,
                                 flow);
        // Updates the holder in place and returns the same object: with 1000 already stored and a
        // 250 ms difference, the holder becomes 1250.
        p.setValue(p.getValue() + timeDiffInFlowMillis);
        return currentValue;
    }

    @Override
    public int getType()
    {
        // Matches the IntegerField produced by holderValue.
        return IntegerField.type();
    }
}
