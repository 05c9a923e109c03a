package com.cisco.scmscm.rdr;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Holds an encoded RDR together with its receive time and sender IP.
 */
public class EncodedRDR implements Externalizable
{
	private static final long ERDR_COOKIE = 3713004514L;
    static final long serialVersionUID = -2275888371673290127L;
    public static final  int INT8_TYPE = 11;

    public static final int INT16_TYPE = 12;

    public static final int INT32_TYPE = 13;

    public static final int UINT8_TYPE = 14;

    public static final int UINT16_TYPE = 15;

    public static final int UINT32_TYPE = 16;

    public static final int REAL_TYPE = 21;

    public static final int BOOLEAN_TYPE = 31;

    public static final int DISP_STR_TYPE = 41;

    public static final int LEN_LENGTH = 4;

    public static final int HEADER_LENGTH = 14;

    private int length;

    private int tag;

    private byte rawData[];

    private long msecTime;

    private byte seBoxIP[];

    /**
     * Returns the decimal length of the following encoding as indicated
     * in its ASCII header.
     *
     * @param   arr     encoded RDR
     * @return  length of the encoding following (in ASCII characters)
     */
    public static final int getLengthFromHeader(byte arr[])
    {
        int foo = 0;
        int len = 0;

        if (arr.length < LEN_LENGTH + 1)
        {
            // this is not a valid header
            return 0;
        }
        for (int i = 1; i < LEN_LENGTH + 1; i++)
        {
           foo = arr[i] - 0x30;
           if ( (foo < 0) || (foo > 9))
           {
               // this character is not a valid decimal
               throw new NumberFormatException(String.valueOf( (char)arr[i]));
           }
           else
           {
                // it appears to be a valid digit; add it to the value
                len = len * 10 + foo;
           }

        }

        return len;
    }

    /**
     * Convert the next four bytes in the array to a float.  The Float
     * class has a method to convert an integer holding the float bits
     * to a float, so convert the first four bytes to an integer using
     * signedIntToInt(), then use Float.intBitsToFloat() to get the
     * float value.
     *
     * @param arr   array with encoded float
     * @param off   index of encoded float 
     * @return      decoded float
     */
    private static final float byteArrayToFloat(byte[] arr, int off)
    {
        int foo = signedIntToInt(arr, off);
        return Float.intBitsToFloat(foo);
    }

    /**
     * Convert the next 'len' bytes of the array to a string.
     *
     * @param arr   array with encoded string
     * @param off   index of encoded string
     * @param len   number of bytes of encoded string
     * @return      decoded string
     */
    private static final String byteArrayToString(byte[] arr, int off, int len)
    {
        char[] foo = new char[len];
        for (int j = 0; j < len; j++)
        {
            // each byte becomes one char
            foo[j] = (char) (arr[off + j] & 0xff);
        }
        return String.valueOf(foo);
    }

    /**
     * Convert the next byte in the array to a int for a
     * signed byte (aka 'int8_t' or 'char')
     *
     * @param arr   array with encoded byte
     * @param off   index of encoded byte
     * @return      decoded byte
     */
    private static final int signedByteToInt(byte[] arr, int off)
    {
        int foo = arr[off] & 0xff;
        // handle sign
        if ((foo & 0x80) == 0)
        {
            // it's positive...do nothing
        }
        else
        {
            // it's negative...do the standard twos-complement trick
            foo |= 0xffffff00;
        }
        return foo;
    }

    /**
     * Convert the next four bytes in the array to a int for a
     * signed four bytes (aka 'int32_t' or 'int')
     *
     * @param arr   array with encoded integer
     * @param off   index of encoded integer
     * @return      decoded integer
     */
    private static int signedIntToInt(byte[] arr, int off)
    {
        int b = (arr[off + 3] & 0xff) << 0;
        b |= (arr[off + 2] & 0xff) << 8;
        b |= (arr[off + 1] & 0xff) << 16;
        b |= (arr[off + 0]) << 24;
        return b;
    }

    /**
     * Convert the next two bytes in the array to a int for a
     * signed two bytes (aka 'int16_t' or 'short')
     *
     * @param arr   array with encoded short
     * @param off   index of encoded short
     * @return      decoded short
     */
    private static final int signedShortToInt(byte[] arr, int off)
    {
        // build the twos complement of the short
        int foo = ((arr[off] << 8) & 0xff00) | (arr[off + 1] & 0xff);
        // handle sign
        if ((foo & 0x8000) == 0)
        {
            // it's positive...do nothing
        }
        else
        {
            // it's negative...do the standard twos-complement trick
            foo |= 0xffff0000;
        }
        return foo;
    }

    /**
     * Convert the next byte in the array to a boolean.  A zero value yields
     * FALSE, any other value yields TRUE.
     *
     * @param arr   array with encoded boolean
     * @param off   index of encoded boolean
     * @return      decoded boolean
     */
    private static final boolean unsignedByteToBoolean(byte[] arr, int off)
    {
        return (arr[off] != 0) ? true : false;
    }

    /**
     * Convert the next byte in the array to a int for an
     * unsigned byte (aka uint8_t or unsigned char)
     *
     * @param arr   array with encoded unsigned byte
     * @param off   index of encoded unsigned byte
     * @return      decoded unsigned byte
     */
    private static final int unsignedByteToInt(byte[] arr, int off)
    {
        return arr[off] & 0xff;
    }

    /**
     * Convert the next four bytes in the array to a long
     * for an unsigned four bytes (aka uint32_t or unsigned long)
     *
     * @param arr   array with encoded unsigned integer
     * @param off   index of encoded unsigned integer
     * @return      decoded unsigned integer
     */
    private static final long unsignedIntToLong(byte[] arr, int off)
    {
        // build the twos complement of the int, then keep its 32 bits
        // without sign extension...
        int foo = signedIntToInt(arr, off);
        return ((foo & 0x80000000L) | (foo & 0x7fffffffL));
    }

    /**
     * Convert the next two bytes in the array to a int for
     * an unsigned two bytes (aka uint16_t or unsigned short)
     *
     * @param arr   array with encoded unsigned short
     * @param off   index of encoded unsigned short
     * @return      decoded unsigned short
     */
    private static final int unsignedShortToInt(byte[] arr, int off)
    {
        return ((arr[off] << 8) & 0xff00) | (arr[off + 1] & 0xff);
    }

    // --------------------------------------------------------------------
    /**
     * No-argument constructor for support of the Externalizable interface
     */
    public EncodedRDR() // interface support
    {
    }


    /**
     *
     * @param   encode          EncodedRDR as encoded by an PPC to be recorded
     */
    public EncodedRDR(byte encode[])
    {
        this(new byte[LEN_LENGTH], encode);
    }

    /**
     *
     * @param   rdrSeBoxIP      IP of the SE box that sent the RDR
     * @param   encode          EncodedRDR as encoded by an PPC to be recorded
     */
    public EncodedRDR(byte rdrSeBoxIP[], byte encode[])
    {
        this();
        rawData = encode;
        length = getLengthFromHeader(encode);
        tag = getTagFromByteArray(encode);
        setSeBoxIP(rdrSeBoxIP);

        msecTime = System.currentTimeMillis();
    }

    /**
     * Gets the destination IP.  Network byte order.
     */
    public final int getDestIP()
    {
        return unsignedByteToInt(rawData, LEN_LENGTH + 2);
    }

    /**
     * Gets the destination port. Network byte order.
     */
    public final int getDestPort()
    {
        return unsignedShortToInt(rawData, 9);
    }

    /**
     * Gets the unprocessed, or 'raw', bytes of the encoding of this RDR
     * as it was received. Network byte order.
     */
    public final byte[] getEncode()
    {
        return rawData;
    }

    /**
     * Gets the flow context Id for this RDR.
     */
    public final long getFcID()
    {
        return unsignedIntToLong(rawData, 11);
    }

    /**
     * Do the decoding for the rest of the contents of the raw message/RDR.
     */
    public final Object[] parseFieldArray()
    {
        int numOfFields = getNumParams();
        Object[] fieldArray = new Object[numOfFields];

        // the fields start at byte 20, right after the parameter count
        // at byte 19.
        //
        int fieldStart = HEADER_LENGTH + 1 + 5;

        for (int j = 0; j < numOfFields; j++)
        {
            int fieldType = unsignedByteToInt(rawData, fieldStart++);
            int fieldLen  = signedIntToInt(rawData, fieldStart);
            fieldStart += 4; // bytes for length uint32_t

            fieldArray[j] = parseField(fieldStart, fieldType, fieldLen);

            fieldStart += fieldLen;
        }

        return fieldArray;
    }

    /**
     * Returns the length of this RDR as given in its ASCII header.
     */
    public final int getLen()
    {
        return length;
    } 
    
    /**
     * the number of remaining fields in this RDR.
     */
    public final int getNumParams()
    {
        return unsignedByteToInt(rawData, HEADER_LENGTH + 5);
    }


    public final int getPpcNum()
    {
        return unsignedByteToInt(rawData, 0);
    }

    @Deprecated
    public Vector<Object> getReport()
    {
        Object[] foo = parseFieldArray();

        return new Vector<Object>(Arrays.asList(foo));
    }

    public final byte[] getSeBoxIP()
    {
        return seBoxIP;
    }

    /**
     * Returns the IP address from the RDR_COM_Box that sent this EncodedRDR
     * represented as (a signed in) an integer.
     *
     * @return IP address of the ComBox that sent this EncodedRDR to the collector
     */
    public final int getSeBoxIPAsInt()
    {
        return signedIntToInt(seBoxIP, 0);
    }

    /**
     * Returns the dotted String representation of the sender IP address.
     */
    public final String getSeBoxIPAsString()
    {
        int i, j, k, l;
        i = seBoxIP[0] & 0xff;
        j = seBoxIP[1] & 0xff;
        k = seBoxIP[2] & 0xff;
        l = seBoxIP[3] & 0xff;
        return i + "." + j + "." + k + "." + l;
    }

    /**
     * Gets the source ip address.  Returns in network byte order.
     */
    public final int getSourceIP()
    {
        return unsignedByteToInt(rawData,5);
    }

    /**
     * Gets the source port number.  Returns in network byte order.
     */
    public final int getSourcePort()
    {
        return unsignedShortToInt(rawData, 7);
    }

    /**
     * Returns the message 'tag'.  This determines what type of RDR is to
     * follow.
     */
    public final long getTag()
    {
        // take the 32 bits of the tag without sign extension
        return ((tag & 0x80000000L) | (tag & 0x7fffffffL));
    }


    /**
     * Gets the time stamp of this RDR.
     *
     * @return Date object representing the time stamp.
     */
     public final Date getTimeStamp()
    {
        return new Date(msecTime);
    }

    /**
     * Gets the time stamp of this RDR Object.
     *
     * @return Double object value of the time stamp.
     */
   public final Double getTimeStampAsDouble()
    {
        return new Double(msecTime);
    }

    /**
     * Gets the time stamp of this RDR Object.
     *
     * @return time stamp.
     */
    public final long getTimeStampAsLong()
    {
        return msecTime;
    }

    // --------------------------------------------------------------------
    // implements java.io.Externalizable
    /**
     * @see java.io.Externalizable
     */
    public synchronized void readExternal(ObjectInput reader)
                      throws ClassNotFoundException, IOException
    {
		// see if we have a cookie
        long cookie = reader.readLong();
        if (cookie != ERDR_COOKIE)
        	throw new IOException("bad, bad cookie!");
        length = reader.readInt();
        tag = reader.readInt();
        int srcLen = reader.readInt();
        rawData = readBytes(reader, srcLen);
        msecTime = reader.readLong();

        srcLen = reader.readInt();
        seBoxIP = readBytes(reader, srcLen);
    }

    /**
     * Reads 'len' bytes from the source, growing the buffer as data arrives.
     */
    private static byte[] readBytes(ObjectInput reader, int len) throws IOException
    {
        if (len < 0)
            throw new IOException("bad length " + len);
        int chunk = Math.min(len, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = len;
        while (remaining > 0)
        {
            int n = reader.read(buf, 0, Math.min(remaining, buf.length));
            if (n < 0)
                throw new EOFException();
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Set the IP address of the ComBox that sent this EncodedRDR to the
     * collector.
     */
    public final void setSeBoxIP(byte[] ipAddr)
    {
        if (ipAddr.length < LEN_LENGTH)
            seBoxIP = new byte[LEN_LENGTH];
        else
            this.seBoxIP = ipAddr;
    }

    /**
     * Set the IP address of the ComBox that sent this EncodedRDR to the
     * collector.
     */
    public final void setSeBoxIP(int ipAddr)
    {
        seBoxIP = new byte[LEN_LENGTH];
        seBoxIP[0] = (byte) ((ipAddr >> 24) & 0xff);
        seBoxIP[1] = (byte) ((ipAddr >> 16) & 0xff);
        seBoxIP[2] = (byte) ((ipAddr >>  8) & 0xff);
        seBoxIP[3] = (byte) ((ipAddr >>  0) & 0xff);
    }

    /**
     * Returns the length from the header plus the five header bytes
     * holding it.
     */
    public final int size()
    {
        return length + LEN_LENGTH + 1 ;
    }

    /**
     * Writes out the raw data to the sink 'writer'.  This includes the length
     * of the record.  Network byte order.
     */
    public synchronized void writeExternal(ObjectOutput writer) throws IOException
    {
        writer.writeLong(ERDR_COOKIE);
    	writer.writeInt(length);
        writer.writeInt(tag);
        writer.writeInt(rawData.length);
        writer.write(rawData);
        writer.writeLong(msecTime);
        writer.writeInt(seBoxIP.length);
        writer.write(seBoxIP);
    }

    // private section
    // --------------------------------------------------------------------
    /**
     * Extracts the message tag.
     */
    private int getTagFromByteArray(byte[] arr)
    {
        return signedIntToInt(arr, LEN_LENGTH + 11);
    }

    private Object parseField(int offset, int fieldType, int len)
    {
        switch (fieldType)
        {
            case INT8_TYPE: return signedByteToInt(rawData, offset);
            case INT16_TYPE: return signedShortToInt(rawData, offset);
            case INT32_TYPE: return signedIntToInt(rawData, offset);
            case UINT8_TYPE: return unsignedByteToInt(rawData, offset);
            case UINT16_TYPE: return unsignedShortToInt(rawData, offset);
            case UINT32_TYPE: return unsignedIntToLong(rawData, offset);
            case REAL_TYPE: return byteArrayToFloat(rawData, offset);
            case BOOLEAN_TYPE: return unsignedByteToBoolean(rawData, offset);
            case DISP_STR_TYPE: return byteArrayToString(rawData, offset, len);
        }
        return "RDR: couldn't decode type " + fieldType;
    }

    /**
     * A utility method utilized in testing.  This does not change the data
     * represented by the encoding.
     */
    final void dump()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("ppcNum    = ");
        sb.append(getPpcNum());
        sb.append("   \t");
        sb.append("length    = ");
        sb.append(getLen());
        sb.append("\n");
        sb.append("source ip = ");
        sb.append(getSourceIP());
        sb.append("\t\t");
        sb.append("dest ip   = ");
        sb.append(getDestIP());
        sb.append("\n");
        sb.append("source pt = ");
        sb.append(getSourcePort());
        sb.append("\t");
        sb.append("dest port = ");
        sb.append(getDestPort());
        sb.append("\n");
        sb.append("FcID      = ");
        sb.append(getFcID());
        sb.append("\t\t");
        sb.append("Tag      = ");
        sb.append(getTag());
        sb.append("\n");
        sb.append("num params= ");
        Object[] parseFieldArray = parseFieldArray();
        sb.append(getNumParams() +
                  " of " +
                  parseFieldArray.length);
        sb.append("\r");
        sb.append("Report[]  = ");
        sb.append(Arrays.toString(parseFieldArray));
        sb.append("\n");
        sb.append("timestamp  = ");
        sb.append(getTimeStamp());
        sb.append("\t");
        sb.append("long = ");
        sb.append(getTimeStampAsLong());
        sb.append("\t");
        sb.append("double = ");
        sb.append(getTimeStampAsDouble());
        sb.append("\n");
        sb.append("sender IP  = ");
        sb.append(getSeBoxIPAsString());
        sb.append("\t");
        sb.append("encoding = ");
        sb.append(getEncode().length + ":");
        byte b[] = getEncode();
        for (int i = 0; i < b.length; i++)
            sb.append((char)b[i]);

        sb.append("\n");
        sb.append("----------------");
        System.out.println(sb.toString());
    }

}
