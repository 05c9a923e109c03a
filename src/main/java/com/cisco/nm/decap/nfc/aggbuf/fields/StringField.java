/*
 * Wraps a String as an aggregation field in which null means unset, and otherwise defers to
 * String's hashing, equality and lexicographic ordering. An unset field hashes to 0, equals only
 * another unset field and sorts before every string, including the empty one.
 */
package com.cisco.nm.decap.nfc.aggbuf.fields;

import com.cisco.nm.decap.nfc.aggbuf.AggField;

public class StringField
    implements AggField
{
    protected String value_;

    public StringField()
    {
        value_ = null;
    }

    public StringField(String value)
    {
        value_ = value;
    }

    public String getValue()
    {
        return value_;
    }

    public void setValue(String value)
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
        StringField it = (StringField) o;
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
        StringField it = (StringField) o;
        int result;
        // String.compareTo compares UTF-16 code units, so "B" sorts before "a"; null sorts first
        // and two nulls are equal.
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
        // Unset prints as the empty string, so output cannot tell an unset field from one holding
        // "", although compareTo orders the two differently.
        String buf = "";
        if (value_ != null) {
            buf = value_;
        }
        return buf;
    }

    @Override
    public AggField copy()
    {
        return new StringField(value_);
    }

    @Override
    public void setValue(AggField field)
    {
        // Takes the other field's reference, so an unset source leaves this field unset.
        value_ = ((StringField) field).value_;
    }

    public static int type()
    {
        return 3;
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
        // Writes nothing when unset, so a field emits either its whole string or no characters.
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
