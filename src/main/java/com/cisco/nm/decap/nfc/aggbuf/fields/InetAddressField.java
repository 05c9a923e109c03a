/*
 * Wraps a LiteInetAddress as an aggregation field in which null means unset, and passes hashing,
 * equality, ordering and text output to the address itself. Unset fields hash to 0, equal only
 * other unset fields and sort before any address. copy and setValue(AggField) take over the
 * address reference rather than duplicating it, so two fields may hold one address object.
 */
package com.cisco.nm.decap.nfc.aggbuf.fields;

import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.util.LiteInetAddress;

public class InetAddressField
    implements AggField
{
    protected LiteInetAddress value_;

    public InetAddressField()
    {
        value_ = null;
    }

    public InetAddressField(LiteInetAddress value)
    {
        value_ = value;
    }

    public LiteInetAddress getValue()
    {
        return value_;
    }

    public void setValue(LiteInetAddress value)
    {
        value_ = value;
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
    }

    @Override
    public int hashCode()
    {
        int result = 0;
        if (value_ != null) {
            result = value_.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        // The cast means o must be an InetAddressField; when value_ is null the result depends
        // only on whether the other side is also null.
        InetAddressField it = (InetAddressField) o;
        boolean result;
        if (value_ != null) {
            result = value_.equals(it.value_);
        } else {
            result = (it.value_ == null);
        }
        return result;
    }

    public int compareTo(Object o)
    {
        InetAddressField it = (InetAddressField) o;
        int result;
        // When both are set, the address's own compareTo decides; otherwise null sorts first and
        // two nulls are equal.
        if (value_ != null && it.value_ != null) {
            result = value_.compareTo(it.value_);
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
            buf = value_.toString();
        }
        return buf;
    }

    @Override
    public AggField copy()
    {
        return new InetAddressField(value_);
    }

    @Override
    public void setValue(AggField field)
    {
        value_ = ((InetAddressField) field).value_;
    }

    public static int type()
    {
        return 2;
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
        // Writes through the address's own write method rather than building a String with
        // toString; an unset field writes nothing.
        if (isSet()) {
            value_.write(w);
        }
    }

    @Override
    public void append(StringBuilder sb, char[] buf)
    {
        if (isSet()) {
            value_.append(sb);
        }
    }
}
