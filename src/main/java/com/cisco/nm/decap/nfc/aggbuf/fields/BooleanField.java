/*
 * Holds one boolean flow value with a separate set flag, so an unset field differs from a set
 * false in equality, order and output. The copy constructor, copy() and setValue(AggField) move
 * both flags together, and unset() puts the value back to false so the value-only hashCode stays
 * consistent with equals. No char buffer is needed: write and append produce text directly and
 * print nothing while unset.
 */
package com.cisco.nm.decap.nfc.aggbuf.fields;

import com.cisco.nm.decap.nfc.aggbuf.AggField;

/**
 * A boolean value, printed as "true" or "false". A numeric flow value is true when it is non-zero.
 */
public class BooleanField
    implements AggField
{
    /**
     * Every setValue overload turns this on, and only unset() turns it off again.
     */
    protected boolean isSet_;
    protected boolean value_;

    public BooleanField()
    {
        isSet_ = false;
        value_ = false;
    }

    protected BooleanField(BooleanField it)
    {
        isSet_ = it.isSet_;
        value_ = it.value_;
    }

    public boolean getValue()
    {
        return value_;
    }

    public void setValue(boolean value)
    {
        isSet_ = true;
        value_ = value;
    }

    public void setValue(long value)
    {
        // For example, 5 and -1 both store true, and only 0 stores false.
        setValue(value != 0);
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
        value_ = false;
    }

    @Override
    public int hashCode()
    {
        // Every unset instance holds false, so this agrees with equals.
        return value_ ? 1 : 0;
    }

    @Override
    public boolean equals(Object o)
    {
        // An unset field equals any other unset field, whatever value_ either holds.
        BooleanField it = (BooleanField) o;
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
        BooleanField it = (BooleanField) o;
        int result;
        if (isSet_ && it.isSet_) {
            // false sorts before true.
            result = (value_ == it.value_) ? 0 : (value_ ? 1 : -1);
        } else if (!isSet_ && !it.isSet_) {
            result = 0;
        } else if (isSet_) {
            // A set value sorts after an unset one, so unset comes before false, which comes
            // before true.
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
        return new BooleanField(this);
    }

    @Override
    public void setValue(AggField field)
    {
        BooleanField it = (BooleanField) field;
        value_ = it.value_;
        isSet_ = it.isSet_;
    }

    public static int type()
    {
        return 8;
    }

    public int getType()
    {
        return type();
    }

    @Override
    public char[] getWriteBuffer()
    {
        // An empty array is enough because write and append never use the passed buffer.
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
            // Gives the same "true" or "false" text as toString().
            sb.append(value_);
        }
    }
}
