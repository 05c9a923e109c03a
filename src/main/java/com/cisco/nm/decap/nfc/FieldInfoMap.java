package com.cisco.nm.decap.nfc;

import com.cisco.nm.decap.nfc.config.Configurable;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.logging.NFCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The main mapping between name strings and field ids.
 * <p>
 * The mappings are read from the <code>field</code> elements inside the
 * <code>fields</code> section of the configuration.
 */
public class FieldInfoMap implements Configurable {

	// The unique name to FieldInfo mapping
	private final Map nameToFieldMap_ = new HashMap();

	// The unique id to FieldInfo mapping
	private final Map idToFieldMap_ = new HashMap();

	// The id to aliases mapping. idToFieldMap_ can return FieldInfo, but I
	// also need a mapping back to the aliases. This map provides that.
	private final Map idToAliasesMap_ = new HashMap();
	
	private static volatile FieldInfoMap instance_;
	
	// Reusable lookup key for the external API
	private final FieldInfo.LookupKey lookupKey_ = new FieldInfo.LookupKey();

	// Logger
	private final NFCLogger logger_ = (NFCLogger) NFCLogger.getLogger(getClass());

	private FieldInfoMap() {
		// hidden constructor
	}

	// singleton 
	public static FieldInfoMap instance() {
		// The outer check avoids locking once the instance exists. The inner check stops two
		// threads that both saw null from each creating a map.
		if (instance_ == null) {
			synchronized (FieldInfoMap.class) {
				if (instance_ == null) {
					instance_ = new FieldInfoMap();
				}
			}
		}
		return instance_;
	}
	
	/**
	 * Implement the <code>Configurable</code> interface, init and
	 * configure all the mappings.
	 * 
	 * @param top
	 *            The XML subtree relating to this node
	 * @param config
	 *            The top-level config
	 * @throws ConfigurationException
	 */
	public void init(Node top, Configuration config)
			throws ConfigurationException {
		Element root = (Element) top;
        Element fieldsElement = (Element) root.getElementsByTagName("fields").item(0);
        // getElementsByTagName searches all descendants, so field elements nested at any depth
        // under the first fields element are included.
        NodeList fieldNodes = fieldsElement.getElementsByTagName("field");
        for (int i = 0; i < fieldNodes.getLength(); i++) {
        	// The first failing field aborts init, and the fields before it stay registered.
        	addField(fieldNodes.item(i), config);
        }
	}

	/**
	 * Add a field using the provided field XML node.
	 * 
	 * @param fieldNode
	 * @param config
	 * @throws ConfigurationException
	 */
	public void addField(Node fieldNode, Configuration config)
			throws ConfigurationException {
		addOrUpdateField(fieldNode, config, true);
	}
	
	/**
	 * Update the field using the provided field XML node.
	 * 
	 * @param fieldNode
	 * @param config
	 * @throws ConfigurationException
	 */
	public void updateField(Node fieldNode, Configuration config)
			throws ConfigurationException {
		addOrUpdateField(fieldNode, config, false);		
	}
	
	/**
	 * Remove field using identity (enterprise + id) information in the provided field Node.
	 * 
	 * @param fieldNode
	 * @param config
	 * @throws ConfigurationException
	 */	
	public synchronized void removeField(Node fieldNode, Configuration config)
				throws ConfigurationException {
		NamedNodeMap fieldAttrs = fieldNode.getAttributes();
		
		// Id
		Node node = fieldAttrs.getNamedItem("id");
		// Both id and enterprise-num are required. A missing attribute throws
		// NullPointerException, and non-numeric text throws NumberFormatException rather than
		// ConfigurationException.
		int fieldId = Integer.parseInt(node.getNodeValue().trim());
		
		// Enterprise number
		node = fieldAttrs.getNamedItem("enterprise-num");
		int enterpriseNum = Integer.parseInt(node.getNodeValue().trim());

		// Remove entry from id maps
		FieldInfo.LookupKey lookupKey = new FieldInfo.LookupKey(fieldId, enterpriseNum);
		// The field is looked up first so that its name is known when clearing the name map.
		FieldInfo field = (FieldInfo) idToFieldMap_.get(lookupKey);
		
		if (field == null) {
			throw new ConfigurationException("field not found: " + lookupKey);
		}
		logger_.debug("debug", "removing field id=" + lookupKey);
		idToFieldMap_.remove(lookupKey);
		List removedAliases = (List) idToAliasesMap_.remove(lookupKey);
		
		// and name map
		nameToFieldMap_.remove(field.getName());		
		if (removedAliases != null) {
			Iterator iter = removedAliases.iterator();
			while (iter.hasNext()) {
				nameToFieldMap_.remove(iter.next());
			}
		}
	}
	
	/**
	 * With isNew, the name, id and aliases must all be unused. Otherwise, name and id must already
	 * identify the same FieldInfo. Every check runs before any map is changed, so a
	 * ConfigurationException leaves the maps as they were.
	 */
	private synchronized void addOrUpdateField(Node fieldNode, Configuration config,
				boolean isNew)
			throws ConfigurationException {
		// Name
		NamedNodeMap fieldAttrs = fieldNode.getAttributes();
		Node node = fieldAttrs.getNamedItem("name");
		String name = node.getNodeValue().trim();

		// Id
		node = fieldAttrs.getNamedItem("id");
		int fieldId = Integer.parseInt(node.getNodeValue().trim());
		
		// Enterprise number
		node = fieldAttrs.getNamedItem("enterprise-num");
		int enterpriseNum = Integer.parseInt(node.getNodeValue().trim());
		
		FieldInfo.LookupKey lookupKey = new FieldInfo.LookupKey(fieldId, enterpriseNum);
		
		// Type
		node = fieldAttrs.getNamedItem("type");
		String typeStr = node.getNodeValue().trim();
		int type = -1;
		if (typeStr.equals("integer")) {
			type = FieldInfo.INTEGER_TYPE;
		} else if (typeStr.equals("ipaddress")) {
			type = FieldInfo.IPADDRESS_TYPE;
		} else if (typeStr.equals("utf8-string")) {
			type = FieldInfo.UTF8_STRING_TYPE;
		} else if (typeStr.equals("byte-array")) {
			type = FieldInfo.BYTE_ARRAY_TYPE;
		} else if (typeStr.equals("float")) {
			type = FieldInfo.FLOAT_TYPE;
		} else if (typeStr.equals("macaddress")) {
			type = FieldInfo.MACADDRESS_TYPE;
		} else {
			throw new ConfigurationException(
					"unrecognized field type: " + typeStr);
		}

		// Collect the aliases; none may be empty
        ArrayList aliasesInConfig = new ArrayList();
        ArrayList aliasesAdded = new ArrayList();
        ArrayList aliasesRemoved = new ArrayList();
        // Alias elements are found at any depth under the field. getAttribute returns an empty
        // string when name is absent, so a missing name is rejected like a blank one.
        NodeList aliasNodes = ((Element) fieldNode).getElementsByTagName("alias");
        for (int aliasIndex = 0; aliasIndex < aliasNodes.getLength(); aliasIndex++) {
            Element aliasNode = (Element) aliasNodes.item(aliasIndex);
            String alias = aliasNode.getAttribute("name").trim();
            if (alias.length() == 0) {
            	throw new ConfigurationException("empty alias for field " + name);
            }
            
            aliasesInConfig.add(alias);
        }

		// Make sure name and id are unique.
        if (isNew) {
			// nameToFieldMap_ holds both names and aliases, so a new name may not equal any
			// existing alias either.
			if (nameToFieldMap_.containsKey(name)) {
				throw new ConfigurationException("field name or alias is already defined: " + name);
			}
			// enterprise num and id together form the key
			if (idToFieldMap_.containsKey(lookupKey)) {
				throw new ConfigurationException("field id already defined: " + lookupKey);
			}
        	
        	// aliases must not already exist
        	Iterator iter = aliasesInConfig.iterator();
        	while (iter.hasNext()) {
        		String alias = (String) iter.next();
        		if (nameToFieldMap_.get(alias) != null) {
        			throw new ConfigurationException("alias for field " + name + " isn't unique: " +alias);
        		}
        	}
        	// keep it simple and add all these aliases
        	aliasesAdded = aliasesInConfig;
        } else {
        	// Update aliases
			FieldInfo currentFieldInfoForName = (FieldInfo) nameToFieldMap_.get(name);
			if (currentFieldInfoForName == null) {
				throw new ConfigurationException("field name not found: " + name);
			}
            FieldInfo currentFieldInfoForID = (FieldInfo) idToFieldMap_.get(lookupKey);
			if (currentFieldInfoForID == null) {
				throw new ConfigurationException("field id not found: " + lookupKey);
			}
			
			// This is a reference comparison. It passes only when both maps hold the very instance
			// that one earlier add or update stored in both.
			if (currentFieldInfoForName != currentFieldInfoForID) {
				throw new ConfigurationException("field name " + name + " and id " + lookupKey +
						" describe different fields");
			}
			
			// Set differences
			HashSet currentAliases = new HashSet(currentFieldInfoForName.getAliases());
			HashSet updatedAliases = new HashSet(aliasesInConfig);

			// What needs to be added? Check if alias isn't already used.
			Iterator iter = updatedAliases.iterator();
			while (iter.hasNext()) {
				String alias = (String) iter.next();
				// An alias already in the map is accepted only when it is among this field's
				// current aliases. Otherwise it belongs to another field or is another field's
				// name.
				if (nameToFieldMap_.get(alias) == null) {
					aliasesAdded.add(alias);
				} else if (!currentAliases.contains(alias)) {
					throw new ConfigurationException("alias " + alias +
							" for field " + name + " is already associated with another field");
				}
			}
			
			// What needs to be removed?
			iter = currentAliases.iterator();
			while (iter.hasNext()) {
				String alias = (String) iter.next();
				if (!updatedAliases.contains(alias)) {
					aliasesRemoved.add(alias);
				}
			}
        }			
        
		// A fresh FieldInfo replaces the previous one under the name and the id.
		FieldInfo field = new FieldInfo(name, fieldId, enterpriseNum, type);
        Iterator iter = aliasesInConfig.iterator();
        while (iter.hasNext()) {
        	field.addAlias((String) iter.next());
        }
		logger_.debug("debug", "addOrUpdateField: name=" + name + ", id=" + lookupKey + ", isNew=" + isNew);
		nameToFieldMap_.put(name, field);
		idToFieldMap_.put(lookupKey, field);
		idToAliasesMap_.put(lookupKey, aliasesInConfig);

		// Update aliases
		iter = aliasesInConfig.iterator();
		while (iter.hasNext()) {
			String alias = (String) iter.next();
			logger_.debug("debug", "addOrUpdateField: adding alias " +
					alias + " for " + name);
			nameToFieldMap_.put(alias, field);
		}
		
		iter = aliasesRemoved.iterator();
		while (iter.hasNext()) {
			String alias = (String) iter.next();
			logger_.debug("debug", "addOrUpdateField: removing alias " +
					alias + " for " + name);
			nameToFieldMap_.remove(alias);
		}
	}
	
    /**
     * Implement the <code>Configurable</code> interface. Reconfiguration
     * is not supported; this does nothing.
	 */
	public void update(Node top) {
	}

	/**
	 * Implement the <code>Configurable</code> interface. Does nothing; the
	 * mappings are kept.
	 */
	public void destroy() {
	}

	synchronized public FieldInfo get(String name) {
		FieldInfo field = null;
		field = (FieldInfo) nameToFieldMap_.get(name);
		return field;
	}

	synchronized public FieldInfo get(int id, int enterpriseNum) {
		FieldInfo field = null;
		// The shared lookupKey_ avoids an allocation per lookup. The method is synchronized
		// because concurrent callers would otherwise overwrite each other's key before the map
		// reads it.
		lookupKey_.initialize(id, enterpriseNum);
		field = (FieldInfo) idToFieldMap_.get(lookupKey_);
		return field;
	}
	
	/**
	 * The caller's key is used as is. Only its id and enterprise number affect the match.
	 */
	synchronized public FieldInfo get(FieldInfo.LookupKey key) {
		FieldInfo field = null;
		field = (FieldInfo) idToFieldMap_.get(key);
		return field;
	}

	/**
	 * Returns null when no field has this id and enterprise number.
	 */
	public String fieldIdToString(int id, int enterpriseNum) {
		String name = null;
		FieldInfo fieldInfo = get(id, enterpriseNum);
		if (fieldInfo != null) {
			name = fieldInfo.getName();
		}
		return name;
	}

	/**
	 * Returns null when nothing is registered for the key. Otherwise it returns the alias list
	 * stored for the field, in configuration order. It uses the same shared key as get(int, int),
	 * hence the lock.
	 */
	synchronized public List fieldIdToAliases(int id, int enterpriseNum) {
		lookupKey_.initialize(id, enterpriseNum);
		List aliases = (List) idToAliasesMap_.get(lookupKey_);
		return aliases;
	}
}
