/*
 * When neither key is set, unmappedValue decides equality and order, so unset keys with different
 * raw values stay separate. A set key on either side ignores it and falls back to the numeric
 * comparison. Because equals goes through compareTo, the two always agree, and hashCode switches
 * to the raw value only in the unset case.
 */
package com.cisco.nm.decap.nfc.aggbuf.fields;

import com.cisco.nm.decap.nfc.aggbuf.AggField;

/**
 * A mapped key that, when no label matched, may keep the raw flow value in unmappedValue so that
 * it can be written. Unset keys with different raw values stay different keys.
 */
public abstract class MappedValueField
    extends MappedValueFieldBase
{
    /**
     * This is null for a set key and for an unset key with no raw value, and unset() clears it.
     */
    protected AggField unmappedValue;

    protected MappedValueField()
    {
        super();
    }

    protected MappedValueField(long value)
    {
        super(value);
    }

    public void setUnmappedValue(AggField value)
    {
        unmappedValue = value;
    }

    @Override
    public void unset()
    {
        super.unset();
        unmappedValue = null;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        if (!isSet_ && unmappedValue != null) {
            result = unmappedValue.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        return compareTo(o) == 0;
    }

    public int compareTo(Object o)
    {
        MappedValueField it = (MappedValueField) o;
        int result;
        // For example, set key 2 against an unset key holding a raw address gives 1 from the base
        // class.
        if (isSet_ || it.isSet_) {
            result = super.compareTo(o);
        } else if (unmappedValue != null && it.unmappedValue != null) {
            result = unmappedValue.compareTo(it.unmappedValue);
        } else if (unmappedValue == it.unmappedValue) {
            result = 0;
        } else if (it.unmappedValue == null) {
            result = 1;
        } else {
            result = -1;
        }
        return result;
    }

    @Override
    public void setValue(AggField field)
    {
        super.setValue(field);
        // The reference is shared with the source field, not copied.
        unmappedValue = ((MappedValueField) field).unmappedValue;
    }
}
