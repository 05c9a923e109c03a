package com.cisco.scmscm.rdr;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 *
 * Encoding rules:
 * <ul>
 *   <li>int8_t is encoded in a single byte
 *   <li>int16_t is encoded in 2 bytes MSBF
 *   <li>boolean is encoded in a single byte, 1 for true and 0 for false
 *   <li>int32_t is encoded in 4 bytes MSBF
 *   <li>long values are encoded as uint32_t, i.e. their lower 4 bytes MSBF
 *   <li>float is encoded in big-endian IEEE 754 format
 *   <li>string is encoded as its characters, one byte each
 * </ul>
 *
 * <p>RDR format in Network Byte Order:
 * <UL>
 * <LI>byte 0 ppcNum</LI>
 * <LI>bytes 1-4 number of bytes in the payload minus the first 5 bytes (stored in ASCII format)</LI>
 * <LI>byte 5 source IP</LI>
 * <LI>byte 6 destination IP</LI>
 * <LI>bytes 7-8 source port</LI>
 * <LI>bytes 9-10 destination port</LI>
 * <LI>bytes 11-14 FCID</LI>
 * <LI>bytes 15-18 custom tag</LI>
 * <LI>byte 19 N = # of parameters</LI>
 * <LI>following bytes N Report values</LI>
 * </UL>
 * 
 * <p>Report format:
 * <UL>
 * <LI>byte 0 report value type
 * <LI>bytes 1:4 number of bytes (Length)
 * <LI>byte 5 - Length+4 is the data
 * </UL>
 *
 * <p>RDR universal tag types:
 * <UL>
 * <LI>int8_t/uint8_t = 11/14
 * <LI>int16_t/uint16_t = 12/15
 * <LI>int32_t/uint32_t = 13/16
 * <LI>float = 21
 * <LI>boolean = 31
 * <LI>displayString = 41
 * </UL>
 */
public class RDR implements Serializable
{
	/**
	 * Header description in bytes
	 */
	public static final int HEADER_LENGTH = 14;
	
	/**
	 * Header length description
	 */
	public static final int LEN_LENGTH = 4;
	
	private byte ppcNum;
	
	/**
	 * RDR length (as a Java type)
	 */
	private int len;
	private byte sourceIP;
	private byte destIP;
	private short sourcePort;
	private short destPort;
	private int fcID;
	private int tag;
	private Vector report;
	
	/**
	 * Byte array form of RDR
	 */
	private byte[] encodedRDR;
	
	/**
	 * Timestamp of the creation date
	 */
	private Date timeStamp;
	
	/**
	 * Builds and encodes at once, so getEncode is filled from the start. Report items must be
	 * Byte, Short, Integer, Long, String, Boolean or Float; any other type makes the constructor
	 * throw.
	 */
	public RDR(
		byte ppcNum,
		byte sourceIP,
		byte destIP,
		short sourcePort,
		short destPort,
		long fcID,
		long tag,
		Vector report
		) throws Exception {
		
		this.ppcNum = ppcNum;
		this.sourceIP = sourceIP;
		this.destIP = destIP;
		this.sourcePort = sourcePort;
		this.destPort = destPort;
		// Only the low 32 bits of fcID and tag are kept. For example, 0xFFFFFFFFL is stored as -1,
		// and getFcID gives back 4294967295.
		this.fcID = (int) fcID;
		this.tag = (int) tag;
		this.report = report;
		this.timeStamp = new Date();
		
		encodeRdr();
	}
	
	public RDR() throws Exception {
		this((byte) 0, (byte) 0, (byte) 0, (short) 0, (short) 0, 0, 0, new Vector());
	}

	/**
	 * Encodes the RDR fields and report into encodedRDR
	 */
	private void encodeRdr() throws Exception {
		// The fixed 4096-byte scratch buffer sets the encoded size limit. Writing past it raises
		// ArrayIndexOutOfBoundsException, which is rethrown below.
		byte[] buffer = new byte[4096];
		buffer[0] = ppcNum;
		// Adding 10000 always gives five digits, and characters 1-4 are the ASCII length. For
		// example, 57 gives "10057" and is written as "0057". These bytes are rewritten once the
		// body size is known.
		String length = String.valueOf(10000 + len); // make this a 5 byte
													 // string
		buffer[1] = (byte) length.charAt(1);
		buffer[2] = (byte) length.charAt(2);
		buffer[3] = (byte) length.charAt(3);
		buffer[4] = (byte) length.charAt(4);
		buffer[5] = sourceIP;
		buffer[6] = destIP;
		// Ports, fcID and tag are written high byte first.
		buffer[7] = (byte) (sourcePort >> 8);
		buffer[8] = (byte) sourcePort;
		buffer[9] = (byte) (destPort >> 8);
		buffer[10] = (byte) destPort;
		buffer[11] = (byte) (fcID >> 24);
		buffer[12] = (byte) (fcID >> 16);
		buffer[13] = (byte) (fcID >> 8);
		buffer[14] = (byte) (fcID);
		buffer[15] = (byte) (tag >> 24);
		buffer[16] = (byte) (tag >> 16);
		buffer[17] = (byte) (tag >> 8);
		buffer[18] = (byte) tag;
		// The count is one byte, so only the low 8 bits of the report size are written.
		buffer[19] = (byte) report.size();
		
		int offset = 20;
		int paramLen = 0;
		Object obj = null;
		
		// Each parameter is one type byte, a 4-byte big-endian data length, then the data.
		for (int i=0; i<report.size(); i++) {
			
			try {
								
				obj = report.elementAt(i);
				
				if(obj instanceof Byte) {
					Byte byteParam = ((Byte)obj).byteValue();
					paramLen = 1;
					buffer[offset++] = INT8_TYPE;
					buffer[offset++] = (byte) (paramLen >> 24);
					buffer[offset++] = (byte) (paramLen >> 16);
					buffer[offset++] = (byte) (paramLen >> 8);
					buffer[offset++] = (byte) (paramLen);
					buffer[offset++] = byteParam.byteValue();
				} else if(obj instanceof Short) {
					Short shortParam = ((Short)obj).shortValue();
					paramLen = 2;
					buffer[offset++] = INT16_TYPE;
					buffer[offset++] = (byte) (paramLen >> 24);
					buffer[offset++] = (byte) (paramLen >> 16);
					buffer[offset++] = (byte) (paramLen >> 8);
					buffer[offset++] = (byte) (paramLen);
					buffer[offset++] = (byte) (shortParam >> 8);
					buffer[offset++] = (byte) shortParam.shortValue();
				} else if(obj instanceof Integer) {
					Integer intParam = ((Integer)obj).intValue();
					paramLen = 4;
					buffer[offset++] = INT32_TYPE;
					buffer[offset++] = (byte) (paramLen >> 24);
					buffer[offset++] = (byte) (paramLen >> 16);
					buffer[offset++] = (byte) (paramLen >> 8);
					buffer[offset++] = (byte) (paramLen);
					buffer[offset++] = (byte) (intParam >> 24);
					buffer[offset++] = (byte) (intParam >> 16);
					buffer[offset++] = (byte) (intParam >> 8);
					buffer[offset++] = (byte) (intParam.intValue());
				} else if(obj instanceof Long) {
					// A Long is sent as UINT32 from its low 4 bytes only. For example,
					// 0x100000005L encodes as 5.
					Long longParam = ((Long)obj);
					paramLen = 4;
					buffer[offset++] = UINT32_TYPE;
					buffer[offset++] = (byte) (paramLen >> 24);
					buffer[offset++] = (byte) (paramLen >> 16);
					buffer[offset++] = (byte) (paramLen >> 8);
					buffer[offset++] = (byte) (paramLen);
					buffer[offset++] = (byte) (longParam.longValue() >> 24);
					buffer[offset++] = (byte) (longParam.longValue() >> 16);
					buffer[offset++] = (byte) (longParam.longValue() >> 8);
					buffer[offset++] = (byte) (longParam.longValue());
				} else if(obj instanceof String) {
					String stringParam = ((String)obj);
					buffer[offset++] = DISP_STR_TYPE;
					// The length is the character count. Each character is cast to a byte, keeping
					// only its low 8 bits.
					paramLen = stringParam.length();
					buffer[offset++] = (byte) (paramLen >> 24);
					buffer[offset++] = (byte) (paramLen >> 16);
					buffer[offset++] = (byte) (paramLen >> 8);
					buffer[offset++] = (byte) (paramLen);
					for(int j=0;j<stringParam.length();j++) {
						buffer[offset++] = (byte)stringParam.charAt(j);
					}
				} else if(obj instanceof Boolean) {
					Boolean booleanParam = ((Boolean)obj);
					paramLen = 1;
					buffer[offset++] = BOOLEAN_TYPE;
					buffer[offset++] = (byte) (paramLen >> 24);
					buffer[offset++] = (byte) (paramLen >> 16);
					buffer[offset++] = (byte) (paramLen >> 8);
					buffer[offset++] = (byte) (paramLen);
					buffer[offset++] = (byte)(booleanParam.booleanValue() ? 1 : 0);
				} else if(obj instanceof Float) {
					Float floatParam = ((Float)obj);
					// Raw bits keep NaN payloads unchanged.
					int floatBits = Float.floatToRawIntBits(floatParam.floatValue());
					paramLen = 4;
					buffer[offset++] = REAL_TYPE;
					buffer[offset++] = (byte) (paramLen >> 24);
					buffer[offset++] = (byte) (paramLen >> 16);
					buffer[offset++] = (byte) (paramLen >> 8);
					buffer[offset++] = (byte) (paramLen);
					buffer[offset++] = (byte) (floatBits >> 24);
					buffer[offset++] = (byte) (floatBits >> 16);
					buffer[offset++] = (byte) (floatBits >> 8);
					buffer[offset++] = (byte) (floatBits);
				} else {
					// An unsupported type is signalled here so the catch below reports it as an
					// encoding error.
					throw new ClassNotFoundException("Invalid type specified for RDR report");
				}
			}
			catch (ClassNotFoundException e) {
				throw new Exception("RDR encoding error: " + e);
			}
			catch (ArrayIndexOutOfBoundsException ae) {
				throw new Exception("Max rdr length = 4096 : " + ae);
			}
		}
		
		// The stored length leaves out the first 5 bytes. For example, one Integer parameter ends
		// at offset 29 (20 + 5 + 4), so "0024" is written.
		length = String.valueOf(10000 + offset - 5); // make this a 5 byte
													 // string
		buffer[1] = (byte) length.charAt(1);
		buffer[2] = (byte) length.charAt(2);
		buffer[3] = (byte) length.charAt(3);
		buffer[4] = (byte) length.charAt(4);
		
		// Save the encoded RDR
		encodedRDR = new byte[offset];
		for (int i=0; i<offset; ++i)
			encodedRDR[i] = buffer[i];
		
		// Save RDR length (as a Java type)
		len = offset - 5;
	}
	
	/**
	 * Accessor for RDR
	 * @return RDR object as byte[]
	 */
	public byte[] getEncode() {
		// This returns the internal array itself, so changes to it change this RDR's bytes.
		return encodedRDR;
	}

	/**
	 * Accessor for ppcNum
	 * @return ppcNum
	 */
	public byte getPpcNum() {
		return ppcNum;
	}

	/**
	 * Sets the value of ppcNum and encodes RDR
	 * @param ppcNum new ppcNum value
	 */
	public void setPpcNum(byte ppcNum) throws Exception {
		this.ppcNum = ppcNum;
		encodeRdr();
	}

	/**
	 * Accessor for length of RDR
	 * @return length of RDR (as a Java type)
	 */
	public int getLen() {
		return len;
	}
	
	/**
	 * Sets the value of len
	 * @param len
	 * 
	 */
	private void setLen(int len) {
		this.len = len;
	}

	/**
	 * Accessor for source IP
	 * @return source IP as a byte
	 */
	public byte getSourceIP() {
		return sourceIP;
	}

	/**
	 * Sets the value of sourceIP and encodes RDR
	 * @param sourceIP IP to set to
	 */
	public void setSourceIP(byte sourceIP) throws Exception {
		this.sourceIP = sourceIP;
		encodeRdr();
	}

	/**
	 * Accessor for destination IP
	 * @return destination IP as a byte
	 */
	public byte getDestIP() {
		return destIP;
	}

	/**
	 * Sets the value of destIP and encodes RDR
	 * @param destIP IP to set to
	 */
	public void setDestIP(byte destIP) throws Exception{
		this.destIP = destIP;
		encodeRdr();
	}

	/**
	 * Accessor for source port
	 * @return source port as a short
	 */
	public short getSourcePort() {
		return sourcePort;
	}

	/**
	 * Sets the value of sourcePort and encodes RDR
	 * @param sourcePort port to set to
	 */
	public void setSourcePort(short sourcePort) throws Exception{
		this.sourcePort = sourcePort;
		encodeRdr();
	}

	/**
	 * Accessor for destination port
	 * @return destination port as a short
	 */
	public short getDestPort() {
		return destPort;
	}

	/**
	 * Sets the value of destPort and encodes RDR
	 * @param destPort port to set to
	 */
	public void setDestPort(short destPort) throws Exception {
		this.destPort = destPort;
		encodeRdr();
	}
	
	/**
	 * Accessor for FcID
	 * @return FcID as an unsigned long
	 */
	public long getFcID() {
		// The int mask is widened and ORed with the sign bit as a long, giving the unsigned 32-bit
		// value. For example, -1 becomes 4294967295.
		return (fcID&0x7fffffff)|(fcID&0x80000000L);
	}
	
	/**
	 * Accessor for tag
	 * @return tag as an unsigned long
	 */
	public long getTag() {
		return (tag&0x7fffffff)|(tag&0x80000000L);		
	}
	
	/**
	 * Sets the value of fcID and encodes RDR
	 * @param fcID FcID to set to
	 */
	public void setFcID(long fcID) throws Exception {
		this.fcID = (int) fcID;
		encodeRdr();
	}

	/**
	 * Sets the value of tag and encodes RDR
	 * @param tag tag to set to
	 */	
	public void setTag(long tag) throws Exception {
		this.tag = (int) tag;
		encodeRdr();
	}

	/**
	 * Accessor for the number of params in RDR
	 * @return number of params
	 */
	public int getNumParams() {
		return report.size();
	}

	/**
	 * Accessor for the report
	 * @return report as a Vector
	 */
	public Vector getReport() {
		return report;
	}
	
	/**
	 * Sets the value of report and encodes RDR
	 * @param report value
	 */
	public void setReport(Vector report) throws Exception {
		// The report is stored before encoding, so if encoding throws, getReport returns the new
		// vector while getEncode still holds the previous bytes.
		this.report = report;
		encodeRdr();
	}

	/**
	 * Accessor for timeStamp
	 * @return timeStamp as a Date
	 */
	public Date getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Make data available in friendly format
	 */
	private void dump() {
		// Each raw byte is cast to char, so negative bytes print as chars from U+FF80 upward.
		StringBuffer sb = new StringBuffer();
		
		sb.append("ppcNum"+"    = ");
		sb.append(getPpcNum());
		sb.append("   \t");
		sb.append("length    = ");
		sb.append(getLen());
		sb.append("\n");
		sb.append("source ip"+" = ");
		sb.append(getSourceIP());
		sb.append("\t\t");
		sb.append("dest ip   = ");
		sb.append(getDestIP());
		sb.append("\n");
		sb.append("source pt"+" = ");
		sb.append(getSourcePort());
		sb.append("\t");
		sb.append("dest port = ");
		sb.append(getDestPort());
		sb.append("\n");

		sb.append("FcID"+"      = ");
		sb.append(getFcID());
		sb.append("\t\t");
		sb.append("Tag"+"       = ");
		sb.append(getTag());
		sb.append("\n");
		
		
		sb.append("Report"+"[]  = ");
		sb.append(getReport());
		sb.append("\n");
		
		sb.append("timestamp"+"  = ");
		sb.append(getTimeStamp());
		sb.append("\n");
		
		sb.append("raw bytes"+"  = ");
		sb.append(getEncode().length+":");
		byte[] bytes = getEncode();
		for(int i=0; i<bytes.length; i++) {
			sb.append((char)bytes[i]);
		}
		sb.append("\n");

		sb.append("----------------");
		System.out.println(sb.toString());
	}
	
    /**
     * These are assigned straight into byte slots, so they must stay compile-time constants
     * between -128 and 127.
     */
    public static final int INT8_TYPE		= 11;
    public static final int INT16_TYPE		= 12;
    public static final int INT32_TYPE		= 13;
    public static final int UINT8_TYPE		= 14;
    public static final int UINT16_TYPE		= 15;
    public static final int UINT32_TYPE		= 16;
    public static final int REAL_TYPE		= 21;
    public static final int BOOLEAN_TYPE	= 31;
    public static final int DISP_STR_TYPE	= 41;
    
    /**
     * This matches the encodeRdr buffer size and is also used for client socket buffer sizes.
     */
    public static final int MAX_RDR_LENGTH  = 4096;
}
