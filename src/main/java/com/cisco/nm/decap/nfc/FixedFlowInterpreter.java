/*
 * Decodes packets of one fixed binary layout, picked by the "packet-type" attribute of a
 * configuration node and described by a FixedFlowPacketDesc that gives the header length, flow
 * length and flow template. associate() binds a packet, reads the flow count from bytes 2-3 and
 * checks that the buffer holds every flow. After that, flowSetIterator() yields a single flow set,
 * whose data flow iterator walks the flows one after another. Each flow reads its fields at the
 * flow's offset plus the template field's offset. The header, iterators, flow object and lookup
 * key are each built once and reused, so they always read the most recently associated packet.
 */
package com.cisco.nm.decap.nfc;

import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.logging.NFCLogger;
import com.cisco.nm.decap.nfc.util.LiteInetAddress;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Interpreter for fixed-format flow packet
 */
public class FixedFlowInterpreter extends Interpreter {
    /**
     * An unknown packet-type id is reported as a ConfigurationException, so a constructed
     * interpreter always has a packet description.
     */
    public FixedFlowInterpreter(Node top, Configuration config)
            throws ConfigurationException {
        super(top);

        NamedNodeMap attrs = top.getAttributes();

        String packetTypeId = attrs.getNamedItem("packet-type").getNodeValue();
        // A null result from FixedFlowPacketDesc.get means no description is registered under this
        // id.
        this.packetDescription_ = FixedFlowPacketDesc.get(packetTypeId);
        if (this.packetDescription_ == null) {
            throw new ConfigurationException("undefined packet-type: "
                                               + packetTypeId);
        }
    }

    public int getNDEVersion() {
        return this.packetDescription_.getNDEVersion();
    }

    /**
     * The description uses -1 to mean "no router aggregation type", so callers should check this
     * before calling getRouterAggType().
     */
    public boolean hasRouterAggType() {
        return this.packetDescription_.getRouterAggType() != -1;
    }

    public int getRouterAggType() {
        int routerAggType = this.packetDescription_.getRouterAggType();
        // Throws rather than passing the -1 sentinel on to callers who would take it for a real
        // type.
        if (routerAggType == -1) {
            throw new UnsupportedOperationException();
        }
        return routerAggType;
    }

    /**
     * Must be called before any header read or iteration, because header_, the iterators and the
     * flows all read packetBuffer_ and nflows_ from here.
     */
    public void associate(Packet p) throws NDEFormatException {
        this.packet_ = p;
        this.packetBuffer_ = p.getBuffer();
        // The first 4 bytes must be present because the flow count is read from offset 2 with
        // length 2.
        if (this.packetBuffer_.limit() < 4) {
            throw new NDEFormatException("invalid packet: size="
                                           + this.packetBuffer_.limit());
        }

        this.nflows_ = getIntValue(this.packetBuffer_, 2, 2);

        // For example, with a header length of 24, a flow length of 48 and a count of 30, the
        // buffer must hold at least 24 + 30*48 = 1464 bytes. Longer buffers are accepted, and the
        // trailing bytes are ignored.
        int expectedPacketSize =
            this.packetDescription_.getHeaderLength()
                + (this.nflows_ * this.packetDescription_.getFlowLength());
        if (this.packetBuffer_.limit() < expectedPacketSize) {
            throw new NDEFormatException("invalid packet: size="
                                               + this.packetBuffer_.limit()
                                               + ", expecting "
                                               + expectedPacketSize);
        }

        // Rewinds the single flow set so that the new packet can be walked from the start.
        this.flowSetIterator_.reset();
    }

    public Packet packet() {
        return this.packet_;
    }

    /**
     * Resets on every call and returns the same shared iterator, so a new call restarts any walk
     * already in progress.
     */
    public FlowSetIterator flowSetIterator() {
        this.flowSetIterator_.reset();
        return this.flowSetIterator_;
    }

    public PacketHeader packetHeader() {
        return this.header_;
    }

    /**
     * There is one instance per flow iterator. next() moves it from flow to flow with
     * setFlowOffsetInPacket, and each getter looks the field up in the packet description's flow
     * template.
     */
    private class FixedFlow implements DataFlow {
        public FixedFlow(FixedFlowIterator iter) {
            this.iter_ = iter;
        }

        public long getLongValue(int fieldId, int enterpriseNum)
                throws FieldNotFoundException {
            // The short overloads treat a missing field as an error and throw
            // FieldNotFoundException.
            return getLongValue(fieldId, enterpriseNum, false, null);
        }

        public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum)
                throws FieldNotFoundException {
            return getAddrValue(fieldId, enterpriseNum, false);
        }

        public String getUTF8StringValue(int fieldId, int enterpriseNum)
                throws FieldNotFoundException {
            // Delegates to the four-argument form, which always throws
            // UnsupportedOperationException.
            return getUTF8StringValue(fieldId, enterpriseNum, true,
                                             false);
        }

        /**
         * Returns -1 when the field is absent and nulls are allowed. result.ok tells the caller
         * whether -1 was actually read or stands for a missing field.
         */
        public long getLongValue(int fieldId, int enterpriseNum,
                                    boolean isNullAllowed, ResultHolder result)
                throws FieldNotFoundException {
            long value = -1;

            // fieldLookupKey_ is a single key shared by every lookup in this interpreter, so each
            // lookup re-initializes it first.
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field field =
                packetDescription_.getFlowTemplate().get(fieldLookupKey_);
            if (field == null) {
                if (result != null) {
                    result.ok = false;
                }
                if (!isNullAllowed) {
                    throw new FieldNotFoundException(fieldId,
                                                     enterpriseNum,
                                                     getNDEVersion(),
                                                     packetDescription_.getFlowTemplate().getId());
                }
            } else {
                if (result != null) {
                    result.ok = true;
                }
                // For example, with the flow at offset 24 and a field at offset 4 with length 4,
                // the value is read from bytes 28 to 31 of the packet.
                int offset = this.flowOffsetInPacket_ + field.offset;
                value = Interpreter.getLongValue(packetBuffer_, offset, field.len);
            }

            return value;
        }

        /**
         * Returns null when the field is absent and nulls are allowed. Otherwise the enclosing
         * interpreter decodes field.len bytes at the flow's field position.
         */
        public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum,
                                         boolean isNullAllowed)
                throws FieldNotFoundException {
            LiteInetAddress value = null;

            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field field =
                packetDescription_.getFlowTemplate().get(fieldLookupKey_);
            if (field == null) {
                if (!isNullAllowed) {
                    throw new FieldNotFoundException(fieldId,
                                                     enterpriseNum,
                                                     getNDEVersion(),
                                                     packetDescription_.getFlowTemplate().getId());
                }
            } else {
                int offset = this.flowOffsetInPacket_ + field.offset;
                value = FixedFlowInterpreter.this.getAddrValue(packetBuffer_, offset, field.len);
            }

            return value;
        }

        /**
         * Fixed-format flows do not support string fields. Every call throws, including the
         * two-argument overload.
         */
        public String getUTF8StringValue(int fieldId, int enterpriseNum,
                                            boolean isNullTerminated,
                                            boolean isNullAllowed) {
            throw new UnsupportedOperationException();
        }

        /**
         * An offset and a length of 0 select the whole field.
         */
        public byte[] getByteArrayValue(int fieldId, int enterpriseNum,
                                           boolean isNullAllowed)
                throws FieldNotFoundException {
            return getByteArrayValue(fieldId, enterpriseNum, isNullAllowed, 0, 0);
        }

        /**
         * Returns a slice of a field. A missing field or a slice that does not fit returns null
         * when nulls are allowed, and otherwise logs a warning and throws FieldNotFoundException.
         * For example, in a 16-byte field, offset 4 with length 0 gives 12 bytes, offset 4 with
         * length 8 gives 8 bytes, and offset 4 with length 16 fails because 4 + 16 > 16.
         */
        public byte[] getByteArrayValue(int fieldId, int enterpriseNum,
                                           boolean isNullAllowed,
                                           int offsetInField,
                                           int lengthFromOffset)
                throws FieldNotFoundException {
            byte[] value = null;

            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field field =
                packetDescription_.getFlowTemplate().get(fieldLookupKey_);
            if (field == null) {
                if (!isNullAllowed) {
                    throw new FieldNotFoundException(fieldId,
                                                  enterpriseNum,
                                                  getNDEVersion(),
                                                  packetDescription_.getFlowTemplate().getId());
                }
            } else {
                /*
                 * make sure the field is long enough to contain the
                 * specified offset within it
                 */

                if (offsetInField >= field.len) {
                    // An offset at or past the field's end cannot start a slice; offset 16 in a
                    // 16-byte field already fails.
                    if (!isNullAllowed) {
                        logger_.warn("noprop",
                                        "getByteArrayValue: invalid offsetInField="
                                            + offsetInField
                                            + " for field length="
                                            + field.len
                                            + ", version="
                                            + getNDEVersion()
                                            + ", field="
                                            + FieldInfoMap.instance()
                                                             .fieldIdToString(fieldId,
                                                                              enterpriseNum));
                        throw new FieldNotFoundException(fieldId,
                                                      enterpriseNum,
                                                      getNDEVersion(),
                                                      packetDescription_.getFlowTemplate().getId());
                    } else {
                        // The debug message is built only when debug logging is on, so the string
                        // concatenation is skipped otherwise.
                        if (logger_.isDebugEnabled()) {
                            logger_.debug("noprop",
                                             "getByteArrayValue: invalid offsetInField="
                                                 + offsetInField
                                                 + " for field length="
                                                 + field.len
                                                 + ", version="
                                                 + getNDEVersion()
                                                 + ", field="
                                                 + FieldInfoMap.instance()
                                                                  .fieldIdToString(fieldId,
                                                                                   enterpriseNum));
                        }
                    }
                } else {
                    /*
                     * if length from offset was given, make sure the
                     * field is long enough to contain the length from
                     * the given offset; otherwise, set it to extend
                     * from the given offset, to end of the field
                     */
                    int length = 0;

                    // A positive lengthFromOffset must end inside the field; zero or a negative
                    // value means "to the end of the field".
                    if (lengthFromOffset > 0) {
                        if (offsetInField + lengthFromOffset > field.len) {
                            if (!isNullAllowed) {
                                logger_.warn("noprop",
                                                "getByteArrayValue: invalid lengthFromOffset="
                                                    + lengthFromOffset
                                                    + " for offsetInField="
                                                    + offsetInField
                                                    + ", field length="
                                                    + field.len
                                                    + ", version="
                                                    + getNDEVersion()
                                                    + ", field="
                                                    + FieldInfoMap.instance()
                                                                     .fieldIdToString(fieldId,
                                                                                      enterpriseNum));
                                throw new FieldNotFoundException(fieldId,
                                                              enterpriseNum,
                                                              getNDEVersion(),
                                                              packetDescription_.getFlowTemplate().getId());
                            } else {
                                if (logger_.isDebugEnabled()) {
                                    logger_.debug("noprop",
                                                     "getByteArrayValue: invalid lengthFromOffset="
                                                         + lengthFromOffset
                                                         + " for offsetInField="
                                                         + offsetInField
                                                         + ", field length="
                                                         + field.len
                                                         + ", version="
                                                         + getNDEVersion()
                                                         + ", field="
                                                         + FieldInfoMap.instance()
                                                                          .fieldIdToString(fieldId,
                                                                                           enterpriseNum));
                                }
                            }
                        } else {
                            length = lengthFromOffset;
                        }
                    } else {
                        // This branch is reached only when offsetInField < field.len, so for a
                        // non-negative offset the length is at least 1.
                        length = field.len - offsetInField;
                    }

                    // length stays 0 when a requested span was rejected with nulls allowed, so the
                    // method returns null instead of reading.
                    if (length > 0) {
                        int offset = flowOffsetInPacket_ + field.offset + offsetInField;
                        value = FixedFlowInterpreter.this.getByteArrayValue(packetBuffer_, offset, length);
                    }
                }
            }
            return value;
        }

        /**
         * Fixed-format flows do not support float fields; every call throws.
         */
        public float getFloatValue(int fieldId, int enterpriseNum,
                                      boolean isNullAllowed, ResultHolder result) {
            throw new UnsupportedOperationException();
        }

        public FlowSet flowSet() {
            return this.iter_.flowSet();
        }

        public void setFlowOffsetInPacket(int offset) {
            this.flowOffsetInPacket_ = offset;
        }

        private final FixedFlowIterator iter_;
        private int flowOffsetInPacket_;
    }

    /**
     * Walks flows 0 to nflows_-1 of the associated packet. It keeps no count of its own, so its
     * bounds change as soon as associate() binds another packet.
     */
    private class FixedFlowIterator implements DataFlowIterator {
        public FixedFlowIterator(FlowSet flowSet) {
            this.flowSet_ = flowSet;
        }

        public FlowSet flowSet() {
            return flowSet_;
        }

        public boolean hasNext() {
            return flowIndex_ < nflows_;
        }

        /**
         * Increments the index and then positions the flow at the previous index. For example,
         * with a header length of 24 and a flow length of 48, the third call sets the index to 3
         * and the offset to 24 + 2*48 = 120.
         */
        public DataFlow next() {
            if (flowIndex_ >= nflows_) {
                throw new IllegalStateException();
            }

            flowIndex_++;
            flow_.setFlowOffsetInPacket(packetDescription_.getHeaderLength() +
                                            ((flowIndex_ - 1) * packetDescription_.getFlowLength()));
            // Always returns the same flow_ object, so a flow kept from an earlier call now reads
            // the newest position.
            return flow_;
        }

        /**
         * Checks only the template, not the packet bytes, so the answer is the same for every
         * flow.
         */
        public boolean flowContainsField(int fieldId, int enterpriseNum) {
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            return packetDescription_.getFlowTemplate().get(fieldLookupKey_) != null;
        }

        public Template getTemplate() {
            return packetDescription_.getFlowTemplate();
        }

        /**
         * Always -1; FixedFlowSet.id() returns the same value.
         */
        public int getTemplateId() {
            return -1;
        }
        
        public void reset() {
            flowIndex_ = 0;
        }

        public int flowIndex() {
            return flowIndex_;
        }

        private int flowIndex_ = 0;
        private final FlowSet flowSet_;
        private final FixedFlow flow_ = new FixedFlow(this);
    }

    /**
     * The one flow set of each packet. It reads packet_ and header_ of the enclosing interpreter
     * rather than holding its own copies.
     */
    private class FixedFlowSet implements FlowSet {
        public final Packet getPacket() {
            return packet_;
        }

        public InetAddress getDeviceAddress() {
            return packet_.getDeviceAddress();
        }

        /**
         * Reads bytes 20-21 when the header reports source info (versions 5 and 8), and returns 0
         * otherwise.
         */
        public final int getSourceInfo() {
            return packetHeader().hasSourceInfo() ? packetHeader().sourceInfo() : 0;
        }

        public int type() {
            return 0;
        }

        public int id() {
            return -1;
        }

        public PacketHeader packetHeader() {
            return header_;
        }

        /**
         * Resets before returning, so each call starts again at the first flow.
         */
        public DataFlowIterator dataFlowIterator() {
            flowIterator_.reset();
            return flowIterator_;
        }

        /**
         * Fixed-format packets have no template, option template or option data flows, so these
         * three iterators always throw.
         */
        public TemplateFlowIterator templateFlowIterator() {
            throw new UnsupportedOperationException();
        }

        public OptionTemplateFlowIterator optionTemplateFlowIterator() {
            throw new UnsupportedOperationException();
        }

        public OptionDataFlowIterator optionDataFlowIterator() {
            throw new UnsupportedOperationException();
        }

        private final DataFlowIterator flowIterator_ =
            new FixedFlowIterator(this);
    }

    /**
     * A packet has exactly one flow set. hasNext is true only while the index is 0, and next()
     * throws once that set has been handed out, until reset() is called.
     */
    private class FixedFlowSetIterator implements FlowSetIterator {
        public boolean hasNext() {
            return flowSetIndex_ == 0;
        }

        public FlowSet next() {
            if (flowSetIndex_ != 0) {
                throw new IllegalStateException();
            }

            flowSetIndex_++;
            return flowSet_;
        }

        public void reset() {
            flowSetIndex_ = 0;
        }

        private final FlowSet flowSet_ = new FixedFlowSet();
        private int flowSetIndex_;
    }

    /**
     * packetDescription_ is fixed for the interpreter's lifetime. packet_, packetBuffer_ and
     * nflows_ are replaced by each associate() call and are read lazily by header_ and the
     * iterators.
     */
    private final FixedFlowPacketDesc packetDescription_;
    private Packet packet_;
    private ByteBuffer packetBuffer_;
    private int nflows_;

    private final FixedFlowSetIterator flowSetIterator_ =
        new FixedFlowSetIterator();

    /**
     * A single mutable key reused by every field lookup, which avoids allocating one per lookup.
     */
    private final FieldInfo.LookupKey fieldLookupKey_ =
        new FieldInfo.LookupKey();

    private final NFCLogger logger_ =
        (NFCLogger) NFCLogger.getLogger(getClass());

    /**
     * Decodes header fields on demand at fixed offsets in the current buffer: 4-7, 8-11, 12-15 and
     * 16-19 as 4-byte values, then 20-21 and 22-23 as 2-byte values.
     */
    private final PacketHeader header_ = new PacketHeader() {
        public boolean hasSysUptimeMillis() {
            return true;
        }
        public long sysUptimeMillis() {
            return Interpreter.getLongValue(packetBuffer_, 4, 4);
        }

        public long timestampUTCSecs() {
            return Interpreter.getLongValue(packetBuffer_, 8, 4);
        }

        public boolean hasResidualTimestampNanos() {
            return true;
        }
        public int residualTimestampNanos() {
            return Interpreter.getIntValue(packetBuffer_, 12, 4);
        }

        // A sequence number is reported only for versions above 1; sequence() itself reads bytes
        // 16-19 without checking this.
        public boolean hasSequence() {
            return packetDescription_.getNDEVersion() > 1;
        }
        public long sequence() {
            return Interpreter.getLongValue(packetBuffer_, 16, 4);
        }
        // Returns sequenceRecoveringRange_, which is not read from the packet.
        public int sequenceRecoveringRange() {
            return sequenceRecoveringRange_;
        }

        // The flow count read in associate(), not a value recomputed from the buffer.
        public int count() {
            return nflows_;
        }

        public boolean hasSourceInfo() {
            switch (packetDescription_.getNDEVersion()) {
            case 5:
            case 8:
                return true;
            default:
                return false;
            }
        }
        public int sourceInfo() {
            return Interpreter.getIntValue(packetBuffer_, 20, 2);
        }

        // Sampling info is reported only for version 5, while source info also covers version 8.
        public boolean hasSamplingInfo() {
            return packetDescription_.getNDEVersion() == 5;
        }
        public int samplingInfo() {
            return Interpreter.getIntValue(packetBuffer_, 22, 2);
        }
    };
}
