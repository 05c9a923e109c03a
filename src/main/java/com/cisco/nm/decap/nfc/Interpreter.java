/*
 * Abstract base for decoders of flow-export packets held in a ByteBuffer, together with the nested
 * types that describe the decoded structure. A subclass is built from an XML node that must carry
 * a sequence-recovering-range attribute. It then exposes a Packet, its PacketHeader and a
 * FlowSetIterator. Each FlowSet hands out template, data, option-template or option-data
 * iterators, and data flows look up field values by field id and enterprise number. The shared
 * helpers read unsigned integers, addresses, text, raw bytes and floats at given offsets, and they
 * log each value when debug logging was on at class load.
 */
package com.cisco.nm.decap.nfc;

import com.cisco.nm.decap.nfc.logging.NFCLogger;
import com.cisco.nm.decap.nfc.util.LiteInetAddress;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class Interpreter
{
    private static final NFCLogger logger_ = (NFCLogger) NFCLogger.getLogger(Interpreter.class);
    /**
     * Read once when the class loads, so a later change of the logger's level does not switch
     * these debug messages on or off.
     */
    private static final boolean isDebugEnabled_ = logger_.isDebugEnabled();

    protected final int sequenceRecoveringRange_;
    /**
     * Every getUTF8StringValue call uses this map for each byte; setByteToCharMap replaces it.
     */
    protected ByteToCharMap byteToCharMap_ = new DefaultByteToCharMap();
    /**
     * Every getUTF8StringValue call on this instance reuses this builder and clears it first.
     */
    protected final StringBuilder strbuf_ = new StringBuilder();


    protected Interpreter(Node top) {
        NamedNodeMap attrs = top.getAttributes();
        // A missing attribute ends in a NullPointerException and a non-integer value in a
        // NumberFormatException, so no instance exists without a parsed range.
        String sequenceRecoveringRangeStr = attrs.getNamedItem("sequence-recovering-range").getNodeValue();
        sequenceRecoveringRange_ = Integer.parseInt(sequenceRecoveringRangeStr);
    }
    public abstract int getNDEVersion();
    public abstract boolean hasRouterAggType();
    public abstract int getRouterAggType();

    /**
     * Reads len bytes at an absolute offset as an unsigned number and does not move the buffer's
     * position. Lengths 1, 2 and 4 use the buffer's own getters and mask off sign extension.
     * Length 8 is returned as read, so values at or above 2^63 come back negative. Lengths 3, 5, 6
     * and 7 are assembled byte by byte. Any other length, including 0, throws
     * IllegalArgumentException.
     */
    public static long getLongValue(ByteBuffer buf, int offset, int len) {
        long value = 0;

        switch (len)
        {
        case 1:
            value = ((long)buf.get(offset)) & 0xFF;
            break;

        case 2:
            // Example: a stored 0xFFFF reads as short -1, sign-extends to long -1, and the mask
            // leaves 65535.
            value = ((long)buf.getShort(offset)) & 0xFFFF;
            break;

        case 4:
            value = ((long)buf.getInt(offset)) & 0xFFFFFFFFL;
            break;

        case 8:
            value = buf.getLong(offset);
            break;

        case 3:
        case 5:
        case 6:
        case 7:
            // Each pass shifts the earlier bytes up by 8 bits, so the first byte ends up most
            // significant whatever the buffer's byte order; bytes 01 02 03 give 0x010203 = 66051.
            for (int i=0; i<len; i++) {
                value <<= 8;
                value |= ((long)buf.get(offset + i)) & 0xFF;
            }
            break;

        default:
            throw new IllegalArgumentException("invalid length: " + len);
        }

        if (isDebugEnabled_) {
            logger_.debug("interpreter.get.long", new Object[] {Long.toString(value), Integer.toString(offset), Integer.toString(len)});
        }

        return value;
    }

    /**
     * Keeps only the low 32 bits, so a 4-byte field of 0xFFFFFFFF (4294967295) comes back as -1,
     * and an 8-byte value outside the int range is truncated.
     */
    public static int getIntValue(ByteBuffer buf, int offset, int len) {
        return (int)getLongValue(buf, offset, len);
    }

    /**
     * Unlike the numeric helpers, this one moves the buffer's position to offset before
     * LiteInetAddress reads the len address bytes, so callers cannot rely on the position
     * afterwards.
     */
    protected LiteInetAddress getAddrValue(ByteBuffer buf, int offset, int len) {
        buf.position(offset);
        LiteInetAddress value = LiteInetAddress.getByAddress(buf, len);

        if (isDebugEnabled_) {
            logger_.debug("interpreter.get.address", new Object[] {value, Integer.toString(offset), Integer.toString(len)});
        }

        return value;
    }

    /**
     * Maps each byte to exactly one char through byteToCharMap_, with no multi-byte decoding. With
     * isNullTerminated, the first zero byte ends the string. Otherwise zero bytes pass through the
     * map, which by default turns them into spaces: bytes 61 62 00 63 give "ab" or "ab c".
     */
    protected String getUTF8StringValue(ByteBuffer buf, int offset, int len, boolean isNullTerminated) {
        strbuf_.setLength(0);

        for (int i=offset; i<offset+len; i++) {
            byte b = buf.get(i);
            if ((b == 0) && isNullTerminated) {
                break;
            }
            char c = byteToCharMap_.getChar(b);
            strbuf_.append(c);
        }

        String value = strbuf_.toString();

        if (isDebugEnabled_) {
            logger_.debug("interpreter.get.utf8", new Object[] {value, Integer.toString(offset), Integer.toString(len)});
        }

        return value;
    }

    /**
     * Copies len bytes into a new array with a relative bulk get, which leaves the position at
     * offset + len; if fewer than len bytes remain after offset, the get throws
     * BufferUnderflowException.
     */
    protected byte[] getByteArrayValue(ByteBuffer buf, int offset, int len) {
        byte[] bytes = new byte[len];
        buf.position(offset);
        buf.get(bytes, 0, len);

        if (isDebugEnabled_) {
            logger_.debug("debug", "extracted byte array value at offset=" + offset + ", length=" + len);
        }

        return bytes;
    }

    /**
     * Only 4-byte single-precision fields are accepted; the absolute getFloat follows the buffer's
     * byte order and leaves its position alone.
     */
    protected float getFloatValue(ByteBuffer buf, int offset, int len) {
        if (len != 4) {
            throw new IllegalArgumentException("invalid float length: " + len);
        }

        float f = buf.getFloat(offset);

        if (isDebugEnabled_) {
            logger_.debug("debug", "extracted float value " + f + " at offset=" + offset + ", length=" + len);
        }

        return f;
    }
    
    protected abstract void associate(Packet packet) throws NDEFormatException;
    public abstract Packet packet();
    public abstract FlowSetIterator flowSetIterator();
    public abstract PacketHeader packetHeader();


    /**
     * Checked exception declared by associate and by the iterators' hasNext and next methods.
     */
    public static class NDEFormatException extends Exception
    {
        public NDEFormatException() {
        }

        public NDEFormatException(String msg) {
            super(msg);
        }
    }


    /**
     * Identifies a failed lookup by field id, enterprise number, NDE version and template id, and
     * sets no message. Its toString gives, for example, "FieldNotFoundException fieldId=8,
     * enterpriseNum=0, ndeVersion=9, templateId=256".
     */
    public static class FieldNotFoundException extends Exception
    {
        private final int fieldId_;
        private final int enterpriseNum_;
        private final int ndeVersion_;
        private final int templateId_;

        public FieldNotFoundException(int fieldId, int enterpriseNum,
                                      int ndeVersion, int templateId) {
            fieldId_ = fieldId;
            enterpriseNum_ = enterpriseNum;
            ndeVersion_ = ndeVersion;
            templateId_ = templateId;
        }

        public int getFieldId() {
            return fieldId_;
        }

        public int getEnterpriseNum() {
            return enterpriseNum_;
        }

        public int getNDEVersion() {
            return ndeVersion_;
        }

        public int getTemplateId() {
            return templateId_;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder("FieldNotFoundException ");
            sb.append("fieldId=").append(fieldId_);
            sb.append(", enterpriseNum=").append(enterpriseNum_);
            sb.append(", ndeVersion=").append(ndeVersion_);
            sb.append(", templateId=").append(templateId_);
            return sb.toString();
        }
    }


    /**
     * Mutable flag passed into DataFlow's getLongValue and getFloatValue overloads, so they can
     * report a boolean outcome beside the primitive they return; ok starts false.
     */
    public static class ResultHolder
    {
        public boolean ok = false;
    }


    /**
     * Plain mutable description of one template field, returned by the template field iterators;
     * enterpriseNum stays 0 and hasEnterpriseNum stays false unless they are set.
     */
    public static class TemplateField
    {
        public int type;
        public int offset;
        public int length;
        public int enterpriseNum = 0;
        public boolean isVarLength = false;
        public boolean hasEnterpriseNum = false;
    }


    public static class DefaultByteToCharMap implements ByteToCharMap
    {
        public static final char WHITESPACE_MAPPED_CHAR = ' ';
        public static final char UNPRINTABLE_MAPPED_CHAR = '.';

        /**
         * Zero and whitespace bytes become a space, bytes with the high bit set and ISO control
         * characters become a dot, and anything else keeps its ASCII character. Examples: 0x41
         * gives 'A', 0x09 gives ' ', 0x7F gives '.' and 0xE9 gives '.'. Character.isWhitespace
         * also counts 0x1C to 0x1F, so those become a space, not a dot.
         */
        public char getChar(byte b) {
            char c = (char)b;
            if ((b != 0) && !Character.isWhitespace(c)) {
                // The high-bit test is needed because casting a negative byte to char sign-extends
                // it into 0xFF80 to 0xFFFF, a range that isISOControl does not cover.
                if (((b & 0x80) != 0) || Character.isISOControl(c)) {
                    c = UNPRINTABLE_MAPPED_CHAR;
                }
            }
            else {
                c = WHITESPACE_MAPPED_CHAR;
            }
            return c;
        }
    }

    /**
     * Applies to every later getUTF8StringValue call on this instance.
     */
    public void setByteToCharMap(ByteToCharMap map) {
        byteToCharMap_ = map;
    }


    public interface ByteToCharMap
    {
        public char getChar(byte b);
    }


    /**
     * Flow set kind codes; UNKNOWN_FLOWSET_TYPE is negative, so it cannot clash with the four
     * kinds 0 to 3.
     */
    public static final int UNKNOWN_FLOWSET_TYPE = -1;
    public static final int DATA_FLOWSET_TYPE = 0;
    public static final int TEMPLATE_FLOWSET_TYPE = 1;
    public static final int OPTION_TEMPLATE_FLOWSET_TYPE = 2;
    public static final int OPTION_DATA_FLOWSET_TYPE = 3;

    public interface FlowSetIterator
    {
        public boolean hasNext();
        public FlowSet next();
    }


    /**
     * One flow set of a packet, with its type code, its id and a separate iterator for each kind
     * of content.
     */
    public interface FlowSet
    {
        public Packet getPacket();
        public InetAddress getDeviceAddress();
        public int getSourceInfo();
        public int type();
        public int id();
        public PacketHeader packetHeader();
        public TemplateFlowIterator templateFlowIterator();
        public DataFlowIterator dataFlowIterator();
        public OptionTemplateFlowIterator optionTemplateFlowIterator();
        public OptionDataFlowIterator optionDataFlowIterator();
    }


    /*
     * Packet header values.
     *
     * The has* methods tell whether the corresponding value
     * is populated in the packet header.
     */
    public interface PacketHeader
    {
        public boolean hasSysUptimeMillis();
        public long sysUptimeMillis();
        public long timestampUTCSecs();
        public boolean hasResidualTimestampNanos();
        public int residualTimestampNanos();
        public boolean hasSequence();
        public long sequence();	
        public int sequenceRecoveringRange();
        public int count();
        public boolean hasSourceInfo();
        public int sourceInfo();
        public boolean hasSamplingInfo();
        public int samplingInfo();
    }


    public interface Flow
    {
        public FlowSet flowSet();
    }


    /**
     * Option data flows split into scope fields and data fields, so membership is checked
     * separately for each, keyed by field id plus enterprise number.
     */
    public interface OptionDataFlowIterator extends FlowIterator
    {
        public boolean flowContainsScopeField(int fieldId, int enterpriseNum);
        public boolean flowContainsDataField(int fieldId, int enterpriseNum);
        public OptionDataFlow next() throws NDEFormatException;
        public OptionTemplate getOptionTemplate();
        public int getOptionTemplateId();
    }


    public interface OptionTemplateFlowIterator extends FlowIterator
    {
        public OptionTemplateFlow next() throws NDEFormatException;
    }


    public interface DataFlowIterator extends FlowIterator
    {
        public DataFlow next() throws NDEFormatException;
        public boolean flowContainsField(int fieldId, int enterpriseNum);
        public Template getTemplate();
        public int getTemplateId();
    }


    public interface TemplateFlowIterator extends FlowIterator
    {
        public TemplateFlow next() throws NDEFormatException;
    }


    public interface FlowIterator
    {
        public FlowSet flowSet();
        public boolean hasNext() throws NDEFormatException;
        public void reset();
    }


    public interface OptionDataFlow extends DataFlow
    {
        public FieldIterator scopeIterator();
        public FieldIterator dataIterator();
    }


    public interface FieldIterator
    {
        public boolean hasNext();
        public Field next();
    }


    public interface Field
    {
        public int getType();
        public int getLength();
        public boolean hasEnterpriseNum();
        public int getEnterpriseNum();
        public long getLongValue();
        public LiteInetAddress getAddrValue();
        public String getUTF8StringValue();
        public byte[] getByteArrayValue();
        public float getFloatValue();
        public boolean hasValue();
    }


    public interface OptionTemplateFlow extends Flow
    {
        public int id();
        public int scopeFieldCount();
        public int optionFieldCount();
        public OptionTemplateFieldIterator scopeIterator();
        public OptionTemplateFieldIterator dataIterator();
        public boolean isTemplateWithdrawMessage();
    }


    public interface OptionTemplateFieldIterator
    {
        public boolean hasNext();
        public TemplateField next() throws NDEFormatException;
    }


    public interface TemplateFlow extends Flow
    {
        public TemplateFieldIterator iterator();
        public int fieldCount();
        public int id();
        public boolean isTemplateWithdrawMessage();
    }


    public interface TemplateFieldIterator
    {
        public boolean hasNext();
        public TemplateField next() throws NDEFormatException;
    }


    /**
     * Field lookups by id and enterprise number. The overloads with throwIfFieldNotFound let the
     * caller choose whether an absent field raises FieldNotFoundException; the short overloads
     * take no such flag.
     */
    public interface DataFlow extends Flow
    {
        public long getLongValue(int fieldId, int enterpriseNum, boolean throwIfFieldNotFound,
                                 ResultHolder resultHolder) throws FieldNotFoundException;

        public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum, boolean throwIfFieldNotFound)
            throws FieldNotFoundException;

        public String getUTF8StringValue(int fieldId, int enterpriseNum, boolean throwIfFieldNotFound,
                                         boolean isNullTerminated) throws FieldNotFoundException;

        public byte[] getByteArrayValue(int fieldId, int enterpriseNum, boolean throwIfFieldNotFound)
            throws FieldNotFoundException;

        public byte[] getByteArrayValue(int fieldId, int enterpriseNum, boolean throwIfFieldNotFound,
                                        int maxLength, int minLength) throws FieldNotFoundException;

        public float getFloatValue(int fieldId, int enterpriseNum, boolean throwIfFieldNotFound,
                                   ResultHolder resultHolder) throws FieldNotFoundException;

        public long getLongValue(int fieldId, int enterpriseNum) throws FieldNotFoundException;
        public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum) throws FieldNotFoundException;
        public String getUTF8StringValue(int fieldId, int enterpriseNum)
            throws FieldNotFoundException;
    }
}
