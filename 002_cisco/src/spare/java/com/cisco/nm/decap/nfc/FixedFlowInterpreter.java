/*
 * Turns export packets whose records all share one fixed layout into the generic packet, flow-set
 * and data-flow views. The layout comes from a FixedFlowPacketDesc chosen by the packet-type
 * attribute. associate must be called first for each packet. It records the buffer, reads the
 * record count and checks the length. Each packet then yields exactly one flow set, whose iterator
 * moves a single reused FixedFlow object from record to record. Field reads add a template field
 * offset to that record's offset. All iterator, flow and header objects are created once per
 * interpreter and are reset rather than rebuilt, so they are valid only for the currently
 * associated packet.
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
 * This class is used to translate packets with a fixed flow format into
 * generic data flows.
 */
public class FixedFlowInterpreter extends Interpreter {

    public FixedFlowInterpreter(Node configNode, Configuration config)
    throws ConfigurationException {
        super(configNode);

        NamedNodeMap interpreterAttrs = configNode.getAttributes();
        String packetType = interpreterAttrs.getNamedItem("packet-type").getNodeValue();
        // An unknown packet-type is rejected at construction, so the later methods can rely on
        // packetDescription_ being non-null.
        packetDescription_ = FixedFlowPacketDesc.get(packetType);
        if (packetDescription_ == null)
            throw new ConfigurationException("undefined packet-type: " + packetType);
    }

    public int getNDEVersion() {
        return packetDescription_.getNDEVersion();
    }

    public boolean hasRouterAggType() {
        // The descriptor signals "no router aggregation type" with -1. getRouterAggType turns that
        // value into an UnsupportedOperationException, so callers should test hasRouterAggType
        // first.
        return (packetDescription_.getRouterAggType() != -1);
    }

    public int getRouterAggType() {
        int routerAggType = packetDescription_.getRouterAggType();
        if (routerAggType == -1)
            throw new UnsupportedOperationException();
        return routerAggType;
    }

    public void associate(Packet packet)
    throws NDEFormatException {
        packet_ = packet;
        packetBuffer_ = packet.getBuffer();
        // Four bytes is the least needed to read the count field at offset 2.
        if (packetBuffer_.limit() < 4)
            throw new NDEFormatException("invalid packet: size="+packetBuffer_.limit());
        // The record count read from offset 2 drives hasNext and the header count.
        nflows_ = getIntValue(packetBuffer_, 2, 2);
        // The buffer must hold the fixed header plus count times the fixed record length. For
        // example, a header length of 24, a record length of 48 and 30 records need at least 24 +
        // 30*48 = 1464 bytes. Extra trailing bytes are accepted because only a shortfall is
        // rejected.
        int expectedPacketSize = packetDescription_.getHeaderLength() + nflows_*packetDescription_.getFlowLength();
        if (packetBuffer_.limit() < expectedPacketSize)
            throw new NDEFormatException("invalid packet: size="+packetBuffer_.limit()
                                         +", expecting "+expectedPacketSize);
        // Resets the single flow-set iterator so the new packet's flow set can be handed out
        // again.
        flowSetIterator_.reset();
    }

    public Packet packet() {
        return packet_;
    }

    public FlowSetIterator flowSetIterator() {
        // Each call resets and returns the same iterator object, so two callers share one position
        // and a second call restarts iteration for both.
        flowSetIterator_.reset();
        return flowSetIterator_;
    }

    public PacketHeader packetHeader() {
        return header_;
    }

    /**
     * One instance exists per flow iterator and is repositioned by setFlowOffsetInPacket on each
     * next(). Values must therefore be read before advancing the iterator.
     */
    private class FixedFlow implements DataFlow {

        public FixedFlow(FixedFlowIterator iter) {
            iter_ = iter;
        }

        public long getLongValue(int fieldId, int enterpriseNum)
        throws FieldNotFoundException {
            // The strict form throws FieldNotFoundException when the layout lacks the field.
            return getLongValue(fieldId, enterpriseNum, false, null);
        }

        public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum)
        throws FieldNotFoundException {
            return getAddrValue(fieldId, enterpriseNum, false);
        }

        public String getUTF8StringValue(int fieldId, int enterpriseNum)
        throws FieldNotFoundException {
            // Delegates to the four-argument form, which always throws
            // UnsupportedOperationException, so string fields cannot be read from fixed layouts.
            return getUTF8StringValue(fieldId, enterpriseNum, true, false);
        }

        public long getLongValue(int fieldId, int enterpriseNum, boolean isNullAllowed, ResultHolder result)
        throws FieldNotFoundException {
            long value = -1;
            // Uses the interpreter's shared fieldLookupKey_ to find the field in the flow
            // template. The field's offset is relative to the start of the record.
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field field = packetDescription_.getFlowTemplate().get(fieldLookupKey_);
            if (field == null) {
                // When the field is absent and nulls are allowed, -1 is returned and result.ok, if
                // a holder was given, tells the caller the value is missing. When present, the
                // value is read at record offset plus field offset, using the field's length.
                if (result != null)
                    result.ok = false;
                if (!isNullAllowed)
                    throw new FieldNotFoundException(fieldId, enterpriseNum,
                                                     getNDEVersion(), packetDescription_.getFlowTemplate().getId());
            } else {
                if (result != null)
                    result.ok = true;
                int offset = flowOffsetInPacket_ + field.offset;
                value = Interpreter.getLongValue(packetBuffer_, offset, field.len);
            }
            return value;
        }

        public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum, boolean isNullAllowed)
        throws FieldNotFoundException {
            LiteInetAddress value = null;
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field field = packetDescription_.getFlowTemplate().get(fieldLookupKey_);
            // A missing field gives null when nulls are allowed, and an exception otherwise.
            if (field == null) {
                if (!isNullAllowed)
                    throw new FieldNotFoundException(fieldId, enterpriseNum,
                                                     getNDEVersion(), packetDescription_.getFlowTemplate().getId());
            } else {
                int offset = flowOffsetInPacket_ + field.offset;
                value = FixedFlowInterpreter.this.getAddrValue(packetBuffer_, offset, field.len);
            }
            return value;
        }

        public String getUTF8StringValue(int fieldId, int enterpriseNum, boolean isNullTerminated, boolean isNullAllowed) {
            throw new UnsupportedOperationException();
        }

        public byte[] getByteArrayValue(int fieldId, int enterpriseNum, boolean isNullAllowed)
        throws FieldNotFoundException {
            // Offset and length of 0 mean the whole field.
            return getByteArrayValue(fieldId, enterpriseNum, isNullAllowed, 0, 0);
        }

        public byte[] getByteArrayValue(int fieldId, int enterpriseNum, boolean isNullAllowed,
                                        int offsetInField, int lengthFromOffset)
        throws FieldNotFoundException {
            byte[] value = null;
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field field = packetDescription_.getFlowTemplate().get(fieldLookupKey_);
            if (field == null) {
                if (!isNullAllowed)
                    throw new FieldNotFoundException(fieldId, enterpriseNum,
                                                     getNDEVersion(), packetDescription_.getFlowTemplate().getId());
            } else if (offsetInField >= field.len) {
                if (!isNullAllowed) {
                    logger_.warn("noprop", "getByteArrayValue: invalid offsetInField=" + offsetInField +
                                 " for field length=" + field.len +
                                 ", version=" + getNDEVersion() +
                                 ", field=" + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                    throw new FieldNotFoundException(fieldId, enterpriseNum,
                                                     getNDEVersion(), packetDescription_.getFlowTemplate().getId());
                } else if (logger_.isDebugEnabled()) {
                    logger_.debug("noprop", "getByteArrayValue: invalid offsetInField=" + offsetInField +
                                  " for field length=" + field.len +
                                  ", version=" + getNDEVersion() +
                                  ", field=" + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                }
            } else {
                int length = 0;
                // A positive lengthFromOffset asks for that many bytes. Zero or a negative value
                // means "to the end of the field". For example, with a 16-byte field and
                // offsetInField 4, length 0 gives 12 bytes and length 8 gives 8 bytes. Offset 10
                // with length 8 would end at 18, which is past 16, so it is rejected with a
                // warning and exception, or a debug message and null.
                if (lengthFromOffset > 0) {
                    if (offsetInField+lengthFromOffset > field.len) {
                        if (!isNullAllowed) {
                            logger_.warn("noprop", "getByteArrayValue: invalid lengthFromOffset=" + lengthFromOffset +
                                         " for offsetInField=" + offsetInField +
                                         ", field length=" + field.len +
                                         ", version=" + getNDEVersion() +
                                         ", field=" + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                            throw new FieldNotFoundException(fieldId, enterpriseNum,
                                                             getNDEVersion(), packetDescription_.getFlowTemplate().getId());
                        } else if (logger_.isDebugEnabled()) {
                            logger_.debug("noprop", "getByteArrayValue: invalid lengthFromOffset=" + lengthFromOffset +
                                          " for offsetInField=" + offsetInField +
                                          ", field length=" + field.len +
                                          ", version=" + getNDEVersion() +
                                          ", field=" + FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                        }
                    } else {
                        length = lengthFromOffset;
                    }
                } else {
                    length = field.len - offsetInField;
                }
                // Length stays 0 after the rejected case above, so nothing is read and null is
                // returned.
                if (length > 0) {
                    int offset = flowOffsetInPacket_ + field.offset + offsetInField;
                    value = FixedFlowInterpreter.this.getByteArrayValue(packetBuffer_, offset, length);
                }
            }
            return value;
        }

        public void setFlowOffsetInPacket(int offset) {
            flowOffsetInPacket_ = offset;
        }

        public float getFloatValue(int fieldId, int enterpriseNum, boolean isNullAllowed, ResultHolder result) {
            throw new UnsupportedOperationException();
        }

        /**
         * A flow reports the flow set of the iterator that owns it.
         */
        public FlowSet flowSet() {
            return iter_.flowSet();
        }

        private final FixedFlowIterator iter_;
        private int flowOffsetInPacket_;
    }

    private class FixedFlowIterator implements DataFlowIterator {

        public FixedFlowIterator(FlowSet flowSet) {
            flowSet_ = flowSet;
        }

        public FlowSet flowSet() {
            return flowSet_;
        }

        public boolean hasNext() {
            // Compares against the count read in associate, so iteration covers only the records
            // declared in the packet.
            return (flowIndex_ < nflows_);
        }

        public DataFlow next() {
            // The index is advanced before computing the offset, so record k (counted from 0)
            // starts at header length + k*record length. With a header of 24 and records of 48,
            // the first next() points at 24 and the second at 72.
            if (flowIndex_ >= nflows_)
                throw new IllegalStateException();
            ++flowIndex_;
            flow_.setFlowOffsetInPacket(packetDescription_.getHeaderLength() +
                                        (flowIndex_-1)*packetDescription_.getFlowLength());
            return flow_;
        }

        public boolean flowContainsField(int fieldId, int enterpriseNum) {
            // Only checks that the layout defines the field. No packet bytes are read.
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field field = packetDescription_.getFlowTemplate().get(fieldLookupKey_);
            return (field != null);
        }

        public Template getTemplate() {
            return packetDescription_.getFlowTemplate();
        }

        @Override
        public int getTemplateId() {
            // Fixed layouts carry no template id, so -1 is returned.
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

    private class FixedFlowSet implements FlowSet {

        public FixedFlowSet() {
        }

        public final Packet getPacket() {
            return packet_;
        }

        public InetAddress getDeviceAddress() {
            return packet_.getDeviceAddress();
        }

        public final int getSourceInfo() {
            // Packets without source info report 0 rather than throwing.
            return (packetHeader().hasSourceInfo() ? packetHeader().sourceInfo() : 0);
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

        public DataFlowIterator dataFlowIterator() {
            // Resets and returns the one shared data-flow iterator, so each call restarts the
            // records from the first one.
            flowIterator_.reset();
            return flowIterator_;
        }

        public TemplateFlowIterator templateFlowIterator() {
            // Fixed layouts have no template or option records, so these iterators are
            // unavailable.
            throw new UnsupportedOperationException();
        }

        public OptionTemplateFlowIterator optionTemplateFlowIterator() {
            throw new UnsupportedOperationException();
        }

        public OptionDataFlowIterator optionDataFlowIterator() {
            throw new UnsupportedOperationException();
        }


        private final DataFlowIterator flowIterator_ = new FixedFlowIterator(this);
    }

    private class FixedFlowSetIterator implements FlowSetIterator {

        public FixedFlowSetIterator() {
        }

        public boolean hasNext() {
            // A fixed-format packet has exactly one flow set. hasNext is true only until the first
            // next(), and reset, which associate and flowSetIterator() call, makes it available
            // again.
            return (flowSetIndex_ == 0);
        }

        public FlowSet next() {
            if (flowSetIndex_ != 0)
                throw new IllegalStateException();
            ++flowSetIndex_;
            return flowSet_;
        }

        public void reset() {
            flowSetIndex_ = 0;
        }

        private int flowSetIndex_;
        private final FlowSet flowSet_ = new FixedFlowSet();
    }

    /**
     * Reads header values at fixed byte offsets in the current packet buffer: uptime at 4, seconds
     * at 8, residual nanoseconds at 12, sequence at 16, source info at 20 and sampling info at 22.
     * The has* methods gate the last three on the descriptor's version number.
     */
    private final PacketHeader header_ = new PacketHeader() {
            public boolean hasSysUptimeMillis() {
                return true;
            }
        
            public long sysUptimeMillis() {
                return getLongValue(packetBuffer_, 4, 4);
            }

            public long timestampUTCSecs() {
                return getLongValue(packetBuffer_, 8, 4);
            }

            public boolean hasResidualTimestampNanos() {
                return true;
            }
        
            public int residualTimestampNanos() {
                return getIntValue(packetBuffer_, 12, 4);
            }

            public boolean hasSequence() {
                // Only versions above 1 report a sequence number.
                return (packetDescription_.getNDEVersion() > 1);
            }

            public long sequence() {
                return getLongValue(packetBuffer_, 16, 4);
            }

            public int sequenceRecoveringRange() {
                return sequenceRecoveringRange_;
            }

            public int count() {
                // Returns the record count checked in associate, not a fresh read of the buffer.
                return nflows_;
            }

            public boolean hasSourceInfo() {
                boolean ret = false;
                // Source info is reported only for versions 5 and 8; every other version falls to
                // the default.
                switch (packetDescription_.getNDEVersion()) {
                    case 5:
                    case 8:
                        ret = true;
                        break;
                    default:
                        ret = false;
                        break;
                }
                return ret;
            }

            public int sourceInfo() {
                return getIntValue(packetBuffer_, 20, 2);
            }

            public boolean hasSamplingInfo() {
                // Sampling info is reported only for version 5, so version 8 has source info but
                // no sampling info.
                return (packetDescription_.getNDEVersion() == 5);
            }

            public int samplingInfo() {
                return getIntValue(packetBuffer_, 22, 2);
            }
        };

    private final FixedFlowPacketDesc packetDescription_;
    private Packet packet_;
    private ByteBuffer packetBuffer_;
    private int nflows_;
    private final FixedFlowSetIterator flowSetIterator_ = new FixedFlowSetIterator();
    /**
     * One mutable key shared by all field lookups of this interpreter, which assumes a single
     * thread uses a given interpreter at a time.
     */
    private final FieldInfo.LookupKey fieldLookupKey_ = new FieldInfo.LookupKey();
    private final NFCLogger logger_ = (NFCLogger) NFCLogger.getLogger(getClass());
}
