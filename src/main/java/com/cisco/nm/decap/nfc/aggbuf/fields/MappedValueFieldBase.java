package com.cisco.nm.decap.nfc.aggbuf.fields;

import com.cisco.nm.decap.nfc.aggbuf.AggField;

/**
 * A key whose number stands for a label of a map builder. Hash, equality and order go by the
 * number, so a fresh instance finds the label of an equal one. Subclasses print the label and
 * supply copy() and write().
 */
public abstract class MappedValueFieldBase
    implements AggField
{
    protected boolean isSet_;
    protected long value_;

    protected MappedValueFieldBase()
    {
        isSet_ = false;
        value_ = 0;
    }

    protected MappedValueFieldBase(long value)
    {
        isSet_ = true;
        value_ = value;
    }

    public long getValue()
    {
        return value_;
    }

    public void setValue(long value)
    {
        isSet_ = true;
        value_ = value;
    }

    @Override
    public boolean isSet()
    {
        return isSet_;
    }

    @Override
    public void unset()
    {
        isSet_ = false;
        value_ = 0;
    }

    @Override
    public int hashCode()
    {
        // Every unset instance holds 0, so this agrees with equals.
        return (int) (value_ ^ (value_ >>> 32));
    }

    @Override
    public boolean equals(Object o)
    {
        MappedValueFieldBase it = (MappedValueFieldBase) o;
        boolean result;
        if (isSet_) {
            result = it.isSet_ && (value_ == it.value_);
        } else {
            result = !it.isSet_;
        }
        return result;
    }

    public int compareTo(Object o)
    {
        MappedValueFieldBase it = (MappedValueFieldBase) o;
        int result;
        if (isSet_ && it.isSet_) {
            // Labels are numbered in label order, so this is label order too.
            result = (value_ < it.value_) ? -1 : ((value_ == it.value_) ? 0 : 1);
        } else if (!isSet_ && !it.isSet_) {
            result = 0;
        } else if (isSet_) {
            result = 1;
        } else {
            result = -1;
        }
        return result;
    }

    @Override
    public void setValue(AggField field)
    {
        MappedValueFieldBase it = (MappedValueFieldBase) field;
        value_ = it.value_;
        isSet_ = it.isSet_;
    }

    /**
     * The output is label text.
     */
    public int getType()
    {
        return StringField.type();
    }

    @Override
    public char[] getWriteBuffer()
    {
        return new char[0];
    }

    @Override
    public void append(StringBuilder sb, char[] buf)
    {
        sb.append(toString());
    }
}
