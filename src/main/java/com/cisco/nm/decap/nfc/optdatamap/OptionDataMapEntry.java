package com.cisco.nm.decap.nfc.optdatamap;

import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One entry built from an XML element that has an id attribute, key children and a value child.
 * Ids are resolved through the configuration's KeyBuilder map.
 */
public class OptionDataMapEntry {
  /** id of the option data map entry */
  protected final String id_;
  /** {@link KeyBuilder} array to build value key */
  protected final KeyBuilder[] keys_;
  /** {@link KeyBuilder} to build value */
  protected final KeyBuilder value_;

  /** constructor which takes an xml {@link Node}
   * @param top xml {@link Node} for the entry
   * @param config {@link Configuration} with needed dependencies
   * @throws ConfigurationException if dependencies are not specified or {@link KeyBuilder} is not specified
   */
  public OptionDataMapEntry(Node top, Configuration config)
  throws ConfigurationException {
    // A missing id attribute fails here with NullPointerException rather than
    // ConfigurationException.
    this.id_ = top.getAttributes().getNamedItem("id").getNodeValue();
    NodeList keyNodeList =
      ((Element) top).getElementsByTagName("key");
    this.keys_ = new KeyBuilder[keyNodeList.getLength()];
    for (int i=0; i<keyNodeList.getLength(); i++) {
      String keyId =
        keyNodeList.item(i).getAttributes().getNamedItem("id")
        .getNodeValue();
      this.keys_[i] = (KeyBuilder)config.getKeyBuilderMap().get(keyId);
      if (this.keys_[i] == null) {
        throw new ConfigurationException(
          id_ + ": key not found: " + keyId);
      }
    }
    // Only the first value element is used. If there is none, item(0) is null and the next
    // statement throws NullPointerException.
    Node valueNode =
      ((Element)top).getElementsByTagName("value").item(0);
    String valueId =
      valueNode.getAttributes().getNamedItem("id").
      getNodeValue();
    this.value_ =
      (KeyBuilder)config.getKeyBuilderMap().get(valueId);
    if (this.value_ == null) {
      throw new ConfigurationException(
        this.id_ + ": value not found: " + valueId);
    }
  }

  /**
   * getter for entry id
   * @return id
   */
  public final String getId() { return id_; }
  /**
   * getter for keys
   * @return an array of {@link KeyBuilder}
   */
  public KeyBuilder[] keys() { return keys_; }
  /**
   * getter for value
   * @return {@link KeyBuilder} for value
   */
  public KeyBuilder value() { return value_; }
}
