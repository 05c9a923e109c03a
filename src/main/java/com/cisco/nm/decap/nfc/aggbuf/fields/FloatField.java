/*
 * Holds a float for aggregation, with a separate flag for whether a value is present, since a
 * primitive has no null. unset and the default constructor both zero the value, so hashCode, which
 * ignores the flag, gives 0 for unset fields. Equality and ordering agree: equals compares raw bit
 * patterns, and compareTo uses Float.compare with unset fields sorting first.
 */
package com.cisco.nm.decap.nfc.aggbuf.fields;

import com.cisco.nm.decap.nfc.aggbuf.AggField;

public class FloatField
    implements AggField
{
    protected boolean isSet_;
    protected float value_;

    public FloatField()
    {
        isSet_ = false;
        value_ = 0;
    }

    public FloatField(float value)
    {
        isSet_ = true;
        value_ = value;
    }

    protected FloatField(FloatField it)
    {
        isSet_ = it.isSet_;
        value_ = it.value_;
    }

    public float getValue()
    {
        return value_;
    }

    public void setValue(float value)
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
        return Float.floatToIntBits(value_);
    }

    @Override
    public boolean equals(Object o)
    {
        // Comparing bits makes NaN equal NaN and keeps 0.0f apart from -0.0f, which matches
        // Float.compare; an unset field equals only another unset field.
        FloatField it = (FloatField) o;
        boolean result;
        if (isSet_) {
            result = it.isSet_ && (Float.floatToIntBits(value_) == Float.floatToIntBits(it.value_));
        } else {
            result = !it.isSet_;
        }
        return result;
    }

    public int compareTo(Object o)
    {
        FloatField it = (FloatField) o;
        int result;
        if (isSet_ && it.isSet_) {
            result = Float.compare(value_, it.value_);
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
    public String toString()
    {
        String buf = "";
        if (isSet_) {
            buf = String.valueOf(value_);
        }
        return buf;
    }

    @Override
    public AggField copy()
    {
        return new FloatField(this);
    }

    /**
     * Copies the flag as well, so assigning from an unset field unsets this one.
     */
    @Override
    public void setValue(AggField field)
    {
        FloatField it = (FloatField) field;
        value_ = it.value_;
        isSet_ = it.isSet_;
    }

    public static int type()
    {
        return 6;
    }

    public int getType()
    {
        return type();
    }

    @Override
    public char[] getWriteBuffer()
    {
        return new char[0];
    }

    @Override
    public void write(java.io.Writer w, char[] buf)
        throws java.io.IOException
    {
        if (isSet()) {
            w.write(toString());
        }
    }

    @Override
    public void append(StringBuilder sb, char[] buf)
    {
        if (isSet()) {
            // Appends through StringBuilder.append(float), which yields the same text as toString.
            sb.append(value_);
        }
    }
}
