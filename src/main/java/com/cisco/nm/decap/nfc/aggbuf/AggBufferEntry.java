/*
 * Holds one aggregated record: the key fields and value fields produced by the configured key and
 * value builders, plus the device they came from. The constructor indexes each builder by its id,
 * so a field can be fetched by builder id. A builder's position in its array is the position of
 * its field in the key or value list. setKeysAndValues must be called before getKey or getValue
 * can return a field.
 */
package com.cisco.nm.decap.nfc.aggbuf;

import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;

import java.util.HashMap;
import java.util.Map;

public class AggBufferEntry {
    private final KeyBuilder[] keyBuilders_;
    private final ValueBuilder[] valueBuilders_;

    private final Map keyBuilderIdToIndexMap_ = new HashMap();
    private final Map valueBuilderIdToIndexMap_ = new HashMap();

    private KeyFields keyList_;
    private ValueFields valueList_;

    private String device_;

    public AggBufferEntry(KeyBuilder[] keyBuilders, ValueBuilder[] valueBuilders) {
        keyBuilders_ = keyBuilders;
        valueBuilders_ = valueBuilders;

        // If two builders share an id, the later index overwrites the earlier one, so lookups by
        // that id reach only the last builder.
        for (int i = 0; i < keyBuilders_.length; i++)
            keyBuilderIdToIndexMap_.put(keyBuilders_[i].getId(),new Integer(i));

        for (int i = 0; i < valueBuilders_.length; i++)
            valueBuilderIdToIndexMap_.put(valueBuilders_[i].getId(),new Integer(i));
    }

    public KeyBuilder[] getKeyBuilders() { return keyBuilders_; }
    public ValueBuilder[] getValueBuilders() { return valueBuilders_; }

    public boolean containsKey(String id) { return keyBuilderIdToIndexMap_.get(id) != null; }

    /**
     * Returns -1 for an id not in the key map, for example a value builder's id.
     */
    public int indexOfKey(String id) {
        int index = -1;
        Integer indexObj = (Integer)keyBuilderIdToIndexMap_.get(id);
        if (indexObj != null) index = indexObj.intValue();
        return index;
    }

    public boolean containsValue(String id) { return valueBuilderIdToIndexMap_.get(id) != null; }

    public int indexOfValue(String id) {
        int index = -1;
        Integer indexObj = (Integer)valueBuilderIdToIndexMap_.get(id);
        if (indexObj != null) index = indexObj.intValue();
        return index;
    }

    public void setDevice(String device) { device_ = device; }
    public String getDevice() { return device_; }

    public void setKeysAndValues(KeyFields keyList, ValueFields valueList) {
        keyList_ = keyList;
        valueList_ = valueList;
    }

    public KeyFields getKeyList() { return keyList_; }
    public ValueFields getValueList() { return valueList_; }

    /**
     * Returns null for an unknown id; for a known id it reads that same index in the key list
     * supplied by setKeysAndValues.
     */
    public AggField getKey(String id) {
        AggField field = null;
        int index = indexOfKey(id);
        if (index >= 0) field = keyList_.get(index);
        return field;
    }

    /**
     * Works like getKey, but uses the value builder indices and the value list.
     */
    public AggField getValue(String id) {
        AggField field = null;
        int index = indexOfValue(id);
        if (index >= 0) field = valueList_.get(index);
        return field;
    }
}
