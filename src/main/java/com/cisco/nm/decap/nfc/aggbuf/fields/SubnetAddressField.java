/*
 * Wraps a SubnetAddress as an aggregation field in which null means unset, following the same null
 * handling as the other reference-valued fields. When the field is set, hashing, equality and
 * ordering go to the SubnetAddress. An unset field hashes to 0, equals only another unset field
 * and sorts first. Output goes through the address's own write and append methods, or is empty
 * when unset.
 */
package com.cisco.nm.decap.nfc.aggbuf.fields;

import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.util.SubnetAddress;

public class SubnetAddressField
    implements AggField
{
    protected SubnetAddress value_;

    public SubnetAddressField()
    {
        value_ = null;
    }

    public SubnetAddressField(SubnetAddress value)
    {
        value_ = value;
    }

    public SubnetAddress getValue()
    {
        return value_;
    }

    public void setValue(SubnetAddress value)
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
        SubnetAddressField it = (SubnetAddressField) o;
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
        SubnetAddressField it = (SubnetAddressField) o;
        int result;
        // The order between two set fields is whatever SubnetAddress.compareTo defines; in the
        // mixed case the unset field sorts first, so sorted output lists unset fields before set
        // ones.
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
        // The new field holds the same SubnetAddress object, not a duplicate.
        return new SubnetAddressField(value_);
    }

    @Override
    public void setValue(AggField field)
    {
        // The cast requires a SubnetAddressField argument; its null value carries over and unsets
        // this field.
        value_ = ((SubnetAddressField) field).value_;
    }

    public static int type()
    {
        return 9;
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
