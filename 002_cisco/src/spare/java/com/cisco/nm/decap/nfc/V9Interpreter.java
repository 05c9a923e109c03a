/*
 * Interprets version 9 export packets held in a ByteBuffer, reading values in place by offset
 * instead of building record objects. associate() first walks the flowset headers to check lengths
 * and count flowsets, then stores the packet and buffer that every inner class reads. Iteration
 * runs through one reused chain of objects: the flowset iterator classifies each flowset from its
 * id and the templates known to TemplateManager, the flowset hands out one of four per-type flow
 * iterators, and each flow offers field lookups or field iterators that compute packet offsets
 * from the iterators' current positions. All of these objects are created once and reset on each
 * use, so a returned flowset, flow, field or iterator describes only the current position until
 * the next advance.
 */
package com.cisco.nm.decap.nfc;

import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.logging.NFCLogger;
import com.cisco.nm.decap.nfc.util.LiteInetAddress;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Concrete interpreter for the version 9 layout; one instance is rebound to each packet through
 * associate(), and its inner classes share the outer fields packet_, packetBuffer_, flowSetCount_,
 * flowSetIterator_ and fieldLookupKey_.
 */
public class V9Interpreter extends Interpreter
{
    /**
     * Builds the scope-type table from the configuration node: entry i of both arrays holds the
     * field id and enterprise number that wire scope type i+1 is reported as, so the order of
     * elementNames fixes the mapping. A mapped-to-field value that FieldInfoMap does not know
     * aborts construction with ConfigurationException.
     */
    public V9Interpreter(Node top, Configuration config) throws ConfigurationException
    {
        super(top);

        // Only the first option-data-scope-mapping element under the top node is consulted, and
        // below it only the first element of each name.
        Element scopeMappingInfoTop =
            (Element) ((Element) top).getElementsByTagName("option-data-scope-mapping").item(0);
        String[] elementNames =
                    {
                        "system",
                        "interface",
                        "linecard",
                        "cache",
                        "template",
                        "application",
                        "sampler"
                    };
        // Both arrays are sized to the seven names, which limits the scope types accepted by the
        // scope field iterator to 1 through 7.
        v9ScopeIdToFieldId_ = new int[elementNames.length];
        v9ScopeIdToEnterpriseNum_ = new int[elementNames.length];
        for(int i = 0; i < elementNames.length; i++)
        {
            Element mappingInfo =
                (Element) scopeMappingInfoTop.getElementsByTagName(elementNames[i]).item(0);
            String fieldId =
                mappingInfo.getAttributes().getNamedItem("mapped-to-field").getNodeValue();
            FieldInfo fieldInfo = FieldInfoMap.instance().get(fieldId);
            if(fieldInfo == null)
                throw new ConfigurationException("unknown field id in option-data-scope-mapping: "+fieldId);
            // Example: the second name, interface, fills index 1, so an option template scope
            // specifier of type 2 is later reported with this field's id and enterprise number.
            v9ScopeIdToFieldId_[i] = fieldInfo.getId();
            v9ScopeIdToEnterpriseNum_[i] = fieldInfo.getEnterpriseNum();
        }
    }

    /**
     * Constant version number that is also passed into every FieldNotFoundException raised by the
     * inner classes.
     */
    public int getNDEVersion() { return 9; }
    /**
     * This layout carries no router aggregation type, so callers must check hasRouterAggType()
     * first; getRouterAggType() throws on every call.
     */
    public boolean hasRouterAggType() { return false; }
    public int getRouterAggType() { throw new UnsupportedOperationException(); }
    /**
     * Returns null until the first successful associate().
     */
    public Packet packet() { return packet_; }
    /**
     * Validation runs before any field is assigned, so a malformed packet raises
     * NDEFormatException and leaves the previously associated packet, buffer and flowset count as
     * they were. flowSetIterator() must be called afterwards to iterate the new packet, because
     * the iterator's position is cleared only by its reset().
     */
    protected void associate(Packet packet) throws NDEFormatException {
        flowSetCount_ = validatePacketAndCountFlowSets(packet);
        packet_ = packet;
        packetBuffer_ = packet.getBuffer();
    }

    /**
     * Counts flowsets by hopping from one flowset header to the next using each header's 2-byte
     * size, starting right after the 20-byte packet header. Example: a 60-byte buffer with
     * flowsets of 24 and 16 bytes moves the offset 20, 44, 60 and returns 2; had the second
     * declared 20 bytes the offset would reach 64, the loop would stop and the final check would
     * throw. A buffer of exactly 20 bytes yields 0 flowsets.
     */
    private int validatePacketAndCountFlowSets(Packet packet) throws NDEFormatException
    {
        ByteBuffer buf = packet.getBuffer();
        // The buffer limit, not its capacity, is taken as the packet length here and in the loop
        // below.
        if(buf.limit() < V9_HEADER_LENGTH)
            throw new NDEFormatException("invalid length="+buf.limit());
        if(isDebugEnabled_)
            logger_.debug("v9interpreter.validatepacket",
                          new Object[]{packet.getDeviceAddress().getHostAddress(), ""+buf.limit(),
                                       "(flowset count not implemented in IOS)"});
        int numFlowSets = 0;
        int offset = V9_HEADER_LENGTH;
        // walk the flowset headers to count the flowsets and check their sizes
        while(offset < buf.limit())
        {
            // The full 4-byte flowset header must be present before its size is read, so 1 to 3
            // trailing bytes after the last flowset fail here.
            if(buf.limit() < offset + FLOWSET_HEADER_LENGTH)
                throw new NDEFormatException("invalid length="+buf.limit());
            int flowSetSize = getIntValue(buf, offset + SIZE_OFFSET_IN_FLOWSET_HEADER, 2);
            // A declared size below 4 would not cover its own header, and a size of 0 would keep
            // the offset from advancing so the loop would never end.
            if(flowSetSize < FLOWSET_HEADER_LENGTH)
                throw new NDEFormatException("invalid flowset size "+flowSetSize+" at packet offset "+
                                             (offset + SIZE_OFFSET_IN_FLOWSET_HEADER)+
                                             ", flowset number "+numFlowSets);
            if(isDebugEnabled_)
                logger_.debug("v9interpreter.validatepacket.flowset",
                              new Object[]{""+offset, ""+numFlowSets,
                                           ""+getIntValue(buf, offset + ID_OFFSET_IN_FLOWSET_HEADER, 2)});
            offset += flowSetSize;
            numFlowSets++;
        }
        // After the loop the offset is at least the limit; equality means the declared sizes tile
        // the packet exactly, anything larger means the last flowset claims bytes past the end.
        if(offset != buf.limit())
            throw new NDEFormatException("invalid length="+buf.limit()+", offset="+offset);
        return numFlowSets;
    }

    /**
     * Returns the one shared iterator after rewinding it, so calling this again restarts iteration
     * and changes what any flowset, flow or field obtained earlier refers to.
     */
    public FlowSetIterator flowSetIterator()
    {
        flowSetIterator_.reset();
        return flowSetIterator_;
    }

    /**
     * The header object reads directly from packetBuffer_, so its values follow whichever packet
     * is currently associated.
     */
    public PacketHeader packetHeader() { return header_; }

    /**
     * Field view used by both option data field iterators; it keeps only the base offset of its
     * field block and the current template field, and each getter adds the template field's offset
     * to that base and reads from packetBuffer_. Example: base 100 and a template field at offset
     * 6 with length 4 reads bytes 106 to 109.
     */
    private class V9OptionDataField implements Field
    {
        public V9OptionDataField(V9OptionDataFieldIterator fieldIter) { fieldIter_ = fieldIter; }
        public void setFieldsOffsetInPacket(int offset) { flowFieldsOffsetInPacket_ = offset; }
        /**
         * A zero-length template field reports no value.
         */
        public boolean hasValue() { return getLength() > 0; }
        public int getType() { return templateField_.id; }
        public int getLength() { return templateField_.len; }
        public boolean hasEnterpriseNum() { return false; }
        public int getEnterpriseNum() { return templateField_.enterpriseNum; }
        public long getLongValue()
        {
            int offset = flowFieldsOffsetInPacket_ + templateField_.offset;
            long value = Interpreter.getLongValue(packetBuffer_, offset, getLength());
            return value;
        }
        public LiteInetAddress getAddrValue()
        {
            int offset = flowFieldsOffsetInPacket_ + templateField_.offset;
            LiteInetAddress value = V9Interpreter.this.getAddrValue(packetBuffer_, offset, getLength());
            return value;
        }
        public String getUTF8StringValue()
        {
            int offset = flowFieldsOffsetInPacket_ + templateField_.offset;
            String value = V9Interpreter.this.getUTF8StringValue(packetBuffer_, offset, getLength(), true);
            return value;
        }
        public byte[] getByteArrayValue()
        {
            int offset = flowFieldsOffsetInPacket_ + templateField_.offset;
            byte[] value = V9Interpreter.this.getByteArrayValue(packetBuffer_, offset, getLength());
            return value;
        }

        /**
         * A length other than 4 is only logged; the read still goes ahead with the template's
         * length.
         */
        public float getFloatValue()
        {
            if (templateField_.len != 4)
            {
                logger_.warn("debug",
                             "field length must be 4 for float type, found length=" + templateField_.len);
            }
            int offset = flowFieldsOffsetInPacket_ + templateField_.offset;
            float value = V9Interpreter.this.getFloatValue(packetBuffer_, offset, templateField_.len);
            return value;
        }

        /**
         * Called by the owning iterator's next() to retarget this single instance at another
         * template field.
         */
        public final void setTemplateField(Template.Field templateField) { templateField_ = templateField; }
        private final V9OptionDataFieldIterator fieldIter_;
        private Template.Field templateField_;
        private int flowFieldsOffsetInPacket_;
    }

    /**
     * Iterates the fields of either the scope part or the data part of the current option data
     * record, returning the same V9OptionDataField each time with a new template field, so a
     * caller must be done with one field before calling next() again.
     */
    private class V9OptionDataFieldIterator implements FieldIterator
    {
        public V9OptionDataFieldIterator(V9OptionDataFlow flow) { flow_ = flow; }
        /**
         * Starts one before the first element so next() can pre-increment; hasNext() therefore
         * compares index plus one with the field count.
         */
        public void reset() { optionDataFieldIndex_ = -1; }        
        /**
         * Must be called before hasNext() or next(), since both read this array's length;
         * V9OptionDataFlow.reset() supplies it for every record.
         */
        public void setTemplateFields(Template.Field[] templateFields)
        {
            templateFields_ = templateFields;
        }
        public void setFieldsOffsetInPacket(int offset) { field_.setFieldsOffsetInPacket(offset); }
        public boolean hasNext() { return optionDataFieldIndex_ + 1 < templateFields_.length; }
        public Field next()
        {
            optionDataFieldIndex_++;
            if (optionDataFieldIndex_ >= templateFields_.length)
                throw new IllegalStateException();
            field_.setTemplateField(templateFields_[optionDataFieldIndex_]);
            return field_;
        }
        public final V9OptionDataFlow flow() { return flow_; }
        private final V9OptionDataFlow flow_;
        private Template.Field[] templateFields_;
        private int optionDataFieldIndex_;
        private final V9OptionDataField field_ = new V9OptionDataField(this);
    }

    /**
     * One option data record: its scope fields come first and its data fields follow at an offset
     * equal to the scope template's data size. Named lookups search only the data template, so
     * scope values are reachable only through scopeIterator().
     */
    private class V9OptionDataFlow implements OptionDataFlow
    {
        public V9OptionDataFlow(V9OptionDataFlowIterator flowIter) { flowIter_ = flowIter; }
        public FlowSet flowSet() { return flowIter_.flowSet(); }
        /**
         * Recomputes the layout from the current option template and the flow iterator's current
         * position, so it has to run after every move of that position; V9OptionDataFlowIterator
         * calls it from its reset() and from next() after advancing. Example: a record at packet
         * offset 120 whose scope part is 4 bytes gets scope fields based at 120 and data fields
         * based at 124.
         */
        public void reset()
        {
            dataFieldsOffsetInFlow_ = flowSetIterator_.currentOptionTemplate().scopeTemplate().dataSize();
            scopeIterator_.setTemplateFields(flowSetIterator_.currentOptionTemplate().scopeTemplate().getFields());
            scopeIterator_.setFieldsOffsetInPacket(offsetInPacket());
            dataIterator_.setTemplateFields(flowSetIterator_.currentOptionTemplate().dataTemplate().getFields());
            dataIterator_.setFieldsOffsetInPacket(offsetInPacket() + dataFieldsOffsetInFlow_);
        }
        /**
         * The short overloads pass isNullAllowed as false, so a field absent from the data
         * template throws FieldNotFoundException; the string form also treats the value as
         * null-terminated.
         */
        public long getLongValue(int fieldId, int enterpriseNum) throws FieldNotFoundException
        {
            return getLongValue(fieldId, enterpriseNum, false, null);
        }
        public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum) throws FieldNotFoundException
        {
            return getAddrValue(fieldId, enterpriseNum, false);
        }
        public String getUTF8StringValue(int fieldId, int enterpriseNum) throws FieldNotFoundException
        {
            return getUTF8StringValue(fieldId, enterpriseNum, true, false);
        }
        /**
         * Looks the field up in the data template by id and enterprise number and reads
         * templateField.len bytes at the record's data base plus the field's offset. An absent
         * field returns -1 when nulls are allowed, so a caller that can meet a stored -1 passes a
         * ResultHolder and checks ok, which is set in both branches.
         */
        public long getLongValue(final int fieldId, final int enterpriseNum,
                                 final boolean isNullAllowed, final ResultHolder result) throws FieldNotFoundException
        {
            long value = -1L;
            Template dataTemplate = flowSetIterator_.currentOptionTemplate().dataTemplate();
            // fieldLookupKey_ is one outer object shared by every lookup in this interpreter; each
            // lookup initializes it right before the get, so two lookups on the same interpreter
            // must not interleave.
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = dataTemplate.get(fieldLookupKey_);
            if(templateField == null)
            {
                if(result != null)
                    result.ok = false;
                if(!isNullAllowed)
                    throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                                                     dataTemplate.getId());
            }
            else
            {
                if(result != null)
                    result.ok = true;
                int offset = startOfDataFieldsInPacket() + templateField.offset;
                value = Interpreter.getLongValue(packetBuffer_, offset, templateField.len);
            }
            return value;
        }

        /**
         * Same lookup as getLongValue, but an absent field with nulls allowed returns null, which
         * already signals absence without a ResultHolder.
         */
        public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum, boolean isNullAllowed)
            throws FieldNotFoundException
        {
            LiteInetAddress value = null;
            Template dataTemplate = flowSetIterator_.currentOptionTemplate().dataTemplate();
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = dataTemplate.get(fieldLookupKey_);
            if(templateField == null)
            {
                if(!isNullAllowed)
                    throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                                                     dataTemplate.getId());
            }
            else
            {
                int offset = startOfDataFieldsInPacket() + templateField.offset;
                value = V9Interpreter.this.getAddrValue(packetBuffer_, offset, templateField.len);
            }
            return value;
        }
        public String getUTF8StringValue(int fieldId, int enterpriseNum,
                                         boolean isNullTerminated, boolean isNullAllowed)
            throws FieldNotFoundException
        {
            String value = null;
            Template dataTemplate = flowSetIterator_.currentOptionTemplate().dataTemplate();
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = dataTemplate.get(fieldLookupKey_);
            if(templateField == null)
            {
                if(!isNullAllowed)
                    throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                                                     dataTemplate.getId());
            }
            else
            {
                int offset = startOfDataFieldsInPacket() + templateField.offset;
                value = V9Interpreter.this.getUTF8StringValue(packetBuffer_, offset, templateField.len, isNullTerminated);
            }
            return value;
        }
        public byte[] getByteArrayValue(int fieldId, int enterpriseNum, boolean isNullAllowed)
            throws FieldNotFoundException
        {
            return getByteArrayValue(fieldId, enterpriseNum, isNullAllowed, 0, 0);
        }
        /**
         * Returns a slice of the field starting offsetInField bytes into it and lengthFromOffset
         * bytes long, or running to the field's end when lengthFromOffset is 0 or less. Example:
         * for a 16-byte field, arguments 4 and 0 give bytes 4 to 15, 4 and 8 give bytes 4 to 11,
         * and 4 and 14 overrun the field and either throw or return null depending on
         * isNullAllowed.
         */
        public byte[] getByteArrayValue(int fieldId, int enterpriseNum,
                                        boolean isNullAllowed, int offsetInField, int lengthFromOffset)
            throws FieldNotFoundException
        {
            byte[] value = null;
            Template dataTemplate = flowSetIterator_.currentOptionTemplate().dataTemplate();
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = dataTemplate.get(fieldLookupKey_);
            if(templateField == null)
            {
                if(!isNullAllowed)
                    throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                                                     dataTemplate.getId());
            }
            else if(offsetInField >= templateField.len)
            {
                // A start offset at or past the field's end is logged at warn and thrown when
                // nulls are not allowed; otherwise it is logged only when debug is on and null is
                // returned.
                if(!isNullAllowed)
                {
                    logger_.warn("noprop",
                                 "getByteArrayValue: invalid offsetInField="+offsetInField+
                                 " for field length="+
                                 templateField.len+", template="+dataTemplate.getId()+", field="+
                                 FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                    throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                                                     dataTemplate.getId());
                }
                else if(logger_.isDebugEnabled())
                {
                    logger_.debug("noprop",
                                  "getByteArrayValue: invalid offsetInField="+offsetInField+
                                  " for field length="+
                                  templateField.len+", template="+dataTemplate.getId()+", field="+
                                  FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                }
            }
            else
            {
                // length stays 0 when the requested range overruns the field and nulls are
                // allowed, so the read below is skipped and null comes back.
                int length = 0;
                if(lengthFromOffset > 0)
                {
                    if(offsetInField + lengthFromOffset > templateField.len)
                    {
                        if(!isNullAllowed)
                        {
                            logger_.warn("noprop",
                                         "getByteArrayValue: invalid lengthFromOffset="+lengthFromOffset+
                                         " for offsetInField="+offsetInField+", field length="+
                                         templateField.len+", template="+dataTemplate.getId()+", field="+
                                         FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                            throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                                                             dataTemplate.getId());
                        }
                        else if(logger_.isDebugEnabled())
                        {
                            logger_.debug("noprop",
                                          "getByteArrayValue: invalid lengthFromOffset="+lengthFromOffset+
                                          " for offsetInField="+offsetInField+", field length="+
                                          templateField.len+", template="+dataTemplate.getId()+", field="+
                                          FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                        }
                    }
                    else
                        length = lengthFromOffset;
                }
                else
                    length = templateField.len - offsetInField;
                if(length > 0)
                {
                    int offset = startOfDataFieldsInPacket() + templateField.offset + offsetInField;
                    value = V9Interpreter.this.getByteArrayValue(packetBuffer_, offset, length);
                }
            }
            return value;
        }
        /**
         * Reads the field as a float; an absent field yields -1 when allowed. A length other than
         * 4 is logged as a warning but the read still proceeds with the template's length and ok
         * is set to true, whereas V9DataFlow.getFloatValue throws in that case.
         */
        public float getFloatValue(final int fieldId, final int enterpriseNum,
                                   final boolean isNullAllowed, final ResultHolder result)
            throws FieldNotFoundException
        {
            float value =-1;
            Template dataTemplate = flowSetIterator_.currentOptionTemplate().dataTemplate();
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = dataTemplate.get(fieldLookupKey_);
            if(templateField == null)
            {
                if(result != null)
                    result.ok = false;
                if(!isNullAllowed)
                    throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                                                     dataTemplate.getId());
            }
            else
            {
                if (templateField.len != 4)
                {
                    logger_.warn("debug",
                                 "field length must be 4 for float type, found length=" + templateField.len);
                }
                if(result != null)
                    result.ok = true;
                int offset = startOfDataFieldsInPacket() + templateField.offset;
                value = V9Interpreter.this.getFloatValue(packetBuffer_, offset, templateField.len);
            }
            return value;
        }
        
        /**
         * Each call rewinds the iterator it returns, so only one pass over each field list can be
         * active at a time.
         */
        public FieldIterator scopeIterator()
        {
            scopeIterator_.reset();
            return scopeIterator_;
        }
        public FieldIterator dataIterator()
        {
            dataIterator_.reset();
            return dataIterator_;
        }
        /**
         * The record start comes from the flow iterator, so this flow always describes whichever
         * record that iterator last moved to.
         */
        public final int offsetInPacket() { return flowIter_.currentFlowOffsetInPacket(); }
        private final int startOfDataFieldsInPacket()
        {
            return offsetInPacket() + dataFieldsOffsetInFlow_;
        }
        /**
         * Separate iterators let scope and data fields be walked at the same time; each owns its
         * own field object.
         */
        private final V9OptionDataFieldIterator scopeIterator_ = new V9OptionDataFieldIterator(this);
        private final V9OptionDataFieldIterator dataIterator_ = new V9OptionDataFieldIterator(this);
        private final V9OptionDataFlowIterator flowIter_;
        private int dataFieldsOffsetInFlow_;
    }

    /**
     * Steps through fixed-size option data records of the current flowset, each the size of the
     * option template's dataSize(); hasNext() checks the remaining bytes and next() advances and
     * then re-lays out the shared flow.
     */
    private class V9OptionDataFlowIterator extends V9FlowIterator implements OptionDataFlowIterator
    {
        public V9OptionDataFlowIterator(V9FlowSet flowSet) { super(flowSet); }
        /**
         * Rewinds to just past the flowset header and lays out the flow for that position;
         * V9FlowSet calls this each time it hands the iterator out.
         */
        public void reset() { super.reset(); flow_.reset(); }
        public boolean hasNext() throws NDEFormatException
        {
            boolean hasNext = false;
            // Avoid an NPE when no option template is known for this flowset
            if(flowSetIterator_.currentOptionTemplate() != null)
            {
                // The next record would begin where the last one ended. Fewer than 4 but not
                // negative bytes left counts as end-of-flowset padding; 4 or more, or a negative
                // count, must hold a whole record or the packet is rejected. Example: a 50-byte
                // flowset with 15-byte records yields records at 4, 19 and 34, after which 1 byte
                // remains and iteration ends; with 20-byte records at 4 and 24, 6 bytes remain,
                // which is less than 20, so it throws.
                int nextOffsetInFlowSet = currentOffsetInFlowSet_ + lastFlowSize_;
                int bytesLeftInFlowSet = flowSet_.size() - nextOffsetInFlowSet;
                if(bytesLeftInFlowSet >= 4 || bytesLeftInFlowSet < 0) // 4==min header size
                // Note: if the position is exactly == size of flowset, then it can be 0<=bytesleft<4
                {
                    if(bytesLeftInFlowSet < flowSetIterator_.currentOptionTemplate().dataSize())
                        throw new NDEFormatException("packet format error: option flowset size - template size mismatch"+
                                                     ", bytesleft="+bytesLeftInFlowSet+
                                                     ", template datasize="+flowSetIterator_.currentOptionTemplate().dataSize());
                    hasNext = true;
                }
                else if(bytesLeftInFlowSet != 0 && isDebugEnabled_) // padding at the end
                    logger_.debug("v9interpreter.optdataflowiter.hasnext.pad", ""+bytesLeftInFlowSet);
            }
            return hasNext;
        }
        /**
         * Advances by the previous record's size before storing the new size, so the first call
         * after reset lands on offset 4. flow_.reset() must follow the move because the flow
         * caches its data-field base relative to the new position.
         */
        public OptionDataFlow next()
        {
            currentOffsetInFlowSet_ += lastFlowSize_;
            lastFlowSize_ = flowSetIterator_.currentOptionTemplate().dataSize();
            if(currentOffsetInFlowSet_+lastFlowSize_ > flowSet_.size())
                throw new IllegalStateException("no more data in flowset");
            flow_.reset();
            return flow_;
        }
        /**
         * These two checks search the data template and the scope template, respectively, of the
         * option template bound to the current flowset.
         */
        public boolean flowContainsDataField(int fieldId, int enterpriseNum)
        {
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            return flowSetIterator_.currentOptionTemplate().dataTemplate().get(fieldLookupKey_) != null;
        }
        public boolean flowContainsScopeField(int fieldId, int enterpriseNum)
        {
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            return flowSetIterator_.currentOptionTemplate().scopeTemplate().get(fieldLookupKey_) != null;
        }
        public OptionTemplate getOptionTemplate() { return flowSetIterator_.currentOptionTemplate(); }
        /**
         * The flowset id serves as the template id here, since it was the key used to look the
         * option template up.
         */
        public int getOptionTemplateId() { return flowSetIterator_.currentFlowSetId(); }
        private final V9OptionDataFlow flow_ = new V9OptionDataFlow(this);
    }

    /**
     * Decodes the field specifiers of one template record, each 4 bytes of 2-byte type then 2-byte
     * length after the record's 4-byte header, and gives each field an offset equal to the summed
     * lengths of the fields before it. Example: lengths 4, 4 and 2 give offsets 0, 4 and 8. The
     * same TemplateField object is returned on every call.
     */
    private class V9TemplateFieldIterator implements TemplateFieldIterator
    {
        public V9TemplateFieldIterator(V9TemplateFlow flow) { flow_ = flow; }
        public void reset()
        {
            templateFlowFieldIndex_ = 0;
            templateFlowFieldOffset_ = 0;
        }
        public boolean hasNext() { return templateFlowFieldIndex_ < flow_.fieldCount(); }
        public TemplateField next()
        {
            if(templateFlowFieldIndex_ >= flow_.fieldCount())
                throw new IllegalStateException();
            field_.type = getIntValue(packetBuffer_, flow_.offsetInPacket()+4+
                                      4*templateFlowFieldIndex_, 2);
            field_.length = getIntValue(packetBuffer_, flow_.offsetInPacket()+4+
                                        4*templateFlowFieldIndex_+2, 2);
            field_.offset = templateFlowFieldOffset_;
            templateFlowFieldIndex_++;
            templateFlowFieldOffset_ += field_.length;
            return field_;
        }
        private final V9TemplateFlow flow_;
        private int templateFlowFieldOffset_;
        private int templateFlowFieldIndex_;
        private final Interpreter.TemplateField field_ = new Interpreter.TemplateField();
    }

    /**
     * Template record view whose id, packet position and field count all come from the flow
     * iterator's state as set by its last hasNext() and next().
     */
    private class V9TemplateFlow implements TemplateFlow
    {
        public V9TemplateFlow(V9TemplateFlowIterator flowIter) { flowIter_ = flowIter; }
        public FlowSet flowSet() { return flowIter_.flowSet(); }
        public TemplateFieldIterator iterator() { iter_.reset(); return iter_; }
        public int id() { return flowIter_.currentFlowTemplateID(); }
        public boolean isTemplateWithdrawMessage() { return false; }
        public final int offsetInPacket() { return flowIter_.currentFlowOffsetInPacket(); }
        public final int fieldCount() { return flowIter_.currentFlowFieldCount(); }
        private final V9TemplateFlowIterator flowIter_;        
        private final V9TemplateFieldIterator iter_ = new V9TemplateFieldIterator(this);
    }

    /**
     * Walks template records in a template flowset. Each record is a 2-byte template id, a 2-byte
     * field count, then 4 bytes per field, so its size is 4 plus 4 times the count; a count of 3
     * makes a 16-byte record.
     */
    private class V9TemplateFlowIterator extends V9FlowIterator
        implements TemplateFlowIterator
    {
        public V9TemplateFlowIterator(V9FlowSet flowSet) { super(flowSet); }
        /**
         * Unlike the data iterators, this reads the next record's header and stores its id and
         * field count, which next() and the flow depend on, so hasNext() must be called before
         * each next(). Leftover bytes from 1 to 3 are rejected here rather than treated as
         * padding.
         */
        public boolean hasNext() throws NDEFormatException
        {
            boolean hasNext = false;
            int nextOffsetInFlowSet = currentOffsetInFlowSet_ + lastFlowSize_;
            int bytesLeftInFlowSet = flowSet_.size() - nextOffsetInFlowSet;
            if(bytesLeftInFlowSet > 0)
            {
                if(bytesLeftInFlowSet < 4)
                    throw new NDEFormatException("unexpected data left in template flowset");
                currentFlowTemplateId_ = getIntValue(packetBuffer_, flowSet_.offsetInPacket() +
                                                     nextOffsetInFlowSet, 2);
                currentFlowFieldCount_ = getIntValue(packetBuffer_, flowSet_.offsetInPacket() +
                                                     nextOffsetInFlowSet + 2, 2);
                if(isDebugEnabled_)
                    logger_.debug("v9interpreter.templateflowiter.hasnext",
                                  new Object[]{""+currentFlowTemplateId_, ""+currentFlowFieldCount_});
                int templateFlowSize = 4+4*currentFlowFieldCount_;
                if(bytesLeftInFlowSet < templateFlowSize)
                    throw new NDEFormatException("not enough data left in template flowset");
                hasNext = true;
            }
            return hasNext;
        }
        public TemplateFlow next()
        {
            currentOffsetInFlowSet_ += lastFlowSize_;
            // Uses the field count that hasNext() read; calling next() without it would reuse the
            // previous record's count.
            lastFlowSize_ = 4+4*currentFlowFieldCount_;
            if(currentOffsetInFlowSet_+lastFlowSize_ > flowSet_.size())
                throw new IllegalStateException("no more data in flowset");
            return flow_;
        }
        public int currentFlowTemplateID() { return currentFlowTemplateId_; }
        public int currentFlowFieldCount() { return currentFlowFieldCount_; }
        private final V9TemplateFlow flow_ = new V9TemplateFlow(this);
        private int currentFlowFieldCount_;
        private int currentFlowTemplateId_;
    }

    /**
     * One data record of the current data flowset. It keeps no offsets of its own: every lookup
     * adds the template field's offset to the flow iterator's current record position, so it
     * always reads the record the iterator last moved to.
     */
    private class V9DataFlow implements DataFlow
    {
        public V9DataFlow(V9DataFlowIterator flowIter) { flowIter_ = flowIter; }
        public FlowSet flowSet() { return flowIter_.flowSet(); }
        public long getLongValue(int fieldId, int enterpriseNum) throws FieldNotFoundException
        {
            return getLongValue(fieldId, enterpriseNum, false, null);
        }
        public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum) throws FieldNotFoundException
        {
            return getAddrValue(fieldId, enterpriseNum, false);
        }
        public String getUTF8StringValue(int fieldId, int enterpriseNum) throws FieldNotFoundException
        {
            return getUTF8StringValue(fieldId, enterpriseNum, true, false);
        }
        /**
         * Returns -1 for an absent field when nulls are allowed; ResultHolder.ok tells that case
         * apart from a stored -1.
         */
        public long getLongValue(final int fieldId, final int enterpriseNum,
                                 final boolean isNullAllowed, final ResultHolder result) throws FieldNotFoundException
        {
            long value = -1L;
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = flowSetIterator_.currentDataTemplate().get(fieldLookupKey_);
            if(templateField == null)
            {
                if(result != null)
                    result.ok = false;
                if(!isNullAllowed)
                    throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                                                     flowSetIterator_.currentDataTemplate().getId());
            }
            else
            {
                if(result != null)
                    result.ok = true;
                int offset = flowIter_.currentFlowOffsetInPacket() + templateField.offset;
                value = Interpreter.getLongValue(packetBuffer_, offset, templateField.len);
            }
            return value;
        }
        public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum, boolean isNullAllowed)
            throws FieldNotFoundException
        {
            LiteInetAddress value = null;
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = flowSetIterator_.currentDataTemplate().get(fieldLookupKey_);
            if(templateField == null)
            {
                if(!isNullAllowed)
                    throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                                                     flowSetIterator_.currentDataTemplate().getId());
            }
            else
            {
                int offset = flowIter_.currentFlowOffsetInPacket() + templateField.offset;
                value = V9Interpreter.this.getAddrValue(packetBuffer_, offset, templateField.len);
            }
            return value;
        }
        public String getUTF8StringValue(int fieldId, int enterpriseNum,
                                         boolean isNullTerminated, boolean isNullAllowed)
            throws FieldNotFoundException
        {
            String value = null;
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = flowSetIterator_.currentDataTemplate().get(fieldLookupKey_);
            if(templateField == null)
            {
                if(!isNullAllowed)
                    throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                                                     flowSetIterator_.currentDataTemplate().getId());
            }
            else
            {
                int offset = flowIter_.currentFlowOffsetInPacket() + templateField.offset;
                value = V9Interpreter.this.getUTF8StringValue(packetBuffer_, offset, templateField.len, isNullTerminated);
            }
            return value;
        }
        public byte[] getByteArrayValue(int fieldId, int enterpriseNum, boolean isNullAllowed)
            throws FieldNotFoundException
        {
            return getByteArrayValue(fieldId, enterpriseNum, isNullAllowed, 0, 0);
        }
        /**
         * Same slicing rules as the option data version, measured from this record's start instead
         * of a data-part base.
         */
        public byte[] getByteArrayValue(int fieldId, int enterpriseNum,
                                        boolean isNullAllowed, int offsetInField, int lengthFromOffset)
            throws FieldNotFoundException
        {
            byte[] value= null;
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = flowSetIterator_.currentDataTemplate().get(fieldLookupKey_);
            if(templateField == null)
            {
                if(!isNullAllowed)
                    throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                                                     flowSetIterator_.currentDataTemplate().getId());
            }
            else if(offsetInField >= templateField.len)
            {
                if(!isNullAllowed)
                {
                    logger_.warn("noprop",
                                 "getByteArrayValue: invalid offsetInField="+offsetInField+
                                 " for field length="+
                                 templateField.len+", template="+flowSetIterator_.currentDataTemplate().getId()+", field="+
                                 FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                    throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                                                     flowSetIterator_.currentDataTemplate().getId());
                }
                else if(logger_.isDebugEnabled())
                {
                    logger_.debug("noprop",
                                  "getByteArrayValue: invalid offsetInField="+offsetInField+
                                  " for field length="+
                                  templateField.len+", template="+flowSetIterator_.currentDataTemplate().getId()+", field="+
                                  FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                }
            }
            else
            {
                int length = 0;
                if(lengthFromOffset> 0)
                {
                    if(offsetInField + lengthFromOffset > templateField.len)
                    {
                        if(!isNullAllowed)
                        {
                            logger_.warn("noprop",
                                         "getByteArrayValue: invalid lengthFromOffset="+lengthFromOffset+
                                         " for offsetInField="+offsetInField+", field length="+
                                         templateField.len+", template="+flowSetIterator_.currentDataTemplate().getId()+", field="+
                                         FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                            throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                                                             flowSetIterator_.currentDataTemplate().getId());
                        }
                        else if(logger_.isDebugEnabled())
                        {
                            logger_.debug("noprop",
                                          "getByteArrayValue: invalid lengthFromOffset="+lengthFromOffset+
                                          " for offsetInField="+offsetInField+", field length="+
                                          templateField.len+", template="+flowSetIterator_.currentDataTemplate().getId()+", field="+
                                          FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                        }
                    }
                    else
                        length = lengthFromOffset;
                }
                else
                    length = templateField.len - offsetInField;
                if(length > 0)
                {
                    int offset = flowIter_.currentFlowOffsetInPacket() + templateField.offset + offsetInField;
                    value = V9Interpreter.this.getByteArrayValue(packetBuffer_, offset, length);
                }
            }
            return value;
        }
        /**
         * An absent field returns 0 when allowed; a field whose length is not 4 is logged and then
         * throws FieldNotFoundException even when isNullAllowed is true, with ok set to false
         * first.
         */
        public float getFloatValue(final int fieldId, final int enterpriseNum,
                                   final boolean isNullAllowed, final ResultHolder result)
            throws FieldNotFoundException
        {
            float value = 0;
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            Template.Field templateField = flowSetIterator_.currentDataTemplate().get(fieldLookupKey_);
            if(templateField == null)
            {
                if(result != null)
                    result.ok = false;
                if(!isNullAllowed)
                    throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                                                     flowSetIterator_.currentDataTemplate().getId());
            }
            else
            {
                if(templateField.len != 4) // float
                {
                    if(result != null)
                        result.ok = false;
                    logger_.warn("debug", "field length must be 4 for float type, found length="+templateField.len);
                    throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                                                     flowSetIterator_.currentDataTemplate().getId());
                }
                else
                {
                    if(result != null)
                        result.ok = true;
                }
                int offset = flowIter_.currentFlowOffsetInPacket() + templateField.offset;
                value = V9Interpreter.this.getFloatValue(packetBuffer_, offset, templateField.len);
            }
            return value;
        }
        private final V9DataFlowIterator flowIter_;
    }

    /**
     * Steps through fixed-size data records sized by the data template's dataSize(); hasNext()
     * applies the same padding and size rules as the option data iterator, and next() only moves
     * the position because V9DataFlow reads positions on each lookup.
     */
    private class V9DataFlowIterator extends V9FlowIterator implements DataFlowIterator
    {
        public V9DataFlowIterator(V9FlowSet flowSet) { super(flowSet); }
        public boolean hasNext() throws NDEFormatException
        {
            boolean hasNext = false;
            if(flowSetIterator_.currentDataTemplate() != null)
            {
                int nextOffsetInFlowSet = currentOffsetInFlowSet_ + lastFlowSize_;
                int bytesLeftInFlowSet = flowSet_.size() - nextOffsetInFlowSet;
                if(bytesLeftInFlowSet >= 4 || bytesLeftInFlowSet < 0) // 4==min header size
                // Note: if the position is exactly == size of flowset, then it can be 0<=bytesleft<4 == padding
                {
                    if(bytesLeftInFlowSet < flowSetIterator_.currentDataTemplate().dataSize())
                        throw new NDEFormatException("packet format error: flowset size - template size mismatch"+
                                                     ", bytesleft="+bytesLeftInFlowSet+
                                                     ", template datasize="+flowSetIterator_.currentDataTemplate().dataSize());
                    hasNext = true;
                }
                else if(bytesLeftInFlowSet != 0 && isDebugEnabled_) // padding at the end
                    logger_.debug("v9interpreter.dataflowiter.hasnext.pad", ""+bytesLeftInFlowSet);
            }
            return hasNext;
        }
        public DataFlow next()
        {
            currentOffsetInFlowSet_ += lastFlowSize_;
            lastFlowSize_ = flowSetIterator_.currentDataTemplate().dataSize();
            if(currentOffsetInFlowSet_+lastFlowSize_ > flowSet_.size())
                throw new IllegalStateException("no more data in flowset");
            return flow_;
        }
        public boolean flowContainsField(int fieldId, int enterpriseNum)
        {
            fieldLookupKey_.initialize(fieldId, enterpriseNum);
            return flowSetIterator_.currentDataTemplate().get(fieldLookupKey_) != null;
        }
        public Template getTemplate() { return flowSetIterator_.currentDataTemplate(); }
        public int getTemplateId() { return flowSetIterator_.currentFlowSetId(); }
        private final DataFlow flow_ = new V9DataFlow(this);
    }

    /**
     * Decodes the scope specifiers of an option template record, 4 bytes each after its 6-byte
     * header. The wire scope type is mapped through the constructor's table, so type 1 becomes
     * index 0 and types outside 1 to 7 raise NDEFormatException. Offsets accumulate over the scope
     * lengths as in the template field iterator.
     */
    private class V9OptionTemplateScopeFieldIterator implements OptionTemplateFieldIterator
    {
        public V9OptionTemplateScopeFieldIterator(V9OptionTemplateFlow flow) { flow_ = flow; }
        public void reset()
        {
            optionTemplateFlowScopeIndex_ = 0;
            optionTemplateFlowScopeOffset_ = 0;
        }
        public boolean hasNext() { return optionTemplateFlowScopeIndex_ < flow_.scopeFieldCount(); }
        public TemplateField next() throws NDEFormatException
        {
            if(optionTemplateFlowScopeIndex_ >= flow_.scopeFieldCount())
                throw new IllegalStateException();
            int scopeType = getIntValue(packetBuffer_, flow_.offsetInPacket()+6+
                                        4*optionTemplateFlowScopeIndex_, 2);
            int mappingIndex = scopeType -1;
            if(mappingIndex < 0 || mappingIndex >= v9ScopeIdToFieldId_.length)
                throw new NDEFormatException("unexpected v9 scope type: "+scopeType);
            field_.type = v9ScopeIdToFieldId_[mappingIndex];
            field_.enterpriseNum = v9ScopeIdToEnterpriseNum_[mappingIndex];
            field_.length  = getIntValue(packetBuffer_, flow_.offsetInPacket()+6+
                                         4*optionTemplateFlowScopeIndex_+2, 2);
            field_.offset = optionTemplateFlowScopeOffset_;
            optionTemplateFlowScopeIndex_++;
            optionTemplateFlowScopeOffset_ += field_.length;
            return field_;
        }
        private final V9OptionTemplateFlow flow_;
        private int optionTemplateFlowScopeOffset_;
        private int optionTemplateFlowScopeIndex_;
        private final Interpreter.TemplateField field_ = new Interpreter.TemplateField();
    }

    /**
     * Decodes the option specifiers, which begin after the 6-byte header and the whole scope
     * section. Example: a record at packet offset 40 with 8 scope bytes has its first option
     * specifier at 54. Offsets restart at 0, so they are relative to the data part of each option
     * data record, matching the data base used by V9OptionDataFlow.
     */
    private class V9OptionTemplateDataFieldIterator implements OptionTemplateFieldIterator
    {
        public V9OptionTemplateDataFieldIterator(V9OptionTemplateFlow flow) { flow_ = flow; }
        public void reset()
        {
            optionTemplateFlowOptionIndex_ = 0;
            optionTemplateFlowOptionOffset_ = 0;
        }
        public boolean hasNext() { return optionTemplateFlowOptionIndex_ < flow_.optionFieldCount(); }
        public TemplateField next()
        {
            if(optionTemplateFlowOptionIndex_ >= flow_.optionFieldCount())
                throw new IllegalStateException();
            int dataFieldsOffsetInPacket = flow_.offsetInPacket()+6+flow_.scopeSizeInBytes();
            field_.type = getIntValue(packetBuffer_, dataFieldsOffsetInPacket+
                                        4*optionTemplateFlowOptionIndex_, 2);
            field_.length  = getIntValue(packetBuffer_, dataFieldsOffsetInPacket+
                                         4*optionTemplateFlowOptionIndex_+2, 2);
            field_.offset = optionTemplateFlowOptionOffset_;
            optionTemplateFlowOptionIndex_++;
            optionTemplateFlowOptionOffset_ += field_.length;
            return field_;
        }
        private final V9OptionTemplateFlow flow_;
        private int optionTemplateFlowOptionOffset_;
        private int optionTemplateFlowOptionIndex_;
        private final Interpreter.TemplateField field_ = new Interpreter.TemplateField();
    }

    /**
     * Option template record view that takes every position and count from its iterator;
     * scopeIterator() and dataIterator() rewind their iterators on each call.
     */
    private class V9OptionTemplateFlow implements OptionTemplateFlow
    {
        public V9OptionTemplateFlow(V9OptionTemplateFlowIterator flowIter) { flowIter_ = flowIter; }
        public FlowSet flowSet() { return flowIter_.flowSet(); }
        public OptionTemplateFieldIterator scopeIterator()
        {
            scopeIter_.reset();
            return scopeIter_;
        }
        public OptionTemplateFieldIterator dataIterator()
        {
            dataIter_.reset();
            return dataIter_;
        }
        public int id() { return flowIter_.currentFlowTemplateID(); }
        public int optionFieldCount() { return flowIter_.currentFlowDataFieldCount(); }
        public int scopeFieldCount() { return flowIter_.currentFlowScopeFieldCount(); }
        public int offsetInPacket() { return flowIter_.currentFlowOffsetInPacket(); }
        public int scopeSizeInBytes() { return flowIter_.currentFlowScopeSizeInBytes(); }

        public boolean isTemplateWithdrawMessage() { return false; }

        private final V9OptionTemplateFlowIterator flowIter_;
        private final V9OptionTemplateScopeFieldIterator scopeIter_ =
            new V9OptionTemplateScopeFieldIterator(this);
        private final V9OptionTemplateDataFieldIterator dataIter_ =
            new V9OptionTemplateDataFieldIterator(this);
    }

    /**
     * Walks option template records. Each has a 6-byte header of template id, scope section length
     * in bytes and option section length in bytes, followed by those two sections of 4-byte
     * specifiers.
     */
    private class V9OptionTemplateFlowIterator extends V9FlowIterator
        implements OptionTemplateFlowIterator
    {
        public V9OptionTemplateFlowIterator(V9FlowSet flowset) { super(flowset); }
        public boolean hasNext() throws NDEFormatException
        {
            boolean hasNext = false;
            int nextOffsetInFlowSet = currentOffsetInFlowSet_ + lastFlowSize_;
            int bytesLeftInFlowSet = flowSet_.size() - nextOffsetInFlowSet;
            if(isDebugEnabled_)
                logger_.debug("v9interpreter.opttemplateflowiter.hasnext.position",
                              new Object[]{""+flowSet_.size(), ""+bytesLeftInFlowSet});
            // Fewer than 4 bytes left is padding; 4 or 5 bytes is too short for the 6-byte header
            // and throws.
            if(bytesLeftInFlowSet >= 4 || bytesLeftInFlowSet < 0) // 4==min header size
            {
                if(bytesLeftInFlowSet < 6)
                    throw new NDEFormatException("unexpected data left in option template flowset ("+
                            bytesLeftInFlowSet+" bytes)");
                currentFlowTemplateId_ = getIntValue(packetBuffer_, flowSet_.offsetInPacket() + nextOffsetInFlowSet, 2);
                currentFlowScopeSizeInBytes_ = getIntValue(packetBuffer_, flowSet_.offsetInPacket() +
                                                           nextOffsetInFlowSet + 2, 2);
                currentFlowOptionSizeInBytes_ = getIntValue(packetBuffer_, flowSet_.offsetInPacket() +
                                                            nextOffsetInFlowSet + 4, 2);
                // Example: scope length 4 and option length 8 give an 18-byte record holding 1
                // scope and 2 option specifiers; the counts below use integer division, so a
                // section length not divisible by 4 is truncated when counting fields.
                int templateFlowSize = 6 + currentFlowScopeSizeInBytes_ + currentFlowOptionSizeInBytes_;
                if(bytesLeftInFlowSet < templateFlowSize)
                    throw new NDEFormatException("not enough data left in option template flowset");
                currentFlowScopeFieldCount_ = currentFlowScopeSizeInBytes_/4;
                currentFlowOptionFieldCount_ = currentFlowOptionSizeInBytes_/4;
                if(isDebugEnabled_)
                    logger_.debug("v9interpreter.opttemplateflowiter.hasnext",
                            new Object[]{""+currentFlowTemplateId_, ""+currentFlowScopeSizeInBytes_,
                                         ""+currentFlowScopeFieldCount_, ""+currentFlowOptionSizeInBytes_,
                                         ""+currentFlowOptionFieldCount_});
                hasNext = true;
            }
            else if(bytesLeftInFlowSet != 0 && isDebugEnabled_) // padding at the end
                logger_.debug("v9interpreter.opttemplateflowiter.hasnext.pad", ""+bytesLeftInFlowSet);
            return hasNext;
        }
        /**
         * As with template records, hasNext() must run first because the record size comes from
         * the section lengths it read.
         */
        public OptionTemplateFlow next()
        {
            currentOffsetInFlowSet_ += lastFlowSize_;
            lastFlowSize_ = 6+currentFlowScopeSizeInBytes_+currentFlowOptionSizeInBytes_;
            if(currentOffsetInFlowSet_+lastFlowSize_ > flowSet_.size())
                throw new IllegalStateException("no more data in flowset");
            return flow_;
        }
        public int currentFlowTemplateID() { return currentFlowTemplateId_; }
        public int currentFlowScopeFieldCount() { return currentFlowScopeFieldCount_; }
        public int currentFlowDataFieldCount() { return currentFlowOptionFieldCount_; }
        public int currentFlowScopeSizeInBytes() { return currentFlowScopeSizeInBytes_; }
        private final OptionTemplateFlow flow_ = new V9OptionTemplateFlow(this);
        private int currentFlowScopeFieldCount_;
        private int currentFlowOptionFieldCount_;
        private int currentFlowTemplateId_;
        private int currentFlowScopeSizeInBytes_;
        private int currentFlowOptionSizeInBytes_;
    }
        
    /**
     * Shared position state for the four flow iterators: currentOffsetInFlowSet_ is the start of
     * the current record relative to the flowset and lastFlowSize_ is that record's size, so the
     * next record begins at their sum.
     */
    private abstract static class V9FlowIterator
    {
        protected int currentOffsetInFlowSet_;
        protected int lastFlowSize_;

        public V9FlowIterator(V9FlowSet flowSet) { flowSet_ = flowSet; }
        /**
         * Offset 4 skips the flowset header, and a last size of 0 makes the first hasNext() and
         * next() look at that same offset.
         */
        public void reset()
        {
            lastFlowSize_ = 0;
            currentOffsetInFlowSet_ = 4;
        }
        public final int currentFlowOffsetInPacket()
        {
            return flowSet_.offsetInPacket() + currentOffsetInFlowSet_;
        }
        public FlowSet flowSet() { return flowSet_; }
        protected final V9FlowSet flowSet_;
    }
    
    /**
     * The one flowset view, bound to whatever the flowset iterator last moved to. Each per-type
     * accessor checks the type code set by the iterator, throws IllegalStateException on a
     * mismatch, then rewinds and returns its single iterator; a flowset whose id matched no known
     * template has type -1, so every accessor throws.
     */
    private class V9FlowSet implements FlowSet
    {
        public V9FlowSet(V9FlowSetIterator flowSetIter)  { flowSetIter_ = flowSetIter; }
        public final Packet getPacket() { return packet_; }
        public final InetAddress getDeviceAddress() { return packet_.getDeviceAddress(); }
        public final int getSourceInfo() { return packetHeader().sourceInfo(); }


        public final int type() { return flowSetIter_.currentFlowSetType(); }
        public final int id() { return flowSetIter_.currentFlowSetId(); }
        public final PacketHeader packetHeader() { return header_; }
        public final TemplateFlowIterator templateFlowIterator()
        {
            if(flowSetIter_.currentFlowSetType() != 1) // template flowset
                throw new IllegalStateException();
            templateFlowIterator_.reset();
            return templateFlowIterator_;
        }
        public final DataFlowIterator dataFlowIterator()
        {
            if(flowSetIter_.currentFlowSetType() != 0) // data flowset
                throw new IllegalStateException();
            dataFlowIterator_.reset();
            return dataFlowIterator_;
        }
        public final OptionTemplateFlowIterator optionTemplateFlowIterator()
        {
            if(flowSetIter_.currentFlowSetType() != 2) // option template flowset
                throw new IllegalStateException();
            optionTemplateFlowIterator_.reset();
            return optionTemplateFlowIterator_;
        }
        public final OptionDataFlowIterator optionDataFlowIterator()
        {
            if(flowSetIter_.currentFlowSetType() != 3) // option data flowset
                throw new IllegalStateException();
            optionDataFlowIterator_.reset();
            return optionDataFlowIterator_;
        }

        /**
         * The size includes the 4-byte flowset header, which is why the flow iterators start at
         * offset 4.
         */
        public final int size() { return flowSetIter_.currentFlowSetSize(); }
        public final int offsetInPacket() { return flowSetIter_.currentFlowSetOffsetInPacket(); }

        private final V9TemplateFlowIterator templateFlowIterator_ = new V9TemplateFlowIterator(this);
        private final V9DataFlowIterator dataFlowIterator_ = new V9DataFlowIterator(this);
        private final V9OptionTemplateFlowIterator optionTemplateFlowIterator_ = new V9OptionTemplateFlowIterator(this);
        private final V9OptionDataFlowIterator optionDataFlowIterator_ = new V9OptionDataFlowIterator(this);
        private final V9FlowSetIterator flowSetIter_;
    }
    
    /**
     * Walks as many flowsets as validation counted and classifies each one. Flowset id 0 holds
     * templates and id 1 option templates; any other id is a template id, looked up first as a
     * data template and then as an option template for the current packet and header.
     */
    private class V9FlowSetIterator implements FlowSetIterator
    {
        public final int currentFlowSetSize() { return currentFlowSetSize_; }
        public final int currentFlowSetOffsetInPacket() { return currentFlowSetOffsetInPacket_; }
        public final void reset()
        {
            flowSetIndex_ = 0;
            currentFlowSetId_ = -1;
            currentFlowSetOffsetInPacket_ = 0;
            // Seeding the size with the 20-byte packet header makes the first next() move the
            // offset from 0 to 20, where the first flowset starts; later calls add each flowset's
            // own size.
            currentFlowSetSize_ = V9_HEADER_LENGTH;
        }
        public final boolean hasNext() { return flowSetIndex_ < flowSetCount_; }
        public final FlowSet next()
        {
            if(flowSetIndex_ >= flowSetCount_)
                throw new IllegalStateException();
            flowSetIndex_++;
            currentFlowSetOffsetInPacket_ += currentFlowSetSize_;
            currentFlowSetId_ = getIntValue(packetBuffer_, currentFlowSetOffsetInPacket_ +
                                            ID_OFFSET_IN_FLOWSET_HEADER, 2);
            currentFlowSetSize_ = getIntValue(packetBuffer_, currentFlowSetOffsetInPacket_ +
                                              SIZE_OFFSET_IN_FLOWSET_HEADER, 2);
            // Both templates and the type are cleared before classification so that state from the
            // previous flowset cannot carry over to this one.
            currentDataTemplate_ = null;
            currentOptionTemplate_ = null;
            currentFlowSetType_ = -1;
            switch(currentFlowSetId_)
            {
            case 0:
                currentFlowSetType_ = 1; // template flowset
                break;
            case 1:
                currentFlowSetType_ = 2; // option template flowset
                break;
            default:
                // A data template takes precedence; the option template is looked up only when no
                // data template exists for the id.
                currentDataTemplate_ = TemplateManager.instance().getDataTemplate(
                        packet_, header_, currentFlowSetId_);
                if(currentDataTemplate_ != null)
                    currentFlowSetType_ = 0; // data flowset
                else
                {
                    currentOptionTemplate_ = TemplateManager.instance().getOptionTemplate(
                            packet_, header_, currentFlowSetId_);
                    if(currentOptionTemplate_ != null)
                        currentFlowSetType_ = 3; // option data flowset
                    else if(isDebugEnabled_)
                        logger_.debug("v9interpreter.flowsetiter.next.notemplate", ""+currentFlowSetId_);
                }
            }
            if(isDebugEnabled_)
                logger_.debug("v9interpreter.flowsetiter.next",
                              new Object[]{""+currentFlowSetId_, ""+currentFlowSetSize_, ""+currentFlowSetType_});
            return flowSet_;
        }
        private final int currentFlowSetType() { return currentFlowSetType_; }
        private final int currentFlowSetId() { return currentFlowSetId_; }
        private final Template currentDataTemplate() { return currentDataTemplate_; }
        private final OptionTemplate currentOptionTemplate() { return currentOptionTemplate_; }
        private final FlowSet flowSet_ = new V9FlowSet(this);
        private int currentFlowSetOffsetInPacket_;
        private int currentFlowSetType_;
        private int currentFlowSetId_;
        private int currentFlowSetSize_;
        private int flowSetIndex_;
        private OptionTemplate currentOptionTemplate_;
        private Template currentDataTemplate_;
    }

    /**
     * Indexed by wire scope type minus 1 and filled once by the constructor.
     */
    private final int[] v9ScopeIdToFieldId_;
    private final int[] v9ScopeIdToEnterpriseNum_;

    /**
     * Set together by associate() and read by every inner class; all offsets computed in this
     * class are absolute positions in packetBuffer_.
     */
    private Packet packet_;
    private ByteBuffer packetBuffer_;
    private int flowSetCount_;
    /**
     * Created once per interpreter; its V9FlowSet and that flowset's four flow iterators are
     * likewise single instances reused for every packet.
     */
    private final V9FlowSetIterator flowSetIterator_ = new V9FlowSetIterator();
    /**
     * The one lookup key reused by every field lookup and containment check in this class.
     */
    private final FieldInfo.LookupKey fieldLookupKey_ = new FieldInfo.LookupKey();
    private final NFCLogger logger_ = (NFCLogger) NFCLogger.getLogger(getClass());
    /**
     * Captured once at construction, so the guarded debug calls ignore later changes to the logger
     * level, while the byte-array getters query the logger on each call.
     */
    private final boolean isDebugEnabled_ = logger_.isDebugEnabled();
    private static final int V9_HEADER_LENGTH = 20;
    /**
     * Within a flowset header the 2-byte id sits at offset 0 and the 2-byte size at offset 2.
     */
    private static final int ID_OFFSET_IN_FLOWSET_HEADER = 0;
    private static final int SIZE_OFFSET_IN_FLOWSET_HEADER = 2;
    private static final int FLOWSET_HEADER_LENGTH = 4;
    private static final int TEMPLATE_FLOW_HEADER_LENGTH = 4;
    private static final int OPT_TEMPLATE_FLOW_HEADER_LENGTH = 6;

    /**
     * Reads header values directly from the buffer as 4-byte values at offsets 4, 8, 12 and 16,
     * which end exactly at the 20-byte header length checked during validation.
     */
    private final PacketHeader header_ = new PacketHeader()
    {
        public boolean hasSysUptimeMillis() { return true; }
        public long sysUptimeMillis() { return getLongValue(packetBuffer_, 4, 4); }
        public long timestampUTCSecs() { return getLongValue(packetBuffer_, 8, 4); }
        public boolean hasResidualTimestampNanos() { return false; }
        public int residualTimestampNanos() { return 0; }
        public boolean hasSequence() { return true; }
        public long sequence() { return getLongValue(packetBuffer_, 12, 4); }
        public int sequenceRecoveringRange() { return sequenceRecoveringRange_; }
        // count() is fixed at 1 and not read from the buffer; the number of flowsets used for
        // iteration comes from the validation walk instead.
        public int count() { return 1; }

        public boolean hasSourceInfo() { return true; }
        public int sourceInfo() { return getIntValue(packetBuffer_, 16, 4);}
        public boolean hasSamplingInfo() { return false; }
        public int samplingInfo() { return 0; }
    };
}
