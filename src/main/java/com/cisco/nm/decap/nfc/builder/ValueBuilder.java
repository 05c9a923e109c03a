package com.cisco.nm.decap.nfc.builder;

/**
 * Interface for builders that produce values.
 *
 */
public interface ValueBuilder extends Builder {
    
    /**
     * Get a usage string for a value builder.  This helps humans
     * know what each field means/is doing.  Value builders are free
     * to provide whatever information is helpful to humans here.
     * Format is not guaranteed.
     *
     * @return The usage string.
     */
     public String getUsage ();

}
