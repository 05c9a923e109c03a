package com.cisco.nm.decap.nfc.aggbuf.fields;

import com.cisco.nm.decap.nfc.aggbuf.AggField;

/**
 * A long value, printed in decimal. It also holds UTC times, which differ from integers only in
 * the builder's type code.
 */
public class IntegerField
    implements AggField
{
    /**
     * isSet_ is kept apart from the value because every long, 0 included, is a legal value.
     */
    protected boolean isSet_;
    protected long value_;

    public IntegerField()
    {
        isSet_ = false;
        value_ = 0;
    }

    public IntegerField(long value)
    {
        isSet_ = true;
        value_ = value;
    }

    protected IntegerField(IntegerField it)
    {
        isSet_ = it.isSet_;
        value_ = it.value_;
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
        // HexIntegerField differs only in its text, so the two compare by value alike.
        IntegerField it = (IntegerField) o;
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
        IntegerField it = (IntegerField) o;
        int result;
        if (isSet_ && it.isSet_) {
            result = (value_ < it.value_) ? -1 : ((value_ == it.value_) ? 0 : 1);
        } else if (!isSet_ && !it.isSet_) {
            result = 0;
        } else if (isSet_) {
            // A set value sorts after an unset one.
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
            char[] chars = getWriteBuffer();
            int start = toChars(chars);
            buf = new String(chars, start, chars.length - start);
        }
        return buf;
    }

    /**
     * Puts the text of the value at the end of buf and returns where it starts.
     */
    protected int toChars(char[] buf)
    {
        int pos = buf.length;
        long v = value_;
        do {
            // v % 10 lies in -9..0 for a negative v, Long.MIN_VALUE included.
            buf[--pos] = (char) ('0' + Math.abs(v % 10));
            v /= 10;
        } while (v != 0);
        if (value_ < 0) {
            buf[--pos] = '-';
        }
        return pos;
    }

    @Override
    public AggField copy()
    {
        return new IntegerField(this);
    }

    @Override
    public void setValue(AggField field)
    {
        IntegerField it = (IntegerField) field;
        value_ = it.value_;
        isSet_ = it.isSet_;
    }

    public static int type()
    {
        return 1;
    }

    public int getType()
    {
        return type();
    }

    /**
     * AsciiWriter keeps one buffer per type code and HexIntegerField shares this type, so the
     * buffer fits either text: 20 chars hold Long.MIN_VALUE in decimal and "0x" with 16 hex digits.
     */
    @Override
    public char[] getWriteBuffer()
    {
        return new char[20];
    }

    @Override
    public void write(java.io.Writer w, char[] buf)
        throws java.io.IOException
    {
        if (isSet()) {
            int start = toChars(buf);
            w.write(buf, start, buf.length - start);
        }
    }

    @Override
    public void append(StringBuilder sb, char[] buf)
    {
        if (isSet()) {
            int start = toChars(buf);
            sb.append(buf, start, buf.length - start);
        }
    }
}
