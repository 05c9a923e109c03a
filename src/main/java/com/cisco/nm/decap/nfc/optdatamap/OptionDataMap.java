/*
 * Collects option data records per device host into nested maps, one per registered entry, keyed
 * by the entry's key field values and holding a value field for each key. Entries are registered
 * with add, which subscribes the shared instance to option data notifications when the first entry
 * arrives. Each onOptionData call then walks every registered entry over the packet's records, and
 * get reads the results back. Templates lacking a field an entry needs are blacklisted per host
 * and entry, so later packets using them skip that entry. All public methods synchronize on the
 * instance, so collection, lookup, add and clear do not interleave.
 */
package com.cisco.nm.decap.nfc.optdatamap;

import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.OptionDataListener;
import com.cisco.nm.decap.nfc.OptionDataListeners;
import com.cisco.nm.decap.nfc.Packet;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.KeyFields;
import com.cisco.nm.decap.nfc.logging.NFCLogger;
import com.cisco.nm.decap.nfc.util.MutableInteger;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to option data sets as a map indexed by the key values that
 * became known from the collected option data sets and arranged for each map
 * entry and each device host.
 */
public class OptionDataMap implements OptionDataListener {
   
   /**
    * Lazily created by instance(); the constructor is private, so every caller shares this one
    * object.
    */
   private static OptionDataMap instance_ = null;
   
   public static OptionDataMap instance() {
      if (instance_ == null) {
         synchronized (OptionDataMap.class) {
            // Checked again inside the class lock so two threads that both passed the first test
            // still create only one object.
            if (instance_ == null) {
               instance_ = new OptionDataMap();
            }
         }
      }
      return instance_;
   }
   
   
   
   private final NFCLogger logger_ = (NFCLogger)NFCLogger.getLogger(getClass());
   private final boolean isDebugEnabled_ = logger_.isDebugEnabled();
   
   /**
    * Entries whose data is collected; the iteration order of this HashSet decides the order
    * entries are processed for each packet.
    */
   private final Set     entriesToCollect_         = new HashSet(); // OptionDataMapEntry
   /**
    * One reusable KeyFields holder per entry id, built in add and refilled for every record in
    * onOptionData.
    */
   private final Map     entryIdToKeyListMap_      = new HashMap(); // String -> KeyFields
   /**
    * Per host and entry id, the option template ids that failed for that entry; each id is stored
    * as both key and value.
    */
   private final Map     hostToBlackListMap_       = new HashMap(); // InetAddress -> (String -> MutableInteger -> MutableInteger)
   /**
    * Collected results: per host, per entry id, a map from key values to the value holder.
    */
   private final Map     hostToEntryIdToOptionDataMap_   = new HashMap(); // InetAddress -> (String -> KeyFields -> AggField)
   
   
   
   private OptionDataMap() {
      // prevent instances from being created
   }
   
   
   
   /**
    * Returns null if nothing was collected for the host, the entry or these keys; keys must match
    * a stored KeyFields by its equals and hashCode.
    */
   public synchronized AggField get(InetAddress host, String entryId, KeyFields keys) {
      AggField value = null;
      Map entryIdToOptionDataMap = (Map)hostToEntryIdToOptionDataMap_.get(host);
      if (entryIdToOptionDataMap != null) {
         Map optionDataMap = (Map)entryIdToOptionDataMap.get(entryId);
         if (optionDataMap != null) {
            value = (AggField)optionDataMap.get(keys);
         }
      }
      return value;
   }
   
   
   
   /**
    * Per-host maps are created the first time a host is seen, then each entry is collected
    * independently, so a missing field in one entry does not stop the others.
    */
   public synchronized void onOptionData(Packet packet, Interpreter.OptionDataFlowIterator iter) throws Interpreter.NDEFormatException {
      // get host id
      InetAddress host = packet.getDeviceAddress();
      
      // get entry id to data map for the host
      Map entryIdToOptionDataMap = (Map)hostToEntryIdToOptionDataMap_.get(host);
      if (entryIdToOptionDataMap == null) {
         entryIdToOptionDataMap = new HashMap();
         hostToEntryIdToOptionDataMap_.put(host, entryIdToOptionDataMap);
      }
      
      // get blacklist for the host
      Map blackListMap = (Map)hostToBlackListMap_.get(host);
      if (blackListMap == null) {
         blackListMap = new HashMap();
         hostToBlackListMap_.put(host,  blackListMap);
      }
      
      // get current template id
      MutableInteger currentTemplateId = new MutableInteger(iter.getOptionTemplate().getId());
      
      // collect data for each map entry
      Iterator entries = entriesToCollect_.iterator();
      while (entries.hasNext()) {
         // get blacklist for the entry
         OptionDataMapEntry entry = (OptionDataMapEntry)entries.next();
         String entryId = entry.getId();
         Map blackListedTemplateIds = (Map)blackListMap.get(entryId);
         if (blackListedTemplateIds == null) {
            blackListedTemplateIds = new HashMap();
            blackListMap.put(entryId, blackListedTemplateIds);
         }

         // skip the entry if option template id is blacklisted
         if (blackListedTemplateIds.containsKey(currentTemplateId)) {
            if (isDebugEnabled_) {
               logger_.debug("optdataagg.flowsetignored", new Object[] {entryId, host.getHostAddress(), "" + currentTemplateId});
            }
            continue; // blacklisted
         }
         
         // collect the entry
         try {
            // get data map for the entry
            Map optionDataMap = (Map)entryIdToOptionDataMap.get(entryId);
            if (optionDataMap == null) {
               optionDataMap = new HashMap();
               entryIdToOptionDataMap.put(entryId, optionDataMap);
            }

            // get key holder
            KeyFields keyFields = (KeyFields)entryIdToKeyListMap_.get(entryId);
            
            // add data sets to the data map
            iter.reset();
            while (iter.hasNext()) {
               Interpreter.OptionDataFlow flow = iter.next();
               
               // get values
               for (int i = 0; i < entry.keys().length; i++) {
                  entry.keys()[i].getValue(flow, keyFields.get(i));
               }
               AggField valueField = (AggField)optionDataMap.get(keyFields);
               // First record for these keys: a fresh holder is stored under keyFields.copy()
               // rather than the holder itself, which is refilled for the next record.
               if (valueField == null) {
                  valueField = entry.value().holderValue();
                  optionDataMap.put(keyFields.copy(), valueField);
               }
               // Runs for new and existing holders alike, so a later record with the same keys
               // writes into the holder already in the map.
               entry.value().getValue(flow, valueField);

               if (isDebugEnabled_) {
                  logger_.debug("optdataagg.added", new Object[] {entryId, host.getHostAddress(), keyFields, valueField});
               }
            }
            
         } catch (Interpreter.FieldNotFoundException ex) {
            // blacklist current template
            if (isDebugEnabled_) {
               logger_.debug("optdataagg.blacklisted", new Object[] {entryId, host.getHostAddress(), "" + ex.getTemplateId(), "" + ex.getFieldId(), FieldInfoMap.instance().fieldIdToString(ex.getFieldId(), ex.getEnterpriseNum())});
            }
            // Records read from this packet before the missing field stay in the map; only later
            // packets with this template id skip the entry.
            MutableInteger blackListedTemplateId = new MutableInteger(ex.getTemplateId());
            blackListedTemplateIds.put(blackListedTemplateId, blackListedTemplateId); 
         }
      }
   }
   
   
   
   /**
    * Unsubscribes first, then drops entries, holders, blacklists and all collected data; a later
    * add subscribes again.
    */
   public synchronized void clear() {
      if (isDebugEnabled_) {
         logger_.debug("trace", "clear called");
      }
      OptionDataListeners.instance().remove(this);
      entriesToCollect_.clear();
      entryIdToKeyListMap_.clear();
      hostToBlackListMap_.clear();
      hostToEntryIdToOptionDataMap_.clear();
   }
   
   
   
   public synchronized void add(OptionDataMapEntry entry) {
      if (isDebugEnabled_) {
         logger_.debug("trace", "add called, entry=" + entry.getId());
      }
      KeyFields keyList = new KeyFields(entry.keys());
      entryIdToKeyListMap_.put(entry.getId(), keyList);
      // All blacklists are dropped, so every template is tried again on the next packet, including
      // one rejected for an entry re-added under the same id.
      hostToBlackListMap_.clear();
      entriesToCollect_.add(entry);
      // Size is 1 only for the first entry after construction or clear, so registration happens
      // once; adding an entry equal to one in the set does not grow it.
      if (entriesToCollect_.size() == 1) {
         if (isDebugEnabled_) {
            logger_.debug("trace", "adding self as option data listener");
         }
         OptionDataListeners.instance().add(this);
      }
   }
   
}
