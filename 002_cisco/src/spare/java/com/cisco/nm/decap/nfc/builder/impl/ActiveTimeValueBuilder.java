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

/**
 * A builder that calculates the amount of time (in milliseconds)
 * that elapsed between two specified times within a data flow --
 * the start time and end time.
 *
 */
public class ActiveTimeValueBuilder extends TimeValueBuilder {

    /**
     * Both time fields are resolved to id and enterprise number once here, so getValue does no
     * name lookups per flow. A missing element or an unknown field name fails configuration.
     */
    public ActiveTimeValueBuilder (Node top, Configuration config)
       throws ConfigurationException
    {
    	super(top, config);    

        String str = XMLUtil.getChildText(top, "start-time-field");
        if (str == null) {
            throw new ConfigurationException("start-time-field not defined");
        }
        startTimeFieldName_ = str;
        FieldInfo fieldInfo = FieldInfoMap.instance().get(startTimeFieldName_);
        if (fieldInfo == null) {
            throw new ConfigurationException("no field info for " + startTimeFieldName_);
        } else {
            startTimeFieldId_ = fieldInfo.getId();
            startTimeFieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();
        }

        str = XMLUtil.getChildText(top, "end-time-field");
        if (str == null) {
            throw new ConfigurationException("end-time-field not defined");
        }
        endTimeFieldName_ = str;
        fieldInfo = FieldInfoMap.instance().get(endTimeFieldName_);
        if (fieldInfo == null) {
            throw new ConfigurationException("no field info for " + endTimeFieldName_);
        } else {
            endTimeFieldId_ = fieldInfo.getId();
            endTimeFieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();
        }
    }

    public final AggField holderValue ()
    {
        // Starts at 0 so the first flow's difference is added to nothing.
        AggField value = new IntegerField(0L);
        return value;
    }

    /**
     * Get the active time value.  The value is determined by calculating
     * the difference between the start and end times specified in the
     * configuration and adding it to the current value.
     * 
     * @param flow  The data flow in which to search for the config-specified fields.
     * @return The aggregation field containing the value.
     */
    public final AggField getValue (Interpreter.DataFlow flow, AggField current)
       throws Interpreter.FieldNotFoundException
    {
        // current must be the IntegerField from holderValue. The difference from
        // timeDifferenceMillis is added to it, e.g. holder 1500 and a flow with a 250 ms
        // difference gives 1750.
        IntegerField value = (IntegerField) current;
        long diff = timeDifferenceMillis(startTimeFieldId_, startTimeFieldEnterpriseNum_, 
        		endTimeFieldId_, endTimeFieldEnterpriseNum_, flow);
        value.setValue(value.getValue() + diff);
        // The same object passed in is updated in place and returned.
        return current;
    }

    @Override
    public int getType ()
    {
        return IntegerField.type();
    }

    private final int startTimeFieldId_;
    private final int startTimeFieldEnterpriseNum_;
    private final String startTimeFieldName_;

    private final int endTimeFieldId_;
    private final int endTimeFieldEnterpriseNum_;
    private final String endTimeFieldName_;
}
