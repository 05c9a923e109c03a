package com.cisco.nm.decap.nfc;

import com.cisco.nm.decap.nfc.logging.NFCLogger;
import com.cisco.nm.decap.nfc.util.LiteInetAddress;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Interprets NDE packets; subclasses implement a specific NDE version.
 */
public abstract class Interpreter {

	private static final NFCLogger logger_ = (NFCLogger)NFCLogger.getLogger(Interpreter.class);
	/**
	 * Read once at class load, so later changes to the logger level do not switch these debug
	 * calls on or off.
	 */
	private static final boolean isDebugEnabled_ = logger_.isDebugEnabled();

	/**
	 * Taken from the sequence-recovering-range attribute. Construction fails if it is missing or
	 * not numeric.
	 */
	protected final int sequenceRecoveringRange_;
	/**
	 * The map and strbuf_ belong to this instance. Overlapping getUTF8StringValue calls on one
	 * interpreter would mix their output in the shared builder.
	 */
	protected ByteToCharMap byteToCharMap_ = new DefaultByteToCharMap(); // re-used buffer and converter
	protected final StringBuilder strbuf_ = new StringBuilder();

	protected Interpreter(Node top) {
		NamedNodeMap attrs = top.getAttributes();
		String sequenceRecoveringRangeStr =
			attrs.getNamedItem("sequence-recovering-range").getNodeValue();
		sequenceRecoveringRange_ = Integer.parseInt(sequenceRecoveringRangeStr);
	}

	/**
	 * Gets the NDE version number this packet interpreter implements.
	 * @return the NDE version number
	 */
	public abstract int getNDEVersion();

	/**
	 * Does this packet interpreter support multiple router aggregation types.
	 * @return true if this packet interpreter supports multiple router aggregation types.
	 */
	public abstract boolean hasRouterAggType();

	/**
	 * Gets the router aggregation type this packet interpreter implements.
	 * @return The router aggregation type.
	 */
	public abstract int getRouterAggType();

	/**
	 * Get a long value from the buffer.
	 */
	public static long getLongValue(ByteBuffer buf, int offset, int len) {
		// Uses absolute reads, so the buffer position is unchanged. The masks make lengths 1, 2
		// and 4 unsigned: a single byte 0xFF gives 255, not -1. Length 8 is returned as read, so
		// values above Long.MAX_VALUE come out negative.
		long value = 0;
		switch (len) {
			case 1:
				value = buf.get(offset) & 0x00000000000000FFL;
				break;
			case 2:
				value = buf.getShort(offset) & 0x000000000000FFFFL;
				break;
			case 4:
				value = buf.getInt(offset) & 0x00000000FFFFFFFFL;
				break;
			case 8:
				value = buf.getLong(offset);
				break;
			// lengths 3, 5, 6 and 7 are read byte by byte
			case 3:
			case 5:
			case 6:
			case 7:
				// Builds the value most significant byte first, whatever buf.order() is. For
				// example, bytes 01 02 03 give 0x010203 = 66051.
				for (int i = 0; i < len; i++) {
					value <<= 8;
					value |= buf.get(offset + i) & 0x00000000000000FFL;
				}
				break;
			// Length 0 and lengths above 8 are rejected.
			default:
				throw new IllegalArgumentException("invalid length: " + len);
		}
		if (isDebugEnabled_) {
			logger_.debug(
				"interpreter.get.long",
				new Object[] {Long.toString(value), Integer.toString(offset), Integer.toString(len)});
		}
		return value;
	}

	/**
	 * Get an int value from the buffer.
	 */
	public static int getIntValue(ByteBuffer buf, int offset, int len) {
		// Lengths above 4 are not rejected; the value is truncated to its lower 4 bytes.
		return (int)getLongValue(buf, offset, len);
	}

	/**
	 * Get a inet address value from the buffer.
	 */
	protected LiteInetAddress getAddrValue(ByteBuffer buf, int offset, int len) {
		// This is a relative read from offset. It leaves the buffer position moved past the
		// address, so callers must not rely on the old position.
		buf.position(offset);
		LiteInetAddress value = LiteInetAddress.getByAddress(buf, len);
		if (isDebugEnabled_) {
			logger_.debug(
				"interpreter.get.address",
				new Object[] {value, Integer.toString(offset), Integer.toString(len)});
		}
		return value;
	}

	/**
	 * Gets a String object by mapping each byte through the ByteToCharMap.
	 *
	 * @param offset the offset to get the value
	 * @param len the length of the value
	 * @param removeTrailingNull if true, stop at the first null byte.
	 */
	protected String getUTF8StringValue(ByteBuffer buf, int offset, int len, boolean removeTrailingNull) {
		// Clears the shared builder left over from the previous call.
		strbuf_.setLength(0);
		for (int i = offset; i < offset + len; i++) {
			byte b = buf.get(i);
			// Stops at the first zero byte, even in the middle of the field. Without the flag,
			// zero bytes go to the map, which turns them into spaces by default.
			if (b == 0 && removeTrailingNull) {
				break;
			}
			char c = byteToCharMap_.getChar(b);
			strbuf_.append(c);
		}
		String value = strbuf_.toString();
		if (isDebugEnabled_) {
			logger_.debug(
				"interpreter.get.utf8",
				new Object[] {value, Integer.toString(offset), Integer.toString(len)});
		}
		return value;
	}

	/**
	 * Gets the byte array value.
	 *
	 * @param offset the offset to get the value
	 * @param len the length of the value
	 */
	protected byte[] getByteArrayValue(ByteBuffer buf, int offset, int len) {
		// A negative len throws NegativeArraySizeException. The read leaves the buffer position at
		// offset + len.
		byte[] bytes = new byte[len];
		buf.position(offset);
		buf.get(bytes, 0, len);
		if (isDebugEnabled_) {
			logger_.debug("debug", "extracted byte array value at offset=" + offset + ", length=" + len);
		}
		return bytes;
	}

	/**
	 * Gets the float value.
	 *
	 * @param offset the offset to get the float value
	 * @param len the length of the value
	 *
	 * @exception java.lang.IllegalArgumentException length is not of float
	 */
	protected float getFloatValue(ByteBuffer buf, int offset, int len) {
		// Only a single 4-byte float is accepted. Any other length is an error, not a truncation.
		if (len != 4) {
			throw new IllegalArgumentException("invalid float length: " + len);
		}
		float f = buf.getFloat(offset);
		if (isDebugEnabled_) {
			logger_.debug("debug", "extracted float value " + f + " at offset=" + offset + ", length=4");
		}
		return f;
	}

	public static class NDEFormatException extends Exception {
		public NDEFormatException() {
		}

		public NDEFormatException(String msg) {
			super(msg);
		}
	}

	public static class FieldNotFoundException extends Exception {
		private final int fieldId_;
		private final int enterpriseNum_;
		private final int ndeVersion_;
		private final int templateId_;

		public FieldNotFoundException(int fieldId, int enterpriseNum, int ndeVersion, int templateId) {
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
	 * Out-parameter for DataFlow lookups; the callee sets ok to report whether the value is valid.
	 */
	public static class ResultHolder {
		public boolean ok = false;
	}

	/**
	 * Mutable holder filled in by the template field iterators. enterpriseNum only means something
	 * when hasEnterpriseNum is true.
	 */
	public static class TemplateField {
		public int type;
		public int offset;
		public int length;
		public int enterpriseNum = 0;
		public boolean isVarLength = false;
		public boolean hasEnterpriseNum = false;
	}

	/**
	 * Values returned by FlowSet.type(). UNKNOWN_FLOWSET_TYPE (-1) lies outside the 0..3 range of
	 * real kinds.
	 */
	public static final int UNKNOWN_FLOWSET_TYPE = -1;
	public static final int DATA_FLOWSET_TYPE = 0;
	public static final int TEMPLATE_FLOWSET_TYPE = 1;
	public static final int OPTION_TEMPLATE_FLOWSET_TYPE = 2;
	public static final int OPTION_DATA_FLOWSET_TYPE = 3;

	/**
	 * Interpreter on a Packet.
	 *
	 *@param packet the packet to associate.
	 *@exception NDEFormatException Thrown if the packet format isn't correct.
	 */
	protected abstract void associate(Packet packet) throws NDEFormatException;

	/**
	 * The Packet this Interpreter is working on.
	 */
	public abstract Packet packet();

	/**
	 * Gives iterative access to the FlowSets of the Packet this Interpreter is working on.
	 */
	public abstract FlowSetIterator flowSetIterator();

	/**
	 * The PacketHeader for the Packet this Interpreter is working on.
	 */
	public abstract PacketHeader packetHeader();

	/**
	 * An interface that gives iterative access to FlowSets.
	 */
	public interface FlowSetIterator {
		boolean hasNext();
		FlowSet next();
	}

	/**
	 * An interface that gives iterative access to Flows.
	 */
	public interface FlowIterator {
		/**
		 * The FlowSet this iterator is working on.
		 */
		FlowSet flowSet();

		/**
		 * Returns true of the flow iterator
		 * still has Flows.
		 */
		boolean hasNext() throws NDEFormatException;

		/**
		 * Rewinds to the first flow. OptionDataListeners calls this before each listener so that
		 * every listener reads the same flows.
		 */
		void reset();
	}

	/**
	 * An interface to access the header values of a Packet.
	 */
	public interface PacketHeader {
		boolean hasSysUptimeMillis();
		long sysUptimeMillis();
		long timestampUTCSecs();
		boolean hasResidualTimestampNanos();
		int residualTimestampNanos();
		boolean hasSequence();
		long sequence();
		int sequenceRecoveringRange();
		int count();
		boolean hasSourceInfo();
		int sourceInfo();
		boolean hasSamplingInfo();
		int samplingInfo();
	}

	/**
	 * An interface to access the header values of FlowSet.
	 */
	public interface FlowSet {
		/**
		 * Get the Packet this FlowSet belongs to.
		 */
		Packet getPacket();

		/**
		 * Get the device address this FlowSet belongs to.
		 */
		InetAddress getDeviceAddress();

		/**
		 * Get the source info (if present) for this FlowSet.
		 */
		int getSourceInfo();

		/**
		 * Get the type for this FlowSet (data, template, options).
		 */
		int type();

		/**
		 * Get the id of this FlowSet (flowset-id for data, template-id for (option)templates).
		 */
		int id();

		/**
		 * Get the PacketHeader this FlowSet belongs to.
		 */
		PacketHeader packetHeader();

		/**
		 * Gets a specialized FlowIterator for this FlowSet.
		 */
		TemplateFlowIterator templateFlowIterator();

		/**
		 * Gets a specialized FlowIterator for this FlowSet.
		 */
		DataFlowIterator dataFlowIterator();

		/**
		 * Gets a specialized FlowIterator for this FlowSet.
		 */
		OptionTemplateFlowIterator optionTemplateFlowIterator();

		/**
		 * Gets a specialized FlowIterator for this FlowSet.
		 */
		OptionDataFlowIterator optionDataFlowIterator();
	}

	/**
	 * An interface to access the values of a flow.
	 */
	public interface Flow {
		/**
		 * The flow set of this flow.
		 */
		FlowSet flowSet();
	}

	/**
	 * An interface that gives specialized access to data Flows.
	 */
	public interface DataFlowIterator extends FlowIterator {

		/**
		 * Gets specialized access to values in a data flow.
		 */
		DataFlow next() throws NDEFormatException;

		/**
		 * Does the flows in this iterator contain the flowInfo.
		 */
		boolean flowContainsField(int fieldtype, int enterprisenum);

		/**
		 * Get the template used to interpret the fields.
		 */
		Template getTemplate();

		/**
		 * Get the template id used to interpret the fields.
		 */
		int getTemplateId();
	}

	/**
	 * An interface to access the values of data flows.
	 */
	public interface DataFlow extends Flow {

		/**
		 * Get an integer value for a particular type/enterprisenum.
		 * If the flow does not contain the fieldInfo, return 0.
		 * This method SHOULD NOT be used, but is available for
		 * fault-tolerant processors.
		 *@param ok a holder for a boolean. If the field was found and had a valid value then this will be set to true otherwise false.
		 */
		long getLongValue(int fieldtype, int enterprisenum, boolean removeTrailingNull, ResultHolder ok) throws FieldNotFoundException;

		/**
		 * Get an inet address value for a particular type/enterprisenum.
		 * If the flow does not contain the fieldInfo, return null.
		 * This method SHOULD NOT be used, but is available for
		 * fault-tolerant processors.
		 */
		LiteInetAddress getAddrValue(int fieldtype, int enterprisenum, boolean removeTrailingNull) throws FieldNotFoundException;

		/**
		 * Gets a String object via an iso-8859-1 decode.
		 * If the flow does not contain the fieldInfo, return null.
		 * This method SHOULD NOT be used, but is available for
		 * fault-tolerant processors.
		 * See removeTrailingzeros for information on the effect of the trailing zeros.
		 * @param iftype the integer's interpreter type.
		 * @param removeTrailingNull if true will remove a trailing null.
		 * @return the value of the field requested, or null if the field isn't present.
		 */
		String getUTF8StringValue(int iftype, int enterprisenum, boolean removeTrailingNull, boolean removeTrailingZeros) throws FieldNotFoundException;

		/**
		 * Gets the byte array value.
		 * If the flow does not contain the fieldInfo, return null.
		 * This method SHOULD NOT be used, but is available for
		 * fault-tolerant processors.
		 * @param fieldtype the integer's interpreter type.
		 * @param removeTrailingZeros if true will remove any trailing
		 * zeros from the byte array.
		 * @return the value of the int type requested, or nullif the field isn't present.
		 */
		byte[] getByteArrayValue(int fieldtype, int enterprisenum, boolean removeTrailingZeros) throws FieldNotFoundException;

		/**
		 * Gets the byte array value.
		 * If the flow does not contain the fieldInfo, return null.
		 * This method SHOULD NOT be used, but is available for
		 * fault-tolerant processors.
		 * @param fieldtype the integer's interpreter type.
		 * @param enterprisenum the integer's interpreter type's enterprise number.
		 * @param removeTrailingZeros if true will remove any trailing
		 * zeros from the byte array.
		 * @param bufferOffset the offset into the packet's buffer.
		 * @param length the length of the byte array.
		 * @return the value of the int type requested, or nullif the field isn't present.
		 */
		byte[] getByteArrayValue(int fieldtype, int enterprisenum, boolean removeTrailingZeros, int bufferOffset, int length) throws FieldNotFoundException;

		/**
		 * Get an float value for a particular type/enterprisenum.
		 * If the flow does not contain the fieldInfo, return 0.
		 * This method SHOULD NOT be used, but is available for
		 * fault-tolerant processors.
		 */
		float getFloatValue(int fieldtype, int enterprisenum, boolean removeTrailingNull, ResultHolder ok) throws FieldNotFoundException;

		/**
		 * Get a long value for a particular type/enterprisenum.
		 * If the flow does not contain the fieldInfo, thrown an exception.
		 * When you are unsure the field is present, use
		 * the getLongValue method that takes a ResultHolder argument.
		 *@exception FieldNotFoundException the fieldInfo was not found.
		 */
		long getLongValue(int iftype, int ifEnterpriseNum) throws FieldNotFoundException;

		/**
		 * Get a inet address value for a particular type/enterprisenum.
		 * If the flow does not contain the fieldInfo, thrown an exception.
		 *@exception FieldNotFoundException the fieldInfo was not found.
		 */
		LiteInetAddress getAddrValue(int iftype, int ifEnterpriseNum) throws FieldNotFoundException ;

		/**
		 * Gets a String object via an iso-8859-1 decode.
		 *@param iftype the integer's interpreter type.
		 *@return the value of the field requested.
		 *@exception FieldNotFoundException the fieldInfo was not found.
		 */
		String getUTF8StringValue(int iftype, int ifEnterpriseNum) throws FieldNotFoundException;

	}

	/**
	 * An interface that gives specialized access to option data Flows.
	 */
	public interface OptionDataFlowIterator extends FlowIterator {

		/**
		 * Gets specialized access to values in the next option data flow.
		 *
		 * NOTE: This method returns specialized access to the values of a single data flow.
		 * Every call to this method changes the values.
		 */
		OptionDataFlow next() throws NDEFormatException;

		/**
		 * Does the flows in this iterator contain the flowInfo in the scope part.
		 */
		boolean flowContainsScopeField(int fieldtype, int enterprisenum);

		/**
		 * Does the flows in this iterator contain the flowInfo in the data part.
		 */
		boolean flowContainsDataField(int fieldtype, int enterprisenum);

		/**
		 * Get the optiontemplate used to interpret the fields.
		 */
		OptionTemplate getOptionTemplate();

		/**
		 * Get the optiontemplate id used to interpret the fields.
		 */
		int getOptionTemplateId();
	}

	/**
	 * An interface to access the values of data flows.
	 */
	public interface OptionDataFlow extends DataFlow {

		/**
		 * Gets an iterator to the scope fields of an option data flow.
		 */
		FieldIterator scopeIterator();

		/**
		 * Gets an iterator to the data fields of an option data flow.
		 */
		FieldIterator dataIterator();

	}

	/**
	 * An iterator to scope/data fields of option data flows.
	 */
	public interface FieldIterator {
		boolean hasNext();
		Field next();
	}

	/**
	 * Access to data of a field (scope or data) of an option data flow.
	 */
	public interface Field {

		/**
		 * Gets the type of the field.
		 */
		int getType();

		/**
		 * Gets the length of the field.
		 */
		int getLength();

		/**
		 * Does the field has enterprise number?
		 */
		boolean hasEnterpriseNum();

		/**
		 * Gets the enterprise number of the field.
		 */
		int getEnterpriseNum();

		/**
		 * Gets the long value of the field.
		 * Only usable for fields with a value of eight or less bytes.
		 * Returns 0 for values that are longer than eight bytes.
		 */
		long getLongValue();

		/**
		 * Gets the inet address value of the field.
		 * Because of the IPv4/IPv6 flag the length of the field must be either four (IPv4) or sixteen (IPv6) bytes.
		 * Returns null for field of different length.
		 */
		LiteInetAddress getAddrValue();

		/**
		 * Gets the String value of the field.
		 */
		String getUTF8StringValue();

		/**
		 * Gets the byte array value of the field.
		 */
		byte[] getByteArrayValue();

		/**
		 * Gets the float value of the field.
		 * Only usable for fields that a single four-byte value.
		 * Returns 0.0 for values that are longer than four bytes.
		 */
		float getFloatValue();


		/**
		 * Does the field contain a value.
		 * Returns false if the field is too long to fit into a primitive value (64 bit).
		 */
		boolean hasValue();
	}

	/**
	 * An interface that gives iterative access to OptionTemplateFlows.
	 */
	public interface OptionTemplateFlowIterator extends FlowIterator {
		OptionTemplateFlow next() throws NDEFormatException;
	}

	/**
	 * An interface to access the values of a flow.
	 */
	public interface OptionTemplateFlow extends Flow {

		/**
		 * Gets the id of the OptionTemplateFlow.
		 */
		int id();

		/**
		 * Gets the number of scope fields in the optiontemplate.
		 */
		int scopeFieldCount();

		/**
		 * Gets the number of option (non scope) fields in the optiontemplate.
		 */
		int optionFieldCount();

		/**
		 * Gets an iterator for the scope fields of the optiontemplate.
		 */
		OptionTemplateFieldIterator scopeIterator();

		/**
		 * Gets an iterator for the data/option fields of the optiontemplate.
		 */
		OptionTemplateFieldIterator dataIterator();

		boolean isTemplateWithdrawMessage();
	}

	/**
	 * An interface that gives iterative access to the fields of an option template.
	 */
	public interface OptionTemplateFieldIterator {
		boolean hasNext();
		TemplateField next() throws NDEFormatException;
	}

	/**
	 * An interface that gives iterative access to TemplateFlows.
	 */
	public interface TemplateFlowIterator extends FlowIterator {
		TemplateFlow next() throws NDEFormatException;
	}

	/**
	 * An interface to access the values of a flow.
	 */
	public interface TemplateFlow extends Flow {
		/**
		 * Gets an iterator for the fields of the template.
		 */
		TemplateFieldIterator iterator();

		/**
		 * Gets the number of fields in the template.
		 */
		int fieldCount();

		/**
		 * Gets the id of the template.
		 */
		int id();

		boolean isTemplateWithdrawMessage();
	}

	/**
	 * An interface that gives iterative access to the fields of a template.
	 */
	public interface TemplateFieldIterator {
		boolean hasNext();
		TemplateField next() throws NDEFormatException;
	}

	/**
	 * Maps a byte to one printable char, checking whitespace first. Byte 0x00, tab and other
	 * whitespace become ' '. 0x7F, other control bytes and any byte with the high bit set (for
	 * example 0xE9) become '.'. 'A' stays 'A'.
	 */
	public static class DefaultByteToCharMap implements ByteToCharMap {
		public static final char WHITESPACE_MAPPED_CHAR = ' ';
		public static final char UNPRINTABLE_MAPPED_CHAR = '.';

		/**
		 * ISO-8859-1 to ASCII mapping with unprintable and whitespace
		 *   substitution
		 */
		public char getChar(byte b) {
			// A negative byte sign-extends to a char above 0xFF80. The high-bit test below sends
			// it to '.'.
			char c = (char)b;
			if (b == 0 || Character.isWhitespace(c)) {
				c = WHITESPACE_MAPPED_CHAR;
			} else if (((b & 0x80) != 0) || Character.isISOControl(c)) {
				c = UNPRINTABLE_MAPPED_CHAR;
			}

			return c;
		}
	}

	/**
	 * The new map is used by the next string conversion on this interpreter.
	 */
	public void setByteToCharMap(ByteToCharMap map) {
		byteToCharMap_ = map;
	}

	/**
	 * Used for converting bytes to chars.
	 */
	public interface ByteToCharMap {
		char getChar(byte b);
	}

}
