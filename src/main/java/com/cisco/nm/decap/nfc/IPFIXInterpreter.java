/*
 * Parses IPFIX (version 10) messages held in a ByteBuffer and exposes them through nested
 * iterators: sets, then template, option-template, data or option-data flows, then fields.
 * associate checks the message header and walks the set headers once to count sets.
 * flowSetIterator then rewinds the single shared set iterator, whose next reads each set header,
 * narrows the buffer limit to that set and resolves other set ids to templates through
 * TemplateManager. Data and option-data flows rewrite variable-length field offsets in the shared
 * Template objects before values are read. Each iterator, flow and field is one reused instance,
 * so whatever next returns changes on the following call.
 */
package com.cisco.nm.decap.nfc;

import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.logging.NFCLogger;
import com.cisco.nm.decap.nfc.util.LiteInetAddress;
import com.cisco.nm.decap.nfc.util.Utils;

import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.w3c.dom.Node;

/**
 * One instance holds the state of one packet at a time; associate replaces that state, and every
 * nested iterator, flow and field object reads from the packet associated last.
 */
public class IPFIXInterpreter extends Interpreter {

   public IPFIXInterpreter(Node config, Configuration nfcConfig) {
      super(config);
   }

   public int getNDEVersion() {
      // IPFIX messages carry version 10; the same value is also passed into every
      // FieldNotFoundException thrown below.
      return IPFIX_NDE_VERSION;
   }

   public boolean hasRouterAggType() {
      return false;
   }

   /**
    * Always throws, so callers must check hasRouterAggType, which is always false here, before
    * calling this.
    */
   public int getRouterAggType() {
      throw new UnsupportedOperationException();
   }

   /**
    * Always ends by throwing NDEFormatException, so callers treat a call to it like a throw
    * statement and no code after the call runs. The message starts with msg, then the full
    * location trail from info outward when info is given, then a hex dump of the whole packet.
    */
   private void formatException(LocationInfo info, String msg) throws NDEFormatException {
      StringBuffer errMsg = new StringBuffer(msg);
      if (info != null) {
         errMsg.append("\n");
         info.completeLocationInfo(errMsg);
      }

      // The set iterator narrows the limit to the current set, so it is widened back to the full
      // packet size first; otherwise the hex dump would show only the current set.
      packetBuffer_.limit(packetSize_);
      StringWriter sw = new StringWriter();
      Utils.printHex(sw, packetBuffer_);
      errMsg.append("\nPacket contents:\n");
      errMsg.append(sw.toString());
      String formatErrorText = errMsg.toString();
      throw new NDEFormatException(formatErrorText);
   }

   /**
    * Unlike formatException this appends only info's own level, not its parents, and info must not
    * be null because currentLocationInfo is called on it directly.
    */
   private void debugLogWithCurrentLocation(LocationInfo info, String msg) {
      StringBuffer buf = new StringBuffer(msg);
      buf.append("\n");
      info.currentLocationInfo(buf);
      String debugMsg = buf.toString();
      logger_.debug("debug", debugMsg);
   }


   // /////////////////////////////////////////////////////////////////////////
   // interface methods

   protected void associate(Packet p) throws NDEFormatException {
      if (isDebugEnabled_) {
         logger_.debug("debug", "packet from device=" + p.getDeviceAddress().getHostAddress() + ", packetSize=" + p.getBuffer().limit());
      }

      // packetSize_ keeps the full length because later code narrows packetBuffer_'s limit per set
      // and restores it from this value.
      packet_ = p;
      packetBuffer_ = p.getBuffer();
      packetSize_ = packetBuffer_.limit();
      // Validation reads p's buffer directly; if it throws, packet_ and packetBuffer_ already
      // refer to the new packet while setCount_ keeps its earlier value.
      setCount_ = validatePacketAndCountFlowSets(p);
   }

   public Packet packet() {
      return packet_;
   }

   /**
    * Checks that the buffer holds at least the 16-byte header, that the header's length field
    * equals the buffer limit, and that the sets tile the rest exactly; returns the number of sets.
    * For a 60-byte message with sets of 20 and 24 bytes, offset goes 16 to 36 to 60 and the count
    * is 2.
    */
   private int validatePacketAndCountFlowSets(Packet p) throws NDEFormatException {
      ByteBuffer buf = p.getBuffer();

      // validate size
      if (buf.limit() < IPFIX_MESSAGE_HEADER_LENGTH) { // too small
         // formatException always throws, so the later reads never run on a packet shorter than
         // the header.
         formatException(null, "packet size is less than header size: " + buf.limit());
      }

      // validate length matches packet size
      int messageLength = getIntValue(buf, MESSAGE_LENGTH_OFFSET_IN_MESSAGE_HEADER, MESSAGE_LENGTH_LENGTH_IN_MESSAGE_HEADER);
      if (buf.limit() != messageLength) {
         formatException(null, "packet size and length in header are not the same, packetSize=" + buf.limit() + ", messageLength=" + messageLength);
      }

      // validate sets, count them
      int setCount = 0;
      int offset = IPFIX_MESSAGE_HEADER_LENGTH;
      // Stops when offset reaches the limit exactly; each pass must consume at least the 4-byte
      // set header, so the loop always advances.
      while (offset < buf.limit()) {
         // A set header needs 4 bytes, so e.g. a 62-byte packet whose sets end at offset 60 fails
         // here with 2 stray bytes.
         if (buf.limit() < (offset + SET_HEADER_LENGTH)) {
            formatException(null, "insufficient data in packet for set header; packet length=" + buf.limit() + ", offset=" + offset + ", setCount=" + setCount);
         }

         int setSize = getIntValue(buf, offset + SIZE_OFFSET_IN_SET_HEADER, SIZE_LENGTH_IN_SET_HEADER);
         // A size below the 4-byte header is rejected; a size of 0 would otherwise leave offset
         // unchanged and loop forever.
         if (setSize < SET_HEADER_LENGTH) {
            formatException(null, "invalid set size=" + setSize + " at offset=" + offset + ", index=" + setCount);
         }
         offset += setSize;
         // The set's declared size runs past the end of the message, e.g. a set at offset 36 with
         // size 30 in a 60-byte packet reaches 66.
         if (offset > buf.limit()) {
            formatException(null, "insufficient data in packet for last set; packet length=" + buf.limit() + ", set offset=" + (offset - setSize) + ", setSize=" + setSize);
         }
         setCount++;
      }

      return setCount;
   }

   /**
    * Returns the same iterator every time and rewinds it, so calling this again restarts set
    * iteration for everyone holding the iterator.
    */
   public FlowSetIterator flowSetIterator() {
      setIterator_.reset();
      return setIterator_;
   }

   /**
    * The header object reads its values from packetBuffer_ on each call, so it always describes
    * the packet associated last.
    */
   public PacketHeader packetHeader() {
      return header_;
   }

   // /////////////////////////////////////////////////////////////////////////
   // flow analysis

   // a var-length field is preceded in the packet by its data length
   // -the length is 1 octet, or the octet 255 followed by a 2-octet length
   // -returns the length of the field data
   //
   private int getVarLengthFieldLength(int fieldOffsetInPacket) throws BufferUnderflowException {
      // A read past the buffer limit raises BufferUnderflowException here, and
      // updateFieldOffsetsInTemplate catches it and turns it into an NDEFormatException.
      int length = getIntValue(packetBuffer_, fieldOffsetInPacket, 1);
      if (length == 255) {
         length = getIntValue(packetBuffer_, fieldOffsetInPacket + 1, 2);
      }
      return length;
   }

   /**
    * Recomputes, for one flow starting at flowOffsetInPacket, the offset and length stored in each
    * Template.Field, writing them into the shared template objects. Example: fields A fixed 4
    * bytes, B variable with prefix 0x05, C fixed 2 bytes: A gets offset 0, B's prefix sits at 4 so
    * B gets offset 5 and length 5, and C gets offset 10. The values hold only for the flow most
    * recently processed, so callers run this before reading dataSize or any field value of that
    * flow.
    */
   private void updateFieldOffsetsInTemplate(LocationInfo info, Template template, int flowOffsetInPacket) throws NDEFormatException {
      // Templates with only fixed-length fields keep the offsets already stored in them, so
      // nothing is recomputed.
      if (template.containsVarLengthFields()) {
         if (isDebugEnabled_) {
            debugLogWithCurrentLocation(info, "variable-length field(s): analyzing offsets in flow, templateId=" + template.getId() + ", flowOffsetInPacket=" + flowOffsetInPacket);
         }
         Template.Field[] fields = template.getFields();
         Template.Field previousField = null;
         Template.Field currentField = null;

         // Declared outside the try so the catch block can report which field and offset ran out
         // of data.
         int i = 0;
         int fieldOffsetInFlow = 0;
         try {
            for (i = 0; i < fields.length; i++) {
               previousField = currentField;
               currentField = fields[i];

               // compute the start-offset of the current field - offsets are relative to the start
               // of the data flow, -the length of the previous field is added
               fieldOffsetInFlow = (previousField == null) ? 0 : previousField.offset + previousField.len;

               // handle variable-length field
               if (currentField.isVarLengthField) {
                  // determine the actual length of the field length, and the length of the field data
                  int fieldLength = getVarLengthFieldLength(flowOffsetInPacket + fieldOffsetInFlow);
                  // The prefix uses 1 byte when its first octet is below 255 and 3 bytes (the 255
                  // marker plus a 2-byte length) otherwise. For example, a prefix 0x0A puts the data 1
                  // byte in, at length 10, and 0xFF 0x01 0x2C puts it 3 bytes in, at length 300.
                  int numLengthBytes = (getIntValue(packetBuffer_, flowOffsetInPacket + fieldOffsetInFlow, 1) < 255) ? 1 : 3;
                  // The template's own length is overwritten with this flow's data length, so
                  // later readers see the actual number of bytes.
                  currentField.len = fieldLength;
                  // The offset points past the length prefix, so value readers start at the data
                  // itself and not at the prefix byte.
                  currentField.offset = fieldOffsetInFlow + numLengthBytes; // data begins after the field length number
                  if (isDebugEnabled_) {
                     logger_.debug("debug", "variable-length field at index=" + i + ", length=" + currentField.len + ", offsetInFlow=" + currentField.offset);
                  }
               }
               // handle fixed-length field
               else {
                  // A fixed field still gets a fresh offset, because any variable-length field
                  // before it shifts everything that follows.
                  currentField.offset = fieldOffsetInFlow;
                  if (isDebugEnabled_) {
                     logger_.debug("debug", "fixed-length field at index=" + i + ", length=" + currentField.len + ", offsetInFlow=" + currentField.offset);
                  }
               }
            }
         } catch (BufferUnderflowException e) {
            // info is the set passed in by the callers, so the error trail shows the set's
            // location only, not the flow iterator's.
            formatException(info, "insufficient data in set for variable-length field length, index=" + i + ", offsetInFlow=" + fieldOffsetInFlow);
         }
      }
   }

   // /////////////////////////////////////////////////////////////////////////
   // flow and field interface implementations

   private abstract class IPFIXFlowIterator implements LocationInfo {

      /**
       * The same set object is handed to every flow iterator it creates, and its size and offset
       * change as the set iterator advances.
       */
      public IPFIXFlowIterator(IPFIXSet set) {
         set_ = set;
      }

      /**
       * Offsets are measured from the start of the set, header included; with the flow size at 0,
       * the first increment in next leaves the offset at 4, on the first flow.
       */
      public void reset() {
         currentFlowSize_ = 0;
         currentOffsetInSet_ = SET_HEADER_LENGTH; // the first flow follows the set header
      }

      public FlowSet flowSet() {
         return set_;
      }

      // from beginning of packet
      public final int currentFlowOffsetInPacket() {
         // Adds the set's packet offset, e.g. a set at packet offset 36 with a flow at set offset
         // 4 gives 40.
         return set_.offsetInPacket() + currentOffsetInSet_;
      }

      // from beginning of set
      public final int currentFlowOffsetInSet() {
         return currentOffsetInSet_;
      }

      // from beginning of set
      public final int nextFlowOffsetInSet() {
         // Where the flow after the current one begins; bytesLeftInSet and hasNext measure from
         // here.
         return currentOffsetInSet_ + currentFlowSize_;
      }

      /**
       * The size is stored before it is checked so the error trail reports the offending size.
       * Example: in a 20-byte set a flow at offset 4 with size 20 reaches 24, past the set, and
       * fails.
       */
      public final void setCurrentFlowSize(int currentFlowSize) throws NDEFormatException {
         currentFlowSize_ = currentFlowSize;
         if (currentOffsetInSet_ + currentFlowSize_ > set_.size()) {
            formatException(this, "insufficient data in set; currentFlowSize=" + currentFlowSize);
         }
      }

      public final int currentFlowSize() {
         return currentFlowSize_;
      }

      /**
       * Called at the start of next to step past the flow returned last time; zeroing the size
       * makes bytesLeftInSet count from the new flow's start until its size is set.
       */
      public final void incrementSetOffsetByCurrentFlowSize() {
         currentOffsetInSet_ += currentFlowSize_;
         currentFlowSize_ = 0;
      }

      /**
       * Example: a 40-byte set with the current flow at offset 4 and 12 bytes long leaves 24
       * bytes.
       */
      public final int bytesLeftInSet() {
         int result = set_.size() - nextFlowOffsetInSet();
         return result;
      }

      /**
       * True when at least minLengthRequired bytes follow the current flow. When fewer but some
       * bytes remain, they are accepted silently only as alignment padding; otherwise
       * formatException throws.
       */
      public final boolean hasNext(int minLengthRequired) throws NDEFormatException {
         int bytesLeft = bytesLeftInSet();
         boolean hasNext = (bytesLeft >= minLengthRequired);

         if (isDebugEnabled_) {
            debugLogWithCurrentLocation(this, locationName() + ".hasNext result=" + hasNext + ", bytesLeftInSet=" + bytesLeft + ", minRequired=" + minLengthRequired);
         }

         if (!hasNext && bytesLeft > 0) {
            // Padding is accepted only when the set size is a multiple of 4 and fewer than 4 bytes
            // remain. A 32-byte set with 2 bytes left passes; a 30-byte set with 2 bytes left
            // throws.
            if (((set_.size() % ALIGNMENT) == 0) && (bytesLeft < ALIGNMENT)) { // remainder is alignment padding - it should be 0
               if (isDebugEnabled_) {
                  logger_.debug("debug", "discarding " + bytesLeft + " alignment bytes");
               }
            } else {
               formatException(this, "leftover data or alignment problem, alignment=" + ALIGNMENT + ", bytesLeft=" + bytesLeft);
            }
         }

         return hasNext;
      }

      // -size of the current flow
      private int currentFlowSize_ = 0;

      // -offset from beginning of set to the current flow
      private int currentOffsetInSet_ = SET_HEADER_LENGTH;

      // -parent set
      final protected IPFIXSet set_;

      /**
       * Label used at the start of this iterator's entry in location trails and debug messages.
       */
      public abstract String locationName();

      public void currentLocationInfo(StringBuffer buf) {
         buf.append("[" + locationName() + "]");
         buf.append(" currentFlowSize=" + currentFlowSize());
         buf.append(", currentFlowOffsetInSet=" + currentFlowOffsetInSet());
         buf.append(", currentFlowOffsetInPacket=" + currentFlowOffsetInPacket());
      }

      /**
       * Writes the set's trail first, then this iterator's line, so messages read from the
       * outermost level down.
       */
      public void completeLocationInfo(StringBuffer buf) {
         set_.completeLocationInfo(buf);
         buf.append("\n");
         currentLocationInfo(buf);
      }
   }

   // /////////////////////////////////////////////////////////////////////////
   // template flows and fields

   private class IPFIXTemplateFlowIterator extends IPFIXFlowIterator implements TemplateFlowIterator {

      public IPFIXTemplateFlowIterator(IPFIXSet set) {
         super(set);
      }

      /**
       * A template record needs at least its 4-byte header of id and field count.
       */
      public boolean hasNext() throws NDEFormatException {
         boolean hasNext = super.hasNext(TEMPLATE_FLOW_HEADER_LENGTH);
         return hasNext;
      }

      /**
       * Order matters: the offset is advanced first so initialize reads the new record, and with
       * the flow size zeroed, bytesLeftInSet inside initialize counts from that record's start;
       * only then is the parsed size recorded and checked against the set.
       */
      public TemplateFlow next() throws NDEFormatException {
         super.incrementSetOffsetByCurrentFlowSize();
         super.setCurrentFlowSize(flow_.initialize());
         if (isDebugEnabled_) {
            debugLogWithCurrentLocation(this, locationName() + ".next called");
         }
         return flow_;
      }

      public String locationName() {
         return "TemplateFlowIterator";
      }

      /**
       * One flow object per iterator, returned by every call to next.
       */
      private final IPFIXTemplateFlow flow_ = new IPFIXTemplateFlow(this);
   }

   private class IPFIXTemplateFlow implements TemplateFlow, LocationInfo {

      /**
       * The iterator supplies the current record's offset and the bytes left in the set.
       */
      public IPFIXTemplateFlow(IPFIXTemplateFlowIterator flowIter) {
         flowIter_ = flowIter;
      }

      public FlowSet flowSet() {
         return flowIter_.flowSet();
      }

      public int id() {
         return templateId_;
      }

      public int fieldCount() {
         return fieldCount_;
      }

      public boolean isTemplateWithdrawMessage() {
         // A record with a field count of 0 withdraws the template instead of defining fields.
         return fieldCount_ == 0;
      }

      public TemplateFieldIterator iterator() {
         // Field specifiers begin right after the 4-byte template header; the single field
         // iterator is rewound on each call.
         fieldIter_.reset(flowIter_.currentFlowOffsetInPacket() + TEMPLATE_FLOW_HEADER_LENGTH, fieldCount_);
         return fieldIter_;
      }

      // returns the size of the flow in the set, not including any trailing padding
      public int initialize() throws NDEFormatException {
         // template id
         templateId_ = getIntValue(packetBuffer_, flowIter_.currentFlowOffsetInPacket(), 2);
         // Ids 0 through 255 are rejected, so a valid template id is at least 256.
         if (templateId_ <= 255) {
            formatException(flowIter_, "invalid template id=" + templateId_);
         }

         // field count
         fieldCount_ = getIntValue(packetBuffer_, flowIter_.currentFlowOffsetInPacket() + 2, 2);

         // field structure
         int flowSize = TEMPLATE_FLOW_HEADER_LENGTH;
         // With the flow size zeroed by the iterator, this is the number of bytes from the start
         // of this record to the end of the set.
         int bytesInSet = flowIter_.bytesLeftInSet();
         // Each specifier takes 4 bytes (id and length), plus 4 more for an enterprise number when
         // bit 15 of the id is set. Example: 2 fields, id 8 then id 0x8001, give 4 + 4 + 8 = 16
         // bytes.
         for (int i = 0; i < fieldCount_; i++) {
            boolean ok = false;
            // Only the specifier's size is checked and counted here; the id and length are parsed
            // again later by the field iterator.
            if (bytesInSet - flowSize >= TEMPLATE_FLOW_HEADER_LENGTH) {
               int fieldId = getIntValue(packetBuffer_, flowIter_.currentFlowOffsetInPacket() + flowSize, 2);
               flowSize += TEMPLATE_FLOW_HEADER_LENGTH;

               // Bit 15 clear means no enterprise number follows.
               if ((fieldId & 0x8000) == 0) {
                  ok = true;
               }
               // this is an enterprise-specific field
               else {
                  if (bytesInSet - flowSize >= TEMPLATE_FLOW_HEADER_LENGTH) {
                     flowSize += TEMPLATE_FLOW_HEADER_LENGTH;
                     ok = true;
                  }
               }
            }

            // Raised when the set ends before all fieldCount_ specifiers and their enterprise
            // numbers fit.
            if (!ok) {
               formatException(flowIter_, "insufficient data in template set for fields, fieldCount=" + fieldCount_ + ", packetOffset=" + (flowIter_.currentFlowOffsetInPacket() + flowSize));
            }
         }

         if (isDebugEnabled_) {
            debugLogWithCurrentLocation(this, "TemplateFlow.initialize: flowSize=" + flowSize);
         }

         // The size excludes any padding after the last record; hasNext deals with that padding.
         return flowSize;
      }

      public void currentLocationInfo(StringBuffer buf) {
         buf.append("[TemplateFlow] templateId=" + templateId_);
         buf.append(", fieldCount=" + fieldCount_);
      }

      public void completeLocationInfo(StringBuffer buf) {
         flowIter_.completeLocationInfo(buf);
         buf.append("\n");
         currentLocationInfo(buf);
      }

      // field iterator, re-used for every flow of the set
      private final IPFIXTemplateFieldIterator fieldIter_ = new IPFIXTemplateFieldIterator(this);

      // values specific to the template
      private int templateId_;
      private int fieldCount_;

      // parent
      private final IPFIXTemplateFlowIterator flowIter_;
   }

   /**
    * Walks field specifiers of one template record; also used twice by each option-template flow,
    * once for scope and once for data fields. Two running offsets are kept: the position of the
    * next specifier within the record and the data offset of the next fixed-length field within a
    * flow.
    */
   private class IPFIXTemplateFieldIterator implements TemplateFieldIterator, OptionTemplateFieldIterator, LocationInfo {

      /**
       * parent is the flow that owns this iterator and links it into location trails.
       */
      public IPFIXTemplateFieldIterator(LocationInfo parent) {
         fieldCount_ = 0;
         currentFieldIndex_ = 0;
         currentFieldOffsetInTemplate_ = 0;
         previousFieldLengthInTemplate_ = 0;
         currentFieldDataOffset_ = 0;
         previousFieldDataLength_ = 0;

         field_ = new IPFIXTemplateField(this);
         parent_ = parent;
      }

      // field_ is reused across reset calls
      public void reset(int templateOffsetInPacket, int fieldCount) {
         // Called with the offset of the first specifier in the packet and the number of
         // specifiers to read.
         if (isDebugEnabled_) {
            logger_.debug("debug", "TemplateFieldIterator.reset, templateOffsetInPacket=" + templateOffsetInPacket + ", fieldCount=" + fieldCount);
         }

         // All running offsets restart at 0 so a second iteration over the same record gives the
         // same results.
         templateOffsetInPacket_ = templateOffsetInPacket;
         fieldCount_ = fieldCount;
         currentFieldIndex_ = 0;
         currentFieldOffsetInTemplate_ = 0;
         previousFieldLengthInTemplate_ = 0;
         currentFieldDataOffset_ = 0;
         previousFieldDataLength_ = 0;
      }

      public boolean hasNext() {
         // Stops after fieldCount specifiers without checking bytes; the record's size was checked
         // when the flow was initialized.
         boolean hasNext = (currentFieldIndex_ < fieldCount_);
         if (isDebugEnabled_) {
            debugLogWithCurrentLocation(this, "TemplateFieldIterator.hasNext=" + hasNext);
         }
         return hasNext;
      }

      /**
       * Fills the reused field_ with the next specifier and returns it. Example: specifiers (8,
       * len 4), (0x8005, len 2, enterprise 9), (12, len 4) are read at record offsets 0, 4 and 12,
       * with data offsets 0, 4 and 6.
       */
      public TemplateField next() throws NDEFormatException {
         if (currentFieldIndex_ >= fieldCount_) {
            throw new IllegalStateException("no more fields");
         }

         if (isDebugEnabled_) {
            logger_.debug("debug", "IPFIXTemplateFieldIterator.next() called");
         }

         // Incremented before parsing so the error trail shows the 1-based position of the failing
         // specifier.
         currentFieldIndex_++;

         // offsets are relative to the start of the template flow
         currentFieldOffsetInTemplate_ += previousFieldLengthInTemplate_;

         // field id and length
         try {
            // The first 2 bytes hold the field id in the low 15 bits and the enterprise flag in
            // bit 15.
            int typeAndEnterpriseBit = getIntValue(packetBuffer_, templateOffsetInPacket_ + currentFieldOffsetInTemplate_, 2);
            // Masking with 0x7FFF removes the enterprise bit, e.g. 0x8005 gives type 5.
            field_.type = typeAndEnterpriseBit & Short.MAX_VALUE;
            // Short.MIN_VALUE as an int keeps bit 15 among the 16 bits read, so the test is true
            // exactly when that bit is set.
            field_.hasEnterpriseNum = ((typeAndEnterpriseBit & Short.MIN_VALUE) != 0);
            field_.length = getIntValue(packetBuffer_, templateOffsetInPacket_ + currentFieldOffsetInTemplate_ + 2, 2);
            // 32767 + 32767 + 1 is 65535, the length that marks a variable-length field.
            field_.isVarLength = (field_.length == Short.MAX_VALUE + Short.MAX_VALUE + 1);

            // enterprise number
            if (field_.hasEnterpriseNum) {
               // An enterprise specifier is 8 bytes: id, length and a 4-byte enterprise number.
               previousFieldLengthInTemplate_ = 8;
               field_.enterpriseNum = getIntValue(packetBuffer_, templateOffsetInPacket_ + currentFieldOffsetInTemplate_ + 4, 4);
            } else {
               previousFieldLengthInTemplate_ = 4;
               field_.enterpriseNum = 0;
            }
         } catch (BufferUnderflowException e) {
            // formatException always throws, so the offset logic below never runs with a half-read
            // field.
            formatException(this, "insufficient data in set for template field");
         }

         // data offset
         // -variable length fields appear, in the packet, with a length prefix immediately preceding the field data
         if (field_.isVarLength) {
            // previousFieldDataLength_ keeps the last fixed length, so the next fixed field's
            // offset adds only fixed lengths; real positions are set per flow by
            // updateFieldOffsetsInTemplate.
            field_.offset = 0; // var-length fields cannot be statically positioned in the flow data because they have no defined length
         } else {
            currentFieldDataOffset_ += previousFieldDataLength_;
            field_.offset = currentFieldDataOffset_;
            previousFieldDataLength_ = field_.length;
         }

         if (isDebugEnabled_) {
            debugLogWithCurrentLocation(field_, "TemplateFieldIterator.next");
         }

         // The same field_ instance is returned on every call and overwritten by the next one.
         return field_;
      }

      public void currentLocationInfo(StringBuffer buf) {
         buf.append("[TemplateFieldIterator] fieldCount=" + fieldCount_);
         buf.append(", currentFieldIndex=" + currentFieldIndex_);
         buf.append(", templateOffsetInPacket=" + templateOffsetInPacket_);
         buf.append(", currentFieldOffsetInTemplate=" + currentFieldOffsetInTemplate_);
         buf.append(", currentFieldDataOffset=" + currentFieldDataOffset_);
         buf.append(", previousFieldDataLength=" + previousFieldDataLength_);
      }

      public void completeLocationInfo(StringBuffer buf) {
         parent_.completeLocationInfo(buf);
         buf.append("\n");
         currentLocationInfo(buf);
      }

      // parent
      private final LocationInfo parent_;

      // provides storage for returned objects - re-used across calls to next
      private final IPFIXTemplateField field_;

      // template specific data below
      private int fieldCount_;
      private int templateOffsetInPacket_;
      private int currentFieldIndex_;
      private int currentFieldOffsetInTemplate_;
      private int previousFieldLengthInTemplate_;
      private int currentFieldDataOffset_;
      private int previousFieldDataLength_;
   }

   /**
    * A TemplateField whose type, length and offset values are filled in by the owning field
    * iterator on each next.
    */
   private class IPFIXTemplateField extends TemplateField implements LocationInfo {

      public IPFIXTemplateField(IPFIXTemplateFieldIterator fieldIter) {
         fieldIter_ = fieldIter;
      }

      // parent
      private final IPFIXTemplateFieldIterator fieldIter_;

      public void currentLocationInfo(StringBuffer buf) {
         // The id printed is type, which already has the enterprise bit masked off.
         buf.append("[TemplateField] id=" + type);
         buf.append(", length=" + length);
         buf.append(", isVarLength=" + isVarLength);
         buf.append(", enterpriseNum=" + enterpriseNum);
         buf.append(", hasEnterpriseNum=" + hasEnterpriseNum);
         buf.append(", offset=" + offset);
      }

      public void completeLocationInfo(StringBuffer buf) {
         fieldIter_.completeLocationInfo(buf);
         buf.append("\n");
         currentLocationInfo(buf);
      }
   }

   // /////////////////////////////////////////////////////////////////////////
   // data flows and fields

   private class IPFIXDataFlowIterator extends IPFIXFlowIterator implements DataFlowIterator {

      /**
       * Used for data sets, whose set id names a template found by the set iterator.
       */
      public IPFIXDataFlowIterator(IPFIXSet set) {
         super(set);
      }

      /**
       * False when the set has no data template; fewer than 4 remaining bytes are logged as
       * padding and skipped without the alignment check of the base class.
       */
      public boolean hasNext() {
         boolean hasNext = false;
         if (getTemplate() != null) {
            int bytesLeftInSet = super.bytesLeftInSet();
            hasNext = bytesLeftInSet > 0 && bytesLeftInSet >= 4;
            if (!hasNext && bytesLeftInSet > 0 && isDebugEnabled_) {
               logger_.debug("debug", locationName() + ": discarded padding, length=" + bytesLeftInSet);
            }
         }
         return hasNext;
      }

      /**
       * The offset is advanced first so the variable-length offsets are computed for the new flow,
       * and only then is the flow size taken from the template and checked against the set.
       */
      public DataFlow next() throws NDEFormatException {
         super.incrementSetOffsetByCurrentFlowSize();

         // for packets with variable-length fields find the field offsets in the packet, then
         // set the flow size
         if (getTemplate().containsVarLengthFields()) {
            // The set is passed as the location so any error trail starts at the set.
            updateFieldOffsetsInTemplate((IPFIXSet) super.flowSet(), getTemplate(), super.currentFlowOffsetInPacket());
         }
         super.setCurrentFlowSize(getTemplate().dataSize());

         if (isDebugEnabled_) {
            debugLogWithCurrentLocation(this, locationName() + ".next");
         }

         return flow_;
      }

      // checks whether the current data template defines the field
      public boolean flowContainsField(int fieldId, int enterpriseNum) {
         // fieldLookupKey_ is shared by every lookup and overwritten each time.
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         return getTemplate().get(fieldLookupKey_) != null;
      }

      public Template getTemplate() {
         // Goes through the set to the single set iterator, which holds the template resolved for
         // the current set.
         return set_.setIterator().currentDataTemplate();
      }

      public int getTemplateId() {
         // For a data set the set id is the template id.
         return set_.setIterator().currentSetId();
      }

      public String locationName() {
         return "DataFlowIterator";
      }

      private final DataFlow flow_ = new IPFIXDataFlow(this);
   }

   /**
    * Reads values of the iterator's current flow by looking fields up in the current data
    * template; positions are the flow's packet offset plus the field offset stored in the
    * template.
    */
   private class IPFIXDataFlow implements DataFlow {

      public IPFIXDataFlow(IPFIXDataFlowIterator flowIter) {
         flowIter_ = flowIter;
      }

      public FlowSet flowSet() {
         return flowIter_.flowSet();
      }

      public long getLongValue(int fieldId, int enterpriseNum) throws FieldNotFoundException {
         // With nulls not allowed, a missing field throws FieldNotFoundException.
         return getLongValue(fieldId, enterpriseNum, false, null);
      }

      public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum) throws FieldNotFoundException {
         return getAddrValue(fieldId, enterpriseNum, false);
      }

      public String getUTF8StringValue(int fieldId, int enterpriseNum) throws FieldNotFoundException {
         // Reads the value as null-terminated and throws if the field is missing.
         return getUTF8StringValue(fieldId, enterpriseNum, true, false);
      }

      // returns -1 if field not found
      public long getLongValue(int fieldId, int enterpriseNum, boolean isNullAllowed, ResultHolder result) throws FieldNotFoundException {
         // -1 is returned only when the field is missing and isNullAllowed is true; result, when
         // given, tells that case apart from a real -1.
         long value = -1;

         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         // The template comes straight from the shared set iterator, so it must be called while
         // that iterator is on this data set.
         Template.Field templateField = setIterator_.currentDataTemplate().get(fieldLookupKey_);
         if (templateField == null) {
            if (result != null) {
               result.ok = false;
            }
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), setIterator_.currentDataTemplate().getId());
            }
         } else {
            if (result != null) {
               result.ok = true;
            }
            // The template offset is relative to the flow data, so the flow's packet offset is
            // added; for variable-length templates it was recomputed when next returned this flow.
            int offset = flowIter_.currentFlowOffsetInPacket() + templateField.offset;
            value = Interpreter.getLongValue(packetBuffer_, offset, templateField.len);
         }

         return value;
      }

      public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum, boolean isNullAllowed) throws FieldNotFoundException {
         LiteInetAddress value = null; // return null for missing fields

         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = setIterator_.currentDataTemplate().get(fieldLookupKey_);
         if (templateField == null) {
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), setIterator_.currentDataTemplate().getId());
            }
         } else {
            int offset = flowIter_.currentFlowOffsetInPacket() + templateField.offset;
            // Qualified with the outer instance because this inner class declares a getAddrValue
            // of its own with other parameters.
            value = IPFIXInterpreter.this.getAddrValue(packetBuffer_, offset, templateField.len);
         }

         return value;
      }

      public String getUTF8StringValue(int fieldId, int enterpriseNum, boolean isNullTerminated, boolean isNullAllowed) throws FieldNotFoundException {
         String value = null;

         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = setIterator_.currentDataTemplate().get(fieldLookupKey_);
         if (templateField == null) {
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), setIterator_.currentDataTemplate().getId());
            }
         } else {
            int offset = flowIter_.currentFlowOffsetInPacket() + templateField.offset;
            value = IPFIXInterpreter.this.getUTF8StringValue(packetBuffer_, offset, templateField.len, isNullTerminated);
         }

         return value;
      }

      public byte[] getByteArrayValue(int fieldId, int enterpriseNum, boolean isNullAllowed) throws FieldNotFoundException {
         // Offset 0 and length 0 mean the whole field.
         return getByteArrayValue(fieldId, enterpriseNum, isNullAllowed, 0, 0);
      }

      /**
       * Returns a slice of the field. Example with a 16-byte field: offsetInField 4 and length 0
       * give 12 bytes from byte 4; offsetInField 4 and length 8 give 8 bytes; offsetInField 10 and
       * length 8 reach 18 and are invalid. Invalid requests throw when nulls are not allowed and
       * otherwise return null.
       */
      public byte[] getByteArrayValue(int fieldId, int enterpriseNum, boolean isNullAllowed, int offsetInField, int lengthFromOffset) throws FieldNotFoundException {
         byte[] value = null;

         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = setIterator_.currentDataTemplate().get(fieldLookupKey_);
         if (templateField == null) {
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), setIterator_.currentDataTemplate().getId());
            }
         }
         // -offsetInField must lie within the field
         else if (offsetInField >= templateField.len) {
            // When nulls are allowed the invalid offset is only logged at debug level and null is
            // returned.
            if (!isNullAllowed) {
               logger_.warn("noprop", "getByteArrayValue: invalid offsetInField=" + offsetInField + " for field length=" + templateField.len + ", template="
                     + setIterator_.currentDataTemplate().getId() + ", field=" + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), setIterator_.currentDataTemplate().getId());
            }
            if (logger_.isDebugEnabled()) {
               logger_.debug("noprop", "getByteArrayValue: invalid offsetInField=" + offsetInField + " for field length=" + templateField.len + ", template="
                     + setIterator_.currentDataTemplate().getId() + ", field=" + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
            }
         } else {
            int length = 0;
            // A zero or negative lengthFromOffset reads to the end of the field.
            if (lengthFromOffset > 0) {
               // When nulls are allowed, the out-of-range length leaves length at 0 and null is
               // returned.
               if ((offsetInField + lengthFromOffset) > templateField.len) {
                  if (!isNullAllowed) {
                     logger_.warn("noprop",
                           "getByteArrayValue: invalid lengthFromOffset=" + lengthFromOffset + " for offsetInField=" + offsetInField + ", field length=" + templateField.len
                                 + ", template=" + setIterator_.currentDataTemplate().getId() + ", field="
                                 + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                     throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), setIterator_.currentDataTemplate().getId());
                  }
                  if (logger_.isDebugEnabled()) {
                     logger_.debug("noprop",
                           "getByteArrayValue: invalid lengthFromOffset=" + lengthFromOffset + " for offsetInField=" + offsetInField + ", field length=" + templateField.len
                                 + ", template=" + setIterator_.currentDataTemplate().getId() + ", field="
                                 + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                  }
               } else {
                  length = lengthFromOffset;
               }
            } else {
               // read up to the end of the field
               length = templateField.len - offsetInField;
            }

            // Only a positive length is read, so every rejected request leaves value null.
            if (length > 0) {
               int offset = flowIter_.currentFlowOffsetInPacket() + templateField.offset + offsetInField;
               value = IPFIXInterpreter.this.getByteArrayValue(packetBuffer_, offset, length);
            }
         }

         return value;
      }

      // returns 0 (positive zero) if field not found
      public float getFloatValue(int fieldId, int enterpriseNum, boolean isNullAllowed, ResultHolder result) throws FieldNotFoundException {
         // Positive zero is returned only when the field is missing and nulls are allowed.
         float value = 0.0F;

         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = setIterator_.currentDataTemplate().get(fieldLookupKey_);
         if (templateField == null) {
            if (result != null) {
               result.ok = false;
            }
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), setIterator_.currentDataTemplate().getId());
            }
         } else if (templateField.len != Float.SIZE / 8) {
            // A length other than 4 bytes always throws, even when nulls are allowed.
            if (result != null) {
               result.ok = false;
            }
            logger_.warn("debug", "field length must be 4 for float type, found length=" + templateField.len);
            throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), setIterator_.currentDataTemplate().getId());
         } else {
            if (result != null) {
               result.ok = true;
            }
            int offset = flowIter_.currentFlowOffsetInPacket() + templateField.offset;
            value = IPFIXInterpreter.this.getFloatValue(packetBuffer_, offset, templateField.len);
         }

         return value;
      }

      // parent
      private final IPFIXDataFlowIterator flowIter_;
   }

   // /////////////////////////////////////////////////////////////////////////
   // options templates

   private class IPFIXOptionTemplateFlowIterator extends IPFIXFlowIterator implements OptionTemplateFlowIterator {

      public IPFIXOptionTemplateFlowIterator(IPFIXSet flowSet) {
         super(flowSet);
      }

      public boolean hasNext() throws NDEFormatException {
         // The 4-byte minimum is the size of a withdraw record, the smallest option-template
         // record.
         boolean hasNext = super.hasNext(WITHDRAW_OPTION_TEMPLATE_FLOW_HEADER_LENGTH);
         return hasNext;
      }

      /**
       * Same order as the template iterator: advance, parse the new record, then record and check
       * its size.
       */
      public OptionTemplateFlow next() throws NDEFormatException {
         super.incrementSetOffsetByCurrentFlowSize();
         super.setCurrentFlowSize(flow_.initialize());
         if (isDebugEnabled_) {
            debugLogWithCurrentLocation(this, locationName() + ".next");
         }
         return flow_;
      }

      public String locationName() {
         return "OptionTemplateFlowIterator";
      }

      private final IPFIXOptionTemplateFlow flow_ = new IPFIXOptionTemplateFlow(this);
   }

   private class IPFIXOptionTemplateFlow implements OptionTemplateFlow, LocationInfo {

      /**
       * Separate iterators for scope and data fields, both reporting this flow as their parent in
       * location trails.
       */
      public IPFIXOptionTemplateFlow(IPFIXOptionTemplateFlowIterator flowIter) {
         flowIter_ = flowIter;
         scopeFieldIter_ = new IPFIXTemplateFieldIterator(this);
         dataFieldIter_ = new IPFIXTemplateFieldIterator(this);
      }

      public boolean isTemplateWithdrawMessage() {
         // A withdraw record is the case where initialize found a combined field count of 0.
         return scopeFieldCount_ == 0 && dataFieldCount_ == 0;
      }

      // returns the size of the flow in the set, not including any trailing padding
      public int initialize() throws NDEFormatException {
         // Cleared first so a withdraw record leaves both counts and the data offset at 0.
         scopeFieldCount_ = 0;
         dataFieldCount_ = 0;
         offsetOfDataFieldsInSet_ = 0;

         int flowSize;

         templateId_ = getIntValue(packetBuffer_, flowIter_.currentFlowOffsetInPacket(), 2);
         // Ids 0 through 255 are rejected, as for templates.
         if (templateId_ <= 255) {
            formatException(this, "invalid option template id=" + templateId_);
         }

         // the field count combines both scope and data field counts
         int combinedFieldCount = getIntValue(packetBuffer_, flowIter_.currentFlowOffsetInPacket() + 2, 2);

         // withdraw option-template message
         if (combinedFieldCount == 0) {
            // A withdraw record has only the id and the zero count, 4 bytes.
            flowSize = WITHDRAW_OPTION_TEMPLATE_FLOW_HEADER_LENGTH;
         }
         // regular option template
         else {
            // A regular record's header is 6 bytes: id, combined count and scope count.
            flowSize = OPTION_TEMPLATE_FLOW_HEADER_LENGTH;

            int bytesInSet = flowIter_.bytesLeftInSet();
            // Only checked as non-negative here, so the header must fit in the bytes left in the
            // set.
            if (bytesInSet - flowSize < 0) {
               formatException(this, "insufficient data in option template set for template header");
            }

            // The scope count follows the combined count at record offset 4.
            scopeFieldCount_ = getIntValue(packetBuffer_, flowIter_.currentFlowOffsetInPacket() + 4, 2);
            // Example: a combined count of 5 with 1 scope field leaves 4 data fields.
            dataFieldCount_ = combinedFieldCount - scopeFieldCount_;

            // Scope specifiers are sized like template specifiers: 4 bytes, or 8 with the
            // enterprise bit.
            for (int i = 0; i < scopeFieldCount_; i++) {
               boolean ok = false;
               if (bytesInSet - flowSize >= TEMPLATE_FLOW_HEADER_LENGTH) {
                  int fieldId = getIntValue(packetBuffer_, flowIter_.currentFlowOffsetInPacket() + flowSize, 2);
                  flowSize += TEMPLATE_FLOW_HEADER_LENGTH;

                  if ((fieldId & 0x8000) == 0) { // standard IPFIX field
                     ok = true;
                  } else { // enterprise-specific field
                     if (bytesInSet - flowSize >= TEMPLATE_FLOW_HEADER_LENGTH) {
                        flowSize += TEMPLATE_FLOW_HEADER_LENGTH;
                        ok = true;
                     }
                  }
               }

               if (!ok) {
                  formatException(this, "insufficient data in option template set for scope fields, fieldCount=" + combinedFieldCount);
               }
            }
            // Measured from the start of this record, since dataIterator adds it to the flow's
            // packet offset; e.g. one standard scope field gives 6 + 4 = 10.
            offsetOfDataFieldsInSet_ = flowSize;

            // Data specifiers follow the scope specifiers and are sized the same way.
            for (int i = 0; i < dataFieldCount_; i++) {
               boolean ok = false;
               if (bytesInSet - flowSize >= TEMPLATE_FLOW_HEADER_LENGTH) {
                  int fieldId = getIntValue(packetBuffer_, flowIter_.currentFlowOffsetInPacket() + flowSize, 2);
                  flowSize += TEMPLATE_FLOW_HEADER_LENGTH;

                  if ((fieldId & 0x8000) == 0) { // standard IPFIX field
                     ok = true;
                  } else { // enterprise-specific field
                     if (bytesInSet - flowSize >= TEMPLATE_FLOW_HEADER_LENGTH) {
                        flowSize += TEMPLATE_FLOW_HEADER_LENGTH;
                        ok = true;
                     }
                  }
               }

               if (!ok) {
                  formatException(this, "insufficient data in option template set for data fields, fieldCount=" + combinedFieldCount);
               }
            }
         }

         if (isDebugEnabled_) {
            debugLogWithCurrentLocation(this, "OptionTemplateFlow.initialize: flowSize=" + flowSize);
         }

         // Excludes trailing padding, as for template records.
         return flowSize;
      }

      public int id() {
         return templateId_;
      }

      public FlowSet flowSet() {
         return flowIter_.flowSet();
      }

      public OptionTemplateFieldIterator scopeIterator() {
         // Scope specifiers start right after the 6-byte header.
         scopeFieldIter_.reset(flowIter_.currentFlowOffsetInPacket() + OPTION_TEMPLATE_FLOW_HEADER_LENGTH, scopeFieldCount_);
         return scopeFieldIter_;
      }

      public OptionTemplateFieldIterator dataIterator() {
         // Data specifiers start where initialize found the scope specifiers ended.
         dataFieldIter_.reset(flowIter_.currentFlowOffsetInPacket() + offsetOfDataFieldsInSet_, dataFieldCount_);
         return dataFieldIter_;
      }

      public int scopeFieldCount() {
         return scopeFieldCount_;
      }

      public int optionFieldCount() {
         return dataFieldCount_;
      }

      public void currentLocationInfo(StringBuffer buf) {
         buf.append("[OptionTemplateFlow] templateId=" + templateId_);
         buf.append(", scopeFieldCount=" + scopeFieldCount_);
         buf.append(", dataFieldCount=" + dataFieldCount_);
         buf.append(", offsetOfDataFieldsInSet=" + offsetOfDataFieldsInSet_);
      }

      public void completeLocationInfo(StringBuffer buf) {
         flowIter_.completeLocationInfo(buf);
         buf.append("\n");
         currentLocationInfo(buf);
      }

      // iterators, re-used for every flow of the set
      private final IPFIXTemplateFieldIterator scopeFieldIter_;
      private final IPFIXTemplateFieldIterator dataFieldIter_;

      // values specific to the template
      private int templateId_;
      private int scopeFieldCount_;
      private int dataFieldCount_;
      private int offsetOfDataFieldsInSet_;

      // parent
      private final IPFIXOptionTemplateFlowIterator flowIter_;
   }

   // /////////////////////////////////////////////////////////////////////////
   // option data

   private class IPFIXOptionDataFlowIterator extends IPFIXFlowIterator implements OptionDataFlowIterator {

      /**
       * Used for option-data sets, whose set id names an option template found by the set
       * iterator.
       */
      public IPFIXOptionDataFlowIterator(IPFIXSet set) {
         super(set);
      }

      /**
       * Same rule as data flows: no template means no flows, and under 4 remaining bytes is
       * skipped as padding.
       */
      public boolean hasNext() {
         boolean hasNext = false;
         if (getOptionTemplate() != null) {
            int bytesLeftInSet = super.bytesLeftInSet();
            hasNext = bytesLeftInSet > 0 && bytesLeftInSet >= 4;
            if (!hasNext && bytesLeftInSet > 0 && isDebugEnabled_) {
               logger_.debug("debug", "option data: discarding padding, length=" + bytesLeftInSet);
            }
         }
         return hasNext;
      }

      /**
       * Each flow holds the scope fields followed by the data fields. The scope offsets are
       * updated first, then flow_.reset reads the scope data size for this flow, and then the data
       * offsets are computed from the flow offset plus that size; e.g. a flow at packet offset 40
       * with 4 scope bytes has data fields from 44.
       */
      public OptionDataFlow next() throws NDEFormatException {
         super.incrementSetOffsetByCurrentFlowSize();

         // update the offsets of var-length fields in the scope portion of the data flow
         Template scopeTemplate = getOptionTemplate().scopeTemplate();
         if (scopeTemplate.containsVarLengthFields()) {
            updateFieldOffsetsInTemplate((IPFIXSet) super.flowSet(), scopeTemplate, super.currentFlowOffsetInPacket());
         }
         flow_.reset();

         // update the offsets of var-length fields in the data portion of the data flow
         Template dataTemplate = getOptionTemplate().dataTemplate();
         if (dataTemplate.containsVarLengthFields()) {
            updateFieldOffsetsInTemplate((IPFIXSet) super.flowSet(), dataTemplate, super.currentFlowOffsetInPacket() + scopeTemplate.dataSize());
         }

         // set the flow size
         int flowSize = scopeTemplate.dataSize() + dataTemplate.dataSize();
         // The flow size is the sum of both parts, checked against the set.
         super.setCurrentFlowSize(flowSize);

         if (isDebugEnabled_) {
            debugLogWithCurrentLocation(this, locationName() + ".next");
         }

         return flow_;
      }

      /**
       * Also recomputes the data-field offset of the reused flow for the current option template.
       */
      public void reset() {
         super.reset();
         flow_.reset();
      }

      /**
       * Checks only the data template; flowContainsScopeField checks the scope template.
       */
      public boolean flowContainsDataField(int fieldId, int enterpriseNum) {
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         return getOptionTemplate().dataTemplate().get(fieldLookupKey_) != null;
      }

      public boolean flowContainsScopeField(int fieldId, int enterpriseNum) {
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         return getOptionTemplate().scopeTemplate().get(fieldLookupKey_) != null;
      }

      public OptionTemplate getOptionTemplate() {
         return setIterator_.currentOptionTemplate();
      }

      public int getOptionTemplateId() {
         // For an option-data set the set id is the option template id.
         return set_.setIterator().currentSetId();
      }

      public String locationName() {
         return "OptionDataFlowIterator";
      }

      private final IPFIXOptionDataFlow flow_ = new IPFIXOptionDataFlow(this);
   }

   /**
    * Reads option-data values; the named getters look fields up in the data template only, and
    * scope fields are read through scopeIterator.
    */
   private class IPFIXOptionDataFlow implements OptionDataFlow, LocationInfo {

      public IPFIXOptionDataFlow(IPFIXOptionDataFlowIterator flowIter) {
         flowIter_ = flowIter;

         // The labels tell the two iterators apart in location trails.
         scopeIterator_ = new IPFIXFieldIterator(this, "scope");
         dataIterator_ = new IPFIXFieldIterator(this, "data");
      }

      public FlowSet flowSet() {
         return flowIter_.flowSet();
      }

      // the data fields follow the scope fields in each flow
      public void reset() {
         // Read at each iterator reset and again for each flow.
         dataFieldsOffsetInFlow_ = setIterator_.currentOptionTemplate().scopeTemplate().dataSize();
      }

      public long getLongValue(int fieldId, int enterpriseNum) throws FieldNotFoundException {
         return getLongValue(fieldId, enterpriseNum, false, null);
      }

      public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum) throws FieldNotFoundException {
         return getAddrValue(fieldId, enterpriseNum, false);
      }

      public String getUTF8StringValue(int fieldId, int enterpriseNum) throws FieldNotFoundException {
         return getUTF8StringValue(fieldId, enterpriseNum, true, false);
      }

      // returns -1 if field not found
      public long getLongValue(int fieldId, int enterpriseNum, boolean isNullAllowed, ResultHolder result) throws FieldNotFoundException {
         // Same contract as the data-flow version, but positions start after the scope fields of
         // the current flow.
         long value = -1;

         Template dataTemplate = setIterator_.currentOptionTemplate().dataTemplate();
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = dataTemplate.get(fieldLookupKey_);
         if (templateField == null) {
            if (result != null) {
               result.ok = false;
            }
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), dataTemplate.getId());
            }
         } else {
            if (result != null) {
               result.ok = true;
            }
            // Data field offsets are relative to the start of the data part, not the flow.
            int offset = startOfDataFieldsInPacket() + templateField.offset;
            value = Interpreter.getLongValue(packetBuffer_, offset, templateField.len);
         }

         return value;
      }

      public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum, boolean isNullAllowed) throws FieldNotFoundException {
         LiteInetAddress value = null;

         Template dataTemplate = setIterator_.currentOptionTemplate().dataTemplate();
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = dataTemplate.get(fieldLookupKey_);
         if (templateField == null) {
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), dataTemplate.getId());
            }
         } else {
            int offset = startOfDataFieldsInPacket() + templateField.offset;
            // Qualified with the outer instance because this class has its own getAddrValue
            // overloads.
            value = IPFIXInterpreter.this.getAddrValue(packetBuffer_, offset, templateField.len);
         }

         return value;
      }

      public String getUTF8StringValue(int fieldId, int enterpriseNum, boolean isNullTerminated, boolean isNullAllowed) throws FieldNotFoundException {
         String value = null;

         Template dataTemplate = setIterator_.currentOptionTemplate().dataTemplate();
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = dataTemplate.get(fieldLookupKey_);
         if (templateField == null) {
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), dataTemplate.getId());
            }
         } else {
            int offset = startOfDataFieldsInPacket() + templateField.offset;
            value = IPFIXInterpreter.this.getUTF8StringValue(packetBuffer_, offset, templateField.len, isNullTerminated);
         }

         return value;
      }

      public byte[] getByteArrayValue(int fieldId, int enterpriseNum, boolean isNullAllowed) throws FieldNotFoundException {
         return getByteArrayValue(fieldId, enterpriseNum, isNullAllowed, 0, 0);
      }

      /**
       * Same offset and length rules as the data-flow version, with positions counted from the
       * start of the data part.
       */
      public byte[] getByteArrayValue(int fieldId, int enterpriseNum, boolean isNullAllowed, int offsetInField, int lengthFromOffset) throws FieldNotFoundException {
         byte[] value = null;

         Template dataTemplate = setIterator_.currentOptionTemplate().dataTemplate();
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = dataTemplate.get(fieldLookupKey_);
         if (templateField == null) {
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), dataTemplate.getId());
            }
         }
         // -offsetInField must lie within the field
         else if (offsetInField >= templateField.len) {
            if (!isNullAllowed) {
               logger_.warn("noprop", "getByteArrayValue: invalid offsetInField=" + offsetInField + " for field length=" + templateField.len + ", template=" + dataTemplate.getId()
                     + ", field=" + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), dataTemplate.getId());
            }
            if (logger_.isDebugEnabled()) {
               logger_.debug("noprop", "getByteArrayValue: invalid offsetInField=" + offsetInField + " for field length=" + templateField.len + ", template="
                     + dataTemplate.getId() + ", field=" + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
            }
         } else {
            int length = 0;
            if (lengthFromOffset > 0) {
               // When nulls are allowed the out-of-range length leaves length at 0 and null is
               // returned.
               if ((offsetInField + lengthFromOffset) > templateField.len) {
                  if (!isNullAllowed) {
                     logger_.warn("noprop",
                           "getByteArrayValue: invalid lengthFromOffset=" + lengthFromOffset + " for offsetInField=" + offsetInField + ", field length=" + templateField.len
                                 + ", template=" + dataTemplate.getId() + ", field=" + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                     throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), dataTemplate.getId());
                  }
                  if (logger_.isDebugEnabled()) {
                     logger_.debug("noprop",
                           "getByteArrayValue: invalid lengthFromOffset=" + lengthFromOffset + " for offsetInField=" + offsetInField + ", field length=" + templateField.len
                                 + ", template=" + dataTemplate.getId() + ", field=" + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                  }
               } else {
                  length = lengthFromOffset;
               }
            } else {
               // read up to the end of the field
               length = templateField.len - offsetInField;
            }

            // Only a positive length is read, so rejected requests return null.
            if (length > 0) {
               int offset = startOfDataFieldsInPacket() + templateField.offset + offsetInField;
               value = IPFIXInterpreter.this.getByteArrayValue(packetBuffer_, offset, length);
            }
         }

         return value;
      }

      // returns -1 if field not found
      public float getFloatValue(int fieldId, int enterpriseNum, boolean isNullAllowed, ResultHolder result) throws FieldNotFoundException {
         // Unlike the data-flow version, -1.0 is returned for a missing field when nulls are
         // allowed.
         float value = -1.0F;

         Template dataTemplate = setIterator_.currentOptionTemplate().dataTemplate();
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = dataTemplate.get(fieldLookupKey_);
         if (templateField == null) {
            if (result != null) {
               result.ok = false;
            }
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), dataTemplate.getId());
            }
         } else {
            // Here a length other than 4 bytes is only logged, and the value is still read with
            // the field's actual length.
            if (templateField.len != Float.SIZE / 8) {
               logger_.warn("debug", "field length must be 4 for float type, found length=" + templateField.len);
            }
            if (result != null) {
               result.ok = true;
            }
            int offset = startOfDataFieldsInPacket() + templateField.offset;
            value = IPFIXInterpreter.this.getFloatValue(packetBuffer_, offset, templateField.len);
         }

         return value;
      }

      public FieldIterator scopeIterator() {
         // The iterator walks the scope template's field array, whose offsets were updated for
         // this flow, from the flow's start.
         scopeIterator_.reset(setIterator_.currentOptionTemplate().scopeTemplate().getFields(), startOfScopeFieldsInPacket());
         return scopeIterator_;
      }

      public FieldIterator dataIterator() {
         // The data part begins dataFieldsOffsetInFlow_ bytes into the flow.
         dataIterator_.reset(setIterator_.currentOptionTemplate().dataTemplate().getFields(), startOfDataFieldsInPacket());
         return dataIterator_;
      }

      private int startOfScopeFieldsInPacket() {
         return flowIter_.currentFlowOffsetInPacket();
      }

      private int startOfDataFieldsInPacket() {
         return flowIter_.currentFlowOffsetInPacket() + dataFieldsOffsetInFlow_;
      }

      public void currentLocationInfo(StringBuffer buf) {
         buf.append("[OptionDataFlow]");
      }

      public void completeLocationInfo(StringBuffer buf) {
         flowIter_.completeLocationInfo(buf);
         buf.append("\n");
         currentLocationInfo(buf);
      }

      // iterators
      private final IPFIXFieldIterator scopeIterator_;
      private final IPFIXFieldIterator dataIterator_;

      // offset in the flow where the data fields starts
      // -the offset is relative to the beginning of the flow
      private int dataFieldsOffsetInFlow_;

      // parent
      private final IPFIXOptionDataFlowIterator flowIter_;

   }

   /**
    * Walks an array of template fields and hands out one reused IPFIXField positioned on each
    * field in turn.
    */
   private class IPFIXFieldIterator implements FieldIterator, LocationInfo {

      public IPFIXFieldIterator(IPFIXOptionDataFlow flow, String type) {
         field_ = new IPFIXField(this);
         flow_ = flow;
         type_ = type;
      }

      /**
       * The index starts at -1 so the first next moves to element 0.
       */
      public void reset(Template.Field[] templateFields, int flowOffsetInPacket) {
         templateFields_ = templateFields;
         flowOffsetInPacket_ = flowOffsetInPacket;
         currentFieldIndex_ = -1;
      }

      public boolean hasNext() {
         // Tests the next index, not the current one, because the index points at the field
         // returned last.
         boolean hasNext = (currentFieldIndex_ + 1 < templateFields_.length);
         return hasNext;
      }

      /**
       * Throws IllegalStateException when called past the last field, after the index has already
       * moved.
       */
      public Field next() {
         ++currentFieldIndex_;
         if (currentFieldIndex_ >= templateFields_.length) {
            throw new IllegalStateException();
         }
         // The same field_ object is repositioned and returned each time.
         field_.reset(templateFields_[currentFieldIndex_], flowOffsetInPacket_);
         if (isDebugEnabled_) {
            debugLogWithCurrentLocation(field_, "FieldIterator.next");
         }
         return field_;
      }

      private String locationName() {
         // A null type gives a plain label.
         if (type_ != null) {
            return "FieldIterator-" + type_;
         } else {
            return "FieldIterator";
         }
      }

      public void currentLocationInfo(StringBuffer buf) {
         buf.append("[" + locationName() + "] currentFieldIndex=" + currentFieldIndex_ + ", flowOffsetInPacket=" + flowOffsetInPacket_);
      }

      public void completeLocationInfo(StringBuffer buf) {
         flow_.completeLocationInfo(buf);
         buf.append("\n");
         currentLocationInfo(buf);
      }

      private final IPFIXField field_;
      private Template.Field[] templateFields_;
      private int flowOffsetInPacket_;
      private int currentFieldIndex_;
      private final IPFIXOptionDataFlow flow_;
      private final String type_;
   }

   /**
    * A view of one template field at a given flow offset; values are read from the packet on each
    * call.
    */
   private class IPFIXField implements Field, LocationInfo {
      public IPFIXField(IPFIXFieldIterator fieldIter) {
         fieldIter_ = fieldIter;
      }

      /**
       * Repositions this view on another field; called by the iterator on each next.
       */
      public void reset(Template.Field templateField, int flowOffsetInPacket) {
         templateField_ = templateField;
         flowOffsetInPacket_ = flowOffsetInPacket;
      }

      public boolean hasValue() {
         // A variable-length field whose prefix gave length 0 has no value.
         return templateField_.len > 0;
      }

      public int getType() {
         return templateField_.id;
      }

      public int getLength() {
         return templateField_.len;
      }

      public long getLongValue() {
         // The field offset is relative to the start of the flow or part passed to reset.
         long value = Interpreter.getLongValue(packetBuffer_, flowOffsetInPacket_ + templateField_.offset, templateField_.len);
         return value;
      }

      public boolean hasEnterpriseNum() {
         return templateField_.hasEnterpriseNum;
      }

      public int getEnterpriseNum() {
         return templateField_.enterpriseNum;
      }

      public LiteInetAddress getAddrValue() {
         LiteInetAddress value = IPFIXInterpreter.this.getAddrValue(packetBuffer_, offsetInPacket(), templateField_.len);
         return value;
      }

      public String getUTF8StringValue() {
         String value = IPFIXInterpreter.this.getUTF8StringValue(packetBuffer_, offsetInPacket(), templateField_.len, true);
         return value;
      }

      public byte[] getByteArrayValue() {
         byte[] value = IPFIXInterpreter.this.getByteArrayValue(packetBuffer_, offsetInPacket(), templateField_.len);
         return value;
      }

      public float getFloatValue() {
         // A length other than 4 bytes is only logged, and the read still uses the actual length.
         if (templateField_.len != Float.SIZE / 8) {
            logger_.warn("debug", "field length must be 4 for float type, found length=" + templateField_.len);
         }
         float value = IPFIXInterpreter.this.getFloatValue(packetBuffer_, offsetInPacket(), templateField_.len);
         return value;
      }

      private int offsetInPacket() {
         return flowOffsetInPacket_ + templateField_.offset;
      }

      public void currentLocationInfo(StringBuffer buf) {
         buf.append("[Field] id=" + getType() + ", hasEnterpriseNum=" + hasEnterpriseNum() + ", enterpriseNum=" + getEnterpriseNum() + ", length=" + getLength() + ", offsetInPacket="
               + offsetInPacket());
      }

      public void completeLocationInfo(StringBuffer buf) {
         fieldIter_.completeLocationInfo(buf);
         buf.append("\n");
         currentLocationInfo(buf);
      }

      private Template.Field templateField_;
      private int flowOffsetInPacket_;
      private final IPFIXFieldIterator fieldIter_;
   }

   // /////////////////////////////////////////////////////////////////////////
   // sets

   private class IPFIXSet implements FlowSet, LocationInfo {

      /**
       * Every getter below delegates to the set iterator, so this one object always describes the
       * set the iterator is on.
       */
      public IPFIXSet(IPFIXSetIterator setIter) {
         setIter_ = setIter;
      }

      public final Packet getPacket() {
         return packet_;
      }

      public final InetAddress getDeviceAddress() {
         return packet_.getDeviceAddress();
      }

      /**
       * The source value is the 4-byte field at header offset 12.
       */
      public final int getSourceInfo() {
         return packetHeader().sourceInfo();
      }

      public final int id() {
         return setIter_.currentSetId();
      }

      public final int type() {
         return setIter_.currentFlowSetType();
      }

      public final int size() {
         return setIter_.currentFlowSetSize();
      }

      // from the beginning of the packet
      public final int offsetInPacket() {
         return setIter_.currentFlowSetOffsetInPacket();
      }

      public final PacketHeader packetHeader() {
         return header_;
      }

      public final TemplateFlowIterator templateFlowIterator() {
         // Type 1 is a template set; other set types throw IllegalStateException.
         if (setIter_.currentFlowSetType() != 1) {
            throw new IllegalStateException();
         }
         // The flow iterator is rewound on every call, restarting iteration over this set's flows.
         templateFlowIterator_.reset();
         return templateFlowIterator_;
      }

      public final DataFlowIterator dataFlowIterator() {
         // Type 0 means a data template was found for the set id.
         if (setIter_.currentFlowSetType() != 0) {
            throw new IllegalStateException();
         }
         dataFlowIterator_.reset();
         return dataFlowIterator_;
      }

      public final OptionTemplateFlowIterator optionTemplateFlowIterator() {
         // Type 2 is an option-template set.
         if (setIter_.currentFlowSetType() != 2) {
            throw new IllegalStateException();
         }
         optionTemplateFlowIterator_.reset();
         return optionTemplateFlowIterator_;
      }

      public final OptionDataFlowIterator optionDataFlowIterator() {
         // Type 3 means an option template was found for the set id.
         if (setIter_.currentFlowSetType() != 3) {
            throw new IllegalStateException();
         }
         optionDataFlowIterator_.reset();
         return optionDataFlowIterator_;
      }

      public final IPFIXSetIterator setIterator() {
         return setIter_;
      }

      /**
       * Left empty because the set iterator already writes this set's id, type, size and offset.
       */
      public void currentLocationInfo(StringBuffer buf) {}

      public void completeLocationInfo(StringBuffer buf) {
         setIter_.completeLocationInfo(buf);
      }

      // iterators, re-used for every set of the packet
      private final IPFIXTemplateFlowIterator templateFlowIterator_ = new IPFIXTemplateFlowIterator(this);
      /**
       * One iterator of each kind, reused for every set of every packet.
       */
      private final IPFIXDataFlowIterator dataFlowIterator_ = new IPFIXDataFlowIterator(this);
      private final IPFIXOptionTemplateFlowIterator optionTemplateFlowIterator_ = new IPFIXOptionTemplateFlowIterator(this);
      private final IPFIXOptionDataFlowIterator optionDataFlowIterator_ = new IPFIXOptionDataFlowIterator(this);

      // parent
      private final IPFIXSetIterator setIter_;
   }

   /**
    * Walks the sets counted by associate. next reads each set header, narrows the buffer limit to
    * the end of that set and decides the set type. The templates it finds are read by the data and
    * option-data flow classes.
    */
   private class IPFIXSetIterator implements FlowSetIterator, LocationInfo {

      public final int currentFlowSetSize() {
         return currentSetSize_;
      }

      // from the beginning of the packet (byte 0 is offset 0)
      public final int currentFlowSetOffsetInPacket() {
         return currentSetOffsetInPacket_;
      }

      /**
       * The size starts at 16 so the first next adds it to offset 0 and lands on the first set,
       * just after the message header.
       */
      public final void reset() {
         setIndex_ = 0;
         currentSetId_ = -1;
         currentSetOffsetInPacket_ = 0;
         currentSetSize_ = IPFIX_MESSAGE_HEADER_LENGTH; // the first call to next skips the message header
      }

      public final boolean hasNext() {
         // Restores the full limit, which next narrowed to the current set.
         packetBuffer_.limit(packetSize_);
         return (setIndex_ < setCount_);
      }

      /**
       * Returns the single set object after moving to the next set. Example: the first set at
       * offset 16 with size 20 narrows the limit to 36; the next call starts the following set at
       * 36.
       */
      public final FlowSet next() {
         // setCount_ was fixed by associate, whose validation checked every set header this method
         // reads.
         if (setIndex_ >= setCount_) {
            throw new IllegalStateException("no more sets");
         }

         ++setIndex_;
         currentSetOffsetInPacket_ += currentSetSize_;
         // The previous set's limit ends exactly where this header starts, so it must be widened
         // before the header is read.
         packetBuffer_.limit(packetSize_);
         currentSetId_ = getIntValue(packetBuffer_, currentSetOffsetInPacket_ + ID_OFFSET_IN_SET_HEADER, ID_LENGTH_IN_SET_HEADER);
         currentSetSize_ = getIntValue(packetBuffer_, currentSetOffsetInPacket_ + SIZE_OFFSET_IN_SET_HEADER, SIZE_LENGTH_IN_SET_HEADER);
         // Reads past this set's end now fail, keeping flow parsing inside the set.
         packetBuffer_.limit(currentSetOffsetInPacket_ + currentSetSize_);

         // Cleared for every set so templates from a previous set are never used.
         currentDataTemplate_ = null;
         currentOptionTemplate_ = null;
         currentSetType_ = -1;
         // Ids 2 and 3 mark template and option-template sets; any other id is looked up as a
         // template id for this packet and header.
         switch (currentSetId_) {
            case TEMPLATE_SET_ID:
               currentSetType_ = 1;
               break;

            case OPTION_TEMPLATE_SET_ID:
               currentSetType_ = 2;
               break;

            default:
               // A data template is looked up first; only if none is found is an option template
               // tried.
               currentDataTemplate_ = TemplateManager.instance().getDataTemplate(packet_, header_, currentSetId_);
               if (currentDataTemplate_ != null) {
                  currentSetType_ = 0;
               } else {
                  currentOptionTemplate_ = TemplateManager.instance().getOptionTemplate(packet_, header_, currentSetId_);
                  if (currentOptionTemplate_ != null) {
                     currentSetType_ = 3;
                  } else {
                     // With neither template found the type stays -1, and every flow iterator
                     // accessor on the set throws IllegalStateException.
                     if (isDebugEnabled_) {
                        logger_.debug("debug", "no template for set id=" + currentSetId_);
                     }
                  }
               }
               break;
         }

         if (isDebugEnabled_) {
            logger_.debug("debug", "set id=" + currentSetId_ + ", size=" + currentSetSize_);
         }

         // Always the same IPFIXSet instance, which delegates back to this iterator.
         return flowSet_;
      }

      private final int currentFlowSetType() {
         return currentSetType_;
      }

      private final int currentSetId() {
         return currentSetId_;
      }

      private final Template currentDataTemplate() {
         return currentDataTemplate_;
      }

      private final OptionTemplate currentOptionTemplate() {
         return currentOptionTemplate_;
      }

      public void currentLocationInfo(StringBuffer buf) {
         buf.append("[SetIterator] setId=" + currentSetId_);
         buf.append(", setType=");
         // Types 0 to 3 are data, template, option-template and option-data; -1 means no template.
         switch (currentSetType_) {
            case 0:
               buf.append("data");
               break;
            case 1:
               buf.append("template");
               break;
            case 2:
               buf.append("option-template");
               break;
            case 3:
               buf.append("option-data");
               break;
            default:
               buf.append("undefined");
               break;
         }
         buf.append(", setIndex=" + setIndex_);
         buf.append(", setSize=" + currentSetSize_);
         buf.append(", setOffsetInPacket=" + currentSetOffsetInPacket_);
      }

      public void completeLocationInfo(StringBuffer buf) {
         // The outermost level of every location trail, so it has no parent to print.
         currentLocationInfo(buf);
      }

      private final IPFIXSet flowSet_ = new IPFIXSet(this);

      private int currentSetId_;
      private int currentSetType_;
      private int setIndex_;
      /**
       * Includes the 4-byte set header, as read from that header.
       */
      private int currentSetSize_; // size of the current set as specified in the set hdr
      private int currentSetOffsetInPacket_; // from the beginning of the packet (byte 0 is offset 0)

      // template
      private Template currentDataTemplate_;
      private OptionTemplate currentOptionTemplate_;
   }

   // /////////////////////////////////////////////////////////////////////////
   // member variables

   private Packet packet_;
   /**
    * Its limit is moved by the set iterator; packetSize_ restores the full length.
    */
   private ByteBuffer packetBuffer_;
   private int packetSize_;
   private int setCount_;

   /**
    * The single set iterator; the flow classes reach the current templates through it, directly or
    * via the set.
    */
   private final IPFIXSetIterator setIterator_ = new IPFIXSetIterator();
   /**
    * Shared by every field lookup in every flow class and overwritten on each one.
    */
   private final FieldInfo.LookupKey fieldLookupKey_ = new FieldInfo.LookupKey();
   private final NFCLogger logger_ = (NFCLogger) NFCLogger.getLogger(getClass());
   /**
    * Captured once at construction, so later log-level changes do not affect the checks guarded by
    * it; the getByteArrayValue paths ask the logger each time instead.
    */
   private final boolean isDebugEnabled_ = logger_.isDebugEnabled();

   // /////////////////////////////////////////////////////////////////////////
   // nested inner classes

   // -used so that a single instance of the header can be used for all sets in the packet
   private final PacketHeader header_ = new PacketHeader() {

      // The IPFIX header has no system uptime field, so none is reported.
      public boolean hasSysUptimeMillis() {
         return false;
      }

      public long sysUptimeMillis() {
         return 0;
      }

      public long timestampUTCSecs() {
         // Reads offsets below 16, which stay under any limit the set iterator sets because every
         // set starts at 16 or later.
         return getLongValue(packetBuffer_, EXPORT_TIME_OFFSET_IN_MESSAGE_HEADER, EXPORT_TIME_LENGTH_IN_MESSAGE_HEADER);
      }

      public boolean hasResidualTimestampNanos() {
         return false;
      }

      public int residualTimestampNanos() {
         return 0;
      }

      public boolean hasSequence() {
         // Each IPFIX message carries a sequence number at header offset 8.
         return true;
      }

      public long sequence() {
         return getLongValue(packetBuffer_, SEQUENCE_OFFSET_IN_MESSAGE_HEADER, SEQUENCE_LENGTH_IN_MESSAGE_HEADER);
      }

      public int sequenceRecoveringRange() {
         return sequenceRecoveringRange_;
      }

      public int count() {
         // Reports 1 for every message.
         return 1;
      }

      public boolean hasSourceInfo() {
         return true;
      }

      public int sourceInfo() {
         return getIntValue(packetBuffer_, SOURCEID_OFFSET_IN_MESSAGE_HEADER, SOURCEID_LENGTH_IN_MESSAGE_HEADER);
      }

      public boolean hasSamplingInfo() {
         // The IPFIX message header has no sampling information.
         return false;
      }

      public int samplingInfo() {
         return 0;
      }

      public boolean hasMessageLength() {
         return true;
      }

      public int messageLength() {
         // This is the value associate compared with the packet size.
         return getIntValue(packetBuffer_, MESSAGE_LENGTH_OFFSET_IN_MESSAGE_HEADER, MESSAGE_LENGTH_LENGTH_IN_MESSAGE_HEADER);
      }
   };

   /**
    * One level of a location trail: currentLocationInfo writes this level, completeLocationInfo
    * writes the parents' trail first. The chain runs set iterator, set, flow iterator, flow, field
    * iterator, field.
    */
   private interface LocationInfo {
      void currentLocationInfo(StringBuffer buf);

      void completeLocationInfo(StringBuffer buf);
   }

   // /////////////////////////////////////////////////////////

   // message
   private static final int IPFIX_MESSAGE_HEADER_LENGTH = 16;
   /**
    * IPFIX message header layout: version at 0, length at 2, export time at 4, sequence at 8,
    * source id at 12, 16 bytes in all.
    */
   private static final int MESSAGE_LENGTH_OFFSET_IN_MESSAGE_HEADER = 2;
   private static final int MESSAGE_LENGTH_LENGTH_IN_MESSAGE_HEADER = 2;
   private static final int EXPORT_TIME_OFFSET_IN_MESSAGE_HEADER = 4;
   private static final int EXPORT_TIME_LENGTH_IN_MESSAGE_HEADER = 4;
   private static final int SEQUENCE_OFFSET_IN_MESSAGE_HEADER = 8;
   private static final int SEQUENCE_LENGTH_IN_MESSAGE_HEADER = 4;
   private static final int SOURCEID_OFFSET_IN_MESSAGE_HEADER = 12;
   private static final int SOURCEID_LENGTH_IN_MESSAGE_HEADER = 4;

   // set
   private static final int ID_OFFSET_IN_SET_HEADER = 0;
   /**
    * A set header is a 2-byte id followed by a 2-byte size that counts the header too.
    */
   private static final int ID_LENGTH_IN_SET_HEADER = 2;
   private static final int SIZE_OFFSET_IN_SET_HEADER = 2;
   private static final int SIZE_LENGTH_IN_SET_HEADER = 2;
   private static final int SET_HEADER_LENGTH = 4;

   // flows
   private static final int TEMPLATE_FLOW_HEADER_LENGTH = 4;
   /**
    * An option-template record header adds the 2-byte scope count to the 4 bytes of a template
    * header.
    */
   private static final int OPTION_TEMPLATE_FLOW_HEADER_LENGTH = 6;
   private static final int WITHDRAW_OPTION_TEMPLATE_FLOW_HEADER_LENGTH = 4;

   // general
   private static final int IPFIX_NDE_VERSION = 10;
   /**
    * Set ids 2 and 3 mark template and option-template sets; other ids name templates.
    */
   private static final int TEMPLATE_SET_ID = 2;
   private static final int OPTION_TEMPLATE_SET_ID = 3;
   /**
    * Sets whose size is a multiple of 4 may end with up to 3 padding bytes.
    */
   private static final int ALIGNMENT = 4;
}
