/*
 * Lazily creates one shared instance that hands out a single Integer object per value, so equal
 * values requested anywhere return the identical object; entries are never removed.
 */
package com.cisco.scmscm.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CachedInteger{
    protected static CachedInteger ci = null;
    private Map<Integer, Integer> cache = null;


    private CachedInteger() {
        cache = Collections.synchronizedMap(new HashMap<Integer, Integer>());
    }

    public static synchronized CachedInteger getInstance() {
        if (ci == null) {
            ci = new CachedInteger();
        }
        return ci;
    }

    public Integer getCachedInteger(int i) {
        Integer I = i;
        Integer existingI;
        // The lookup and the insert share one lock, so two threads asking for the same new value
        // cannot store different objects.
        synchronized (cache) {
            existingI = cache.get(I);
            if (existingI == null) {
                cache.put(I, I);
                existingI = I;
            }
        }

        return existingI;
    }

}
