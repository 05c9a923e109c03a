/*
 * Resolves a key value through an option data map: the configured key builders read their fields
 * from a flow, and when all of them are set, the resulting tuple is looked up in OptionDataMap for
 * the flow's device address and this entry's id. The constructor parses the XML. It resolves the
 * option data map entry at once if OptionDataMapEntries is already initialized. Otherwise it
 * registers as a listener and resolves when the update callback fires. optDataMapEntry_,
 * keyBuilders_ and keyFields_ are set only by resolveOptionDataMapEntry, so holderValue, getValue
 * and getType depend on resolution having happened.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.KeyFields;
import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.optdatamap.OptionDataMap;
import com.cisco.nm.decap.nfc.optdatamap.OptionDataMapEntries;
import com.cisco.nm.decap.nfc.optdatamap.OptionDataMapEntry;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This interacts with OptionDataMapEntries and OptionDataMap
 */
public class OptionDataKeyBuilder implements KeyBuilder, OptionDataMapEntries.Listener {
	protected final String id_;
	protected final String name_;
	protected final String optDataMapEntryId_;
	protected final NodeList keyNodeListHolder_;
	protected OptionDataMapEntry optDataMapEntry_;
	protected KeyBuilder keyBuilders_[];
	protected KeyFields keyFields_;
	
	
	public OptionDataKeyBuilder(Node top, Configuration config) throws ConfigurationException {
		id_ = top.getAttributes().getNamedItem("id").getNodeValue();
		name_ = XMLUtil.getChildText(top, "name");
		
		// Only the first option-data-map-entry element is read, and it must carry an id attribute.
		optDataMapEntryId_ = ((Element)top).getElementsByTagName("option-data-map-entry").item(0).getAttributes().getNamedItem("id").getNodeValue();
		// Only the first keys element is used during resolution; when there is none, the entry's
		// own keys are used instead.
		keyNodeListHolder_ = ((Element)top).getElementsByTagName("keys");
		
		//
		// if OptionDataMapEntries is already initialized, resolve it right away;
		// otherwise, add this as a listener and resolve on callback
		//
		if (OptionDataMapEntries.instance().isInitialized()) {
			resolveOptionDataMapEntry();
		} else {
			OptionDataMapEntries.instance().addListener(this);
		}
	}
	
	
	public void onOptionDataMapEntriesUpdate() throws ConfigurationException {
		// The listener deregisters before resolving, so the callback acts at most once per
		// builder.
		OptionDataMapEntries.instance().removeListener(this);
		if (optDataMapEntry_ == null) { // can't be re-resolved			
			resolveOptionDataMapEntry();
		}
	}
	
	
	protected void resolveOptionDataMapEntry() throws ConfigurationException {
		optDataMapEntry_ = OptionDataMapEntries.instance().get(optDataMapEntryId_);
		if (optDataMapEntry_ == null) {
			throw new ConfigurationException(id_ + ": unknown option data map entry " + optDataMapEntryId_);
		}
		//
		// check if the list of keys is not explicitly given, then use the
		// keys of the option data map entry; otherwise, validate the list of keys
		//
		if (keyNodeListHolder_.getLength() == 0) {
			keyBuilders_ = optDataMapEntry_.keys();
			keyFields_ = new KeyFields(optDataMapEntry_.keys());
		} else {
			// Key builder i is matched with entry key i, so the order of key elements in the XML
			// matters.
			NodeList keyNodeList = ((Element)keyNodeListHolder_.item(0)).getElementsByTagName("key");
			if (keyNodeList.getLength() != optDataMapEntry_.keys().length) {
				throw new ConfigurationException(id_ + ": the number of keys must match that in " + optDataMapEntryId_);
			}
			keyBuilders_ = new KeyBuilder[keyNodeList.getLength()];
			for (int i = 0; i < keyNodeList.getLength(); i++) {
				String keyId = keyNodeList.item(i).getAttributes().getNamedItem("id").getNodeValue();
				// Key ids are looked up in the global Configuration instance's key builder map, so
				// the referenced builders must already be registered there.
				keyBuilders_[i] = (KeyBuilder)Configuration.getInstance().getKeyBuilderMap().get(keyId);
				if (keyBuilders_[i] == null) {
					throw new ConfigurationException(id_ + ": key not found: " + keyId);
				}
				// Types must match position by position, because the map lookup compares key
				// fields in the entry's key order.
				if (keyBuilders_[i].getType() != optDataMapEntry_.keys()[i].getType()) {
					throw new ConfigurationException(id_ + ": key type for " + keyBuilders_[i].getId() + " is incompatible with " + optDataMapEntry_.keys()[i].getId() + " in option data map entry " + optDataMapEntryId_);
				}
			}
			// The KeyFields holders are built from the chosen builders, and getValue fills and
			// reuses them on every call.
			keyFields_ = new KeyFields(keyBuilders_);
		}
	}
	
	
	public AggField holderValue() {
		// The holder comes from the entry's value builder, so its type agrees with getType.
		return optDataMapEntry_.value().holderValue();
	}
	
	
	public AggField getValue(Interpreter.DataFlow flow, AggField holder) throws Interpreter.FieldNotFoundException {
		boolean allFieldsFound = true;
		// The loop fills the key fields in order and stops at the first unset one, because a
		// partial tuple cannot match a map entry.
		for (int i = 0; i < keyBuilders_.length; i++) {
			keyBuilders_[i].getValue(flow, keyFields_.get(i));
			if (!keyFields_.get(i).isSet()) {
				allFieldsFound = false;
				break;
			}
		}
		AggField value = null;
		if (allFieldsFound) {
			// keyFields_ is shared across calls, so the lookup sees only the fields just filled
			// for this flow.
			value = OptionDataMap.instance().get(flow.flowSet().getDeviceAddress(), optDataMapEntry_.getId(), keyFields_);
		}
		// A missing key field and a missing map entry both end with the holder unset.
		if (value != null) {
			holder.setValue(value);
		} else {
			holder.unset();
		}		
		return holder;
	}
	
	
	public String getName() {
		return name_;
	}
	
	
	public String getId() {
		return id_;
	}
	
	
	/**
	 * This requires a resolved entry, because optDataMapEntry_ is null until resolution.
	 */
	public int getType() {
		return optDataMapEntry_.value().getType();
	}
	
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("id=");
		buf.append(getId());
		buf.append(", name=");
		buf.append(getName());
		buf.append(", class=");
		buf.append(Utils.unqualifiedClassName(this));
		return buf.toString();
	}
}
