package com.cisco.nm.decap.nfc.aggbuf.fields;

import com.cisco.nm.decap.nfc.aggbuf.AggField;

/**
 * An IntegerField printed as lowercase hex with a "0x" prefix, as HexString prints bytes. A
 * negative value prints as its 64-bit two's complement.
 */
public class HexIntegerField
    extends IntegerField
{
    public HexIntegerField()
    {
        super();
    }

    protected HexIntegerField(HexIntegerField it)
    {
        super(it);
    }

    @Override
    protected int toChars(char[] buf)
    {
        int pos = buf.length;
        long v = value_;
        do {
            buf[--pos] = Character.forDigit((int) (v & 0xf), 16);
            v >>>= 4;
        } while (v != 0);
        buf[--pos] = 'x';
        buf[--pos] = '0';
        return pos;
    }

    @Override
    public AggField copy()
    {
        return new HexIntegerField(this);
    }
}
