/*
 * Keeps a process-wide registry of flow field definitions, built from "field" elements of an XML
 * configuration, so that a field can be found by its primary name, by any alias, or by its numeric
 * id paired with an enterprise number. init walks the configuration and feeds each element through
 * addField, while updateField and removeField change single entries later. Three maps share the
 * state and must stay consistent: name-or-alias to FieldInfo, id key to FieldInfo, and id key to
 * the alias list. Every method that reads or changes them is synchronized on the single instance,
 * which also guards the reusable lookup key.
 */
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
 * This class provides a mapping from a field name to a field ID, and a mapping
 * from a field ID to a field name.
 */
public class FieldInfoMap implements Configurable {

    //------------------------------------------------------------------------
    // singleton pattern

    private FieldInfoMap() {
    }

    /**
     * Lazily creates the single instance with double-checked locking: the outer null test skips
     * locking once the instance exists, and the inner test stops two threads that both passed the
     * outer test from each creating one.
     */
    public static FieldInfoMap instance() {
        if (instance_ == null) {
            synchronized (FieldInfoMap.class) {
                if (instance_ == null) {
                    instance_ = new FieldInfoMap();
                }
            }
        }
        return instance_;
    }

    //------------------------------------------------------------------------
    // Configurable

    @Override
    public void init(Node top, Configuration config)
    throws ConfigurationException {
        NodeList fieldNodes;
        // Only the first "fields" element under the top node is used, and every "field" element
        // beneath it is collected; if there is no "fields" element the cast of a null item fails.
        // A field that fails validation stops the loop with an exception, and fields added before
        // it stay registered.
        fieldNodes = ((Element) ((Element) top).getElementsByTagName("fields").item(0)).
            getElementsByTagName("field");

        for (int i=0; i<fieldNodes.getLength(); ++i)
            addField(fieldNodes.item(i), config);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void update(Node node) {
    }

    public void addField(Node fieldNode, Configuration config)
    throws ConfigurationException {
        addOrUpdateField(fieldNode, config, true);
    }

    public void updateField(Node fieldNode, Configuration config)
    throws ConfigurationException {
        addOrUpdateField(fieldNode, config, false);
    }

    public synchronized void removeField(Node fieldNode, Configuration config)
    throws ConfigurationException {

        final NamedNodeMap fieldAttrs = fieldNode.getAttributes();

        // Only the id and enterprise number identify the field to remove; other attributes of the
        // node are ignored.
        final int fieldId = Integer.parseInt(fieldAttrs.
                                       getNamedItem("id").getNodeValue().trim());
        final int enterpriseNum = Integer.parseInt(fieldAttrs.
                   getNamedItem("enterprise-num").getNodeValue().trim());
        final FieldInfo.LookupKey lookupKey =
            new FieldInfo.LookupKey(fieldId, enterpriseNum);

        final FieldInfo oldFieldInfo = (FieldInfo) idToFieldMap_.get(lookupKey);
        if (oldFieldInfo == null)
            throw new ConfigurationException("field not found: " + lookupKey);

        logger_.debug("debug", "removing field id=" + lookupKey);

        // All three maps are cleared for the field: the id entries, the primary name, and each
        // alias listed on the stored FieldInfo, so no name can still resolve to the removed field.
        idToFieldMap_.remove(lookupKey);
        idToAliasesMap_.remove(lookupKey);
        nameToFieldMap_.remove(oldFieldInfo.getName());
        Iterator oldAliasIter = oldFieldInfo.getAliases().iterator();
        while (oldAliasIter.hasNext())
            nameToFieldMap_.remove(oldAliasIter.next());
    }

    /**
     * Shared by addField and updateField. It parses and validates everything first and throws
     * before touching any map, so a rejected node leaves the maps unchanged. It then builds a
     * fresh FieldInfo and registers it under the name, the id key and every configured alias.
     * isNew chooses whether the name, id and aliases must all be unused, or must all already
     * describe one existing field.
     */
    private synchronized void addOrUpdateField(Node fieldNode, Configuration config, boolean isNew)
    throws ConfigurationException {

        final NamedNodeMap fieldAttrs = fieldNode.getAttributes();

        //
        // parse out the field info
        //

        final String name = fieldAttrs.getNamedItem("name").getNodeValue().trim();
        final int fieldId = Integer.parseInt(fieldAttrs.
                                       getNamedItem("id").getNodeValue().trim());
        final int enterpriseNum = Integer.parseInt(fieldAttrs.
            getNamedItem("enterprise-num").getNodeValue().trim());
        final FieldInfo.LookupKey lookupKey =
            new FieldInfo.LookupKey(fieldId, enterpriseNum);
        final String typeStr = fieldAttrs.getNamedItem("type").getNodeValue().trim();

        // Maps the type attribute to a numeric code, from 1 for "integer" to 6 for "macaddress".
        // The match is exact and case-sensitive, so for example "Integer" is rejected with an
        // exception.
        int type = -1;
        if (typeStr.equals("integer"))
            type = 1;
        else if (typeStr.equals("ipaddress"))
            type = 2;
        else if (typeStr.equals("utf8-string"))
            type = 3;
        else if (typeStr.equals("byte-array"))
            type = 4;
        else if (typeStr.equals("float"))
            type = 5;
        else if (typeStr.equals("macaddress"))
            type = 6;
        else
            throw new ConfigurationException("unrecognized field type: " + typeStr);

        final List aliasesInConfig = new ArrayList();  // list of (String)aliases
        List aliasesAdded = new ArrayList();
        List aliasesRemoved = new ArrayList();

        // getElementsByTagName searches all descendants, so alias elements nested at any depth
        // under the field are collected. An alias that is blank after trimming, or whose name
        // attribute is missing, is rejected.
        NodeList aliasNodes = ((Element) fieldNode).getElementsByTagName("alias");
        for (int i=0; i<aliasNodes.getLength(); ++i) {
            Element aliasNode = (Element) aliasNodes.item(i);
            String alias = aliasNode.getAttribute("name").trim();
            if (alias.length() == 0)
                throw new ConfigurationException("empty alias for field " + name);
            aliasesInConfig.add(alias);
        }

        if (isNew) {
            //
            // verify field is new
            //

            if (nameToFieldMap_.containsKey(name))
                throw new ConfigurationException("field name or alias is already defined: " + name);

            if (idToFieldMap_.containsKey(lookupKey))
                throw new ConfigurationException("field id already defined: " + lookupKey);

            Iterator aliasIter = aliasesInConfig.iterator();
            while (aliasIter.hasNext()) {
                String alias = (String) aliasIter.next();
                // Rejects an alias that is already in use as any field's primary name or alias.
                // Two identical aliases within the same new field are not caught here.
                if (nameToFieldMap_.get(alias) != null)
                    throw new ConfigurationException("alias for field " + name + " isn't unique: " + alias);
            }

            aliasesAdded = aliasesInConfig;

        } else {
            //
            // verify field is being updated
            //

            final FieldInfo currentFieldInfoForName =
                (FieldInfo) nameToFieldMap_.get(name);
            if (currentFieldInfoForName == null)
                throw new ConfigurationException("field name not found: " + name);

            final FieldInfo currentFieldInfoForID =
                (FieldInfo) idToFieldMap_.get(lookupKey);
            if (currentFieldInfoForID == null)
                throw new ConfigurationException("field id not found: " + lookupKey);

            // The name and the id must resolve to the same object. A name that is a valid field
            // paired with another field's id is refused, so an update cannot move a name or alias
            // between fields.
            if (currentFieldInfoForName != currentFieldInfoForID)
                throw new ConfigurationException(
                    "field name " + name + " and id " + lookupKey + " describe different fields");
                
            HashSet currentAliases = new HashSet(currentFieldInfoForName.getAliases());
            HashSet updatedAliases = new HashSet(aliasesInConfig);

            Iterator updatedIter = updatedAliases.iterator();
            while (updatedIter.hasNext()) {
                String alias = (String) updatedIter.next();
                // An alias not yet mapped counts as added. An alias already mapped is allowed only
                // if this field already owns it. For example, with current aliases {a, b} and
                // configured aliases {b, c}, c is added, b is kept, and a is collected as removed
                // in the next loop.
                if (nameToFieldMap_.get(alias) == null)
                    aliasesAdded.add(alias);
                else {
                    //
                    // ensure alias is for this field
                    //
                    if (!currentAliases.contains(alias))
                        throw new ConfigurationException(
                            "alias " + alias + " for field " + name + " is already associated with another field");
                }
            }
            
            Iterator currentIter = currentAliases.iterator();
            while (currentIter.hasNext()) {
                String alias = (String) currentIter.next();
                if (!updatedAliases.contains(alias))
                    aliasesRemoved.add(alias);
            }
        }

        FieldInfo field = new FieldInfo(name, fieldId, enterpriseNum, type);

        Iterator aliasIter = aliasesInConfig.iterator();
        while (aliasIter.hasNext())
            field.addAlias((String) aliasIter.next());

        logger_.debug("debug", "addOrUpdateField: name="+name+", id="+lookupKey+", isNew="+isNew);
        // The new FieldInfo replaces the old one under the name and the id, and the configured
        // alias list becomes the stored alias list that fieldIdToAliases returns.
        nameToFieldMap_.put(name, field);
        idToFieldMap_.put(lookupKey, field);
        idToAliasesMap_.put(lookupKey, aliasesInConfig);

        // Every configured alias is re-pointed at the new FieldInfo, including aliases that were
        // kept. Otherwise a kept alias would still resolve to the replaced object.
        Iterator addedIter = aliasesInConfig.iterator();
        while (addedIter.hasNext()) {
            String alias = (String) addedIter.next();
            logger_.debug("debug", "addOrUpdateField: adding alias "+alias+" for "+name);
            nameToFieldMap_.put(alias, field);
        }

        // Removal runs after the puts. aliasesRemoved holds only aliases missing from the new
        // configuration, so this step cannot undo a put made just above.
        Iterator removedIter = aliasesRemoved.iterator();
        while (removedIter.hasNext()) {
            String alias = (String) removedIter.next();
            logger_.debug("debug", "addOrUpdateField: removing alias "+alias+" for "+name);
            nameToFieldMap_.remove(alias);
        }
    }

    //------------------------------------------------------------------------
    // public methods

    /**
     * @return the FieldInfo object, or null if not found
     */
    public synchronized FieldInfo get(String name) {
        return (FieldInfo) nameToFieldMap_.get(name);
    }

    /**
     * @return the FieldInfo object, or null if not found
     */
    public synchronized FieldInfo get(int id, int enterpriseNum) {
        // Reuses the shared lookupKey_ instead of creating a key for each call. The method is
        // synchronized so another thread cannot change the key between initialize and the map
        // lookup.
        FieldInfo field = null;

        lookupKey_.initialize(id, enterpriseNum);
        field = (FieldInfo) idToFieldMap_.get(lookupKey_);

        return field;
    }

    public synchronized FieldInfo get(FieldInfo.LookupKey key) {
        FieldInfo field = null;
        field = (FieldInfo) idToFieldMap_.get(key);
        return field;
    }

    /**
     * @return the primary name, or null if unknown id
     */
    public String fieldIdToString(int id, int enterpriseNum) {
        String name = null;
        // Goes through the synchronized get, so no extra locking is needed here.
        FieldInfo fieldInfo = get(id, enterpriseNum);
        if (fieldInfo != null)
            name = fieldInfo.getName();
        return name;
    }

    /**
     * @return a List of field name aliases, or null if unknown id
     */
    synchronized public List fieldIdToAliases(int id, int enterpriseNum) {
        List aliases = null;
        // Returns the list object stored by addOrUpdateField. A caller that changes it changes the
        // map's own copy.
        lookupKey_.initialize(id, enterpriseNum);
        aliases = (List) idToAliasesMap_.get(lookupKey_);
        return aliases;
    }

    //------------------------------------------------------------------------
    // private fields

    private static FieldInfoMap instance_ = null;

    private final Map nameToFieldMap_ = new HashMap();     // (String)name or alias --> FieldInfo
    private final Map idToFieldMap_ = new HashMap();       // LookupKey --> FieldInfo
    private final Map idToAliasesMap_ = new HashMap();     // LookupKey --> List of (String)aliases
    /**
     * Mutable probe key reused by the synchronized lookups. It is never stored as a map key;
     * stored keys are always freshly created.
     */
    private final FieldInfo.LookupKey lookupKey_ = new FieldInfo.LookupKey();
    private final NFCLogger logger_ = (NFCLogger) NFCLogger.getLogger(getClass());
}
