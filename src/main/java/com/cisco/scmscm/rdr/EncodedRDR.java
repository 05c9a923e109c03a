package com.cisco.scmscm.rdr;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * Class that contains a rdr.
 */
public class EncodedRDR implements Externalizable
{
    
    // encoding cookie for serialization
    private final static long ERDR_COOKIE = 3713004514L;
    static final long serialVersionUID = -2275888371673290127L;
    private byte []	rawData;    // contains the encoded parts.
    private int	length;		    // holds the length decoded from the header of the encoded rdr
    private int	tag;    		// holds the tag read from the encoded rdr
    private long msecTime;      // the time that this rdr was created
    private byte [] seBoxIP;    // the box that sent this to the server.
    
    public static final int INT8_TYPE = 11;
    public static final int INT16_TYPE = 12;
    public static final int INT32_TYPE = 13;
    public static final int UINT8_TYPE = 14;
    public static final int UINT16_TYPE = 15;
    public static final int UINT32_TYPE = 16;
    public static final int REAL_TYPE = 21;
    public static final int BOOLEAN_TYPE = 31;
    public static final int DISP_STR_TYPE = 41;
    
    public static final int LEN_LENGTH  = 4;
    public static final int HEADER_LENGTH  = 14;
    
    /*
     * this method decodes the length in this header and returns the value as a integer.
     */
    public static final int getLengthFromHeader( byte []headerBytes)
    {
        
        // validate the length of this data that points us to the raw data.
        // the length is encoded as decimal digits after the first byte.
        if(headerBytes.length < LEN_LENGTH+1)
            return(0);
        int remainingLen = 0;
        for(int i = 1; i < LEN_LENGTH+1;i++){
            int digit =  headerBytes[i]-0x30;
            if(digit < 0 || digit > 9)
                throw new NumberFormatException(String.valueOf((char )headerBytes[i]));
            remainingLen = remainingLen * 10 + digit;
        }
        return(remainingLen);
    }
    /**
     * This method takes the encoded bits of a float
     * and parses them into a float.
     */
    private static final float byteArrayToFloat(byte []arr, int ptr)
    {
        int mult = signedIntToInt(arr, ptr);
        return Float.intBitsToFloat(mult);
    }
    /**
     * This method takes a encoded array of bytes
     * and parses them into a String
     */
    private static final String byteArrayToString(byte [] encoding, int ptr, int length)
    {
        char []arr = new char[length];
        for(int i = 0; i < length;i++){
            arr[i] = (char )(encoding[ptr+i] & 0xff);
        }
        return String.valueOf(arr);
    }
    
    /**
     * This method takes a encoded signed byte
     * and parses them into an integer
     */
    private static final int signedByteToInt(byte []encoding, int ptr)
    {
        int ret = encoding[ptr] & 0xff;
        if ((ret & 0x80) != 0)
            ret |= 0xffffff00;
        return ret;
    }
    /**
     * This method takes a encoded signed int
     * and parses them into an int
     */
    private static int signedIntToInt(byte [] encoding, int ptr)
    {
        return ((encoding[ptr + 0] << 24) |
                ((encoding[ptr + 1] & 0xff) <<  16) |
                ((encoding[ptr + 2] & 0xff) <<  8) |
                ((encoding[ptr + 3] & 0xff) <<  0));
    }
    /**
     * This method takes a encoded signed short
     * and parses them into an integer
     */
    private static final int signedShortToInt(byte []  encoding, int ptr)
    {
        int ret = (((encoding[ptr] << 8) & 0xff00) |
                (encoding[ptr+1] & 0xff));
        if ((ret & 0x8000) != 0)
            ret |= 0xffff0000;
        return ret;
    }
    /**
     * This method takes a encoded unsigned byte
     * and parses them into a boolean
     */
    private static final boolean unsignedByteToBoolean( byte []encoding, int ptr)
    {
        return encoding[ptr] != 0;
    }
    /**
     * This method takes a encoded unsigned byte
     * and parses them into a int
     */
    private static final int unsignedByteToInt(byte [] encoding, int ptr)
    {
        return (encoding[ptr] & 0xff);
    }
    /**
     * This method takes a encoded unsigned int
     * and parses them into a long
     */
    private static final long unsignedIntToLong(byte []  encoding, int ptr)
    {
        int v = signedIntToInt(encoding, ptr);
        // Java does not have an unsigned int type, so we have to be tricky here
        return((long) v & 0x7fffffff) | ((long) v  & 0x80000000L);
    }
    /**
     * This method takes a encoded unsigned short
     * and parses them into a int
     */
    private static final int unsignedShortToInt(byte []  encoding, int ptr)
    {
        return (((encoding[ptr] << 8) & 0xff00) | (encoding[ptr+1] & 0xff));
    }
    
    /**
     * EncodedRDR constructor.
     */
    public EncodedRDR()
    {
    } // end of constructor
    /**
     * EncodedRDR constructor with an empty sender IP.
     */
    public EncodedRDR(byte [] encode)
    {
        this(new byte[4], encode);
    }
    /**
     * EncodedRDR constructor.
     */
    public EncodedRDR(byte []ip, byte []encode)
    {
        this();
        rawData = encode;
        length = getLengthFromHeader(rawData);
        tag = getTagFromByteArray(rawData);
        setSeBoxIP(ip);
        msecTime = System.currentTimeMillis();
        
    }
    public final int getDestIP() {
        // only 1 byte for destip
        return unsignedByteToInt(rawData, 6);
    }
    public final int getDestPort() {
        return unsignedShortToInt(rawData, 9);
    }
    public final byte[] getEncode() {
        return rawData;
    }
    public final long getFcID() {
        return unsignedIntToLong(rawData, 11);
    }
    public final Object[] parseFieldArray()
    {
        Object [] fieldArray;
        int numOfFields = getNumParams();
        fieldArray = new Object[numOfFields];
        int offset = 20;
        for(int fieldIdx = 0;fieldIdx < numOfFields;fieldIdx++){
            int fieldType = unsignedByteToInt(rawData, offset++);
            int fieldLen = signedIntToInt(rawData, offset);
            offset += 4;
            fieldArray[fieldIdx] = parseField(offset, fieldType, fieldLen);
            offset += fieldLen;
        }
        return(fieldArray);
    }
    public final int getLen() {
        return length;
    }
    public final int getNumParams() {
        return unsignedByteToInt(rawData, 19); // # of params
    }
    public final int getPpcNum() {
        return unsignedByteToInt(rawData, 0);
    }
    @Deprecated
    public Vector<Object> getReport() {
        return new Vector<Object>(Arrays.asList(parseFieldArray()));
    }
    public final byte[] getSeBoxIP() {
        return seBoxIP;
    }
    public final int getSeBoxIPAsInt() {
        return signedIntToInt(seBoxIP, 0);
    }
    public final String getSeBoxIPAsString() {
        return String.valueOf(seBoxIP[0] & 0xff) + '.' + (seBoxIP[1] & 0xff) + '.' + (seBoxIP[2] & 0xff) + '.' + (seBoxIP[3] & 0xff);
    }
    public final int getSourceIP() {
        // only 1 byte for sourceip
        return unsignedByteToInt(rawData, 5);
    }
    public final int getSourcePort() {
        return unsignedShortToInt(rawData, 7);
    }
    public final long getTag()
    {
        // convert to unsigned int
        return (long) tag & 0xffffffffL;
    }
    public final Date getTimeStamp() {
        return new Date(msecTime);
    }
    public final Double getTimeStampAsDouble() {
        return new Double(msecTime);
    }
    public final long getTimeStampAsLong() {
        return msecTime;
    }
    /**
     * Reads the cookie followed by the fields written by writeExternal.
     */
    public synchronized void readExternal(ObjectInput s) throws ClassNotFoundException, IOException{
        if (s.readLong() != ERDR_COOKIE){
            throw new IOException("bad, bad cookie!");
        }
        length = s.readInt();
        tag = s.readInt();
        int encodedRDRLen = s.readInt();
        rawData = readBytes(s, encodedRDRLen);
        msecTime = s.readLong();
        int seBoxIPLen = s.readInt();
        seBoxIP = readBytes(s, seBoxIPLen);
    }
    /**
     * Reads exactly len bytes, growing the buffer only as data arrives.
     */
    private static byte[] readBytes(ObjectInput s, int len) throws IOException {
        if (len < 0) {
            throw new IOException("bad length " + len);
        }
        byte[] buf = new byte[Math.min(len, 8192)];
        int n = 0;
        while (n < len) {
            if (n == buf.length) {
                buf = Arrays.copyOf(buf, (int) Math.min((long) len, 2L * buf.length));
            }
            int r = s.read(buf, n, buf.length - n);
            if (r < 0) {
                throw new EOFException();
            }
            n += r;
        }
        return buf;
    }
    /**
     * Sets the sender IP; arrays shorter than 4 bytes give 0.0.0.0.
     * @param juData byte[]
     */
    public final void setSeBoxIP(byte[] juData)
    {
        if (juData.length < 4)
            seBoxIP = new byte[4];
        else
            seBoxIP = juData;
    }
    /**
     * Sets the sender IP from an int, most significant byte first.
     * @param juData int
     */
    public final void setSeBoxIP(int juData)
    {
        seBoxIP = new byte[4];
        seBoxIP[0] = (byte) ((juData >> 24) & 0xff);
        seBoxIP[1] = (byte) ((juData >> 16) & 0xff);
        seBoxIP[2] = (byte) ((juData >> 8) & 0xff);
        seBoxIP[3] = (byte) ((juData) & 0xff);
    }
    public final int size() {
        //      length + the ppc byte and the length digits.
        return length + LEN_LENGTH + 1;
    }
    /**
     * Writes the cookie followed by the fields.
     * @param s java.io.ObjectOutput
     */
    public synchronized void writeExternal(ObjectOutput s) throws IOException{
        s.writeLong(ERDR_COOKIE);
        s.writeInt(length);
        s.writeInt(tag);
        s.writeInt(rawData.length);
        s.write(rawData);
        s.writeLong(msecTime);
        s.writeInt(seBoxIP.length);
        s.write(seBoxIP);
    }
    private int getTagFromByteArray(byte []encoding)
    {
        return signedIntToInt(encoding, HEADER_LENGTH+1);
    }

    /**
     * The parsing function for encoded RDR's
     *
     * @param  offset - <code>int</code> offset that index into the byte
     *         array to parse
     * @param  fieldType - <code>int</code> type of field
     * @param  fieldLen - <code>int</code> length of field
     */
    private Object parseField(int offset, int fieldType, int fieldLen)
    {
        switch(fieldType){
            case INT8_TYPE:
                return signedByteToInt(rawData, offset);
            case INT16_TYPE:
                return signedShortToInt(rawData, offset);
            case INT32_TYPE:
                return signedIntToInt(rawData, offset);
            case UINT8_TYPE:
                return unsignedByteToInt(rawData, offset);
            case UINT16_TYPE:
                return unsignedShortToInt(rawData, offset);
            case UINT32_TYPE:
                return unsignedIntToLong(rawData, offset);
            case REAL_TYPE:
                return byteArrayToFloat(rawData, offset);
            case BOOLEAN_TYPE:
                return unsignedByteToBoolean(rawData, offset);
            case DISP_STR_TYPE:
                return byteArrayToString(rawData, offset, fieldLen);
        }
        return("RDR: couldn't decode type " + fieldType);
    }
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
        Object [] parseFieldArray = parseFieldArray();
        sb.append(getNumParams()+ " of " + parseFieldArray.length);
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
        sb.append(getEncode().length +":");
        byte [] b = getEncode();
        for(int i = 0; i < b.length; i++)
            sb.append((char )b[i]);
        sb.append("\n");
        sb.append("----------------");
        System.out.println(sb.toString());
    }
    
}
