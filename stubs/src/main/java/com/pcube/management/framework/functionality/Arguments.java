/*
 * Stands in for the outside management framework: a named-values record returned by
 * management operations.
 */
package com.pcube.management.framework.functionality;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Arguments implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /** nameValues holds names and values alternately: name0, value0, name1, value1, ... */
    public Arguments(Object[] nameValues) {
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            values.put((String) nameValues[i], nameValues[i + 1]);
        }
    }

    public String[] getArgumentNames() {
        return values.keySet().toArray(new String[values.size()]);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public long getAsLong(String name) {
        return ((Number) values.get(name)).longValue();
    }

    public String getAsString(String name) {
        Object value = values.get(name);
        return value == null ? null : value.toString();
    }
}
