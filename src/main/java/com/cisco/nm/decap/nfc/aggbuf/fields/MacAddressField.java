package com.cisco.nm.decap.nfc.aggbuf.fields;

import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.util.MacAddress;

/**
 * A 6-byte MAC address, printed as aa:bb:cc:dd:ee:ff. Hash, equality and order are those of the
 * byte array.
 */
public class MacAddressField
    extends ByteArrayField
{
    public MacAddressField()
    {
        super();
    }

    protected MacAddressField(byte[] value)
    {
        super(value);
    }

    @Override
    public String toString()
    {
        // ByteArrayField's write and append print this text.
        String buf = "";
        if (value_ != null) {
            buf = MacAddress.toString(value_);
        }
        return buf;
    }

    @Override
    public AggField copy()
    {
        return new MacAddressField(value_);
    }

    public static int type()
    {
        return 7;
    }

    @Override
    public int getType()
    {
        return type();
    }
}
