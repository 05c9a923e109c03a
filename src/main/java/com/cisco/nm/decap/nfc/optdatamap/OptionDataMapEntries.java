/*
 * Keeps configured OptionDataMapEntry objects by id, where a later entry with the same id replaces
 * the earlier one, along with a set of update listeners. updateComplete rebuilds OptionDataMap: it
 * clears the map, notifies each listener, adds every stored entry back, and then marks the
 * registry initialized.
 */
package com.cisco.nm.decap.nfc.optdatamap;

import com.cisco.nm.decap.nfc.config.ConfigurationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class OptionDataMapEntries {
  public interface Listener {
    void onOptionDataMapEntriesUpdate() throws ConfigurationException;
  }

  // fields
  private final Map entries_ = new HashMap();
  private final Set listeners_ = new HashSet();
  private boolean initialized_ = false;

  // static
  private static OptionDataMapEntries instance_ = null;
  public static OptionDataMapEntries instance() {
    if(instance_ == null) {
      synchronized(OptionDataMapEntries.class) {
        if(instance_ == null) {
          instance_ = new OptionDataMapEntries();
        }
      }
    }
    return instance_;
  }

  // constructor
  private OptionDataMapEntries() {}

  // mutators
  public synchronized void addListener(Listener l) {
    listeners_.add(l);
  }

  public synchronized void removeListener(Listener l) {
    listeners_.remove(l);
  }

  public synchronized void add(OptionDataMapEntry e) {
    entries_.put(e.getId(), e);
  }

  public synchronized OptionDataMapEntry get(String id) {
    return (OptionDataMapEntry)entries_.get(id);
  }

  public synchronized void updateComplete()
    throws ConfigurationException {
    // Clearing also unsubscribes the map; if a listener throws, the map stays empty and
    // initialized_ is not set.
    OptionDataMap.instance().clear();
    Listener l;
    // Iterates over a copy, so a listener that adds or removes listeners during notification does
    // not disturb the loop.
    Iterator iter = new HashSet(listeners_).iterator();
    while( iter.hasNext() ) {
      l = (Listener)iter.next();
      l.onOptionDataMapEntriesUpdate();
    }
    OptionDataMapEntry e = null;
    iter = entries_.values().iterator();
    while (iter.hasNext()) {
      e = (OptionDataMapEntry)iter.next();
      OptionDataMap.instance().add(e);
    }
    initialized_ = true;
  }

  // accessors
  public synchronized boolean isInitialized() {
    return initialized_;
  }
}
