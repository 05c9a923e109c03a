/*
 * Collects option-data values for each device address and entry id, keyed by the entry's key
 * fields, and returns them through get. Entries are registered with add, and the first
 * registration subscribes this map to option-data delivery through OptionDataListeners; clear
 * unsubscribes it and empties all four maps. onOptionData runs every registered entry over the
 * packet's option flows, creating or updating one AggField per key tuple. A FieldNotFoundException
 * blacklists that template id for the host and entry, so later packets using that template are
 * skipped. All public instance methods synchronize on the instance, so the maps are read and
 * changed under one lock.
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

public class OptionDataMap implements OptionDataListener {
  // fields
  private static OptionDataMap instance_ = null;
  public static OptionDataMap instance() {
    if (instance_ == null) {
      synchronized(OptionDataMap.class) {
        if (instance_ == null) {
          instance_ = new OptionDataMap();
        }
      }
    }
    return instance_;
  }
  private final NFCLogger logger_ = (NFCLogger) NFCLogger.getLogger(getClass());
  private final boolean isDebugEnabled_ = logger_.isDebugEnabled();
  /**
   * Registered OptionDataMapEntry objects, each one scanned against every option-data packet.
   */
  private final Set entriesToCollect_ = new HashSet();
  /**
   * Entry id to one reusable KeyFields buffer, overwritten for each flow; the map stores copies of
   * it.
   */
  private final Map entryIdToKeyListMap_ = new HashMap();
  /**
   * Host to entry id to a map of blacklisted template ids, where each MutableInteger is both key
   * and value.
   */
  private final Map hostToBlackListMap_ = new HashMap();
  // collection from host to entryId to keys to value
  private final Map hostToEntryIdToOptionDataMap_ = new HashMap();

  private OptionDataMap() {}

  /**
   * Returns null when the host, the entry id or the key tuple has nothing collected; keys match a
   * stored copy through KeyFields equality.
   */
  public synchronized AggField get(InetAddress host, String entryId, KeyFields keys) {
    // fall ok -- return null
    AggField value = null;
    Map entryIdToOptionDataMap =
      (Map)hostToEntryIdToOptionDataMap_.get(host);
    if (entryIdToOptionDataMap != null) {
      Map optionDataMap = (Map)entryIdToOptionDataMap.get(entryId);
      if (optionDataMap != null) {
        value = (AggField)optionDataMap.get(keys);
      }
    }
    return value;
  }

  // OptionDataListener implementation
  public synchronized void onOptionData(
    Packet packet, Interpreter.OptionDataFlowIterator iter)
  throws Interpreter.NDEFormatException {
    InetAddress host = packet.getDeviceAddress();
    Map entryIdToOptionDataMap =
      (Map)hostToEntryIdToOptionDataMap_.get(host);
    if (entryIdToOptionDataMap == null) {
      entryIdToOptionDataMap = new HashMap();
      hostToEntryIdToOptionDataMap_.put(host, entryIdToOptionDataMap);
    }
    Map blackListMap = (Map)hostToBlackListMap_.get(host);
    if (blackListMap == null) {
      blackListMap = new HashMap();
      hostToBlackListMap_.put(host, blackListMap);
    }
    // Wrapped in a MutableInteger so it can be looked up in the blacklist maps, which are keyed by
    // MutableInteger.
    MutableInteger currentTemplateId =
      new MutableInteger(iter.getOptionTemplate().getId());
    Iterator entries = entriesToCollect_.iterator();
    while(entries.hasNext()) {
      OptionDataMapEntry entry = (OptionDataMapEntry)entries.next();
      String entryId = entry.getId();
      Map blackListedTemplateIds = (Map)blackListMap.get(entryId);
      if (blackListedTemplateIds == null) {
        blackListedTemplateIds = new HashMap();
        blackListMap.put(entryId, blackListedTemplateIds);
      }
      // Skips this entry because this template failed earlier to provide the entry's fields for
      // this host.
      if (blackListedTemplateIds.containsKey(currentTemplateId)) {
        if(isDebugEnabled_) {
          logger_.debug("optdataagg.flowsetignored",
            new Object[] {entryId, host.getHostAddress(),
              "" + currentTemplateId});
        }
      // if unblackListed templateId
      } else {
        try {
          Map optionDataMap =
            (Map)entryIdToOptionDataMap.get(entryId);
          if (optionDataMap == null) {
            optionDataMap = new HashMap();
            entryIdToOptionDataMap.put(entryId, optionDataMap);
          }
          // collect data
          KeyFields keyFields =
            (KeyFields)entryIdToKeyListMap_.get(entryId);
          // The same iterator serves every entry, so it must be rewound before each entry rescans
          // all flows from the start.
          iter.reset();
          Interpreter.OptionDataFlow flow;
          while(iter.hasNext()) {
            flow = iter.next();
            // update keys
            for (int i=0; i<entry.keys().length; i++) {
              // Fills the shared KeyFields buffer in place with this flow's key values.
              entry.keys()[i].getValue(flow, keyFields.get(i));
            }
            // get matching AggValue
            AggField valueField =
              (AggField)optionDataMap.get(keyFields);
            if (valueField == null ) {
              valueField = entry.value().holderValue();
              // Stores a copy because keyFields is overwritten on the next flow; storing the
              // buffer itself would change the key while it is inside the map.
              optionDataMap.put(keyFields.copy(), valueField);
            }
            // Merges the flow into the existing field, so repeated key tuples build up in one
            // AggField.
            entry.value().getValue(flow, valueField);
            if (isDebugEnabled_) {
              logger_.debug("optdataagg.added",
                new Object[] {entryId, host.getHostAddress(),
                  keyFields, valueField});
            }
          }
        // come to this only when not successful in getting values
        } catch (Interpreter.FieldNotFoundException ex) {
          if(isDebugEnabled_) {
            logger_.debug("optdataagg.blacklisted",
              new Object[] {entryId,
                host.getHostAddress(), "" + ex.getTemplateId(),
                "" + ex.getFieldId(),
                FieldInfoMap.instance().fieldIdToString(
                  ex.getFieldId(), ex.getEnterpriseNum())});
          }
          // Values already stored from earlier flows of this packet stay in the map; only later
          // packets with this template are skipped.
          MutableInteger blackListedTemplateId =
            new MutableInteger(ex.getTemplateId());
          blackListedTemplateIds.put(
            blackListedTemplateId, blackListedTemplateId);
        }
      }
    }
  }

  public synchronized void clear() {
    if (isDebugEnabled_) {
      logger_.debug("trace", "clear called");
    }
    // Unsubscribes first; add subscribes again when the first entry is registered after this.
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
    // Dropping every blacklist means each template is tried again against the changed entry set.
    hostToBlackListMap_.clear();
    entriesToCollect_.add(entry);
    // Subscribes only when the set grows from zero to one entry, so later adds do not register the
    // listener twice.
    if (entriesToCollect_.size() == 1) {
      if (isDebugEnabled_) {
        logger_.debug("trace", "adding self as option data listener");
      }
      OptionDataListeners.instance().add(this);
    }
  }
}
