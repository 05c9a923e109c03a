/*
 * Parses IPFIX export messages held in a ByteBuffer into sets, template records, option template
 * records, data records and option data records, and exposes them through iterator and flow
 * objects that are reused. associate checks a packet and counts its sets. flowSetIterator then
 * walks those sets: it reads each set header, narrows the buffer limit to that set, and for sets
 * that are not template sets it looks up a data or option template through TemplateManager. Each
 * set hands out the one flow iterator that matches its type, and that iterator parses records at
 * offsets measured within the set; values are read at the record's packet offset plus offsets
 * taken from the template. All inner objects share the outer buffer, the set iterator and one
 * lookup key, and each next call returns the same object again, so values must be read before
 * advancing. Parse errors raise NDEFormatException, carrying a chain of location lines and a hex
 * dump of the packet.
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
 * Holds one packet at a time. associate replaces the packet, buffer, size and set count that every
 * inner object reads, so iterators obtained for an earlier packet read the new one afterwards.
 */
public class IPFIXInterpreter extends Interpreter {

    /**
     * Only the config node goes to Interpreter. No parsing state exists until associate is called,
     * so no header value or set can be read before then.
     */
    public IPFIXInterpreter(Node configNode, Configuration configuration) {
        super(configNode);
    }

    /**
     * Returns 10. The same value is put into every FieldNotFoundException thrown by the flow
     * readers below.
     */
    public int getNDEVersion() {
        return IPFIX_NDE_VERSION;
    }

    /**
     * Always false, so callers must check this before calling getRouterAggType, which throws
     * UnsupportedOperationException here.
     */
    public boolean hasRouterAggType() {
        return false;
    }

    /**
     * Reached only by callers that ignore hasRouterAggType. No router aggregation type exists for
     * these messages.
     */
    public int getRouterAggType() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws a {@link Interpreter.NDEFormatException} including as much packet context as possible.
     */
    private void formatException(LocationInfo locationInfo, String msg) throws NDEFormatException {
        // Never returns normally, because every path ends in the throw. That is why callers such
        // as validatePacketAndCountFlowSets carry straight on after a failed check. With a null
        // locationInfo the text holds only the message and the dump; otherwise the whole parent
        // chain of location lines is appended between them.
        StringBuffer  buf = new StringBuffer(msg);
        if (locationInfo != null) {
            buf.append("\n");
            locationInfo.completeLocationInfo(buf);
        }
        // do not limit data dump to current size
        packetBuffer_.limit(packetSize_);
        // The dump is collected in a StringWriter so it can be appended to the exception text. The
        // limit stays at packetSize_ after the throw; the set iterator narrows it again on its
        // next call.
        StringWriter hexDump = new StringWriter();
        Utils.printHex(hexDump, packetBuffer_);
        buf.append("\nPacket contents:\n");
        buf.append(hexDump.toString());
        String logText = buf.toString();
        throw new NDEFormatException(logText);
    }

    /**
     * Writes a DEBUG level message with additional packet context as possible.
     */
    private void debugLogWithCurrentLocation(LocationInfo locationInfo, String msg) {
        // Adds only the given object's own currentLocationInfo line, not its parents', and expects
        // a non-null locationInfo. Every caller in this class checks isDebugEnabled_ before
        // calling, so the message is built only when it will be logged.
        StringBuffer  buf = new StringBuffer(msg);
        buf.append("\n");
        locationInfo.currentLocationInfo(buf);
        String logText = buf.toString();
        logger_.debug("debug", logText);
    }

    /**
     * Validates the packet and remembers its size.
     * @throws NDEFormatException
     */
    @Override
    protected void associate(Packet packet) throws NDEFormatException {

        // The size logged is the buffer limit, the same figure that all later checks treat as the
        // packet length.
        if (isDebugEnabled_) logger_.debug("debug",
            "packet from device=" + packet.getDeviceAddress().getHostAddress() +
                ", packetSize=" + packet.getBuffer().limit());

        // Packet, buffer and limit are stored before validation because the set iterator, the
        // header object and every flow reader read these fields. packetSize_ is the value that
        // every narrowed limit is restored to.
        packet_ = packet;
        packetBuffer_ = packet.getBuffer();
        packetSize_ = packetBuffer_.limit();
        // setCount_ bounds IPFIXSetIterator. It comes from the same walk that checked every set
        // fits in the packet, so the set iterator steps through sets without checking their sizes
        // again.
        setCount_ = validatePacketAndCountFlowSets(packet);
    }

    @Override
    public Packet packet() {
        // Returns the packet from the last associate call, or null if none has been made yet.
        return packet_;
    }

    /**
     * Checks to see if the packet contains at least enough for the header and that the length in the
     * header matches the actual packet size. Then it walks the sets looking for sufficient
     * data for complete sets and getting a count of sets.
     * @throws NDEFormatException
     */
    private int validatePacketAndCountFlowSets(Packet packet) throws NDEFormatException {
        ByteBuffer packetBuffer = packet.getBuffer();
        // A packet shorter than the 16-byte message header is rejected before the length field at
        // bytes 2 and 3 is read.
        if (packetBuffer.limit() < IPFIX_MESSAGE_HEADER_LENGTH) {
            formatException(null, "packet size is less than header size: " + packetBuffer.limit());
        }
        int messageLength =
            getIntValue(packetBuffer, MESSAGE_LENGTH_OFFSET_IN_MESSAGE_HEADER, MESSAGE_LENGTH_LENGTH_IN_MESSAGE_HEADER);
        // The header's message length must equal the buffer limit exactly, so trailing extra bytes
        // are rejected just as a short packet is.
        if (packetBuffer.limit() != messageLength) {
            formatException(null, "packet size and length in header are not the same, packetSize=" +
                packetBuffer.limit() + ", messageLength=" + messageLength);
        }
        // Walks the sets starting just after the message header. Example: a 40-byte message with
        // sets of 20 and 4 bytes steps offset from 16 to 36 to 40 and returns 2.
        int offset = IPFIX_MESSAGE_HEADER_LENGTH;
        int setCount = 0;
        while (offset < packetBuffer.limit()) {
            // The full 4-byte set header must be present before its size field at bytes 2 and 3
            // can be read.
            if (packetBuffer.limit() < offset + SET_HEADER_LENGTH) {
                formatException(null, "insufficient data in packet for set header; packet length=" +
                    packetBuffer.limit() + ", offset=" + offset + ", setCount=" + setCount);
            }
            int setSize = getIntValue(packetBuffer, offset + SIZE_OFFSET_IN_SET_HEADER, SIZE_LENGTH_IN_SET_HEADER);
            // A size below the set header length is rejected. A size of 0 would also leave offset
            // unchanged and never end the loop.
            if (setSize < SET_HEADER_LENGTH) {
                formatException(null, "invalid set size=" + setSize + " at offset=" + offset + ", index="+setCount);
            }
            offset += setSize;
            // offset now points one past the set. It may equal the limit, meaning the set ends
            // exactly at the packet end, but must not exceed it.
            if (offset > packetBuffer.limit()) {
                formatException(null, "insufficient data in packet for last set; packet length=" +
                    packetBuffer.limit() + ", set offset=" + (offset - setSize) + ", setSize=" + setSize);
            }
            setCount++;
        }
        return setCount;
    }

    /**
     * Resets the iterator and returns it.
     */
    @Override
    public FlowSetIterator flowSetIterator() {
        // The single set iterator is rewound and handed out again, so a second call restarts
        // iteration over this packet rather than creating a new one.
        setIterator_.reset();
        return setIterator_;
    }

    /**
     * Returns a singleton instance.
     */
    @Override
    public PacketHeader packetHeader() {
        // One header object serves every packet. Its methods read the current packetBuffer_, so
        // the values they return change after each associate.
        return header_;
    }

    /**
     * The {@link LocationInfo} interface is implemented by each key iteration class and
     * is used to produce context-dependent error messages.
     */
    private interface LocationInfo {
        /**
         * Appends one line of context that describes only this object.
         */
        public void currentLocationInfo(StringBuffer buf);
        /**
         * Appends the lines of every enclosing object first, outermost on the first line, then
         * this object's own line.
         */
        public void completeLocationInfo(StringBuffer buf);
    }

    /**
     * Returns the length in bytes of a variable-length field starting at the specified offset.
     * @throws BufferUnderflowException
     */
    private int getVarLengthFieldLength(int fieldOffsetInPacket) throws BufferUnderflowException {
        // Reads a variable-length prefix: a single byte, or, when that byte is 0xFF, a two-byte
        // length taken from the next bytes. Example: a first byte of 5 gives 5. The prefix bytes
        // themselves are not included in the returned length.
        int length = getIntValue(packetBuffer_, fieldOffsetInPacket, 1);
        if (length == 0xFF) {
            length = getIntValue(packetBuffer_, fieldOffsetInPacket + 1, 2);
        }
        return length;
    }

    /**
     * Sets the offset for each field in the {@link Template} relative to the start of the flow.
     * Throws {@link NDEFormatException} as appropriate.
     * @param locationInfo is used for exception context
     * @param template
     * @param flowOffsetInPacket is used to access the packet
     * @throws NDEFormatException
     */
    private void updateFieldOffsetsInTemplate(LocationInfo locationInfo, Template template, int flowOffsetInPacket) throws NDEFormatException {
        // Only templates with variable-length fields need offsets worked out per record; other
        // templates are left untouched here.
        if (template.containsVarLengthFields()) {
            if (isDebugEnabled_) debugLogWithCurrentLocation(locationInfo,
                "variable-length field(s): analyzing offsets in flow, templateId=" +
                    template.getId() + ", flowOffsetInPacket=" + flowOffsetInPacket);
            Template.Field[] fields = template.getFields();
            Template.Field previousField = null;
            Template.Field currentField = null;
            int fieldOffsetInFlow = 0;
            int i = 0;
            try {
                // Writes offset and len into the template's own Field objects. Each record
                // therefore overwrites the layout left by the previous one, and the template is
                // only valid for the record being read.
                for (i = 0; i < fields.length; i++) {
                    previousField = currentField;
                    currentField = fields[i];
                    // tracks field offset relative to start of flow
                    fieldOffsetInFlow = previousField == null ? 0 : previousField.offset + previousField.len;
                    if (currentField.isVarLengthField) {
                        // the field has varying length for this packet data so get it now
                        int fieldLength = getVarLengthFieldLength(flowOffsetInPacket + fieldOffsetInFlow);
                        // track number of bytes in length...
                        int numLengthBytes = getIntValue(packetBuffer_, flowOffsetInPacket + fieldOffsetInFlow, 1) < 0xFF ? 1 : 3;
                        // ...and record the actual field length ...
                        currentField.len = fieldLength;
                        // ... and then its offset relative to the flow
                        currentField.offset = fieldOffsetInFlow + numLengthBytes;
                        if (isDebugEnabled_) logger_.debug("debug", "variable-length field at index=" + i +
                            ", length=" + currentField.len + ", offsetInFlow=" + currentField.offset);
                    } else {
                        // offset relative to start of flow:
                        currentField.offset =  fieldOffsetInFlow;
                        if (isDebugEnabled_) logger_.debug("debug", "fixed-length field at index=" + i +
                            ", length=" + currentField.len + ", offsetInFlow=" + currentField.offset);
                    }
                }
            } catch (BufferUnderflowException ex) {
                // A prefix read that runs out of data becomes NDEFormatException. At that moment i
                // and fieldOffsetInFlow still name the field being decoded.
                formatException(locationInfo, "insufficient data in set for variable-length field length, index=" + i +
                    ", offsetInFlow=" + fieldOffsetInFlow);
            }
        }
    }

    /**
     * Shared cursor for the four per-set record iterators. It tracks the current record's offset
     * within the set and its size, checks that each record fits in the set, and supplies location
     * text. Each subclass's next calls incrementSetOffsetByCurrentFlowSize and then
     * setCurrentFlowSize, in that order.
     */
    private abstract class IPFIXFlowIterator implements LocationInfo {
        public IPFIXFlowIterator(IPFIXSet set) {
            set_ = set;
        }

        /**
         * Puts the cursor on the first record, just past the 4-byte set header. The size is set to
         * 0 so that the first next advances by nothing.
         */
        public void reset() {
            currentFlowSize_ = 0;
            currentOffsetInSet_ = SET_HEADER_LENGTH;
        }

        public FlowSet flowSet() {
            return set_;
        }

        public final int currentFlowOffsetInPacket() {
            // Absolute packet offset used by all readers. Example: a set at packet offset 16 with
            // the cursor at 4 puts the record at 20.
            return set_.offsetInPacket() + currentOffsetInSet_;
        }

        public final int currentFlowOffsetInSet() {
            return currentOffsetInSet_;
        }

        public final int nextFlowOffsetInSet() {
            // Where the following record starts once the current one is consumed; bytesLeftInSet
            // measures from here.
            return currentOffsetInSet_ + currentFlowSize_;
        }

        public final void setCurrentFlowSize(int currentFlowSize) throws NDEFormatException {
            // The size is stored before the check so that the exception context shows it. Example:
            // set size 28, record at 24, size 12 gives 36, which exceeds 28 and throws.
            currentFlowSize_ = currentFlowSize;
            if (currentOffsetInSet_ + currentFlowSize_ > set_.size()) {
                formatException(this, "insufficient data" + " in set; currentFlowSize=" + currentFlowSize);
            }
        }

        public final int currentFlowSize() {
            return currentFlowSize_;
        }

        public final void incrementSetOffsetByCurrentFlowSize() {
            currentOffsetInSet_ += currentFlowSize_;
        }

        public final int bytesLeftInSet() {
            // Counted from the end of the current record. Before the first next call it equals the
            // set size minus the 4-byte header.
            int result = set_.size() - nextFlowOffsetInSet();
            return result;
        }

        /**
         * Returns whether there is a flow and throws as appropriate if there is leftover data.
         * This method is intended for hasNext methods where a few trailing alignment bytes in the
         * set are not an error but must not be mistaken for data errors.
         * @param minBytesLeft is the minimum number of bytes left in the set to return true
         * @return true if at least minBytesLeft bytes are left in the set, false otherwise
         * @throws NDEFormatException
         */
        public final boolean hasNext(int minBytesLeft) throws NDEFormatException {
            // Example for a set of 24 bytes: 3 bytes left against a minimum of 4 are discarded as
            // padding. In a 23-byte set the same 3 bytes raise an error, because that set's size
            // is not a multiple of 4.
            int bytesLeft = bytesLeftInSet();
            boolean hasNext = bytesLeft >= minBytesLeft;
            if (isDebugEnabled_) debugLogWithCurrentLocation(this,
                locationName() + ".hasNext result=" + hasNext + ", bytesLeftInSet=" + bytesLeft +
                    ", minRequired=" + minBytesLeft);
            // byte alignment is expected only when necessary
            if (!hasNext && bytesLeft > 0) {
                // Padding is accepted only when the set size is a multiple of 4 and fewer than 4
                // bytes remain. Any other shortfall of non-zero bytes ends in NDEFormatException,
                // while exactly 0 bytes left simply returns false.
                if (set_.size() % ALIGNMENT == 0 && bytesLeft < ALIGNMENT) {
                    if (isDebugEnabled_) logger_.debug("debug", "discarding " + bytesLeft + " alignment bytes");
                } else {
                    formatException(this, "leftover data or alignment problem"
                        + ", alignment=" + ALIGNMENT + ", bytesLeft=" + bytesLeft);
                }
            }
            return hasNext;
        }

        /**
         * Name used in debug and exception text to tell the four iterator kinds apart.
         */
        abstract public String locationName();

        public void currentLocationInfo(StringBuffer buf) {
            buf.append("[" + locationName() + "]");
            buf.append(" currentFlowSize=" + currentFlowSize());
            buf.append(", currentFlowOffsetInSet=" + currentFlowOffsetInSet());
            buf.append(", currentFlowOffsetInPacket=" + currentFlowOffsetInPacket());
        }

        /**
         * The set's context comes first, and IPFIXSet delegates it to the set iterator's line, so
         * the chain reads set, then iterator.
         */
        public void completeLocationInfo(StringBuffer buf) {
            set_.completeLocationInfo(buf);
            buf.append("\n");
            currentLocationInfo(buf);
        }
        
        /**
         * The owning set. Its size and offset change with each next call on the set iterator, so
         * cursor values only make sense for the current set.
         */
        protected final IPFIXSet       set_;
        private   int                  currentFlowSize_ = 0;
        /**
         * Cursor position within the set. It starts past the set header, and reset restores the
         * same starting values.
         */
        private   int                  currentOffsetInSet_ = SET_HEADER_LENGTH;
    }

    /**
     * Walks the template records of a template set (type 1), parsing each one with its single
     * IPFIXTemplateFlow.
     */
    private class IPFIXTemplateFlowIterator extends IPFIXFlowIterator implements TemplateFlowIterator {
        public IPFIXTemplateFlowIterator(IPFIXSet set) {
            super(set);
        }


        // Inherit documentation from TemplateFlowIterator
        public boolean hasNext() throws NDEFormatException {
            // At least the 4-byte record header, holding template id and field count, must remain.
            // Fewer trailing bytes are treated as padding or as an error, as hasNext(int) decides.
            boolean hasNext = super.hasNext(TEMPLATE_FLOW_HEADER_LENGTH);
            return hasNext; 
        }

        // Inherit documentation from TemplateFlowIterator
        public TemplateFlow next() throws NDEFormatException {
            // Moves past the previous record before parsing. initialize measures the new record,
            // and setCurrentFlowSize checks that it lies inside the set.
            super.incrementSetOffsetByCurrentFlowSize();
            super.setCurrentFlowSize(flow_.initialize());
            if (isDebugEnabled_) debugLogWithCurrentLocation(this, locationName() + ".next called");
            return flow_;
        }

        public String locationName() {
            return "TemplateFlowIterator";
        }

        /**
         * One flow object is reused for every record, so a reference kept from an earlier next
         * shows the new record.
         */
        final private IPFIXTemplateFlow flow_ = new IPFIXTemplateFlow(this);
    }

    /**
     * View of the current template record. Id and field count are filled in by initialize, and
     * field details are decoded lazily by iterator.
     */
    private class IPFIXTemplateFlow implements TemplateFlow, LocationInfo {

        public IPFIXTemplateFlow(IPFIXTemplateFlowIterator flowIter) {
            flowIter_ = flowIter;
        }

        // Inherit documentation from TemplateFlow
        public FlowSet flowSet() {
            return flowIter_.flowSet();
        }

        // Inherit documentation from TemplateFlow
        public int id() {
            return templateId_;
        }

        // Inherit documentation from TemplateFlow
        public int fieldCount() {
            return fieldCount_;
        }

        // Inherit documentation from TemplateFlow
        public boolean isTemplateWithdrawMessage() {
            // a field count of 0 marks a template withdrawal
            return fieldCount_ == 0;
        }
        
        // Inherit documentation from TemplateFlow
        public TemplateFieldIterator iterator() {
            // Field specifiers start after the 4-byte record header. Calling iterator again
            // restarts the same field iterator.
            fieldIter_.reset(flowIter_.currentFlowOffsetInPacket() + TEMPLATE_FLOW_HEADER_LENGTH, fieldCount_);
            return fieldIter_;
        }
        
        // Parses the flow extracting the information needed for {@link Interpreter.TemplateFlow}.
        // @return the size of the flow
        // @throws NDEFormatException
        public int initialize() throws NDEFormatException {
            // Ids of 255 or less are rejected as template ids. The id is read before any length
            // check, which relies on hasNext having seen at least 4 bytes.
            templateId_ = getIntValue(packetBuffer_, flowIter_.currentFlowOffsetInPacket(), 2);
            if (templateId_ <= 0xFF) {
                formatException(flowIter_, "invalid template id=" + templateId_);
            }
            // A count of 0 marks a withdrawal. The loop below then runs zero times and the record
            // is just its 4-byte header.
            fieldCount_ = getIntValue(packetBuffer_, flowIter_.currentFlowOffsetInPacket() + 2, 2);
            int flowSize = TEMPLATE_FLOW_HEADER_LENGTH;
            // Bytes from this record's start to the set end; every specifier must fit within this
            // room.
            int bytesInSet = flowIter_.flowSet().size() - flowIter_.currentFlowOffsetInSet();
            for (int i = 0; i < fieldCount_; i++) {
                boolean ok = false;
                // Each specifier takes 4 bytes, plus 4 more for an enterprise number when the top
                // bit of its id is set. Example: count 2 with the enterprise bit on the second
                // gives size 4 + 4 + 8 = 16.
                if (bytesInSet - flowSize >= 4) {
                    int fieldId = getIntValue(packetBuffer_, flowIter_.currentFlowOffsetInPacket() + flowSize, 2);
                    flowSize += 4;
                    if ((fieldId & 0x8000) == 0) {
                        ok = true;
                    } else {
                        if (bytesInSet - flowSize >= 4) {
                            flowSize += 4;
                            ok = true;
                        }
                    }
                }
                // Whichever room check failed, the same exception reports the packet offset
                // reached so far.
                if (!ok) {
                    formatException(flowIter_, "insufficient data in template set for fields, fieldCount=" +
                        fieldCount_ + ", packetOffset=" + (flowIter_.currentFlowOffsetInPacket() + flowSize));
                }
            }
            if (isDebugEnabled_) debugLogWithCurrentLocation(this, "TemplateFlow.initialize: flowSize=" + flowSize);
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

        private int templateId_; 
        private int fieldCount_; 
        /**
         * Reused for every record of every template set handled through this flow object.
         */
        final private IPFIXTemplateFieldIterator  fieldIter_ = new IPFIXTemplateFieldIterator(this);
        final private IPFIXTemplateFlowIterator   flowIter_;
    }
    
    /**
     * Decodes field specifiers one at a time from a template or option template record. It also
     * computes each fixed field's offset inside a data record. The same class serves template
     * fields and option scope and data fields.
     */
    private class IPFIXTemplateFieldIterator implements TemplateFieldIterator, OptionTemplateFieldIterator, LocationInfo {
        public IPFIXTemplateFieldIterator(LocationInfo parent) {
            parent_ = parent;
        }

        /**
         * Takes the absolute packet offset of the first specifier and how many to read, and
         * restarts all running offsets at 0.
         */
        public void reset(final int templateOffsetInPacket, final int fieldCount) {
            if (isDebugEnabled_) logger_.debug("debug",
                "TemplateFieldIterator.reset, templateOffsetInPacket=" +
                    templateOffsetInPacket + ", fieldCount=" + fieldCount);
            
            templateOffsetInPacket_ = templateOffsetInPacket;
            fieldCount_ = fieldCount;
            currentFieldIndex_ = 0;
            currentFieldOffsetInTemplate_ = 0;
            previousFieldLengthInTemplate_ = 0;
            currentFieldDataOffset_ = 0;
            previousFieldDataLength_ = 0;
        }
        
        // Inherit documentation from TemplateFieldIterator
        public boolean hasNext() {
            // Bounded by the count from the record header, not by the bytes left, because
            // initialize has already checked that all specifiers fit.
            boolean hasNext = currentFieldIndex_ < fieldCount_;
            if (isDebugEnabled_) debugLogWithCurrentLocation(this, "TemplateFieldIterator.hasNext=" + hasNext);
            return hasNext;
        }

        // Inherit documentation from TemplateFieldIterator
        public TemplateField next() throws NDEFormatException {
            // Calling past the last field is a caller error, so it is signalled with
            // IllegalStateException rather than a format error.
            if (currentFieldIndex_ >= fieldCount_) {
                throw new IllegalStateException("no more fields");
            }
            if (isDebugEnabled_) logger_.debug("debug", "IPFIXTemplateFieldIterator.next() called");

            currentFieldIndex_++;
            
            // Steps past the previous specifier, 4 or 8 bytes as recorded below; on the first call
            // this adds 0.
            currentFieldOffsetInTemplate_ += previousFieldLengthInTemplate_;
            try {
                // parse field within template
                int typeAndEnterpriseBit = getIntValue(packetBuffer_, templateOffsetInPacket_ + currentFieldOffsetInTemplate_, 2);
                // The low 15 bits give the field type, and the top bit marks a following 4-byte
                // enterprise number.
                field_.type = typeAndEnterpriseBit & 0x7fff;
                field_.hasEnterpriseNum = (typeAndEnterpriseBit & 0x8000) != 0;
                field_.length =  getIntValue(packetBuffer_, templateOffsetInPacket_ + currentFieldOffsetInTemplate_ + 2, 2);
                // A length of 65535 marks a variable-length field, whose real size is carried in
                // each data record.
                field_.isVarLength = field_.length == 65535;
                if (field_.hasEnterpriseNum) {
                    previousFieldLengthInTemplate_ = 8;
                    field_.enterpriseNum = getIntValue(packetBuffer_, templateOffsetInPacket_ + currentFieldOffsetInTemplate_ + 4, 4);
                } else {
                    previousFieldLengthInTemplate_ = 4;
                    field_.enterpriseNum = 0;
                }
            } catch (BufferUnderflowException ex) {
                // An out-of-range read becomes NDEFormatException carrying this iterator's
                // context.
                formatException(this, "insufficient data in set for template field");
            }

            // Variable-length fields get offset 0 and do not advance the running data offset.
            // Example: fixed 4, variable, fixed 2 gives offsets 0, 0, 4. Real positions come from
            // updateFieldOffsetsInTemplate for each record.
            if (field_.isVarLength) {
                field_.offset = 0;
            } else {
                currentFieldDataOffset_ += previousFieldDataLength_;
                field_.offset = currentFieldDataOffset_;
                previousFieldDataLength_ = field_.length;
            }

            if (isDebugEnabled_)
                debugLogWithCurrentLocation(field_, "TemplateFieldIterator.next");
            // The same field object is returned on every call, so copy its values before calling
            // next again.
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

        private int      fieldCount_;
        private int      currentFieldIndex_;
        private int      templateOffsetInPacket_;
        private int      currentFieldOffsetInTemplate_;
        /**
         * Size of the previous specifier, 4 or 8, added at the start of each next.
         */
        private int      previousFieldLengthInTemplate_;
        /**
         * Running data offset of the last fixed-length field seen.
         */
        private int      currentFieldDataOffset_;
        /**
         * Length of the last fixed-length field, added when the next fixed field is placed.
         */
        private int      previousFieldDataLength_;
        final private IPFIXTemplateField field_ = new IPFIXTemplateField(this);
        final private LocationInfo parent_;
    }
    
    
    /**
     * TemplateField filled in place by its iterator; it adds only location context.
     */
    private class IPFIXTemplateField extends TemplateField implements LocationInfo
    {
        public IPFIXTemplateField(IPFIXTemplateFieldIterator fieldIter) {
            fieldIter_ = fieldIter;
        }
        
        public void currentLocationInfo(StringBuffer buf) {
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

        final private IPFIXTemplateFieldIterator fieldIter_;
    }

    /**
     * Walks the data records of a data set (type 0), using the template that the set iterator
     * resolved for the set id.
     */
    private class IPFIXDataFlowIterator extends IPFIXFlowIterator implements DataFlowIterator {

        public IPFIXDataFlowIterator(IPFIXSet set) {
            super(set);
        }
        
        /**
         * Because alignment is an ugly exception to the more usual case, this method will skip it.
         * Returns false if there is no data template for this set.
         */
        // Inherit documentation from DataFlowIterator
        public boolean hasNext() {

            boolean hasNext = false;
            // template would be null if no template is known for this flow's set
            if (getTemplate() != null) {
                // just determine if there are enough bytes for a flow
                int bytesLeftInSet = super.bytesLeftInSet();
                // Needs at least 4 bytes left. 1 to 3 trailing bytes are treated as padding and
                // end iteration without the alignment check that hasNext(int) applies.
                hasNext = bytesLeftInSet > 0 && bytesLeftInSet >= MIN_DATA_FLOW_LENGTH;
                if (!hasNext && bytesLeftInSet > 0 && isDebugEnabled_) {
                    logger_.debug("debug", locationName() + ": discarded padding, length=" + bytesLeftInSet);
                }
            }
            return hasNext; 
        }
    
        // Inherit documentation from DataFlowIterator
        public DataFlow next() throws NDEFormatException {
            // Order matters: the cursor first moves to the new record, then variable-length
            // offsets are computed at that record, and only then is the record size taken from the
            // template.
            super.incrementSetOffsetByCurrentFlowSize();
            if (getTemplate().containsVarLengthFields()) {
                // The set is passed as the error context, so failures show the set iterator's
                // line.
                updateFieldOffsetsInTemplate((IPFIXSet)super.flowSet(), getTemplate(), super.currentFlowOffsetInPacket());
            }
            super.setCurrentFlowSize(getTemplate().dataSize());
            if (isDebugEnabled_) debugLogWithCurrentLocation(this, locationName() + ".next");
            return flow_;        
        }
        
        // Inherit documentation from DataFlowIterator
        public boolean flowContainsField(int fieldId, int enterpriseNum) {
            // Checks the current set's template rather than the record bytes, since every record
            // of a set shares that template.
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            return getTemplate().get(fieldLookupKey_) != null;
        }
        
        public String locationName() {
            return "DataFlowIterator";
        }
        
        public Template getTemplate() {
            // The template chosen in the set iterator's last next call; null for sets with no
            // known template.
            return set_.setIterator().currentDataTemplate();
        }
        
        public int getTemplateId() {
            return set_.setIterator().currentSetId();
        }

        /**
         * Returned by every next call.
         */
        final private DataFlow flow_ = new IPFIXDataFlow(this);
    }
    
    /**
     * Reads typed values from the current data record. Each getter looks the field up in the
     * current data template and reads at the record's packet offset plus that field's offset.
     */
    private class IPFIXDataFlow implements DataFlow {

        public IPFIXDataFlow(IPFIXDataFlowIterator flowIter) {
            flowIter_ = flowIter;
        }

        // Inherit documentation from DataFlow
        public FlowSet flowSet() {
            return flowIter_.flowSet();
        }

        // Inherit documentation from DataFlow
        public long getLongValue(int fieldId, int enterpriseNum) throws FieldNotFoundException {
            // A missing field throws here, because isNullAllowed is false.
            return getLongValue(fieldId, enterpriseNum, false, null);
        }

        // Inherit documentation from DataFlow
        public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum) throws FieldNotFoundException {
            return getAddrValue(fieldId, enterpriseNum, false);
        }

        // Inherit documentation from DataFlow
        public String getUTF8StringValue(int fieldId, int enterpriseNum) throws FieldNotFoundException {
            // Strings are read as null-terminated by this overload.
            return getUTF8StringValue(fieldId, enterpriseNum, true, false);
        }

        // Inherit documentation from DataFlow
        public long getLongValue(int fieldId, int enterpriseNum, boolean isNullAllowed, ResultHolder result)
            throws FieldNotFoundException {
            // -1 is returned when the field is missing and null is allowed. result.ok is what
            // tells this apart from a stored value of -1.
            long value = -1;
            // The one shared lookup key is re-initialized before every lookup, so lookups made
            // through different flows must not overlap.
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = setIterator_.currentDataTemplate().get(fieldLookupKey_);
            if (templateField == null) {
                if (result != null) {
                    result.ok = false;
                }
                if (!isNullAllowed) {
                    throw new FieldNotFoundException(
                        fieldId, enterpriseNum, getNDEVersion(), setIterator_.currentDataTemplate().getId());
                }
            } else {
                if (result != null) {
                    result.ok = true;
                }
                // templateField.offset is relative to the record start, as set by the field
                // iterator or by updateFieldOffsetsInTemplate.
                int offset = flowIter_.currentFlowOffsetInPacket() + templateField.offset;
                // Reads len bytes while the buffer limit sits at the current set's end.
                value = Interpreter.getLongValue(packetBuffer_, offset, templateField.len);
            }
            return value;
        }

        /**
         * Returns the address value of the field, or null if the field is absent and
         * isNullAllowed is true.
         */
        public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum, boolean isNullAllowed)
            throws FieldNotFoundException {
            // Takes no ResultHolder, so a null return is the only sign of a missing field when
            // null is allowed.
            LiteInetAddress value = null;
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = setIterator_.currentDataTemplate().get(fieldLookupKey_);
            if (templateField == null) {
                if (!isNullAllowed) {
                    throw new FieldNotFoundException(
                        fieldId, enterpriseNum, getNDEVersion(), setIterator_.currentDataTemplate().getId());
                }
            } else {
                int offset = flowIter_.currentFlowOffsetInPacket() + templateField.offset;
                value = IPFIXInterpreter.this.getAddrValue(packetBuffer_, offset, templateField.len);
            }
            return value;
        }


        // Inherit documentation from DataFlow
        public String getUTF8StringValue(int fieldId, int enterpriseNum, boolean isNullTerminated, boolean isNullAllowed)
            throws FieldNotFoundException {
            String value = null;
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = setIterator_.currentDataTemplate().get(fieldLookupKey_);
            if (templateField == null) {
                if (!isNullAllowed) {
                    throw new FieldNotFoundException(
                        fieldId, enterpriseNum, getNDEVersion(), setIterator_.currentDataTemplate().getId());
                }
            } else {
                int offset = flowIter_.currentFlowOffsetInPacket() + templateField.offset;
                value = IPFIXInterpreter.this.getUTF8StringValue(packetBuffer_, offset, templateField.len, isNullTerminated);
            }
            return value;
        }

        // Inherit documentation from DataFlow
        public byte[] getByteArrayValue(int fieldId, int enterpriseNum, boolean isNullAllowed)
            throws FieldNotFoundException {
            return getByteArrayValue(fieldId, enterpriseNum, isNullAllowed, 0, 0);
        }

        // Inherit documentation from DataFlow
        public byte[] getByteArrayValue(int fieldId, int enterpriseNum, boolean isNullAllowed, int offsetInField,
            int lengthFromOffset) throws FieldNotFoundException {
            // offsetInField and lengthFromOffset pick a slice of the field; a lengthFromOffset of
            // 0 or less means up to the end of the field.
            byte[] value = null;
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = setIterator_.currentDataTemplate().get(fieldLookupKey_);
            if (templateField == null) {
                if (!isNullAllowed) {
                    throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), setIterator_
                        .currentDataTemplate().getId());
                }
            } else {
                // Example with a 10-byte field: an offsetInField of 10 or more is out of range. It
                // throws when null is not allowed, otherwise it returns null and logs only at
                // debug level.
                if (offsetInField >= templateField.len) {
                    if (!isNullAllowed) {
                        logger_.warn("noprop", "getByteArrayValue: invalid " + "offsetInField=" + offsetInField
                            + " for field length=" + templateField.len + ", template=" + setIterator_.currentDataTemplate().getId()
                                + ", " + "field="
                            + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                        throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), setIterator_
                            .currentDataTemplate().getId());
                    } else if (logger_.isDebugEnabled()) {
                        // don't call fieldIdToString unless we know the debug  message will be shown
                        logger_.debug("noprop",
                            "getByteArrayValue: invalid offsetInField=" + offsetInField + " for field length=" +
                                templateField.len + ", template=" + setIterator_.currentDataTemplate().getId() + ", " +
                                "field=" + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                    }
                } else {
                    // compute the effective length relative to the offset
                    int length = 0;
                    if (lengthFromOffset > 0) {
                        // Example with a 10-byte field: offset 2 with length 5 reads bytes 2 to 6,
                        // while offset 8 with length 5 overruns 10 and is rejected like a bad
                        // offset.
                        if (offsetInField + lengthFromOffset > templateField.len) {
                            if (!isNullAllowed) {
                                logger_.warn("noprop", "getByteArrayValue: invalid " + "lengthFromOffset="
                                    + lengthFromOffset + " for offsetInField=" + offsetInField + ", field length="
                                    + templateField.len + ", template=" + setIterator_.currentDataTemplate().getId() + ", "
                                    + "field=" + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                                throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), setIterator_
                                    .currentDataTemplate().getId());
                            } else if (logger_.isDebugEnabled()) {
                                // don't call fieldIdToString unless we know the debug  message will be shown
                                logger_.debug("noprop", "getByteArrayValue: invalid lengthFromOffset=" +
                                    lengthFromOffset + " for offsetInField=" + offsetInField + ", field length=" +
                                    templateField.len + ", template=" + setIterator_.currentDataTemplate().getId() +
                                    ", field=" + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                            }
                        } else {
                            length = lengthFromOffset;
                        }
                    } else {
                        // Example: offset 2 in a 10-byte field gives the remaining 8 bytes.
                        length = templateField.len - offsetInField;
                    }

                    // A length left at 0, as after a rejected slice with null allowed, keeps value
                    // null.
                    if (length > 0) {
                        int offset = flowIter_.currentFlowOffsetInPacket() + templateField.offset + offsetInField;
                        value = IPFIXInterpreter.this.getByteArrayValue(packetBuffer_, offset, length);
                    }
                }
            }
            return value;
        }
        
        // Inherit documentation from DataFlow
        public float getFloatValue(int fieldId, int enterpriseNum, boolean isNullAllowed, ResultHolder result)
            throws FieldNotFoundException {
            // Returns 0 when the field is missing and null is allowed.
            float value = 0;
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = setIterator_.currentDataTemplate().get(fieldLookupKey_);
            if (templateField == null) {
                if (result != null) {
                    result.ok = false;
                }
                if (!isNullAllowed) {
                    throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), setIterator_.currentDataTemplate().getId());
                }
            }
            else if (templateField.len != 4) {
                // A field whose length is not 4 is refused with FieldNotFoundException even when
                // isNullAllowed is true; result.ok is cleared first.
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
                // Only 4-byte fields reach this read.
                value = IPFIXInterpreter.this.getFloatValue(packetBuffer_, offset, templateField.len);
            }
            return value;
        }

        final private IPFIXDataFlowIterator flowIter_;
    }

    /**
     * Iterates over the sets of the current packet, resolving the template of each data or
     * option data set.
     */
    private class IPFIXSetIterator implements FlowSetIterator, LocationInfo {

        public final int currentFlowSetSize() {
            return currentSetSize_;
        }
        
        public final int currentFlowSetOffsetInPacket() {
            return currentSetOffsetInPacket_;
        }
        
        /**
         * Offset 0 with size 16 makes the first next land on the first set at 16, because next
         * adds the previous size before reading.
         */
        public final void reset() {
            setIndex_ = 0;
            currentSetId_ = -1;
            currentSetOffsetInPacket_ = 0;
            // the first set starts right after the message header
            currentSetSize_ = IPFIX_MESSAGE_HEADER_LENGTH;
        }
        
        /**
         * Restoring the full limit here means that once iteration stops, the buffer again covers
         * the whole packet rather than only the last set.
         */
        public final boolean hasNext() {
            // restore the full packet limit
            packetBuffer_.limit(packetSize_);
            return setIndex_ < setCount_;
        }

        public final FlowSet next() {
            // Guards against running past the count found during validation.
            if (setIndex_ >= setCount_) {
                throw new IllegalStateException("no more sets");
            }

            setIndex_++;
            // Example: header 16 and a first set of 20 bytes, so the first next reads at 16 and
            // the second at 36.
            currentSetOffsetInPacket_ += currentSetSize_;
            // restore the full packet limit before reading the set header
            packetBuffer_.limit(packetSize_);
            // The header reads need the full limit, because the previous call narrowed it to the
            // end of the previous set.
            currentSetId_ = getIntValue(packetBuffer_, currentSetOffsetInPacket_ + ID_OFFSET_IN_SET_HEADER, ID_LENGTH_IN_SET_HEADER);
            currentSetSize_ = getIntValue(packetBuffer_, currentSetOffsetInPacket_ + SIZE_OFFSET_IN_SET_HEADER, SIZE_LENGTH_IN_SET_HEADER);
            // set limit to current set so as to contain the iterators to the current set
            packetBuffer_.limit(currentSetOffsetInPacket_ + currentSetSize_);
            // Templates are cleared so that a template set, or a set with an unknown id, never
            // keeps the previous set's template.
            currentDataTemplate_ = null;
            currentOptionTemplate_ = null;
            currentSetType_ = -1;
            // Type codes: 1 template set, 2 option template set, 0 data with a data template, 3
            // option data with an option template, and -1 when no template is known. IPFIXSet uses
            // these codes to decide which iterator may be asked for.
            switch (currentSetId_) {
            case TEMPLATE_SET_ID:
                currentSetType_ = 1;
                break;
            case OPTION_TEMPLATE_SET_ID:
                currentSetType_ = 2;
                break;
            default:
                // all other set types are either data or option data, so see if there is a data template
                // for this set
                currentDataTemplate_ =
                    TemplateManager.instance().getDataTemplate(packet_, header_, currentSetId_);
                // see if it is a data template
                if (currentDataTemplate_ != null) {
                    currentSetType_ = 0;
                } else {
                    // An option template is looked up only when no data template matches, so for
                    // the same id a data template takes precedence.
                    currentOptionTemplate_ =
                        TemplateManager.instance().getOptionTemplate(packet_, header_, currentSetId_);
                    if (currentOptionTemplate_ != null) {
                        currentSetType_ = 3;
                    } else {
                        // no template known yet for this set id
                        if (isDebugEnabled_) logger_.debug("debug", "no template for set id="
                            + currentSetId_);
                    }
                }
                break;
            }
            if (isDebugEnabled_) logger_.debug("debug",
                "set id="+currentSetId_+", size="+currentSetSize_);
            // Always the same IPFIXSet, which reads its id, type and size from this iterator.
            return flowSet_;
        }

        /**
         * Read by the data iterator and data flow, which rely on the set iterator still being on
         * this set.
         */
        private Template currentDataTemplate() {
            return currentDataTemplate_;
        }

        private OptionTemplate currentOptionTemplate() {
            return currentOptionTemplate_;
        }

        private final int currentFlowSetType() {
            return currentSetType_;
        }

        private final int currentSetId() {
            return currentSetId_;
        }

        public void currentLocationInfo(StringBuffer buf) {
            buf.append("[SetIterator] setId=" + currentSetId_);
            buf.append(", setType=");
            // Maps the type codes to names for error text.
            switch(currentSetType_) {
            case 0: buf.append("data"); break;
            case 1: buf.append("template"); break;
            case 2: buf.append("option-template"); break;
            case 3: buf.append("option-data"); break;
            default: buf.append("undefined"); break;
            }
            buf.append(", setIndex=" + setIndex_);
            buf.append(", setSize=" + currentSetSize_);
            buf.append(", setOffsetInPacket=" + currentSetOffsetInPacket_);
        }

        /**
         * Top of every location chain, so it adds only its own line.
         */
        public void completeLocationInfo(StringBuffer buf) {
            currentLocationInfo(buf);
        }

        private int                      setIndex_;
        private int                      currentSetId_;
        private int                      currentSetSize_;
        private int                      currentSetOffsetInPacket_;
        private int                      currentSetType_;
        private Template                 currentDataTemplate_;
        private OptionTemplate           currentOptionTemplate_;
        /**
         * One set object serves all sets of all packets.
         */
        private Interpreter.FlowSet      flowSet_ = new IPFIXSet(this);
    }

    /**
     * Live view of the set under the set iterator: every value is delegated, so it changes as the
     * set iterator advances. Each typed getter checks the set type and then resets and returns its
     * one iterator.
     */
    private class IPFIXSet implements FlowSet, LocationInfo {

        public IPFIXSet(IPFIXSetIterator setIter) {
            setIter_ = setIter;
        }

        // Inherit documentation from FlowSet
        public final Packet getPacket() {
            return packet_;
        }

        // Inherit documentation from FlowSet
        public final InetAddress getDeviceAddress() {
            return packet_.getDeviceAddress();
        }
        
        public final int getSourceInfo() {
            // Source id taken from the message header, the same for every set of the packet.
            return packetHeader().sourceInfo();
        }

        // Inherit documentation from FlowSet
        public final int id() {
            return setIter_.currentSetId();
        }

        // Inherit documentation from FlowSet
        public final int type() {
            return setIter_.currentFlowSetType();
        }

        // Inherit documentation from FlowSet
        public final int size() {
            return setIter_.currentFlowSetSize();
        }

        // Inherit documentation from FlowSet
        public final int offsetInPacket() {
            return setIter_.currentFlowSetOffsetInPacket();
        }

        // Inherit documentation from FlowSet
        public final PacketHeader packetHeader() {
            return header_;
        }

        // Inherit documentation from FlowSet
        public final TemplateFlowIterator templateFlowIterator() {
            // Asking for an iterator of a different type is an IllegalStateException. Example: a
            // data set (type 0) yields only dataFlowIterator.
            if (setIter_.currentFlowSetType() != 1) {
                throw new IllegalStateException();
            }
            // Reset on each call, so asking again restarts at the first record of the set.
            templateFlowIterator_.reset();
            return templateFlowIterator_;
        }
    
        // Inherit documentation from FlowSet
        public final DataFlowIterator dataFlowIterator() {
            if (setIter_.currentFlowSetType() != 0) {
                throw new IllegalStateException();
            }
            dataFlowIterator_.reset();
            return dataFlowIterator_;
        }
    
        // Inherit documentation from FlowSet
        public final OptionTemplateFlowIterator optionTemplateFlowIterator() {
            if (setIter_.currentFlowSetType() != 2) {
                throw new IllegalStateException();
            }
            optionTemplateFlowIterator_.reset();
            return optionTemplateFlowIterator_;
        }
    
        // Inherit documentation from FlowSet
        public final OptionDataFlowIterator optionDataFlowIterator() {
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
         * Empty, because completeLocationInfo already prints the set iterator's line.
         */
        public void currentLocationInfo(StringBuffer buf) {
            // do nothing
        }

        public void completeLocationInfo(StringBuffer buf) {
            setIter_.completeLocationInfo(buf);
        }

        /**
         * Four iterators, one per set type, are created once for the single set object and reused.
         */
        final private IPFIXTemplateFlowIterator templateFlowIterator_ = new IPFIXTemplateFlowIterator(this);
        final private IPFIXDataFlowIterator dataFlowIterator_ = new IPFIXDataFlowIterator(this);
        final private IPFIXOptionTemplateFlowIterator optionTemplateFlowIterator_ = new IPFIXOptionTemplateFlowIterator(this);
        final private IPFIXOptionDataFlowIterator optionDataFlowIterator_ = new IPFIXOptionDataFlowIterator(this);
        final private IPFIXSetIterator setIter_;
    }
    
    /**
     * Walks the option template records of an option template set (type 2).
     */
    private class IPFIXOptionTemplateFlowIterator extends IPFIXFlowIterator implements OptionTemplateFlowIterator {
        
        public IPFIXOptionTemplateFlowIterator(IPFIXSet flowSet) {
            super(flowSet);
        }

        // Inherit documentation from OptionTemplateFlowIterator
        public boolean hasNext() throws NDEFormatException {
            // The minimum is the 4-byte withdrawal form. initialize checks for the 6-byte full
            // header when the field count is not 0.
            boolean hasNext = super.hasNext(WITHDRAW_OPTION_TEMPLATE_FLOW_HEADER_LENGTH);
            return hasNext; 
        }
        
        // Inherit documentation from OptionTemplateFlowIterator
        public OptionTemplateFlow next() throws NDEFormatException {
            // Same order as the other record iterators: advance past the previous record, measure
            // the new one, then check that it fits.
            super.incrementSetOffsetByCurrentFlowSize();
            super.setCurrentFlowSize(flow_.initialize());
            if (isDebugEnabled_) debugLogWithCurrentLocation(this, locationName() + ".next");
            return flow_;
        }
        
        public String locationName() {
            return "OptionTemplateFlowIterator";
        }
        
        final private IPFIXOptionTemplateFlow flow_ = new IPFIXOptionTemplateFlow(this);
    }

    /**
     * Current option template record: its scope and data field counts and where its data
     * specifiers start, all filled in by initialize.
     */
    private class IPFIXOptionTemplateFlow implements OptionTemplateFlow, LocationInfo {
        
        public IPFIXOptionTemplateFlow(IPFIXOptionTemplateFlowIterator flowIter) {
            flowIter_ = flowIter;
        }

        // Inherit documentation from OptionTemplateFlow
        public boolean isTemplateWithdrawMessage() {
            // no scope fields and no data fields mark a withdrawal
            return scopeFieldCount_ == 0 && dataFieldCount_ == 0;
        }
        
        /**
         * Parses the flow extracting the information needed to implement the methods for the
         * interface.
         * @return the size of the flow
         */
        public int initialize() throws NDEFormatException {
            // Cleared first so that a withdrawal reports zero counts and no data offset instead of
            // the previous record's values.
            scopeFieldCount_ = 0;
            dataFieldCount_ = 0;
            offsetOfDataFieldsInSet_ = 0;
            
            templateId_ = getIntValue(packetBuffer_, flowIter_.currentFlowOffsetInPacket(), 2);
            if (templateId_ <= 0xFF) {
                formatException(this, "invalid option template id=" + templateId_);
            }
            // a withdrawal has no field counts beyond the combined count of 0
            int combinedFieldCount = getIntValue(packetBuffer_, flowIter_.currentFlowOffsetInPacket() + 2, 2);
            int flowSize;
            if (combinedFieldCount == 0) {
                // Withdrawal form: only template id and count, 4 bytes, with no scope count.
                flowSize = WITHDRAW_OPTION_TEMPLATE_FLOW_HEADER_LENGTH;
            } else {
                // Full header: id, combined count and scope count, 6 bytes.
                flowSize = OPTION_TEMPLATE_FLOW_HEADER_LENGTH;
                int bytesInSet = flowIter_.flowSet().size() - flowIter_.currentFlowOffsetInSet();
                if (bytesInSet - flowSize < 0) {
                    formatException(this, "insufficient data in option template set for template header");
                }
                scopeFieldCount_ = getIntValue(packetBuffer_, flowIter_.currentFlowOffsetInPacket() + 4, 2);
                // Example: combined 3 with scope 1 gives 2 data fields. A scope count above the
                // combined count makes this negative, and the data loop then runs zero times.
                dataFieldCount_ = combinedFieldCount - scopeFieldCount_;
                // Each scope specifier is 4 bytes, or 8 with the enterprise bit set, and must fit
                // before the set end.
                for (int i = 0; i < scopeFieldCount_; i++) {
                    boolean ok = false;
                    if (bytesInSet - flowSize >= 4) {
                        int fieldId = getIntValue(packetBuffer_, flowIter_.currentFlowOffsetInPacket() + flowSize, 2);
                        flowSize += 4;
                        if ((fieldId & 0x8000) == 0) {
                            ok = true;
                        } else {
                            if (bytesInSet - flowSize >= 4) {
                                flowSize += 4;
                                ok = true;
                            }
                        }
                    }
                    if (!ok) {
                        formatException(this, "insufficient data in option template"
                            + " set for scope fields, fieldCount=" + combinedFieldCount);
                    }
                }
                // Measured from the record start, since dataIterator adds it to the record's
                // packet offset. Example: one plain scope specifier gives 6 + 4 = 10.
                offsetOfDataFieldsInSet_ = flowSize;
                
                // Data specifiers follow the scope specifiers under the same size rules.
                for (int i = 0; i < dataFieldCount_; i++) {
                    boolean ok = false;
                    if (bytesInSet - flowSize >= 4) {
                        int fieldId = getIntValue(packetBuffer_, flowIter_.currentFlowOffsetInPacket() + flowSize, 2);
                        flowSize += 4;
                        if ((fieldId & 0x8000) == 0) {
                            ok = true;
                        } else {
                            if (bytesInSet - flowSize >= 4) {
                                flowSize += 4;
                                ok = true;
                            }
                        }
                    }
                    if (!ok) {
                        formatException(this, "insufficient data in option template" + " set for data fields, fieldCount="
                            + combinedFieldCount);
                    }
                }
            }
            
            if (isDebugEnabled_) debugLogWithCurrentLocation(this, "OptionTemplateFlow.initialize: flowSize="+flowSize);
            return flowSize;
        }
        
        // Inherit documentation from OptionTemplateFlow
        public int id() {
            return templateId_;
        }
        
        // Inherit documentation from OptionTemplateFlow
        public FlowSet flowSet() {
            return flowIter_.flowSet();
        }
        
        // Inherit documentation from OptionTemplateFlow
        public OptionTemplateFieldIterator scopeIterator() {
            // Scope specifiers start right after the 6-byte header.
            scopeFieldIter_.reset(flowIter_.currentFlowOffsetInPacket() + OPTION_TEMPLATE_FLOW_HEADER_LENGTH,
                scopeFieldCount_);
            return scopeFieldIter_;
        }

        // Inherit documentation from OptionTemplateFlow
        public OptionTemplateFieldIterator dataIterator() {
            // Data specifiers start where the scope loop in initialize stopped.
            dataFieldIter_.reset(flowIter_.currentFlowOffsetInPacket() + offsetOfDataFieldsInSet_, dataFieldCount_);
            return dataFieldIter_;
        }

        // Inherit documentation from OptionTemplateFlow
        public int scopeFieldCount() {
            return scopeFieldCount_;
        }

        // Inherit documentation from OptionTemplateFlow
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

        private int                      templateId_;
        private int                      scopeFieldCount_;
        private int                      dataFieldCount_;
        private int                      offsetOfDataFieldsInSet_;
        
        /**
         * Two separate field iterators, so scope and data iteration can be in progress at the same
         * time.
         */
        final private IPFIXTemplateFieldIterator  scopeFieldIter_ = new IPFIXTemplateFieldIterator(this);
        final private IPFIXTemplateFieldIterator  dataFieldIter_ = new IPFIXTemplateFieldIterator(this);
        final private IPFIXOptionTemplateFlowIterator   flowIter_;
    }
    
    /**
     * Walks option data records (type 3). Each record holds the scope fields followed by the data
     * fields of the option template.
     */
    private class IPFIXOptionDataFlowIterator extends IPFIXFlowIterator implements OptionDataFlowIterator {

        public IPFIXOptionDataFlowIterator(IPFIXSet set) {
            super(set);
        }
        
        /**
         * Because alignment is an ugly exception to the more usual case, this method will skip it.
         * Returns false if there is no option template for this set.
         */
        // Inherit documentation from OptionDataFlowIterator
        public boolean hasNext() {
            boolean hasNext = false;
            // template would be null if no template is known for this flow's set
            if (getOptionTemplate() != null) {
                // just determine if there are enough bytes for a flow
                int bytesLeftInSet = super.bytesLeftInSet();
                // Same rule as for data records: at least 4 bytes are needed, and 1 to 3 trailing
                // bytes are discarded as padding.
                hasNext = bytesLeftInSet > 0 && bytesLeftInSet >= MIN_DATA_FLOW_LENGTH;
                if (!hasNext && bytesLeftInSet > 0 && isDebugEnabled_)
                    logger_.debug("debug", "option data: discarding padding, length=" + bytesLeftInSet);
            }
            return hasNext; 
        }
    
        // Inherit documentation from OptionDataFlowIterator
        public OptionDataFlow next() throws NDEFormatException {
            // Scope offsets are computed at the record start, before anything else reads the
            // template.
            super.incrementSetOffsetByCurrentFlowSize();
            // Update relative offsets into scope template, if any:
            Template scopeTemplate = getOptionTemplate().scopeTemplate();
            if (scopeTemplate.containsVarLengthFields()) {
                updateFieldOffsetsInTemplate((IPFIXSet)super.flowSet(), scopeTemplate, super.currentFlowOffsetInPacket());
            }
            // Reset after the scope offsets are updated, so the start of the data fields is taken
            // from the scope template after this record's offsets are applied.
            flow_.reset();
            // Update relative offsets into option template, if any
            Template dataTemplate = getOptionTemplate().dataTemplate();
            if (dataTemplate.containsVarLengthFields()) {
                // Data field offsets are counted from where the scope fields end. Example: a scope
                // size of 4 puts the data fields at record offset 4.
                updateFieldOffsetsInTemplate(
                    (IPFIXSet)super.flowSet(), dataTemplate, super.currentFlowOffsetInPacket() + scopeTemplate.dataSize());
            }
            // The record size is the sum of both parts. Example: 4 scope bytes and 12 data bytes
            // give 16.
            int flowSize = scopeTemplate.dataSize() +  dataTemplate.dataSize(); 
            super.setCurrentFlowSize(flowSize);
            if (isDebugEnabled_) debugLogWithCurrentLocation(this, locationName() + ".next");
            return flow_;        
        }
        
        // also resets the flow
        public void reset() {
            // Also recomputes the flow's data offset. It is reached only through
            // optionDataFlowIterator, whose type check ensures an option template is present.
            super.reset();
            flow_.reset();
        }
        
        // Inherit documentation from OptionDataFlowIterator
        public boolean flowContainsDataField(int fieldId, int enterpriseNum) {
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            // Looks only at the data fields; scope fields are checked by flowContainsScopeField.
            return getOptionTemplate().dataTemplate().get(fieldLookupKey_) != null;
        }
        
        // Inherit documentation from OptionDataFlowIterator
        public boolean flowContainsScopeField(int fieldId, int enterpriseNum) {
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            return getOptionTemplate().scopeTemplate().get(fieldLookupKey_) != null;
        }
        
        public String locationName() {
            return "OptionDataFlowIterator";
        }
        
        public OptionTemplate getOptionTemplate() {
            // Uses the outer set iterator, the same object that set_ refers to.
            return setIterator_.currentOptionTemplate();
        }
        
        public int getOptionTemplateId() {
            return set_.setIterator().currentSetId();
        }

        /**
         * Returned by every next call.
         */
        final private IPFIXOptionDataFlow flow_ = new IPFIXOptionDataFlow(this);
    }

    /**
     * The client must recognize that fetching data before calling the next method is an error.
     */
    private class IPFIXOptionDataFlow implements OptionDataFlow, LocationInfo {

        public IPFIXOptionDataFlow(IPFIXOptionDataFlowIterator flowIter) {
            flowIter_ = flowIter;
        }

        // Inherit documentation from OptionDataFlow
        public FlowSet flowSet() {
            return flowIter_.flowSet();
        }

        // the data fields follow the scope fields in each flow
        public void reset() {
            // The data offset is computed from the scope template at each iterator reset and again
            // for each flow.
            dataFieldsOffsetInFlow_ = setIterator_.currentOptionTemplate().scopeTemplate().dataSize();
        }
        
        // Inherit documentation from OptionDataFlow
        public long getLongValue(int fieldId, int enterpriseNum) throws FieldNotFoundException {
            // Reads from the data part only; scope values are reached through scopeIterator.
            return getLongValue(fieldId, enterpriseNum, false, null);
        }

        // Inherit documentation from OptionDataFlow
        public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum)
            throws FieldNotFoundException {
            return getAddrValue(fieldId, enterpriseNum, false);
        }

        // Inherit documentation from OptionDataFlow
        public String getUTF8StringValue(int fieldId, int enterpriseNum)
            throws FieldNotFoundException {
            return getUTF8StringValue(fieldId, enterpriseNum, true, false);
        }

        // Inherit documentation from OptionDataFlow
        public long getLongValue(int fieldId, int enterpriseNum, boolean isNullAllowed, ResultHolder result)
            throws FieldNotFoundException {
            // Same missing-field rules as the data flow, but the lookup is in the option
            // template's data template and offsets start at the data fields.
            long value = -1;
            Template dataTemplate = setIterator_.currentOptionTemplate().dataTemplate();
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = dataTemplate.get(fieldLookupKey_);
            if (templateField == null) {
                if (result != null) {
                    result.ok = false;
                }
                if (!isNullAllowed) {
                    throw new FieldNotFoundException(
                        fieldId, enterpriseNum, getNDEVersion(), dataTemplate.getId());
                }
            } else {
                if (result != null) {
                    result.ok = true;
                }
                // Example: a record at 40 with 4 scope bytes and a field offset of 2 reads at 46.
                int offset = startOfDataFieldsInPacket() + templateField.offset;
                value = Interpreter.getLongValue(packetBuffer_, offset, templateField.len);
            }
            return value;
        }
        
        /**
         * Returns the address value of the data field, or null if the field is absent and
         * isNullAllowed is true.
         */
        public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum, boolean isNullAllowed) throws FieldNotFoundException {
            LiteInetAddress value = null;
            Template dataTemplate = setIterator_.currentOptionTemplate().dataTemplate();
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = dataTemplate.get(fieldLookupKey_);
            if (templateField == null) {
                if (!isNullAllowed) {
                    throw new FieldNotFoundException(
                        fieldId, enterpriseNum, getNDEVersion(), dataTemplate.getId());
                }
            } else {
                int offset = startOfDataFieldsInPacket() + templateField.offset;
                value = IPFIXInterpreter.this.getAddrValue(packetBuffer_, offset, templateField.len);
            }
            return value;
        }

        /**
         * Returns the string value of the data field, or null if the field is absent and
         * isNullAllowed is true.
         * @param fieldId
         * @param enterpriseNum
         * @param isNullTerminated 
         * @param isNullAllowed 
         * @return converted value
         * @throws FieldNotFoundException If no field found AND isNullAllowed is false
         */
        public String getUTF8StringValue(int fieldId, int enterpriseNum, boolean isNullTerminated, boolean isNullAllowed) throws FieldNotFoundException {
            String value = null;
            Template dataTemplate = setIterator_.currentOptionTemplate().dataTemplate();
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = dataTemplate.get(fieldLookupKey_);
            if (templateField == null) {
                if (!isNullAllowed) {
                    throw new FieldNotFoundException(
                        fieldId, enterpriseNum, getNDEVersion(), dataTemplate.getId());
                }
            } else {
                int offset = startOfDataFieldsInPacket() + templateField.offset;
                value = IPFIXInterpreter.this.getUTF8StringValue(packetBuffer_, offset, templateField.len, isNullTerminated);
            }
            return value;
        }
        
        // Inherit documentation from OptionDataFlow
        public byte[] getByteArrayValue(int fieldId, int enterpriseNum, boolean isNullAllowed) throws FieldNotFoundException {
            return getByteArrayValue(fieldId, enterpriseNum, isNullAllowed, 0, 0);
        }
        
        // Inherit documentation from OptionDataFlow
        public byte[] getByteArrayValue(int fieldId, int enterpriseNum, boolean isNullAllowed, int offsetInField, int lengthFromOffset)
            throws FieldNotFoundException {
            byte[] value = null;
            Template dataTemplate = setIterator_.currentOptionTemplate().dataTemplate();
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = dataTemplate.get(fieldLookupKey_);
            if (templateField == null) {
                if (!isNullAllowed) {
                    throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), dataTemplate.getId());
                }
            } else {
                // Same slice rules as the data flow's getByteArrayValue, with offsets counted from
                // the start of the data fields.
                if (offsetInField >= templateField.len) {
                    if (!isNullAllowed) {
                        logger_.warn("noprop", "getByteArrayValue: invalid " + "offsetInField=" + offsetInField
                            + " for field length=" + templateField.len + ", template=" + dataTemplate.getId() + ", " + "field="
                            + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                        throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), dataTemplate.getId());
                    } else if (logger_.isDebugEnabled()) {
                        // don't call fieldIdToString unless we know the debug  message will be shown
                        logger_.debug("noprop", "getByteArrayValue: invalid offsetInField=" + offsetInField
                            + " for field length=" + templateField.len + ", template=" + dataTemplate.getId() + ", " + "field="
                            + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                    }
                } else {
                    // compute the effective length relative to the offset
                    int length = 0;
                    if (lengthFromOffset > 0) {
                        if (offsetInField + lengthFromOffset > templateField.len) {
                            if (!isNullAllowed) {
                                logger_.warn("noprop", "getByteArrayValue: invalid " + "lengthFromOffset="
                                    + lengthFromOffset + " for offsetInField=" + offsetInField + ", field length="
                                    + templateField.len + ", template=" + dataTemplate.getId() + ", " + "field="
                                    + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                                throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(), dataTemplate.getId());
                            } else if (logger_.isDebugEnabled()) {
                                // don't call fieldIdToString unless we know the debug  message will be shown
                                logger_.debug(
                                    "noprop",
                                    "getByteArrayValue: invalid lengthFromOffset=" + lengthFromOffset + " for offsetInField=" +
                                        offsetInField + ", field length=" + templateField.len + ", template=" +
                                        dataTemplate.getId() + ", " + "field=" +
                                        FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                            }
                        } else {
                            length = lengthFromOffset;
                        }
                    } else {
                        length = templateField.len - offsetInField;
                    }
                    if (length > 0) {
                        int offset = startOfDataFieldsInPacket() + templateField.offset + offsetInField;
                        value = IPFIXInterpreter.this.getByteArrayValue(packetBuffer_, offset, length);
                    }
                }
            } 
            return value;
        }
        
        // Inherit documentation from OptionDataFlow
        public float getFloatValue(int fieldId, int enterpriseNum, boolean isNullAllowed, ResultHolder result)
            throws FieldNotFoundException {
            // Returns -1 when the field is missing and null is allowed.
            float value = -1;
            Template dataTemplate = setIterator_.currentOptionTemplate().dataTemplate();
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = dataTemplate.get(fieldLookupKey_);
            if (templateField == null) {
                if (result != null) {
                    result.ok = false;
                }
                if (!isNullAllowed) {
                    throw new FieldNotFoundException(
                        fieldId, enterpriseNum, getNDEVersion(), dataTemplate.getId());
                }
            } else {
                // A length other than 4 only logs a warning; the read still goes ahead with that
                // length and result.ok is set.
                if (templateField.len != 4) {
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
        
        // Inherit documentation from OptionDataFlow
        public FieldIterator scopeIterator() {
            // Scope fields are read from the record start, while data fields are read from the end
            // of the scope part.
            scopeIterator_.reset(setIterator_.currentOptionTemplate().scopeTemplate().getFields(),
                startOfScopeFieldsInPacket());
            return scopeIterator_;
        }
        
        // Inherit documentation from OptionDataFlow
        public FieldIterator dataIterator() {
            dataIterator_.reset(setIterator_.currentOptionTemplate().dataTemplate().getFields(),
                startOfDataFieldsInPacket());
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


        /**
         * Byte count of the scope part, set by reset.
         */
        private int                   dataFieldsOffsetInFlow_;

        /**
         * Separate iterators, so scope and data fields can be walked together.
         */
        final private IPFIXFieldIterator     scopeIterator_ = new IPFIXFieldIterator(this, "scope");
        final private IPFIXFieldIterator     dataIterator_ = new IPFIXFieldIterator(this, "data");

        final private IPFIXOptionDataFlowIterator  flowIter_;
    }

    /**
     * Walks the Template.Field array of one option template part for the current record, handing
     * out one reused IPFIXField.
     */
    private class IPFIXFieldIterator implements FieldIterator, LocationInfo {

        public IPFIXFieldIterator(IPFIXOptionDataFlow flow, String type) {
            flow_ = flow;
            type_ = type;
        }
        
        /**
         * The index starts at -1 so that the first next selects field 0.
         */
        public void reset(Template.Field[] templateFields, int flowOffsetInPacket) {
            templateFields_ = templateFields;
            flowOffsetInPacket_ = flowOffsetInPacket;
            currentFieldIndex_ = -1;
        }

        public boolean hasNext() {
            boolean hasNext = currentFieldIndex_ + 1 < templateFields_.length;
            return hasNext;
        }

        public Field next() {
            currentFieldIndex_++;
            // The increment comes first, so a call past the end throws IllegalStateException and
            // leaves the index past the end.
            if (currentFieldIndex_ >= templateFields_.length) {
                throw new IllegalStateException();
            }
            field_.reset(templateFields_[currentFieldIndex_], flowOffsetInPacket_);
            if (isDebugEnabled_) debugLogWithCurrentLocation(field_, "FieldIterator.next");
            return field_;
        }

        private String locationName() {
            String result;
            // type_ may be null, in which case the name has no suffix.
            if (type_ != null) {
                result = "FieldIterator-" + type_;
            } else {
                result = "FieldIterator";
            }
            return result;
        }
        
        public void currentLocationInfo(StringBuffer buf) {
            buf.append("[" + locationName() + "] currentFieldIndex=" + currentFieldIndex_);
            buf.append(", flowOffsetInPacket=" + flowOffsetInPacket_);
        }
        
        public void completeLocationInfo(StringBuffer buf) {
            flow_.completeLocationInfo(buf);
            buf.append("\n");
            currentLocationInfo(buf);
        }

        private Template.Field[]   templateFields_;
        private int                flowOffsetInPacket_;
        final private String       type_;
        private int                currentFieldIndex_;
        final private IPFIXField   field_ = new IPFIXField(this);
        final private IPFIXOptionDataFlow flow_;
    }

    /**
     * Reads one field of the current option data record, using the template field's offset and
     * length.
     */
    private class IPFIXField implements Field, LocationInfo {

        public IPFIXField(IPFIXFieldIterator fieldIter) {
            fieldIter_ = fieldIter;
        }
        
        public void reset(Template.Field templateField, int flowOffsetInPacket) {
            templateField_ = templateField;
            flowOffsetInPacket_ = flowOffsetInPacket;
        }
        
        // Inherit documentation from Field
        public boolean hasValue() {
            // A variable-length field whose length is 0 in this record has no value.
            return templateField_.len > 0;
        }
        
        // Inherit documentation from Field
        public int getType() {
            return templateField_.id;
        }

        // Inherit documentation from Field
        public int getLength() {
            return templateField_.len;
        }

        // Inherit documentation from Field
        public long getLongValue() {
            // Reads at the record offset plus the field offset, the same position that
            // offsetInPacket returns.
            long value = Interpreter.getLongValue(packetBuffer_, flowOffsetInPacket_ + templateField_.offset, templateField_.len);
            return value;
        }
        
        // Inherit documentation from Field
        public boolean hasEnterpriseNum() {
            return templateField_.hasEnterpriseNum;
        }

        // Inherit documentation from Field
        public int getEnterpriseNum() {
            return templateField_.enterpriseNum;
        }
        
        // Inherit documentation from Field
        public LiteInetAddress getAddrValue() {
            LiteInetAddress value = IPFIXInterpreter.this.getAddrValue(packetBuffer_, offsetInPacket(), templateField_.len);
            return value;
        }
        
        // Inherit documentation from Field
        public String getUTF8StringValue() {
            // Always reads the string as null-terminated.
            String value = IPFIXInterpreter.this.getUTF8StringValue(packetBuffer_, offsetInPacket(), templateField_.len, true);
            return value;
        }
        
        // Inherit documentation from Field
        public byte[] getByteArrayValue() {
            byte[] value = IPFIXInterpreter.this.getByteArrayValue(packetBuffer_, offsetInPacket(), templateField_.len);
            return value;
        }
        
        // Inherit documentation from Field
        public float getFloatValue() {
            // A length other than 4 only logs a warning before the read.
            if (templateField_.len != 4) {
                logger_.warn("debug", "field length must be 4 for float type, found length="+templateField_.len);
            }
            float value = IPFIXInterpreter.this.getFloatValue(packetBuffer_, offsetInPacket(), templateField_.len);
            return value;
        }
    
        private int offsetInPacket() {
            return flowOffsetInPacket_ + templateField_.offset;
        }
        
        public void currentLocationInfo(StringBuffer buf) {
            buf.append("[Field]" +
                " id=" + getType() +
                ", hasEnterpriseNum=" + hasEnterpriseNum() +
                ", enterpriseNum=" + getEnterpriseNum() +
                ", length=" + getLength() +
                ", offsetInPacket=" + offsetInPacket());
        }
        
        public void completeLocationInfo(StringBuffer buf) {
            fieldIter_.completeLocationInfo(buf);
            buf.append("\n");
            currentLocationInfo(buf);
        }

        private Template.Field   templateField_;
        private int              flowOffsetInPacket_;
        final private IPFIXFieldIterator fieldIter_;
    }

    
    /**
     * Number of sets in the current packet, taken from validation.
     */
    private int                      setCount_;
    private Packet                   packet_;
    /**
     * Full packet length; every narrowed limit is restored to this value.
     */
    private int                      packetSize_;
    /**
     * Buffer of the current packet, shared by all inner objects. Its limit is moved by the set
     * iterator and by formatException.
     */
    private ByteBuffer               packetBuffer_;
    /**
     * Single set iterator, shared by the sets, the flows and their template lookups.
     */
    final private IPFIXSetIterator         setIterator_ = new IPFIXSetIterator();

    // for use by instances of internal classes:
    final private FieldInfo.LookupKey fieldLookupKey_ = new FieldInfo.LookupKey();
    
    /** the logger */
    final private NFCLogger logger_ = (NFCLogger)NFCLogger.getLogger(getClass());

    /**
     * Copy of logger_.isDebugEnabled() taken once at construction; later changes to the
     * log level are not picked up by this instance.
     */
    final private boolean isDebugEnabled_ = logger_.isDebugEnabled();
    
    /**
     * Message header layout: 16 bytes, with the length at offset 2, export time at 4, sequence at
     * 8 and source id at 12, each 2 or 4 bytes as listed below.
     */
    private static final int  IPFIX_MESSAGE_HEADER_LENGTH = 16;
    private static final int  MESSAGE_LENGTH_OFFSET_IN_MESSAGE_HEADER = 2;
    private static final int  MESSAGE_LENGTH_LENGTH_IN_MESSAGE_HEADER = 2;
    private static final int  EXPORT_TIME_OFFSET_IN_MESSAGE_HEADER = 4;
    private static final int  EXPORT_TIME_LENGTH_IN_MESSAGE_HEADER = 4;
    private static final int  SEQUENCE_OFFSET_IN_MESSAGE_HEADER = 8;
    private static final int  SEQUENCE_LENGTH_IN_MESSAGE_HEADER = 4;
    private static final int  SOURCEID_OFFSET_IN_MESSAGE_HEADER = 12;
    private static final int  SOURCEID_LENGTH_IN_MESSAGE_HEADER = 4;
    /**
     * Set header layout: 4 bytes, with the id at offset 0 and the size at offset 2.
     */
    private static final int  ID_OFFSET_IN_SET_HEADER = 0;
    private static final int  ID_LENGTH_IN_SET_HEADER = 2;
    private static final int  SIZE_OFFSET_IN_SET_HEADER = 2;
    private static final int  SIZE_LENGTH_IN_SET_HEADER = 2;
    private static final int  SET_HEADER_LENGTH = 4;
    /**
     * Smallest data record treated as real; fewer trailing bytes are padding.
     */
    private static final int  MIN_DATA_FLOW_LENGTH = 4;
    /**
     * Record headers: template 4 bytes, full option template 6 bytes, option template withdrawal 4
     * bytes.
     */
    private static final int  TEMPLATE_FLOW_HEADER_LENGTH = 4;
    private static final int  OPTION_TEMPLATE_FLOW_HEADER_LENGTH = 6;
    private static final int  WITHDRAW_OPTION_TEMPLATE_FLOW_HEADER_LENGTH = 4;
    
    private static final int  IPFIX_NDE_VERSION = 10;
    /**
     * Set ids for template and option template sets; any other id is looked up as data or option
     * data.
     */
    private static final int  TEMPLATE_SET_ID = 2;
    private static final int  OPTION_TEMPLATE_SET_ID = 3;
    
    /* alignment used when discarding padding at the end of a set */
    private static final int  ALIGNMENT = 4;
    /**
     * Header view over whichever packet is current. Fields are read at fixed offsets from the
     * packet start, which stay within the buffer limit because every set begins after the 16-byte
     * header.
     */
    final private PacketHeader header_ = new PacketHeader() {

            // Inherit documentation from PacketHeader
            public boolean hasSysUptimeMillis() {
                return false;
            }
            
            // Inherit documentation from PacketHeader
            public long sysUptimeMillis() {
                // This header has no uptime, so callers check hasSysUptimeMillis first.
                return 0;
            }
            
            // Inherit documentation from PacketHeader
            public long timestampUTCSecs() {
                // Export time in seconds, 4 bytes at offset 4.
                return getLongValue(packetBuffer_, EXPORT_TIME_OFFSET_IN_MESSAGE_HEADER, EXPORT_TIME_LENGTH_IN_MESSAGE_HEADER);
            }

            // Inherit documentation from PacketHeader
            public boolean hasResidualTimestampNanos() {
                return false;
            }
            
            // Inherit documentation from PacketHeader
            public int residualTimestampNanos() {
                return 0;
            }
            
            // Inherit documentation from PacketHeader
            public boolean hasSequence() {
                return true;     
            }
            
            // Inherit documentation from PacketHeader
            public long sequence() {
                // Sequence number, 4 bytes at offset 8.
                return getLongValue(packetBuffer_, SEQUENCE_OFFSET_IN_MESSAGE_HEADER, SEQUENCE_LENGTH_IN_MESSAGE_HEADER);    
            }

            // Inherit documentation from PacketHeader
            public int sequenceRecoveringRange() {
                return sequenceRecoveringRange_;
            }
            
            // Inherit documentation from PacketHeader
            public int count() {
                // Returns 1 for every message.
                return 1;
            }
            
            // Inherit documentation from PacketHeader
            public boolean hasSourceInfo() {
                return true;
            }
            
            // Inherit documentation from PacketHeader
            public int sourceInfo() {
                return getIntValue(packetBuffer_, SOURCEID_OFFSET_IN_MESSAGE_HEADER, SOURCEID_LENGTH_IN_MESSAGE_HEADER);
           }
            
            // Inherit documentation from PacketHeader
            public boolean hasSamplingInfo() {
                return false;
            }
            
            // Inherit documentation from PacketHeader
            public int samplingInfo() {
                return 0;
            }
            
            // Inherit documentation from PacketHeader
            public boolean hasMessageLength() {
                return true;
            }
            
            // Inherit documentation from PacketHeader
            public int messageLength() {
                // The same value that associate checked against the packet size, so it equals
                // packetSize_ for the current packet.
                return getIntValue(packetBuffer_, MESSAGE_LENGTH_OFFSET_IN_MESSAGE_HEADER, MESSAGE_LENGTH_LENGTH_IN_MESSAGE_HEADER);
            }
 
    };
}
