/*
 * Resolves an aggregation scheme's key and value names into builder objects, looked up in the
 * Configuration singleton's key and value builder maps and kept in the given order. All checking
 * happens in the constructor. Each name must resolve, and each resolved builder that is a
 * PostAggregationBuilder must find every key and value it requires among this scheme's own
 * builders. Otherwise a ConfigurationException is thrown and no scheme is produced. After
 * construction the scheme exposes its id and the two builder lists.
 */
package com.cisco.nm.decap.nfc;

import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.builder.PostAggregationBuilder;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;

import java.util.ArrayList;
import java.util.List;

public class AggregationScheme {
	private String id_;
    /**
     * Order follows the keys array passed in. Aggregator copies this list into an array whose
     * indexes become field positions.
     */
    private final List keys_ = new ArrayList();
    private final List values_ = new ArrayList();

	public AggregationScheme(String id, String[] keys, String[] values) throws ConfigurationException {
		id_ = id;
        // Gathers every key or value builder that needs post-aggregation processing, to be checked
        // once both lists are complete.
        List postAggBuilders = new ArrayList();
        for (int i = 0; i < keys.length; i++){
        	KeyBuilder key = (KeyBuilder)Configuration.getInstance().getKeyBuilderMap().get(keys[i]);
        	if (key == null) {
        		throw new ConfigurationException("key not found: "+keys[i]);
        	}
        	keys_.add(key);
        	// Tested after the null check, so only builders that were actually found are gathered.
        	if (key instanceof PostAggregationBuilder) {
        		postAggBuilders.add(key);
        	}
        }
        for (int i = 0; i < values.length; i++){
        	ValueBuilder value = (ValueBuilder)Configuration.getInstance().getValueBuilderMap().get(values[i]);
        	if (value == null) {
        		throw new ConfigurationException("value not found: "+values[i]);
        	}
        	values_.add(value);
        	if (value instanceof PostAggregationBuilder) {
        		postAggBuilders.add(value);
        	}
        }
        // Now verify all required keys / values are specified in this agg scheme.
        for (int i = 0; i < postAggBuilders.size(); i++) {
        	PostAggregationBuilder postAggBuilder = (PostAggregationBuilder)postAggBuilders.get(i);
        	String[] requiredKeys = postAggBuilder.getRequiredKeys();
        	// A null requiredKeys array counts as no requirements. Each required name is resolved
        	// again and tested with contains. A name missing from the map resolves to null, which
        	// keys_ never holds, so it fails as well.
        	for (int k = 0; requiredKeys != null && k < requiredKeys.length; k++) {
        		KeyBuilder key = (KeyBuilder)Configuration.getInstance().getKeyBuilderMap().get(requiredKeys[k]);
        		if (!keys_.contains(key)) {
        			throw new ConfigurationException(postAggBuilder.getId()+" in aggregation scheme "+id_+" requires key "+requiredKeys[k]);
        		}
        	}
        	String[] requiredValues = postAggBuilder.getRequiredValues();
        	// Same test for required values against values_, with a null array again meaning none.
        	for (int v = 0; requiredValues != null && v < requiredValues.length; v++) {
        		ValueBuilder value = (ValueBuilder)Configuration.getInstance().getValueBuilderMap().get(requiredValues[v]);
        		if (!values_.contains(value)) {
        			throw new ConfigurationException(postAggBuilder.getId()+" in aggregation scheme "+id_+" requires value "+requiredValues[v]);
        		}
        	}
        }
	}
	
	public final String getId() {
		return id_;
	}
	
	public final List getKeys() {
		return keys_;
	}

	public final List getValues() {
		return values_;
	}

	/**
	 * Builds text such as "scheme1, keys: [k1], [k2] values: [v1]" from each builder's toString.
	 */
	public String toString() {
        StringBuffer buf = new StringBuffer(id_);
        buf.append(", keys: ");
        for (int i = 0; i < keys_.size(); i++)
        {
            if (i > 0) {
            	buf.append(", ");
            }
            buf.append("[");
            buf.append(keys_.get(i).toString());
            buf.append("]");
        }
        buf.append(" values: ");
        for (int i = 0; i < values_.size(); i++)
        {
            if (i > 0) {
            	buf.append(", ");
            }
            buf.append("[");
            buf.append(values_.get(i).toString());
            buf.append("]");
        }
        return buf.toString();
    }
}
