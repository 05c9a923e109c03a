/*
 * Folds decoded flows into per-device aggregation buffers according to an AggregationScheme.
 * aggregate first skips flows the optional filter rejects. It then fills the scratch lookupKeys_
 * from the key builders and either updates the stored ValueFields for that key or inserts a new
 * record under a copied key. A field missing from a template ends the pass and blacklists that
 * template, so later flow sets from it are dropped at entry. doPostAggregationProcessing then
 * walks every buffered record so that PostAggregationBuilders can compute final values, which
 * means it must run after the aggregate calls whose records it finalises.
 */
package com.cisco.nm.decap.nfc;

import com.cisco.nm.decap.nfc.aggbuf.AggBuffer;
import com.cisco.nm.decap.nfc.aggbuf.AggBufferEntry;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.DeviceToAggBufferMap;
import com.cisco.nm.decap.nfc.aggbuf.KeyFields;
import com.cisco.nm.decap.nfc.aggbuf.ValueFields;
import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.builder.PostAggregationBuilder;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.filter.FilterCondition;
import com.cisco.nm.decap.nfc.logging.NFCLogger;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Aggregator {
	/**
	 * The same TemplateLookupKey serves as both key and value, and only presence is tested.
	 * Entries are added in aggregate and never removed here.
	 */
	private Map blacklistedTemplatesMap_ = new HashMap();
	/**
	 * Probe key refilled from the iterator on each call, so no allocation is made per flow set. It
	 * is only touched inside the synchronized aggregate.
	 */
	private TemplateManager.TemplateLookupKey blacklistLookupId_ = new TemplateManager.TemplateLookupKey();
	
	private final String name_;
    private final AggregationScheme aggScheme_;
    private final DeviceToAggBufferMap deviceToAggBufferMap_;
    private final int aggPeriod_;
    private final KeyBuilder[] keyBuilders_;
    private final ValueBuilder[] valueBuilders_;
    /**
     * Scratch key overwritten for every flow. It has to be copied before it is stored in a buffer.
     */
    private final KeyFields lookupKeys_;
    private final boolean shortcutAddrReplacesDeviceAddr_ = false;
    private final int shortcutAddrFieldId_ = 0;
    private final int shortcutAddrFieldEnterpriseNum_ = 0;
    /**
     * True means buffers are keyed by the device's textual IP address rather than by a host name.
     */
    private final boolean isDeviceNameWrittenAsAddress_ = true;
    private final boolean isFieldNotFoundWarningLogged_ = false;
    private final boolean isPostAggregationProcessingRequired_ = false;
    private FilterCondition filter_ = null;
    private final NFCLogger logger_;
    private final boolean isDebugEnabled_;

    public Aggregator(String name, AggregationScheme aggScheme, DeviceToAggBufferMap aggBufferMap, int aggPeriod) {
    	// Debug state is read once here, and aggregate tests the cached flag rather than the
    	// logger.
    	logger_ = (NFCLogger)NFCLogger.getLogger(this.getClass());
    	isDebugEnabled_ = logger_.isDebugEnabled();
		name_= name;
        aggScheme_ = aggScheme;
        deviceToAggBufferMap_ = aggBufferMap;
    	aggPeriod_ = aggPeriod;
        // The arrays keep the scheme's order, so slot i of keyBuilders_ matches slot i of
        // lookupKeys_ and of each stored KeyFields.
        keyBuilders_ = (KeyBuilder[])aggScheme.getKeys().toArray(new KeyBuilder[aggScheme.getKeys().size()]);
        valueBuilders_ = (ValueBuilder[])aggScheme.getValues().toArray(new ValueBuilder[aggScheme.getValues().size()]);
        lookupKeys_ = new KeyFields(keyBuilders_);
    }
	
    public Aggregator(String name, AggregationScheme aggScheme, DeviceToAggBufferMap aggBufferMap) {
		// The aggregation period defaults to 0.
		this(name, aggScheme, aggBufferMap, 0);
	}
	
	public void setFilter(FilterCondition filter) {
		filter_ = filter;
	}
	
	/**
	 * Synchronized, so calls on one Aggregator run one at a time over the shared scratch key,
	 * probe key and blacklist.
	 */
	public synchronized void aggregate(Interpreter.DataFlowIterator iter) throws Interpreter.NDEFormatException {
		AggBuffer aggBuf = null;
		InetAddress deviceAddr = null;
		
		// Checking the size first avoids filling the probe key when nothing is blacklisted.
		if (blacklistedTemplatesMap_.size() > 0) {
			blacklistLookupId_.initialize(iter);
			if (blacklistedTemplatesMap_.get(blacklistLookupId_) != null) {
				// Template blacklisted.
				if (isDebugEnabled_) {
					logger_.debug("aggregator.aggregate.blacklisted.ignored", new Object[]{getName(), blacklistLookupId_.toString()});
				}
				return;
			}
		}
		// Stays false in this method, so the device address is always taken from the flow set.
		boolean shortcutAddrReplacesDeviceAddrNow = false;
		try {
			while (iter.hasNext()) {
		        Interpreter.DataFlow flow = iter.next();
		        if (filter_ == null || filter_.evaluate(flow)) {
	                if (shortcutAddrReplacesDeviceAddrNow) {
	                    aggBuf = null;
	                    deviceAddr = flow.getAddrValue(shortcutAddrFieldId_, shortcutAddrFieldEnterpriseNum_).getInetAddress();
	                }
		        	// The buffer is found at the first flow that passes the filter and reused for
		        	// the rest of this call.
		        	if (aggBuf == null) {
                        if (!shortcutAddrReplacesDeviceAddrNow) {
                            deviceAddr = iter.flowSet().getDeviceAddress();
                        }
                        String deviceName = isDeviceNameWrittenAsAddress_ ? deviceAddr.getHostAddress() : deviceAddr.getHostName();
                        aggBuf = deviceToAggBufferMap_.getAggBuffer(deviceName);
	                }
	    			// Each key builder receives the slot's current field, and its result replaces
	    			// that slot.
	    			for (int i = 0; i < keyBuilders_.length; i++) {
	    				lookupKeys_.set(i, keyBuilders_[i].getValue(flow, lookupKeys_.get(i)));
	    			}
	    			ValueFields values = (ValueFields)aggBuf.get(lookupKeys_);
	    			boolean recordNotFound = (values == null);
	    			if (recordNotFound) {
	    				// A new record starts from fresh fields, so nothing stored can be left
	    				// half-updated and no probe pass is needed.
	    				values = new ValueFields(valueBuilders_);
	    			} else {
	    				// Every value builder first runs on fresh fields, so a missing field
	    				// throws before any field of the stored record changes.
	    				ValueFields probe = new ValueFields(valueBuilders_);
	    				for (int i = 0; i < valueBuilders_.length; i++) {
	    					probe.set(i, valueBuilders_[i].getValue(flow, probe.get(i)));
	    				}
	    			}
	                // For a found record this updates the ValueFields held in the buffer in place,
	                // so no put is needed.
	                for (int i = 0; i < valueBuilders_.length; i++) {
	                	values.set(i, valueBuilders_[i].getValue(flow, values.get(i)));
	                }
	    			if (recordNotFound) {
	    		        // The key is copied because lookupKeys_ is overwritten by the next flow.
	    		        aggBuf.put(lookupKeys_.copy(), values);
	    			}
	    			// Counts only flows that passed the filter, on the map and on the device's
	    			// buffer, whose count the writer puts in the file's header.
	    			deviceToAggBufferMap_.incrementFlowCount();
	    			aggBuf.incrementFlowCount();
		        }
			}
		} catch (Interpreter.FieldNotFoundException ex) {
			// Flows aggregated earlier in this call stay in the buffer. The failing flow leaves no
			// record change behind and is not counted, because the throw comes before put, before
			// the stored record changes, and before the counters run.
			TemplateManager.TemplateLookupKey blacklistedTemplateId = new TemplateManager.TemplateLookupKey(iter);
			blacklistedTemplatesMap_.put(blacklistedTemplateId, blacklistedTemplateId);
			// Logged once per template, since later flow sets from a blacklisted template return
			// early.
			logger_.info("aggregator.aggregate.blacklisted", 
				new Object[]{
					getName(), 
					blacklistedTemplateId.toString(), 
					String.valueOf(ex.getFieldId()), 
					FieldInfoMap.instance().fieldIdToString(ex.getFieldId(), ex.getEnterpriseNum())
				}
			);
		}
	}

	/**
	 * Finds the positions of the post-aggregation builders. Then, for every record of every device
	 * buffer, it calls finalValue on each such key and value field.
	 */
	public void doPostAggregationProcessing() {
        boolean isPostAggProcessingRequired = false;
        int[] postAggKeyIndexes = new int[getKeyBuilders().length + 1]; // Size+1 as last item is -1.
        int[] postAggValueIndexes = new int[getValueBuilders().length + 1]; // Size+1 as last item is -1.
        int i = 0, bi = 0;
		for (; i < getKeyBuilders().length; i++){
			if (getKeyBuilders()[i] instanceof PostAggregationBuilder) {
				postAggKeyIndexes[bi++] = i;
				isPostAggProcessingRequired = true;
			}
		}
		// The -1 sentinel ends the scans below. For example, keys [A, P, B, Q] where P and Q are
		// post-aggregation builders give [1, 3, -1, 0, 0].
		postAggKeyIndexes[bi] = -1;
		i = 0; bi = 0;
		for (; i < getValueBuilders().length; i++){
			if (getValueBuilders()[i] instanceof PostAggregationBuilder) {
				postAggValueIndexes[bi++] = i;
				isPostAggProcessingRequired = true;
			}
		}
		postAggValueIndexes[bi] = -1;
		// Nothing is iterated when no builder needs post-aggregation.
		if (isPostAggProcessingRequired) {
			// One entry object is reused for all records and reset with setDevice and
			// setKeysAndValues before its builders run.
			AggBufferEntry aggBufItem = new AggBufferEntry(getKeyBuilders(), getValueBuilders());
            Iterator iter = deviceToAggBufferMap_.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry deviceEntry = (Map.Entry)iter.next();
                String device = (String)deviceEntry.getKey();
				// Each device's buffer is read as a Map from KeyFields to ValueFields.
				Map aggBuf = (Map)deviceEntry.getValue();
				aggBufItem.setDevice(device);
                for (Iterator aggBufMapEntries = aggBuf.entrySet().iterator(); aggBufMapEntries.hasNext();) {
                    Map.Entry aggBufMapEntry = (Map.Entry)aggBufMapEntries.next();
                    KeyFields keys = (KeyFields)aggBufMapEntry.getKey();
                    ValueFields values = (ValueFields)aggBufMapEntry.getValue();
                    aggBufItem.setKeysAndValues(keys, values);
                    // i and bi are reused here, with bi taking each stored builder index until the
                    // -1 sentinel.
                    for (i = 0; ((bi = postAggKeyIndexes[i]) != -1); i++){
                        PostAggregationBuilder builder = (PostAggregationBuilder)getKeyBuilders()[bi];
                        AggField field = keys.get(bi);
        				// The builder receives the field to finalise, the current device and
        				// record through aggBufItem, and this aggregator.
        				builder.finalValue(field, aggBufItem, this);
                    }
                    for (i = 0; ((bi = postAggValueIndexes[i]) != -1); i++){
                        PostAggregationBuilder builder = (PostAggregationBuilder)getValueBuilders()[bi];
                        AggField field = values.get(bi);
        				builder.finalValue(field, aggBufItem, this);
                    }
                }
            }
		}
	}

	public String getName() {
		return name_;
	}
	public AggregationScheme getAggregationScheme() {
		return aggScheme_;
	}
	public int getAggregationPeriod() {
		return aggPeriod_;
	}
	public KeyBuilder[] getKeyBuilders() {
		return keyBuilders_;
	}
	public ValueBuilder[] getValueBuilders() {
		return valueBuilders_;
	}
	public KeyFields getLookupKeys() {
		return lookupKeys_;
	}
	public boolean shortcutAddrReplacesDeviceAddr() {
		return shortcutAddrReplacesDeviceAddr_;
	}
	public int getShortcutAddrFieldId() {
		return shortcutAddrFieldId_;
	}
	public int getShortcutAddrFieldEnterpriseNum() {
		return shortcutAddrFieldEnterpriseNum_;
	}
	public boolean isDeviceNameWrittenAsAddress() {
		return isDeviceNameWrittenAsAddress_;
	}
	public boolean isFieldNotFoundWarningLogged() {
		return isFieldNotFoundWarningLogged_;
	}
	public boolean isPostAggregationProcessingRequired() {
		return isPostAggregationProcessingRequired_;
	}
	/**
	 * Gives text such as "name=a1, agg=[scheme1, keys: [k1] values: [v1]]".
	 */
	public String toString() {
		return "name="+getName()+", agg=["+getAggregationScheme().toString()+"]";
	}
}
