/*
 * Decodes version 9 export packets directly from their byte buffer. associate first validates the
 * buffer and counts its flowsets, then flowSetIterator walks them, classifying each by its id. For
 * ids other than 0 and 1 it looks up a data or option template through TemplateManager. Each
 * flowset hands out one of four flow iterators: template, data, option template or option data.
 * Their flows expose field iterators or typed value getters that read from the shared packet
 * buffer at offsets worked out from the current flowset and flow. Every iterator, flowset, flow
 * and field object is a single reused instance owned by its parent and re-pointed on each reset or
 * next call, so values read from a returned object change as soon as its iterator advances. All of
 * them share packet_, packetBuffer_, flowSetCount_ and fieldLookupKey_ with the interpreter, so a
 * packet must be associated before iterating and only one walk over one packet can be in progress
 * at a time.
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
 * Interpreter for V9 packets
 */
public class V9Interpreter extends Interpreter
{
   /*************************************************
    * methods related to external configuration
    *************************************************/
   /** 
    * Create a V9Interpreter, using the given configuration
    * @exception ConfigurationException if there is an error in the configuration
    */
   public V9Interpreter(Node top, Configuration config) throws ConfigurationException
   {
      super(top);

      // Takes the first option-data-scope-mapping element below the configuration node; its child
      // elements name the field that each scope type is translated to.
      Element scopeMappingInfoTop = (Element) ((Element)top)
         .getElementsByTagName("option-data-scope-mapping").item(0);
      // The array order is the scope-type order: index i holds scope type i + 1, so system is type
      // 1 and sampler is type 7, which the scope field iterator relies on when it subtracts one.
      String[] elementNames = 
         { "system", "interface", "linecard", "cache", "template", "application", "sampler" };
      // Both tables have one slot per scope name, seven in all, and are filled in step, so the
      // field id and enterprise number at one index describe the same field.
      v9ScopeIdToFieldId_ = new int[elementNames.length];
      v9ScopeIdToEnterpriseNum_ = new int[elementNames.length];
      for (int i = 0; i < elementNames.length; ++i) {
         // Only the first element with each name is read; any later elements with the same name
         // are ignored.
         Element mappingInfo = (Element) scopeMappingInfoTop
            .getElementsByTagName(elementNames[i]).item(0); 
         String fieldId = mappingInfo.getAttributes()
            .getNamedItem("mapped-to-field").getNodeValue();
         // The mapped-to-field text is resolved through FieldInfoMap; a name it does not know
         // aborts construction instead of leaving an unset slot in the tables.
         FieldInfo fieldInfo = FieldInfoMap.instance().get(fieldId);
         if (fieldInfo == null) {
            throw new ConfigurationException(
               "unknown field id in option-data-scope-mapping: " + fieldId);
         }
         v9ScopeIdToFieldId_[i] = fieldInfo.getId();
         v9ScopeIdToEnterpriseNum_[i] = fieldInfo.getEnterpriseNum();
      }
   }

   /** {@inheritDoc} */
   public int getNDEVersion()
   {
      // This version number is also put into every FieldNotFoundException raised by the flow
      // getters below.
      return 9;
   }

   /** {@inheritDoc} */
   public boolean hasRouterAggType()
   {
      // Version 9 headers carry no router aggregation type, so callers must check this before
      // calling getRouterAggType, which always throws.
      return false;
   }

   /** {@inheritDoc} */
   public int getRouterAggType()
   {
      throw new UnsupportedOperationException();
   }

   /*************************************************
    * methods related to packet processing
    *************************************************/

   @Override
   protected void associate(Packet p) throws NDEFormatException
   {
      // Validation runs before any field is assigned, so a malformed packet throws
      // NDEFormatException and leaves the previously associated packet, buffer and flowset count
      // untouched.
      flowSetCount_ = validatePacketAndCountFlowSets(p);
      packet_ = p;
      packetBuffer_ = p.getBuffer();
   }

   public Packet packet()
   {
      // Returns the packet from the most recent successful associate, or null before the first
      // one.
      return packet_;
   }

   /**
    * Walks the flowset headers after the 20-byte packet header, adding each declared flowset
    * length to the offset, and returns how many flowsets it saw. The lengths must tile the buffer
    * exactly: with a limit of 88 and flowsets of 48 and 20 bytes, the offset goes 20, 68, 88 and
    * the count is 2. With a limit of 80 the walk ends at offset 88 and throws. No count field from
    * the packet header is read; the count comes only from this walk.
    */
   private int validatePacketAndCountFlowSets(Packet p) throws NDEFormatException
   {
      ByteBuffer buf = p.getBuffer();
      // Anything shorter than the fixed header is rejected before any header or flowset field is
      // read.
      if (buf.limit() < V9_HEADER_LENGTH) {
         throw new NDEFormatException("invalid length=" + buf.limit());
      }

      // The guard skips building the argument array when debug logging was off at construction
      // time.
      if (isDebugEnabled_) {
         logger_.debug("v9interpreter.validatepacket",
               new Object[] {
                  p.getDeviceAddress().getHostAddress(),
                  "" + buf.limit(),
                  "(flowset count not implemented in IOS)"});
      }

      int numFlowSets = 0;
      int offset = V9_HEADER_LENGTH;
      while (offset < buf.limit()) {
         // ensure that there is enough data to read the flowset id and length
         if (buf.limit() < offset + 4) {
            throw new NDEFormatException("invalid length=" + buf.limit());
         }

         // Reads the 2-byte length at offset + 2 of the flowset header; this length includes the
         // 4-byte header itself, as the flow iterators' start offset of 4 shows.
         int flowSetSize = getIntValue(buf, offset + SIZE_OFFSET_IN_FLOWSET_HEADER, 2);

         // ensure that the flowset length is sane (>= 4)
         if (flowSetSize < 4) {
            // Without this check a length of 0 would never advance the offset and the loop would
            // not end, and lengths 1 to 3 would put the next header inside this one.
            throw new NDEFormatException("invalid flowset size " + 
                  flowSetSize + " at packet offset " + 
                  (offset + SIZE_OFFSET_IN_FLOWSET_HEADER) + 
                  ", flowset number " + numFlowSets);
         }

         if (isDebugEnabled_) {
            logger_.debug("v9interpreter.validatepacket.flowset",
               new Object[] {
                  "" + offset, 
                  "" + numFlowSets,
                  "" + getIntValue(buf, offset + ID_OFFSET_IN_FLOWSET_HEADER, 2)});
         }

         offset += flowSetSize;
         ++numFlowSets;
      }

      // The loop stops once the offset reaches or passes the limit, so a last flowset whose length
      // runs past the buffer is caught only by this equality check.
      if (offset != buf.limit()) {
         throw new NDEFormatException("invalid length=" + buf.limit() +
               ", offset="+offset);
      }

      return numFlowSets;
   }

   public FlowSetIterator flowSetIterator()
   {
      // The same iterator instance is reset and returned on every call, so calling this again
      // restarts any walk in progress; it depends on flowSetCount_ and packetBuffer_ having been
      // set by associate.
      flowSetIterator_.reset();
      return flowSetIterator_;
   }

   public PacketHeader packetHeader()
   {
      return header_;
   }

   /**
    * Walks the validated flowsets of the associated packet and keeps the current flowset's id,
    * size, offset, type code and template in its own fields; the single V9FlowSet it returns reads
    * all of its answers from these fields.
    */
   private class V9FlowSetIterator implements FlowSetIterator
   {

      /**
       * Offset 0 with size 20 is a starting position chosen so that the first next() lands on the
       * first flowset: 0 + 20 puts it right after the packet header.
       */
      public final void reset()
      {
         flowSetIndex_ = 0;
         currentFlowSetId_ = -1;
         currentFlowSetOffsetInPacket_ = 0;
         currentFlowSetSize_ = V9_HEADER_LENGTH;
      }

      /**
       * Relies on the count from validation, so for a packet that associate accepted, next() never
       * reads a flowset header past the end of the buffer.
       */
      public final boolean hasNext()
      {
         return flowSetIndex_ < flowSetCount_;
      }

      /**
       * Moves to the following flowset by adding the previous flowset's length to its offset, then
       * reads the new id and length and sets the type code. The codes are 1 for template, 2 for
       * option template, 0 for data, 3 for option data and -1 when no template is known. With
       * flowsets of 48 and 20 bytes the offsets visited are 20 and 68.
       */
      public final FlowSet next()
      {
         if (flowSetIndex_ >= flowSetCount_) {
            throw new IllegalStateException();
         }

         ++flowSetIndex_;
         currentFlowSetOffsetInPacket_ += currentFlowSetSize_;
         currentFlowSetId_ = 
            getIntValue(packetBuffer_, currentFlowSetOffsetInPacket_ + ID_OFFSET_IN_FLOWSET_HEADER, 2);
         currentFlowSetSize_ = 
            getIntValue(packetBuffer_, currentFlowSetOffsetInPacket_ + SIZE_OFFSET_IN_FLOWSET_HEADER, 2);

         // Clearing both templates and the type first keeps the previous flowset's template from
         // carrying over to one whose id matches nothing.
         currentDataTemplate_ = null;
         currentOptionTemplate_ = null;
         currentFlowSetType_ = -1;
         switch (currentFlowSetId_) {
            case 0: // template flowset
               currentFlowSetType_ = 1;
               break;

            case 1: // option template flowset
               currentFlowSetType_ = 2;
               break;

            // Any other id names a template; the data template is tried first, so an id known both
            // as a data and as an option template is treated as data.
            default:
               // try to find a data template corresponding to the flowset id
               currentDataTemplate_ = TemplateManager.instance()
                  .getDataTemplate(packet_, header_, currentFlowSetId_);
               if (currentDataTemplate_ != null) {
                  currentFlowSetType_ = 0;
               }
               else {
                  // try to find an option template corresponding to the flowset id
                  currentOptionTemplate_ = TemplateManager.instance()
                     .getOptionTemplate(packet_, header_, currentFlowSetId_);
                  if (currentOptionTemplate_ != null) {
                     currentFlowSetType_ = 3;
                  }
                  else {
                     // A flowset whose template is unknown is still returned, with type -1; every
                     // per-type iterator accessor on it throws IllegalStateException, so callers
                     // have to check type() first.
                     if (isDebugEnabled_) {
                        logger_.debug("v9interpreter.flowsetiter.next.notemplate",
                           "" + currentFlowSetId_);
                     }
                  }
               }
         }

         if (isDebugEnabled_) {
            logger_.debug("v9interpreter.flowsetiter.next",
               new Object[] {
                  "" + currentFlowSetId_,
                  "" + currentFlowSetSize_,
                  "" + currentFlowSetType_});
         }

         // Always the same V9FlowSet object; it reads through to this iterator's fields, so a
         // flowset obtained earlier reflects the latest position.
         return flowSet_;
      }

      public final int currentFlowSetSize()
      {
         return currentFlowSetSize_;
      }

      public final int currentFlowSetOffsetInPacket()
      {
         return currentFlowSetOffsetInPacket_;
      }

      private final int currentFlowSetType()
      {
         return currentFlowSetType_;
      }

      private final int currentFlowSetId()
      {
         return currentFlowSetId_;
      }

      private final Template currentDataTemplate()
      {
         return currentDataTemplate_;
      }

      private final com.cisco.nm.decap.nfc.OptionTemplate currentOptionTemplate()
      {
         return currentOptionTemplate_;
      }

      /**
       * Built once per iterator and bound to it; because the flowset owns the four flow iterators,
       * they too are created only once per interpreter.
       */
      private final FlowSet flowSet_ = new V9FlowSet(this);
      private int flowSetIndex_;
      private int currentFlowSetId_;
      private int currentFlowSetSize_;
      private int currentFlowSetOffsetInPacket_;

      /**
       * Type code read by V9FlowSet to decide which flow iterator it may hand out; it is set only
       * in next().
       */
      private int currentFlowSetType_;
      /**
       * At most one of these two is non-null after next(), the first only for type 0 and the
       * second only for type 3.
       */
      private Template currentDataTemplate_;
      private com.cisco.nm.decap.nfc.OptionTemplate currentOptionTemplate_;
   }

   /**
    * Reads everything through the current flowset state: each accessor delegates to the flowset
    * iterator or the interpreter, and each typed flow iterator accessor checks the type code
    * before resetting and returning its one reused iterator.
    */
   private class V9FlowSet implements FlowSet
   {

      public V9FlowSet(V9FlowSetIterator flowSetIter)
      {
         flowSetIter_ = flowSetIter;
      }

      public final Packet getPacket()
      {
         return packet_;
      }

      public final InetAddress getDeviceAddress()
      {
         return packet_.getDeviceAddress();
      }

      /**
       * Comes from bytes 16 to 19 of the packet header, so it is the same for every flowset of a
       * packet.
       */
      public final int getSourceInfo()
      {
         return packetHeader().sourceInfo();
      }

      public final int type()
      {
         return flowSetIter_.currentFlowSetType();
      }

      public final int id()
      {
         return flowSetIter_.currentFlowSetId();
      }

      public final PacketHeader packetHeader()
      {
         return header_;
      }

      /**
       * The type check stops a caller from walking a flowset with the wrong layout; a data flowset
       * of type 0 asking for template flows throws instead of reading record bytes as field
       * specifications.
       */
      public final TemplateFlowIterator templateFlowIterator()
      {
         // template flowset
         if (flowSetIter_.currentFlowSetType() != 1) {
            throw new IllegalStateException();
         }
         templateFlowIterator_.reset();
         return templateFlowIterator_;
      }

      public final DataFlowIterator dataFlowIterator()
      {
         // data flowset
         if (flowSetIter_.currentFlowSetType() != 0) {
            throw new IllegalStateException();
         }
         dataFlowIterator_.reset();
         return dataFlowIterator_;
      }

      public final OptionTemplateFlowIterator optionTemplateFlowIterator()
      {
         // option template flowset
         if (flowSetIter_.currentFlowSetType() != 2) {
            throw new IllegalStateException();
         }
         optionTemplateFlowIterator_.reset();
         return optionTemplateFlowIterator_;
      }

      public final OptionDataFlowIterator optionDataFlowIterator()
      {
         // option data flowset
         if (flowSetIter_.currentFlowSetType() != 3) {
            throw new IllegalStateException();
         }
         optionDataFlowIterator_.reset();
         return optionDataFlowIterator_;
      }

      public final int size()
      {
         return flowSetIter_.currentFlowSetSize();
      }

      public final int offsetInPacket()
      {
         return flowSetIter_.currentFlowSetOffsetInPacket();
      }

      private final V9FlowSetIterator flowSetIter_;

      /**
       * All four flow iterators live as long as this flowset object and are reset on each request,
       * so asking for an iterator again restarts it.
       */
      private final V9TemplateFlowIterator templateFlowIterator_ =
         new V9TemplateFlowIterator(this);
      private final V9DataFlowIterator dataFlowIterator_ = 
         new V9DataFlowIterator(this);
      private final V9OptionTemplateFlowIterator optionTemplateFlowIterator_ =
         new V9OptionTemplateFlowIterator(this);
      private final V9OptionDataFlowIterator optionDataFlowIterator_ =
         new V9OptionDataFlowIterator(this);

   }

   /** helper abstract base class that contains reusable logic/data  */
   private static abstract class V9FlowIterator
   {
      /**
       * Holds the position state shared by the four flow iterators: currentOffsetInFlowSet_ is
       * where the current flow starts within the flowset, and lastFlowSize_ is its length.
       * Subclass hasNext methods look ahead to currentOffsetInFlowSet_ + lastFlowSize_, and next
       * applies that step before recording the new size.
       */
      public V9FlowIterator(V9FlowSet flowSet) {
         flowSet_ = flowSet;
      }

      /**
       * Starts just past the 4-byte flowset header with a previous size of zero, so the first
       * hasNext looks at offset 4 and the first next leaves the offset at 4.
       */
      public void reset() {
         lastFlowSize_ = 0;
         currentOffsetInFlowSet_ = FLOWSET_HEADER_LENGTH;
      }

      public FlowSet flowSet() {
         return flowSet_;
      }

      /** 
       * Return the flow's offset relative to the packet buffer
       * containing the packet to which the flow belongs.
       */
      public final int currentFlowOffsetInPacket()
      {
         // A flowset at packet offset 68 whose current flow begins 24 bytes in gives packet offset
         // 92; before the first next() this points at offset 4, the first flow.
         return flowSet_.offsetInPacket() + currentOffsetInFlowSet_;
      }

      protected final V9FlowSet flowSet_;
      protected int lastFlowSize_;
      protected int currentOffsetInFlowSet_;
   }

   /**
    * Reads the field specifications of one template record: each takes 4 bytes, a 2-byte type then
    * a 2-byte length, after the 4-byte template header. It also sums the lengths seen so far to
    * give each field's offset within a data record.
    */
   private class V9TemplateFieldIterator implements TemplateFieldIterator
   {

      public V9TemplateFieldIterator(V9TemplateFlow flow)
      {
         flow_ = flow;
      }

      public final void reset()
      {
         templateFlowFieldIndex_ = 0;
         templateFlowFieldOffset_ = 0;
      }

      public final boolean hasNext()
      {
         return templateFlowFieldIndex_ < flow_.fieldCount();
      }

      public final TemplateField next()
      {
         if (templateFlowFieldIndex_ >= flow_.fieldCount()) {
            throw new IllegalStateException();
         }

         // Field i's specification sits at flow offset + 4 + 4i; for i = 2 in a template at packet
         // offset 24, that is offset 36 for the type and 38 for the length.
         field_.type = 
            getIntValue(packetBuffer_, 
                  flow_.offsetInPacket() + TEMPLATE_FLOW_HEADER_LENGTH + 
                  4 * templateFlowFieldIndex_,
                  2);

         field_.length = 
            getIntValue(packetBuffer_, 
                  flow_.offsetInPacket() + TEMPLATE_FLOW_HEADER_LENGTH + 
                  4 * templateFlowFieldIndex_ + 2,
                  2);
         // The record offset is the sum of earlier lengths: lengths 4, 4 and 2 give offsets 0, 4
         // and 8, so fields must be visited in order from reset for these offsets to be right.
         field_.offset = templateFlowFieldOffset_;

         // adjust for next interation
         ++templateFlowFieldIndex_;
         templateFlowFieldOffset_ += field_.length;

         // The same TemplateField instance is returned every time and overwritten by the following
         // call, so its values hold only until then.
         return field_;
      }

      private final V9TemplateFlow flow_;
      private final TemplateField field_ = new TemplateField();
      private int templateFlowFieldIndex_;
      private int templateFlowFieldOffset_;
   }

   /**
    * View of the template record that the template flow iterator is positioned on; id, field count
    * and offset are read live from that iterator.
    */
   private class V9TemplateFlow implements TemplateFlow
   {

      public V9TemplateFlow(V9TemplateFlowIterator flowIter)
      {
         flowIter_ = flowIter;
      }

      public final FlowSet flowSet()
      {
         return flowIter_.flowSet();
      }

      public final int id()
      {
         return flowIter_.currentFlowTemplateID();
      }

      public final TemplateFieldIterator iterator()
      {
         // Resets the single field iterator, so two loops over the fields of the same flow cannot
         // run interleaved.
         iter_.reset();
         return iter_;
      }

      public final int offsetInPacket()
      {
         return flowIter_.currentFlowOffsetInPacket();
      }

      public final int fieldCount()
      {
         return flowIter_.currentFlowFieldCount();
      }

      public final boolean isTemplateWithdrawMessage()
      {
         // Always false for this format: no template record here is reported as a withdrawal.
         return false;
      }

      private final V9TemplateFieldIterator iter_ = 
         new V9TemplateFieldIterator(this);
      private final V9TemplateFlowIterator flowIter_;
   }

   /**
    * Iterates the template records of a template flowset. hasNext reads the next record's template
    * id and field count and stores them, while next only advances to that record. Each next
    * therefore has to follow a hasNext; a next on its own reuses the last count read.
    */
   private class V9TemplateFlowIterator extends V9FlowIterator implements
      TemplateFlowIterator
   {

      public V9TemplateFlowIterator(V9FlowSet flowSet)
      {
         super(flowSet);
      }

      public final boolean hasNext() throws NDEFormatException
      {
         // NB v9 template flows dont have padding

         boolean hasNext = false;
         // determine if there is enough room left in the flow for at 
         // least one template
         int nextOffsetInFlowSet = currentOffsetInFlowSet_ + lastFlowSize_;
         // The lookahead starts where the current record ends; unlike the data iterators, no
         // trailing padding is skipped here, so a leftover of 1 to 3 bytes is an error.
         int bytesLeftInFlowSet = flowSet_.size() - nextOffsetInFlowSet;
         if (bytesLeftInFlowSet > 0) {
            if (bytesLeftInFlowSet < TEMPLATE_FLOW_HEADER_LENGTH) {
               throw new NDEFormatException(
                     "unexpected data left in template flowset");
            }

            // In a 20-byte flowset holding one template with 3 fields, the first call sees 16
            // bytes left at offset 4, reads count 3, needs 4 + 12 = 16 and returns true; after
            // next the lookahead is at 20 with 0 bytes left and returns false.
            currentFlowTemplateId_ = 
               getIntValue(packetBuffer_,
                     flowSet_.offsetInPacket() + nextOffsetInFlowSet,
                     2);
            currentFlowFieldCount_ = 
               getIntValue(packetBuffer_,
                     flowSet_.offsetInPacket() + nextOffsetInFlowSet + 2,
                     2);

            if (isDebugEnabled_) {
               logger_.debug("v9interpreter.templateflowiter.hasnext",
                     new Object[] {
                        "" + currentFlowTemplateId_,
                        "" + currentFlowFieldCount_});
            }

            int templateFlowSize = TEMPLATE_FLOW_HEADER_LENGTH + 
               4 * currentFlowFieldCount_;
            if (bytesLeftInFlowSet < templateFlowSize) {
               throw new NDEFormatException(
                     "not enough data left in template flowset");
            }

            hasNext = true;
         }

         return hasNext;
      }

      public final TemplateFlow next()
      {
         // move offset to account for "last" template
         currentOffsetInFlowSet_ += lastFlowSize_;

         // calculate the total size of this template flow (used by hasNext())
         lastFlowSize_ = TEMPLATE_FLOW_HEADER_LENGTH + 4 * currentFlowFieldCount_;

         // After a hasNext that returned true this cannot trigger, because hasNext already checked
         // that the whole record fits.
         if (currentOffsetInFlowSet_ + lastFlowSize_ > flowSet_.size()) {
            throw new IllegalStateException("no more data in flowset");
         }
         return flow_;
      }

      public final int currentFlowTemplateID()
      {
         return currentFlowTemplateId_;
      }

      public final int currentFlowFieldCount()
      {
         return currentFlowFieldCount_;
      }

      private final TemplateFlow flow_ = new V9TemplateFlow(this);
      private int currentFlowTemplateId_;
      private int currentFlowFieldCount_;
   }

   /**
    * Gives typed access to the current data record. Each getter looks the field up in the
    * flowset's data template by id and enterprise number, adds the template's field offset to the
    * record's packet offset and decodes from the packet buffer. Because the record offset comes
    * from the data flow iterator, a value read after that iterator advances comes from the new
    * record.
    */
   private class V9DataFlow implements DataFlow
   {

      public V9DataFlow(V9DataFlowIterator flowIter)
      {
         flowIter_ = flowIter;
      }

      public final FlowSet flowSet()
      {
         return flowIter_.flowSet();
      }

      /**
       * Short form that requires the field: an absent field throws FieldNotFoundException.
       */
      public final long getLongValue(int fieldId, int enterpriseNum)
         throws FieldNotFoundException
      {
         return getLongValue(fieldId, enterpriseNum, false, null);
      }

      public final LiteInetAddress getAddrValue(int fieldId,
            int enterpriseNum) throws FieldNotFoundException
      {
         return getAddrValue(fieldId, enterpriseNum, false);
      }

      /**
       * Strings read this way are treated as null terminated, and the field is required.
       */
      public final String getUTF8StringValue(int fieldId, int enterpriseNum)
         throws FieldNotFoundException
      {
         return getUTF8StringValue(fieldId, enterpriseNum, true, false);
      }

      /**
       * Returns -1 when the field is absent and isNullAllowed is true; result, if given, is what
       * tells a found field apart from that default, and it is set before any exception is thrown.
       */
      public final long getLongValue(int fieldId, int enterpriseNum,
            boolean isNullAllowed, ResultHolder result) throws FieldNotFoundException {
         long value = -1;
         // The shared lookup key is re-initialized on every call; it is the only object touched
         // for the lookup, and the next lookup from any flow of this interpreter overwrites it.
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = 
            flowSetIterator_.currentDataTemplate().get(fieldLookupKey_);
         if (templateField == null) {
            if (result != null) {
               result.ok = false;
            }
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum,
                     getNDEVersion(), 
                     flowSetIterator_.currentDataTemplate().getId());
            }
         }
         else {
            if (result != null) {
               result.ok = true;
            }
            // A field at template offset 8 in a record at packet offset 44 is read from packet
            // offset 52, using the length from the template.
            int offset = flowIter_.currentFlowOffsetInPacket() + 
               templateField.offset;
            value = Interpreter.getLongValue(packetBuffer_, offset, templateField.len);
         }
         return value;
      }

      /**
       * Returns null when the field is absent and isNullAllowed is true.
       */
      public LiteInetAddress getAddrValue(int fieldId, int enterpriseNum,
            boolean isNullAllowed) throws FieldNotFoundException
      {
         LiteInetAddress value = null;
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = 
            flowSetIterator_.currentDataTemplate().get(fieldLookupKey_);
         if (templateField == null) {
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum,
                     getNDEVersion(), 
                     flowSetIterator_.currentDataTemplate().getId());
            }
         }
         else {
            int offset = flowIter_.currentFlowOffsetInPacket() + 
               templateField.offset;
            value = V9Interpreter.this.getAddrValue(packetBuffer_, offset, templateField.len);
         }
         return value;
      }

      /**
       * isNullTerminated is passed through to the decoder together with the template length; an
       * absent field gives null when that is allowed.
       */
      public String getUTF8StringValue(int fieldId, int enterpriseNum,
            boolean isNullTerminated, boolean isNullAllowed)
         throws FieldNotFoundException
      {
         String value = null;
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = 
            flowSetIterator_.currentDataTemplate().get(fieldLookupKey_);
         if (templateField == null) {
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum,
                     getNDEVersion(), 
                     flowSetIterator_.currentDataTemplate().getId());
            }
         }
         else {
            int offset = flowIter_.currentFlowOffsetInPacket() + 
               templateField.offset;
            value = V9Interpreter.this.getUTF8StringValue(packetBuffer_, offset, templateField.len,
                  isNullTerminated);
         }
         return value;
      }

      public byte[] getByteArrayValue(int fieldId, int enterpriseNum,
            boolean isNullAllowed) throws FieldNotFoundException
      {
         return getByteArrayValue(fieldId, enterpriseNum, isNullAllowed, 0, 0);
      }

      /**
       * Returns a slice of a field's bytes. With lengthFromOffset 0 or less the slice runs from
       * offsetInField to the end of the field, so an 8-byte field with offsetInField 2 gives 6
       * bytes, and with lengthFromOffset 4 it gives bytes 2 to 5. A start at or past the field
       * end, or a slice running past it such as 2 + 7 on 8 bytes, logs a warning and throws when
       * isNullAllowed is false; otherwise it returns null with a debug message.
       */
      public byte[] getByteArrayValue(int fieldId, int enterpriseNum,
            boolean isNullAllowed, int offsetInField, 
            int lengthFromOffset) throws FieldNotFoundException
      {
         byte[] value = null;
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = flowSetIterator_.currentDataTemplate()
            .get(fieldLookupKey_);
         if (templateField == null) {
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                  flowSetIterator_.currentDataTemplate().getId());
            }
         }
         else if (offsetInField >= templateField.len) {
            if (!isNullAllowed) {
               logger_.warn("noprop", "getByteArrayValue: invalid offsetInField=" + 
                  offsetInField + " for field length=" + templateField.len + 
                  ", template=" + flowSetIterator_.currentDataTemplate().getId() + 
                  ", field=" + 
                  FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                  flowSetIterator_.currentDataTemplate().getId());
            }
            else if (logger_.isDebugEnabled()) {
               logger_.debug("noprop", "getByteArrayValue: invalid offsetInField=" + 
                  offsetInField + " for field length=" + templateField.len + 
                  ", template=" + flowSetIterator_.currentDataTemplate().getId() + 
                  ", field=" + 
                  FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
            }
         }
         else {
            // length stays 0 when the requested slice overruns and nulls are allowed; the check
            // below then turns it into a null result.
            int length = 0;
            if (lengthFromOffset > 0) {
               if (offsetInField + lengthFromOffset > templateField.len) {
                  if (!isNullAllowed) {
                     logger_.warn("noprop", 
                        "getByteArrayValue: invalid lengthFromOffset=" + 
                        lengthFromOffset + " for offsetInField=" + 
                        offsetInField + ", field length=" + templateField.len + 
                        ", template=" + flowSetIterator_.currentDataTemplate().getId() + 
                        ", field=" + 
                        FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                     throw new FieldNotFoundException(fieldId, enterpriseNum, 
                        getNDEVersion(),
                        flowSetIterator_.currentDataTemplate().getId());
                  }
                  else if (logger_.isDebugEnabled()) {
                     logger_.debug("noprop", 
                        "getByteArrayValue: invalid lengthFromOffset=" + 
                        lengthFromOffset + " for offsetInField=" + 
                        offsetInField + ", field length=" + templateField.len + 
                        ", template=" + flowSetIterator_.currentDataTemplate().getId() + 
                        ", field=" +
                        FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                  }
               }
               else {
                  length = lengthFromOffset;
               }
            }
            else {
               length = templateField.len - offsetInField;
            }

            if (length > 0) {
               // The slice begins offsetInField bytes into the field, so its packet offset is the
               // record offset plus the field offset plus offsetInField.
               int offset = flowIter_.currentFlowOffsetInPacket() + 
                  templateField.offset + offsetInField;
               value = V9Interpreter.this.getByteArrayValue(packetBuffer_, offset, length);
            }
         }
         return value;
      }

      /**
       * Only 4-byte fields are decoded as floats here. Any other length sets result.ok to false,
       * logs a warning and throws even when isNullAllowed is true. An absent field returns 0 when
       * that is allowed.
       */
      public float getFloatValue(int fieldId, int enterpriseNum,
            boolean isNullAllowed, ResultHolder result) throws FieldNotFoundException 
      {
         float value = 0;
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = 
            flowSetIterator_.currentDataTemplate().get(fieldLookupKey_);
         if (templateField == null) {
            if (result != null) {
               result.ok = false;
            }
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum,
                     getNDEVersion(), 
                     flowSetIterator_.currentDataTemplate().getId());
            }
         }
         else{
            if(templateField.len != 4){
               if (result != null) {
                  result.ok = false;
               }
               logger_.warn("debug", "field length must be 4 for float type, found length="
                     + templateField.len);
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                     flowSetIterator_.currentDataTemplate().getId());
            }
            if (result != null) {
               result.ok = true;
            }
            int offset = flowIter_.currentFlowOffsetInPacket() +
                  templateField.offset;
            value = V9Interpreter.this.getFloatValue(packetBuffer_, offset, templateField.len);
         }
         return value;
      }


      private final V9DataFlowIterator flowIter_;
   }

   /**
    * Iterates fixed-size records in a data flowset, each as long as the data template's dataSize;
    * when the flowset has no data template, hasNext reports no records.
    */
   private class V9DataFlowIterator extends V9FlowIterator implements
      DataFlowIterator
   {
      public V9DataFlowIterator(V9FlowSet flowSet)
      {
         super(flowSet);
      }

      public final boolean hasNext() throws NDEFormatException
      {
         boolean hasNext = false;
         if (flowSetIterator_.currentDataTemplate() != null) {
            // For a 20-byte record in a 46-byte flowset the lookahead offsets are 4, 24 and 44,
            // leaving 42, 22 and 2 bytes; the first two return true, and the 2 leftover bytes are
            // treated as padding, which ends the walk.
            int nextOffsetInFlowSet = currentOffsetInFlowSet_ + lastFlowSize_;
            int bytesLeftInFlowSet = 
               flowSet_.size() - nextOffsetInFlowSet;

            // skip any null bytes that may be left -- these arise due to 
            // alignment requirements
            if (bytesLeftInFlowSet < FLOWSET_HEADER_LENGTH && bytesLeftInFlowSet >= 0) {
               if (bytesLeftInFlowSet != 0 && isDebugEnabled_) {
                  logger_.debug("v9interpreter.dataflowiter.hasnext.pad",
                     "" + bytesLeftInFlowSet);
               }
            }
            else {
               // A remainder of 4 or more that is smaller than a record is treated as a malformed
               // flowset rather than padding; a negative remainder also reaches this branch.
               if (bytesLeftInFlowSet < 
                     flowSetIterator_.currentDataTemplate().dataSize()) {
                  throw new NDEFormatException(
                        "packet format error: flowset size - template " +
                        "size mismatch, bytesleft=" + bytesLeftInFlowSet +
                        ", template datasize=" + 
                        flowSetIterator_.currentDataTemplate().dataSize());
               }
               hasNext = true;
            }
         }
         return hasNext;
      }

      /**
       * Uses the data template that hasNext checked, taking the record size from it again at each
       * step.
       */
      public final DataFlow next()
      {
         // move offset to account for "last" data flow
         currentOffsetInFlowSet_ += lastFlowSize_;

         // calculate the total size of this data flow (used by hasNext())
         lastFlowSize_ = flowSetIterator_.currentDataTemplate().dataSize();

         // After a hasNext that returned true this cannot trigger, because hasNext already checked
         // that a full record fits.
         if (currentOffsetInFlowSet_ + lastFlowSize_ > flowSet_.size()) {
            throw new IllegalStateException("no more data in flowset");
         }
         return flow_;
      }

      /**
       * Checks the template, not the record bytes, so the answer is the same for every record in
       * the flowset.
       */
      public final boolean flowContainsField(int fieldId, int enterpriseNum)
      {
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         return flowSetIterator_.currentDataTemplate().get(fieldLookupKey_) != 
            null;
      }

      public final Template getTemplate()
      {
         return flowSetIterator_.currentDataTemplate();
      }

      /**
       * The template id of a data flowset is the flowset id itself, as chosen in the flowset
       * iterator.
       */
      public final int getTemplateId()
      {
         return flowSetIterator_.currentFlowSetId();
      }

      private final DataFlow flow_ = new V9DataFlow(this);
   }

   /**
    * Reads the scope field specifications of an option template record: 4 bytes each after the
    * 6-byte option template header, with the scope type translated through the configured tables
    * instead of being used as a field id.
    */
   private class V9OptionTemplateScopeFieldIterator implements
      OptionTemplateFieldIterator
   {
      public V9OptionTemplateScopeFieldIterator(V9OptionTemplateFlow flow)
      {
         flow_ = flow;
      }

      public final void reset()
      {
         optionTemplateFlowScopeIndex_ = 0;
         optionTemplateFlowScopeOffset_ = 0;
      }

      public final boolean hasNext()
      {
         return optionTemplateFlowScopeIndex_ < flow_.scopeFieldCount();
      }

      public final TemplateField next() throws NDEFormatException
      {
         //
         // NB for scope fields v9 has it's own enumeration so we must map to
         // the default id.
         //
         if (optionTemplateFlowScopeIndex_ >= flow_.scopeFieldCount()) {
            throw new IllegalStateException();
         }

         // The third scope specification of a record at packet offset 24 sits at 24 + 6 + 8 = 38
         // for the type and 40 for the length.
         int scopeType = 
            getIntValue(packetBuffer_,
                  flow_.offsetInPacket() + OPT_TEMPLATE_FLOW_HEADER_LENGTH + 
                  4 * optionTemplateFlowScopeIndex_,
                  2);

         //
         // ok to be 1-based because 0 is reserved ...
         //
         int mappingIndex = scopeType - 1;
         // Scope type 0 becomes index -1, and types above 7 fall past the seven-entry table; both
         // are rejected as malformed input. Type 2, for example, maps through index 1 to the field
         // configured for interface.
         if (mappingIndex < 0 || mappingIndex >= v9ScopeIdToFieldId_.length) {
            throw new NDEFormatException(
               "unexpected v9 scope type: " + scopeType);
         }
         // Both values come from the same configured FieldInfo, so the id and enterprise number
         // always belong to the same field.
         field_.type = v9ScopeIdToFieldId_[mappingIndex];
         field_.enterpriseNum = v9ScopeIdToEnterpriseNum_[mappingIndex];

         field_.length = 
            getIntValue(packetBuffer_,
                  flow_.offsetInPacket() + OPT_TEMPLATE_FLOW_HEADER_LENGTH + 
                  4 * optionTemplateFlowScopeIndex_ + 2,
                  2);
         // Offsets add up over the scope fields only, starting from 0 at reset.
         field_.offset = optionTemplateFlowScopeOffset_;

         // adjust for next interation
         ++optionTemplateFlowScopeIndex_;
         optionTemplateFlowScopeOffset_ += field_.length;

         return field_;
      }

      private final V9OptionTemplateFlow flow_;
      private final TemplateField field_ = new TemplateField();
      private int optionTemplateFlowScopeIndex_;
      private int optionTemplateFlowScopeOffset_;
   }

   /**
    * Reads the option field specifications, which follow the scope specifications in the record;
    * their types are used directly as field ids.
    */
   private class V9OptionTemplateDataFieldIterator implements
      OptionTemplateFieldIterator
   {

      public V9OptionTemplateDataFieldIterator(V9OptionTemplateFlow flow)
      {
         flow_ = flow;
      }

      public final void reset()
      {
         optionTemplateFlowOptionIndex_ = 0;
         optionTemplateFlowOptionOffset_ = 0;
      }

      public final boolean hasNext()
      {
         return optionTemplateFlowOptionIndex_ < flow_.optionFieldCount();
      }

      public final TemplateField next()
      {
         // NB here it's ok to use the flow field size

         if (optionTemplateFlowOptionIndex_ >= flow_.optionFieldCount()) {
            throw new IllegalStateException();
         }

         // The option specifications begin after the 6-byte header and the scope block, whose byte
         // length comes from the record header; with 8 scope bytes and a record at packet offset
         // 24 they begin at 38.
         int dataFieldsOffsetInPacket =
            flow_.offsetInPacket() + OPT_TEMPLATE_FLOW_HEADER_LENGTH +
               flow_.scopeSizeInBytes();

         field_.type = 
            getIntValue(packetBuffer_,
                  dataFieldsOffsetInPacket +
                  4 * optionTemplateFlowOptionIndex_,
                  2);

         field_.length = 
            getIntValue(packetBuffer_,
                  dataFieldsOffsetInPacket +
                  4 * optionTemplateFlowOptionIndex_ + 2,
                  2);
         // Offsets restart at 0 for option fields, so they are relative to the start of the option
         // data, not of the whole record.
         field_.offset = optionTemplateFlowOptionOffset_;

         // adjust for next interation
         ++optionTemplateFlowOptionIndex_;
         optionTemplateFlowOptionOffset_ += field_.length;

         return field_;
      }

      private final V9OptionTemplateFlow flow_;
      private final TemplateField field_ = new TemplateField();
      private int optionTemplateFlowOptionIndex_;
      private int optionTemplateFlowOptionOffset_;
   }

   /**
    * View of the option template record that the option template iterator is positioned on;
    * counts, sizes, id and offset are read live from that iterator, and each field iterator is
    * reset when requested.
    */
   private class V9OptionTemplateFlow implements OptionTemplateFlow
   {

      public V9OptionTemplateFlow(V9OptionTemplateFlowIterator flowIter)
      {
         flowIter_ = flowIter;
      }

      public final FlowSet flowSet()
      {
         return flowIter_.flowSet();
      }

      public final OptionTemplateFieldIterator scopeIterator()
      {
         scopeIter_.reset();
         return scopeIter_;
      }

      public final OptionTemplateFieldIterator dataIterator()
      {
         dataIter_.reset();
         return dataIter_;
      }

      public final int id()
      {
         return flowIter_.currentFlowTemplateID();
      }

      public final int optionFieldCount()
      {
         return flowIter_.currentFlowDataFieldCount();
      }

      public final int scopeFieldCount()
      {
         return flowIter_.currentFlowScopeFieldCount();
      }

      public final int offsetInPacket()
      {
         return flowIter_.currentFlowOffsetInPacket();
      }

      public final int scopeSizeInBytes()
      {
         return flowIter_.currentFlowScopeSizeInBytes();
      }

      public final boolean isTemplateWithdrawMessage()
      {
         return false;
      }

      private final V9OptionTemplateFlowIterator flowIter_;
      private final V9OptionTemplateScopeFieldIterator scopeIter_ = 
         new V9OptionTemplateScopeFieldIterator(this);
      private final V9OptionTemplateDataFieldIterator dataIter_ = 
         new V9OptionTemplateDataFieldIterator(this);
   }

   /**
    * Iterates option template records. As with the template iterator, hasNext reads and stores the
    * next record's header and next relies on those values, so each next must follow a hasNext.
    */
   private class V9OptionTemplateFlowIterator extends V9FlowIterator implements
      OptionTemplateFlowIterator
   {

      public V9OptionTemplateFlowIterator(V9FlowSet flowSet)
      {
         super(flowSet);
      }

      public final boolean hasNext() throws NDEFormatException
      {
         // NB v9 option template flowsets may be padded out to 4-byte
         // boundaries ...

         boolean hasNext = false;
         int nextOffsetInFlowSet = currentOffsetInFlowSet_ + lastFlowSize_;
         int bytesLeftInFlowSet = flowSet_.size() - nextOffsetInFlowSet;

         // determine if there is enough room left in the flow for at least 
         // one template
         if (isDebugEnabled_) {
            logger_.debug("v9interpreter.opttemplateflowiter.hasnext.position",
               new Object[] {
                  "" + flowSet_.size(),
                  "" + bytesLeftInFlowSet});
         }

         // A remainder of 0 to 3 bytes is treated as padding and ends the walk; 4 or 5 bytes is
         // too short for the 6-byte header and throws below.
         if (bytesLeftInFlowSet < FLOWSET_HEADER_LENGTH && bytesLeftInFlowSet >= 0) {
            if (bytesLeftInFlowSet != 0 && isDebugEnabled_) {
               logger_.debug("v9interpreter.opttemplateflowiter.hasnext.pad",
                  "" + bytesLeftInFlowSet);
            }
         }
         else {
            if (bytesLeftInFlowSet < OPT_TEMPLATE_FLOW_HEADER_LENGTH) {
               throw new NDEFormatException(
                     "unexpected data left in option template flowset (" +
                     bytesLeftInFlowSet + " bytes)");
            }

            // The record header holds three 2-byte values: the template id, the scope block length
            // in bytes and the option block length in bytes.
            currentFlowTemplateId_ = 
               getIntValue(packetBuffer_,
                     flowSet_.offsetInPacket() + nextOffsetInFlowSet,
                     2);
            currentFlowScopeSizeInBytes_ = 
               getIntValue(packetBuffer_,
                     flowSet_.offsetInPacket() + nextOffsetInFlowSet + 2,
                     2);
            currentFlowOptionSizeInBytes_ =
               getIntValue(packetBuffer_,
                     flowSet_.offsetInPacket() + nextOffsetInFlowSet + 4,
                     2);

            // Scope length 4 and option length 8 give a record of 6 + 4 + 8 = 18 bytes; in a
            // flowset of 4 + 18 + 2 = 24 bytes, the trailing 2 bytes are skipped by the padding
            // branch on the next call.
            int templateFlowSize = OPT_TEMPLATE_FLOW_HEADER_LENGTH +
               currentFlowScopeSizeInBytes_ + currentFlowOptionSizeInBytes_;
            if (bytesLeftInFlowSet < templateFlowSize) {
               throw new NDEFormatException(
                     "not enough data left in option template flowset");
            }
            // Field counts are the block lengths divided by 4 with the remainder dropped, so a
            // 6-byte scope block reports one scope field.
            currentFlowScopeFieldCount_  = currentFlowScopeSizeInBytes_/4;
            currentFlowOptionFieldCount_ = currentFlowOptionSizeInBytes_/4;
            if (isDebugEnabled_) {
               logger_.debug("v9interpreter.opttemplateflowiter.hasnext",
                  new Object[] { 
                     "" + currentFlowTemplateId_,
                     "" + currentFlowScopeSizeInBytes_,
                     "" + currentFlowScopeFieldCount_,
                     "" + currentFlowOptionSizeInBytes_,
                     "" + currentFlowOptionFieldCount_});
            }

            hasNext = true;
         }

         return hasNext;
      }

      public final OptionTemplateFlow next()
      {
         // move offset to account for "last" option template
         currentOffsetInFlowSet_ += lastFlowSize_;

         // calculate the total size of this template flow (used by hasNext())
         lastFlowSize_ = OPT_TEMPLATE_FLOW_HEADER_LENGTH +
            currentFlowScopeSizeInBytes_ + currentFlowOptionSizeInBytes_;

         // After a hasNext that returned true this cannot trigger, because hasNext already checked
         // the full record length.
         if (currentOffsetInFlowSet_ + lastFlowSize_ > flowSet_.size()) {
            throw new IllegalStateException("no more data in flowset");
         }
         return flow_;
      }

      public final int currentFlowTemplateID()
      {
         return currentFlowTemplateId_;
      }

      public final int currentFlowScopeFieldCount()
      {
         return currentFlowScopeFieldCount_;
      }

      public final int currentFlowDataFieldCount()
      {
         return currentFlowOptionFieldCount_;
      }

      public final int currentFlowScopeSizeInBytes()
      {
         return currentFlowScopeSizeInBytes_;
      }

      private final OptionTemplateFlow flow_ = 
         new V9OptionTemplateFlow(this);
      private int currentFlowTemplateId_;
      private int currentFlowScopeFieldCount_;
      private int currentFlowOptionFieldCount_;
      private int currentFlowScopeSizeInBytes_;
      private int currentFlowOptionSizeInBytes_;
   }

   /**
    * Field view over one option data record, built from a template field and the packet offset
    * where the record's scope or option fields start; the typed getters read from the packet
    * buffer at that offset plus the template field's offset.
    */
   private class V9OptionDataField implements Field
   {
      public V9OptionDataField(V9OptionDataFieldIterator fieldIter)
      {
         fieldIter_ = fieldIter;
      }

      public final void setFieldsOffsetInPacket(int offset) {
         flowFieldsOffsetInPacket_ = offset;
      }

      /**
       * A zero-length template field is reported as having no value.
       */
      public final boolean hasValue()
      {
         return getLength() > 0;
      }

      public final int getType()
      {
         return templateField_.id;
      }

      public final int getLength()
      {
         return templateField_.len;
      }

      public final boolean hasEnterpriseNum()
      {
         return false;
      }
      
      public final int getEnterpriseNum()
      {
         return templateField_.enterpriseNum;
      }

      public final long getLongValue()
      {
         int offset = flowFieldsOffsetInPacket_ + templateField_.offset;
         long value = Interpreter.getLongValue(packetBuffer_, offset, getLength());
         return value;
      }
      
      public final LiteInetAddress getAddrValue() 
      {
         int offset = flowFieldsOffsetInPacket_ + templateField_.offset;
         LiteInetAddress value = 
            V9Interpreter.this.getAddrValue(packetBuffer_, offset, getLength());
         return value;
      }

      public final String getUTF8StringValue()
      {
         int offset = flowFieldsOffsetInPacket_ + templateField_.offset;
         String value = 
            V9Interpreter.this.getUTF8StringValue(
                  packetBuffer_, offset, getLength(), true);
         return value;
      }

      public final byte[] getByteArrayValue()
      {
         int offset = flowFieldsOffsetInPacket_ +  templateField_.offset;
         byte[] value = 
            V9Interpreter.this.getByteArrayValue(packetBuffer_, offset, getLength());
         return value;
      }
      
      /**
       * A length other than 4 is only logged here, and decoding goes ahead with the template
       * length, whereas the required path in V9DataFlow throws.
       */
      public float getFloatValue()
      {
          if(templateField_.len != 4){
              logger_.warn("debug", "field length must be 4 for float type, found length="
                  + templateField_.len);
          }
          int offset = flowFieldsOffsetInPacket_ + templateField_.offset;
          float value = V9Interpreter.this.getFloatValue(packetBuffer_, offset, templateField_.len);
          return value;
      }
      
      /**
       * Set by the field iterator on each next; every getter reads this field, so values change
       * when the iterator advances.
       */
      public final void setTemplateField(Template.Field templateField)
      {
         templateField_ = templateField;
      }

      private Template.Field templateField_;
      private final V9OptionDataFieldIterator fieldIter_;
      private int flowFieldsOffsetInPacket_;
   }

   /**
    * Walks an array of template fields supplied by V9OptionDataFlow.reset; the same class serves
    * both the scope and the option fields, differing only in the array and base offset it is
    * given.
    */
   private class V9OptionDataFieldIterator implements FieldIterator
   {
      public V9OptionDataFieldIterator(V9OptionDataFlow flow)
      {
         flow_ = flow;
      }

      public final void reset()
      {
         // The index starts at -1 and next increments it first, so after next it names the field
         // just returned; for three fields hasNext is true at -1, 0 and 1.
         optionDataFieldIndex_ = -1;
      }
      
      public final void setTemplateFields(Template.Field[] templateFields)
      {
         templateFields_ = templateFields;
      }

      public final void setFieldsOffsetInPacket(int offset)
      {
         field_.setFieldsOffsetInPacket(offset);
      }

      public final boolean hasNext()
      {
         // templateFields_ must be set before this runs, which the owning flow's reset does.
         return optionDataFieldIndex_ + 1 < templateFields_.length;
      }

      public final Field next()
      {
         ++optionDataFieldIndex_;
         if (optionDataFieldIndex_ >= templateFields_.length) {
            throw new IllegalStateException();
         }
         field_.setTemplateField(templateFields_[optionDataFieldIndex_]);
         return field_;
      }

      public final V9OptionDataFlow flow()
      {
         return flow_;
      }

      private final V9OptionDataFlow flow_;
      private final V9OptionDataField field_ = new V9OptionDataField(this);
      private int optionDataFieldIndex_;
      private Template.Field[] templateFields_;
   }

   /**
    * Gives typed access to one option data record, laid out as the scope fields followed by the
    * option fields. reset works out where the option fields start and primes both field iterators.
    * The named getters look fields up only in the option (data) template, never in the scope
    * template.
    */
   private class V9OptionDataFlow implements OptionDataFlow
   {
      public V9OptionDataFlow(V9OptionDataFlowIterator flowIter)
      {
         flowIter_ = flowIter;
      }

      public final FlowSet flowSet()
      {
         return flowIter_.flowSet();
      }

      /**
       * dataFieldsOffsetInFlow_ is the scope template's data size, so with 6 bytes of scope data
       * the option fields start 6 bytes into the record. reset must run after the flow iterator
       * has moved, because offsetInPacket reads its current position.
       */
      public void reset()
      {
         //
         // NB v9 data flows dont have padding
         //
         dataFieldsOffsetInFlow_ = 
            flowSetIterator_.currentOptionTemplate().scopeTemplate().dataSize();

         scopeIterator_.setTemplateFields(flowSetIterator_.currentOptionTemplate()
            .scopeTemplate().getFields());
         scopeIterator_.setFieldsOffsetInPacket(offsetInPacket());

         dataIterator_.setTemplateFields(flowSetIterator_.currentOptionTemplate()
            .dataTemplate().getFields());
         dataIterator_.setFieldsOffsetInPacket(offsetInPacket() +
            dataFieldsOffsetInFlow_);
      }

      public final long getLongValue(int fieldId, int enterpriseNum)
         throws FieldNotFoundException
      {
         return getLongValue(fieldId, enterpriseNum, false, null);
      }

      public final LiteInetAddress getAddrValue(int fieldId, 
            int enterpriseNum) throws FieldNotFoundException
      {
         return getAddrValue(fieldId, enterpriseNum, false);
      }

      public final String getUTF8StringValue(int fieldId, int enterpriseNum)
         throws FieldNotFoundException
      {
         return getUTF8StringValue(fieldId, enterpriseNum, true, false);
      }

      /**
       * Same contract as the data flow getter, but the offset is taken from the start of the
       * option fields, so the scope bytes are skipped.
       */
      public final long getLongValue(int fieldId, 
            int enterpriseNum, boolean isNullAllowed, ResultHolder result)
         throws FieldNotFoundException
      {
         long value = -1;
         Template dataTemplate = 
            flowSetIterator_.currentOptionTemplate().dataTemplate();
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = dataTemplate.get(fieldLookupKey_);
         if (templateField == null) {
            if (result != null) {
               result.ok = false;
            }
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum,
                     getNDEVersion(), dataTemplate.getId());
            }
         }
         else {
            if (result != null) {
               result.ok = true;
            }
            // A record at packet offset 24 with a 6-byte scope block and a field at option offset
            // 4 is read from packet offset 34.
            int offset = startOfDataFieldsInPacket() + templateField.offset;
            value = Interpreter.getLongValue(packetBuffer_, offset, templateField.len);
         }
         return value;
      }

      public final LiteInetAddress getAddrValue(int fieldId, int enterpriseNum,
            boolean isNullAllowed) throws FieldNotFoundException
      {
         LiteInetAddress value = null;
         Template dataTemplate = 
            flowSetIterator_.currentOptionTemplate().dataTemplate();
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = dataTemplate.get(fieldLookupKey_);
         if (templateField == null) {
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum,
                     getNDEVersion(), dataTemplate.getId());
            }
         }
         else {
            int offset = startOfDataFieldsInPacket() + templateField.offset;
            value = V9Interpreter.this.getAddrValue(packetBuffer_, offset, templateField.len);
         }
         return value;
      }

      public final String getUTF8StringValue(int fieldId, int enterpriseNum,
            boolean isNullTerminated, boolean isNullAllowed)
         throws FieldNotFoundException
      {
         String value = null;
         Template dataTemplate =
            flowSetIterator_.currentOptionTemplate().dataTemplate();
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = dataTemplate.get(fieldLookupKey_);
         if (templateField == null) {
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum,
                     getNDEVersion(), dataTemplate.getId());
            }
         }
         else {
            int offset = 
               startOfDataFieldsInPacket() + templateField.offset;
            value = 
               V9Interpreter.this.getUTF8StringValue(packetBuffer_, offset, templateField.len,
                     isNullTerminated);
         }
         return value;
      }

      public byte[] getByteArrayValue(int fieldId, int enterpriseNum, 
            boolean isNullAllowed) throws FieldNotFoundException
      {
         return getByteArrayValue(fieldId, enterpriseNum, isNullAllowed, 0, 0);
      }

      /**
       * Same slicing rules as the data flow version, measured from the start of the option fields.
       */
      public byte[] getByteArrayValue(int fieldId, int enterpriseNum, 
            boolean isNullAllowed, int offsetInField, int lengthFromOffset) 
         throws FieldNotFoundException
      {
         byte[] value = null;
         Template dataTemplate =
            flowSetIterator_.currentOptionTemplate().dataTemplate();
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = dataTemplate.get(fieldLookupKey_);
         if (templateField == null) {
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                     dataTemplate.getId());
            }
         }
         else if (offsetInField >= templateField.len) {
            if (!isNullAllowed) {
               logger_.warn("noprop", "getByteArrayValue: invalid offsetInField=" + 
                  offsetInField + " for field length=" + templateField.len + 
                  ", template=" + dataTemplate.getId() + 
                  ", field=" + 
                  FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
               throw new FieldNotFoundException(fieldId, enterpriseNum, getNDEVersion(),
                  dataTemplate.getId());
            }
            else if (logger_.isDebugEnabled()) {
               logger_.debug("noprop", "getByteArrayValue: invalid offsetInField=" + 
                  offsetInField + " for field length=" + templateField.len + 
                  ", template=" + dataTemplate.getId() + 
                  ", field=" + 
                  FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
            }
         }
         else {
            int length = 0;
            if (lengthFromOffset > 0) {
               if (offsetInField + lengthFromOffset > templateField.len) {
                  if (!isNullAllowed) {
                     logger_.warn("noprop", 
                        "getByteArrayValue: invalid lengthFromOffset=" + 
                        lengthFromOffset + " for offsetInField=" + 
                        offsetInField + ", field length=" + templateField.len + 
                        ", template=" + dataTemplate.getId() + 
                        ", field=" + 
                        FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                     throw new FieldNotFoundException(fieldId, enterpriseNum, 
                        getNDEVersion(),
                        dataTemplate.getId());
                  }
                  else if (logger_.isDebugEnabled()) {
                     logger_.debug("noprop", 
                        "getByteArrayValue: invalid lengthFromOffset=" + 
                        lengthFromOffset + " for offsetInField=" + 
                        offsetInField + ", field length=" + templateField.len + 
                        ", template=" + dataTemplate.getId() + 
                        ", field=" +
                        FieldInfoMap.instance().fieldIdToString(fieldId, enterpriseNum));
                  }
               }
               else {
                  length = lengthFromOffset;
               }
            }
            else {
               length = templateField.len - offsetInField;
            }

            if (length > 0) {
               int offset = 
                  startOfDataFieldsInPacket() + templateField.offset + offsetInField;
               value = V9Interpreter.this.getByteArrayValue(packetBuffer_, offset, length);
            }
         }
         return value;
      }

      /**
       * An absent field returns -1 when that is allowed; a length other than 4 is logged but still
       * decoded, so result.ok can be true for such a field.
       */
      public float getFloatValue(int fieldId, int enterpriseNum,
            boolean isNullAllowed, ResultHolder result) throws FieldNotFoundException 
      {
         float value = -1;
         Template dataTemplate = 
            flowSetIterator_.currentOptionTemplate().dataTemplate();
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         Template.Field templateField = dataTemplate.get(fieldLookupKey_);
         if (templateField == null) {
            if (result != null) {
               result.ok = false;
            }
            if (!isNullAllowed) {
               throw new FieldNotFoundException(fieldId, enterpriseNum,
                     getNDEVersion(), dataTemplate.getId());
            }
         }
         else{
            if(templateField.len != 4){
               logger_.warn("debug", "field length must be 4 for float type, found length="
                     + templateField.len);
            }
            if (result != null) {
               result.ok = true;
            }
            int offset = startOfDataFieldsInPacket() + templateField.offset;
            value = V9Interpreter.this.getFloatValue(packetBuffer_, offset, templateField.len);
         }
         return value;
      }

      /**
       * Each call resets the one shared scope iterator to index -1; it keeps the template fields
       * and base offset set by the last flow reset.
       */
      public final FieldIterator scopeIterator()
      {
         scopeIterator_.reset();
         return scopeIterator_;
      }

      public final FieldIterator dataIterator()
      {
         dataIterator_.reset();
         return dataIterator_;
      }

      public final int offsetInPacket()
      {
         return flowIter_.currentFlowOffsetInPacket();
      }

      /**
       * Packet offset of the first option field, right after the scope fields of the current
       * record.
       */
      final private int startOfDataFieldsInPacket()
      {
         return offsetInPacket() + dataFieldsOffsetInFlow_;
      }

      private final V9OptionDataFlowIterator flowIter_;
      private final V9OptionDataFieldIterator scopeIterator_ =
         new V9OptionDataFieldIterator(this);
      private final V9OptionDataFieldIterator dataIterator_ = 
         new V9OptionDataFieldIterator(this);
      private int dataFieldsOffsetInFlow_;
   }

   /**
    * Iterates the option data records of an option data flowset; each record is as long as the
    * option template's dataSize, and fewer than 4 trailing bytes count as padding.
    */
   private class V9OptionDataFlowIterator extends V9FlowIterator implements
      OptionDataFlowIterator
   {
      public V9OptionDataFlowIterator(V9FlowSet flowSet)
      {
         super(flowSet);
      }

      @Override
      public void reset()
      {
         // The base reset must run first, because flow_.reset computes packet offsets from
         // currentOffsetInFlowSet_, which the base reset sets to 4; this iterator is handed out
         // only for type 3, so the option template exists here.
         super.reset();
         flow_.reset();
      }

      public final boolean hasNext() throws NDEFormatException
      {
         boolean hasNext = false;
         if (flowSetIterator_.currentOptionTemplate() != null) {
            int nextOffsetInFlowSet = currentOffsetInFlowSet_ + lastFlowSize_;
            int bytesLeftInFlowSet = 
               flowSet_.size() - nextOffsetInFlowSet;

            // skip any null bytes that may be left -- these arise due to 
            // alignment requirements
            if (bytesLeftInFlowSet < FLOWSET_HEADER_LENGTH && bytesLeftInFlowSet >= 0) {
               if (bytesLeftInFlowSet != 0 && isDebugEnabled_) {
                  logger_.debug("v9interpreter.optdataflowiter.hasnext.pad",
                     "" + bytesLeftInFlowSet);
               }
            }
            else {
               // A remainder of 4 or more that cannot hold a whole record throws instead of being
               // skipped as padding.
               if (bytesLeftInFlowSet < 
                     flowSetIterator_.currentOptionTemplate().dataSize()) {
                  throw new NDEFormatException(
                     "packet format error: option flowset size - template size " +
                     "mismatch, bytesleft=" + bytesLeftInFlowSet + ", template " +
                     "datasize=" + flowSetIterator_.currentOptionTemplate().dataSize());
               }
               hasNext = true;
            }
         }
         return hasNext;
      }

      public final OptionDataFlow next()
      {
         // move offset to account for "last" data flow
         currentOffsetInFlowSet_ += lastFlowSize_;

         // calculate the total size of this data flow (used by hasNext())
         lastFlowSize_ = flowSetIterator_.currentOptionTemplate().dataSize();

         if (currentOffsetInFlowSet_ + lastFlowSize_ > flowSet_.size()) {
            throw new IllegalStateException("no more data in flowset");
         }
         // The flow is primed again after every advance, because its field iterators hold packet
         // offsets for one record only.
         flow_.reset();
         return flow_;
      }

      public final boolean flowContainsDataField(int fieldId, int enterpriseNum)
      {
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         return flowSetIterator_.currentOptionTemplate().dataTemplate()
            .get(fieldLookupKey_) != null;
      }

      /**
       * Checks the scope template only, while flowContainsDataField checks the option template.
       */
      public final boolean flowContainsScopeField(int fieldId, int enterpriseNum)
      {
         fieldLookupKey_.initialize(fieldId, enterpriseNum);
         return flowSetIterator_.currentOptionTemplate().scopeTemplate()
            .get(fieldLookupKey_) != null;
      }

      public final com.cisco.nm.decap.nfc.OptionTemplate getOptionTemplate()
      {
         return flowSetIterator_.currentOptionTemplate();
      }

      /**
       * The id of an option data flowset is the option template id.
       */
      public final int getOptionTemplateId()
      {
         return flowSetIterator_.currentFlowSetId();
      }

      private final V9OptionDataFlow flow_ = new V9OptionDataFlow(this);
   }

   /*************************************
    * member variables
    *************************************/

   private final V9FlowSetIterator flowSetIterator_ = new V9FlowSetIterator();

   // instance variable for handling field lookups -- 
   // this object is a simple optimization that allows us to minimize
   // the number of objects (and thus garbage collection) required for
   // field lookups
   private final FieldInfo.LookupKey fieldLookupKey_ = new FieldInfo.LookupKey();

   /**
    * Set together with packetBuffer_ and flowSetCount_ by associate; every iterator and the header
    * read these fields, so they always describe the packet most recently associated.
    */
   private Packet packet_;
   private ByteBuffer packetBuffer_;
   /**
    * Number of flowsets found by validation; the flowset iterator stops there.
    */
   private int flowSetCount_;

   private final NFCLogger logger_ = (NFCLogger) NFCLogger.getLogger(getClass());
   /**
    * Captured once at construction, so messages guarded by this flag follow the level in force at
    * that time, while getByteArrayValue asks the logger each time.
    */
   private final boolean isDebugEnabled_ = logger_.isDebugEnabled();

   // in bytes
   private static final int V9_HEADER_LENGTH = 20;
   /**
    * Offsets within the 4-byte flowset header: the id is in bytes 0 to 1 and the length in bytes 2
    * to 3.
    */
   private static final int ID_OFFSET_IN_FLOWSET_HEADER = 0;
   private static final int SIZE_OFFSET_IN_FLOWSET_HEADER = 2;
   private static final int FLOWSET_HEADER_LENGTH = 4;
   /**
    * Template record header: a 2-byte template id followed by a 2-byte field count.
    */
   private static final int TEMPLATE_FLOW_HEADER_LENGTH = 4;
   /**
    * Option template record header: template id, scope block length and option block length, 2
    * bytes each.
    */
   private static final int OPT_TEMPLATE_FLOW_HEADER_LENGTH = 6;

   /**
    * Indexed by scope type minus 1 and filled in the constructor in the order system, interface,
    * linecard, cache, template, application, sampler.
    */
   private final int[] v9ScopeIdToFieldId_;
   private final int[] v9ScopeIdToEnterpriseNum_;

   /**
    * Reads header fields from the buffer on every call, so its values follow whichever packet was
    * last associated; the first four header bytes are not read here.
    */
   private final PacketHeader header_ = new PacketHeader()
   {
      public final boolean hasSysUptimeMillis()
      {
         return true;
      }

      // Bytes 4 to 7 hold the uptime in milliseconds, 8 to 11 the UTC seconds, 12 to 15 the
      // sequence number and 16 to 19 the source information.
      public final long sysUptimeMillis()
      {
         return getLongValue(packetBuffer_, 4, 4); 
      }

      public final long timestampUTCSecs()
      {
         return getLongValue(packetBuffer_, 8, 4); 
      }

      public final boolean hasResidualTimestampNanos()
      {
         return false;
      }

      public final int residualTimestampNanos()
      {
         return 0;
      }

      public final boolean hasSequence()
      {
         return true;
      }

      public final long sequence()
      {
         return getLongValue(packetBuffer_, 12, 4); 
      }

      public final int sequenceRecoveringRange()
      {
         return sequenceRecoveringRange_;
      }

      public final int count()
      {
         return 1; // one packet
      }

      public final boolean hasSourceInfo() 
      {
         return true; 
      }

      public final int sourceInfo()
      {
         return getIntValue(packetBuffer_,16, 4);
      }

      public final boolean hasSamplingInfo() 
      {
         return false; 
      }

      public final int samplingInfo()
      {
         return 0;
      }
   };


}
