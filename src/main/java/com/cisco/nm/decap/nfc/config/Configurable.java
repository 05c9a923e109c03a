package com.cisco.nm.decap.nfc.config;

import org.w3c.dom.Node;

/**
 * The interface that each configurable object must implement
 * 
 */
public interface Configurable {

  /**
   * Initialize the configurable object
   * 
   * @param config the configuration
   * @param top node for which the XML DOM is to be parsed for
   *        initializing this configurable 
   */
  void init(Node top, Configuration config) throws ConfigurationException;

  /**
   * Update the configurable object with the new configuration 
   * 
   * @param top node for which the XML DOM is to be parsed for
   *        updating this configurable.  Updating this should
   *        remove any old elements and replace them with information
   *        stored in the DOM
   */
  void update(Node top) throws ConfigurationException;

  /**
   * Gracefully discard any resources being held by this
   * configurable object.  Frees up all known resources.
   */
  void destroy();
}
