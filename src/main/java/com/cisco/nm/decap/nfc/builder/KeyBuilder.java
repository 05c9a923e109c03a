package com.cisco.nm.decap.nfc.builder;

/**
 * Interface for builders that produce hash keys.  The key instances
 * produced by the builder must implement equals, hashCode and toString.
 *
 */
public interface KeyBuilder extends Builder {

}
