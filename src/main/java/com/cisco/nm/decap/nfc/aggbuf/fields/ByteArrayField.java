/*
 * Wraps a byte array as an aggregation field in which a null array means unset, and caches a hash
 * of the contents so hashCode does no work per call. Every path that replaces the array refreshes
 * that cache. Equality is defined as compareTo returning 0. All text output is the hex rendering,
 * or nothing when unset.
 */
package com.cisco.nm.decap.nfc.aggbuf.fields;

import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.util.HexString;

public class ByteArrayField
    implements AggField
{
    protected byte[] value_;
    /**
     * Stays 0 when unset, which is the same value getHashCode gives for null or for an empty
     * array.
     */
    private int hashCode_;

    public ByteArrayField()
    {
        value_ = null;
        hashCode_ = 0;
    }

    public ByteArrayField(byte[] value)
    {
        value_ = value;
        hashCode_ = getHashCode(value);
    }

    public byte[] getValue()
    {
        return value_;
    }

    public void setValue(byte[] value)
    {
        value_ = value;
        hashCode_ = getHashCode(value);
    }

    @Override
    public boolean isSet()
    {
        return value_ != null;
    }

    @Override
    public void unset()
    {
        value_ = null;
        hashCode_ = 0;
    }

    /**
     * Adding h*31 to h makes each step h = 32*h + b over signed bytes; for {1, 2} the hash goes
     * from 0 to 1, then to 1 + 31 + 2 = 34.
     */
    private static int getHashCode(byte[] value)
    {
        int hashCode = 0;
        if (value != null) {
            for (int i = 0; i < value.length; i++) {
                hashCode += (hashCode * 31) + value[i];
            }
        }
        return hashCode;
    }

    @Override
    public int hashCode()
    {
        return hashCode_;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = (compareTo(o) == 0);
        return result;
    }

    /**
     * Length decides first, then signed bytes in order, so {5} against {-1} gives 6; null sorts
     * before any array and two nulls are equal.
     */
    public int compareTo(Object o)
    {
        ByteArrayField it = (ByteArrayField) o;
        int result;
        if (value_ != null && it.value_ != null) {
            result = value_.length - it.value_.length;
            for (int i = 0; result == 0 && i < value_.length; i++) {
                result = value_[i] - it.value_[i];
            }
        } else if (value_ == it.value_) {
            result = 0;
        } else if (it.value_ == null) {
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
        if (value_ != null) {
            buf = new HexString(value_).toString();
        }
        return buf;
    }

    @Override
    public AggField copy()
    {
        // The copy shares this array, so its contents must not change after the hash has been
        // cached.
        return new ByteArrayField(value_);
    }

    @Override
    public void setValue(AggField field)
    {
        setValue(((ByteArrayField) field).value_);
    }

    public static int type()
    {
        return 5;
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
        if (isSet() && value_ != null) {
            sb.append(toString());
        }
    }
}
