/*
 * Holds an optional SubnetAddress as an aggregation field, with a null value meaning unset.
 * Hashing, equality, ordering and text output all defer to the held address, and each handles the
 * unset case itself, so an empty field hashes to 0, prints as an empty string and writes nothing.
 * The type code is 9 for every instance.
 */
package com.cisco.nm.decap.nfc.aggbuf.fields;

import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.util.SubnetAddress;

import java.io.IOException;
import java.io.Writer;

public class SubnetAddressField implements AggField
{

    public SubnetAddressField ()
    {
        value_ = null;
    }

    public SubnetAddressField (SubnetAddress value)
    {
        value_ = value;
    }

    public SubnetAddress getValue ()
    {
        return value_;
    }

    public void setValue (SubnetAddress value)
    {
        value_ = value;
    }

    public boolean isSet ()
    {
        return value_ != null;
    }

    public void unset ()
    {
        value_ = null;
    }

    @Override
    public int hashCode ()
    {
        int result;
        if (value_ != null) {
            result = value_.hashCode();
        } else {
            result = 0;
        }
        return result;
    }

    @Override
    public boolean equals (Object o)
    {
        // Two unset fields are equal, and an unset field never equals a set one; when this field
        // is set, the address's own equals decides against the other field's value, which may be
        // null.
        SubnetAddressField it = (SubnetAddressField) o;
        boolean result;
        if (value_ != null) {
            result = value_.equals(it.value_);
        } else {
            result = (it.value_ == null);
        }
        return result;
    }

    /**
     * Orders unset fields before set ones: unset against set gives -1, set against unset gives 1,
     * two unset fields give 0, and two set fields defer to SubnetAddress ordering.
     */
    public int compareTo (Object o)
    {
        SubnetAddressField it = (SubnetAddressField) o;
        int result;
        if ((value_ != null) && (it.value_ != null)) {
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
    public String toString ()
    {
        String result;
        if (value_ != null) {
            result = value_.toString();
        } else {
            result = "";
        }
        return result;
    }

    /**
     * The copy refers to the same SubnetAddress object rather than a duplicate of it.
     */
    public AggField copy ()
    {
        AggField newField = new SubnetAddressField(value_);
        return newField;
    }

    /**
     * The argument must be a SubnetAddressField; its value reference is taken over directly.
     */
    public void setValue (AggField field) 
    {
        value_ = ((SubnetAddressField) field).value_;
    }

    public static int type ()
    {
        return 9;
    }

    /**
     * Get the NFC type of this field.
     * @return The type.
     */
    public int getType ()
    {
        return type();
    }

    /**
     * Get the buffer that is needed for writing to a writer or
     * appending to a line buffer.
     * @return The buffer.
     */
    public char[] getWriteBuffer ()
    {
        // need to use the write/append methods in SubnetAddress
        // to avoid creating one string and copying to writer/append.
        return new char[0];
    }

    /**
     * The buffer argument is not used, because the address writes itself; an unset field writes
     * nothing, and append behaves the same way.
     */
    public void write (Writer w, char[] buf) throws IOException
    {
        if (isSet()) {
            value_.write(w);
        }
    }

    public void append (StringBuilder sb, char[] buf)
    {
        if (isSet()) {
            value_.append(sb);
        }
    }

    protected SubnetAddress value_;

}
