package com.cisco.nm.decap.nfc.aggbuf.fields;

import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.util.LiteInetAddress;

/**
 * An address printed as its host name, found by a reverse lookup, or as the address text when no
 * name is found. Hash, equality and order stay those of the address.
 */
public class HostnameInetAddressField
    extends InetAddressField
{
    public HostnameInetAddressField()
    {
        super();
    }

    protected HostnameInetAddressField(LiteInetAddress value)
    {
        super(value);
    }

    @Override
    public String toString()
    {
        String buf = "";
        if (value_ != null) {
            buf = value_.getInetAddress().getHostName();
        }
        return buf;
    }

    @Override
    public AggField copy()
    {
        return new HostnameInetAddressField(value_);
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
            sb.append(toString());
        }
    }
}
