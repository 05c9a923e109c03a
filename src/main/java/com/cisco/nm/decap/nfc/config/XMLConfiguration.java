package com.cisco.nm.decap.nfc.config;

import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.FixedFlowPacketDesc;
import com.cisco.nm.decap.nfc.InterpreterFactory;
import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.logging.NFCLogger;
import com.cisco.nm.decap.nfc.optdatamap.OptionDataMapEntries;
import com.cisco.nm.decap.nfc.optdatamap.OptionDataMapEntry;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
* Configuration implementation that reads its settings from an XML file.
*/
public class XMLConfiguration extends Configuration {
	
	/** Logger */
	static NFCLogger logger = (NFCLogger) NFCLogger.getLogger(XMLConfiguration.class);
	
	/** constant indicated config to be added */
	private static final int OP_ADD = 1;
	/** constant indicated config to be updated */
	private static final int OP_UPDATE = 2;
	/** constant indicated config to be removed */
	private static final int OP_REMOVE = 3;
	
	private final Map keyBuilderMap = new HashMap();
	private final Map valueBuilderMap = new HashMap();
	private final FieldInfoMap fieldInfoMap = FieldInfoMap.instance();
	/**
	 * A leading "~/" is replaced with the product home or the user's home by parseHomeEscape.
	 */
	private final String DEFAULT_SCHEMA = "~/cm/config/netflow-config.xsd";
	private final String DEFAULT_CONFIG = "~/cm/config/netflow-config.xml";
	
	private Document mergedDoc = null;
	
	private boolean initialized = false;
	
	/**
	 * These names, together with anything starting with "key-builder", are accepted as top-level
	 * key-builder elements.
	 */
	private HashSet keyBuilderElementNames = new HashSet() {
		{
			add("boolean-key");
			add("mac-address-key");
			add("byte-array-key");
			add("bgp-attr-key");
			add("bgp-attr-post-agg-key");
			add("bgp-complete-as-path-key");
			add("bgp-complete-as-path-post-agg-key");
			add("user-defined-key");
			add("option-data-key");
			add("inetaddress-key");
			add("subnet-address-key");
			add("mask-field-inetaddress-key");
			add("integer-key");
			add("bit-field-key");
			add("interface-name-key");
			add("mpls-exp-key");
			add("integer-range-map-key");
			add("address-range-map-key");
			add("multi-field-map-key");
			add("string-key");
			add("egress-pe-key");
			add("ingress-ce-key");
			add("site-name-key");
			add("customer-name-key");
		}};
	private HashSet valueBuilderElementNames = new HashSet() {
		{
			add("user-defined-value");
			add("sum-value");
			add("flow-count-value");
			add("start-time-value");
			add("end-time-value");
			add("active-time-value");
			add("max-flow-byte-rate-value");
			add("rate-value");
			add("directional-sum-value");
			add("sampling-estimate-sum-value");
		}};
	
	/**
	 * Constructor that reads in the configuration data.
	 */
	protected XMLConfiguration() throws ConfigurationException {
		try {
			String schemaFile = System.getProperty("NETFLOW_SCHEMA");
			String defaultSchema = parseHomeEscape(DEFAULT_SCHEMA);
			SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			// The NETFLOW_SCHEMA system property, when set, replaces the default schema path, and
			// no home expansion is applied to it.
			Schema schema = schemaFile != null ? sf.newSchema(new File(schemaFile)) : sf.newSchema(new File(defaultSchema));
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(false);
			dbf.setSchema(schema);
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			// Every warning, error and fatal error aborts the parse with its line and column. A
			// schema warning is therefore as fatal as an error.
			ErrorHandler eh = new ErrorHandler() {
				private void handleError(SAXParseException ex) throws SAXException {
					throw new SAXException("line " + ex.getLineNumber() +
							" column " + ex.getColumnNumber() +
							": " + ex);
				}
				public void fatalError(SAXParseException ex) throws SAXException {
					handleError(ex);
				}
				public void error(SAXParseException ex) throws SAXException {
					handleError(ex);
				}
				public void warning(SAXParseException ex) throws SAXException {
					handleError(ex);
				}
			};
			
			db.setErrorHandler(eh);
			
			String xmlFile = System.getProperty("NETFLOW_CONFIG");
			String defaultConfig = parseHomeEscape(DEFAULT_CONFIG);
			// When NETFLOW_CONFIG is set, its value is opened as a File. Otherwise the expanded
			// default path is passed to parse(String), which reads its argument as a URI.
			mergedDoc = xmlFile != null ? db.parse(new File(xmlFile)) : db.parse(defaultConfig);
			mergedDoc.normalize();
			
			// remove whitespace-only text nodes
			XMLUtil.purgeEmptyTextNodes(mergedDoc.getDocumentElement());
			
			// Stays false during the initial load, so add() does not call updateGroups. Every
			// element is already in mergedDoc at this point, so an OP_ADD there would find its own
			// id and throw "duplicate id".
			initialized = false;
			
			NodeList children = mergedDoc.getDocumentElement().getChildNodes();

			for (int i = 0; i < children.getLength(); i++) {
				Node tmpNode = children.item(i);
				if (tmpNode.getNodeType() == Node.ELEMENT_NODE) {
					add(children.item(i));
				}
			}
			
			initialized = true;
		} catch (SAXParseException e) {
			logger.error("xml.config.error", new Object[] {e.toString(),
					e.getSystemId(),
					new Integer(e.getLineNumber()),
					new Integer(e.getColumnNumber())});
			throw new ConfigurationException(e.toString());
		} catch (Exception e) {
			logger.error("xml.config.exception", e.toString(), e);
			throw new ConfigurationException(e.toString());
		}
	}
	
	public String parseHomeEscape(String dir) {
		if (dir == null) {
			return null;
		}
		
		String newDir = dir;
		// Only a leading "~" plus "/" or the platform separator is expanded. For example, "~/cm/x" with
		// home "/opt/h" becomes "/opt/h/cm/x".
		if (dir.startsWith("~" + File.separator) || dir.startsWith("~/")) {
			String pcubeHome = System.getProperty("com.cisco.scmscm.home");
			// A property holding the literal text "null" is treated as unset, and user.home is
			// used instead.
			if (pcubeHome == null || pcubeHome.equals("null")) {
				pcubeHome = System.getProperty("user.home");
			}
			newDir = pcubeHome + dir.substring(1);
		}
		
		return newDir;
	}
	
	/**
	 * Return a cloned copy of the XML document
	 *
	 * @return copy of XML document
	 */
	public Document getDocument() {
		// Returns a deep copy, so callers cannot change mergedDoc through the result.
		return (Document) mergedDoc.cloneNode(true);
	}
	
	/**
	 * Get key builder map
	 *
	 * @return map of key builders
	 */
	public Map getKeyBuilderMap() {
		// Returns the live map, not a copy.
		return keyBuilderMap;
	}
	
	/**
	 * Get value builder map
	 *
	 * @return map of value builders
	 */
	public Map getValueBuilderMap() {
		return valueBuilderMap;
	}
	
	/**
	 * Get field info map
	 *
	 * @return field info map
	 */
	public FieldInfoMap getFieldInfoMap() {
		return fieldInfoMap;
	}
	
	/**
	 * Add XML node.
	 *
	 * @param node XML node
	 */
	public void add(Node node) throws ConfigurationException {
		// The caller must pass an Element, or this cast throws ClassCastException. Element names
		// are compared exactly as written, since the parser is not namespace aware.
		Element child = (Element) node;
		if (child.getNodeName().equals("fixed-flow-packet-types")) {
			FixedFlowPacketDesc.init(child, this);
		} else if (child.getNodeName().equals("flow-interpreters")) {
			NodeList interpreterNodes = child.getChildNodes();
			for (int j = 0; j < interpreterNodes.getLength(); j++) {
				Node configNode = interpreterNodes.item(j);
				if (configNode.getNodeType() == Node.ELEMENT_NODE) {
					InterpreterFactory.addInterpreterConfig(configNode);
				}
			}	
		} else if (child.getNodeName().equals("option-data-listeners")) {
			NodeList interpreterNodes = child.getChildNodes();
			for (int j = 0; j < interpreterNodes.getLength(); j++) {
				Node configNode = interpreterNodes.item(j);
				if (configNode.getNodeType() == Node.ELEMENT_NODE) {
					XMLConfiguration.createInstance(this, configNode);
				}
			}
		} else if (child.getNodeName().equals("option-data-map")) {
			NodeList nodes = child.getChildNodes();
			for (int j = 0; j < nodes.getLength(); j++) {
				Node configNode = nodes.item(j);
				if (configNode.getNodeType() == Node.ELEMENT_NODE) {
					OptionDataMapEntries.instance().add((OptionDataMapEntry)
							XMLConfiguration.createInstance(this, configNode));
				}
			}
			// Signalled once, after every entry of this option-data-map element has been added.
			OptionDataMapEntries.instance().updateComplete();
		} else if (child.getNodeName().startsWith("key-builder") || keyBuilderElementNames.contains(child.getNodeName())) {
			NodeList builderNodes;
			if (child.getNodeName().equals("key-builders")) {
				builderNodes = child.getChildNodes();
			} else {
				builderNodes = new SingleNodeList(child);
			}
			for (int j = 0; j < builderNodes.getLength(); j++) {
				Node configNode = builderNodes.item(j);
				if (configNode.getNodeType() == Node.ELEMENT_NODE) {
					String id = ((Element) configNode).getAttribute("id");
					if (keyBuilderMap.get(id) != null) {
						
						// The id is already in the map: it is only a duplicate
						// if the document also lists it under key-builders;
						// otherwise the existing builder is kept.
						
						if (XMLUtil.getChildrenAttr(mergedDoc.getDocumentElement(),
													"key-builders", "id").contains(id)) {
							throw new ConfigurationException("duplicate key-builder id: " + id);
						}
					} else {
						KeyBuilder builder = (KeyBuilder) XMLConfiguration.createInstance(this, configNode);
						if (builder == null) {
							throw new ConfigurationException("Unable to create key builder from XML");
						}
						// The map is keyed by builder.getId(), while the duplicate check above
						// looks up the id attribute.
						keyBuilderMap.put(builder.getId(), builder);
					}
					// At runtime the node is also recorded under key-builders in mergedDoc. A
					// later add of the same id then fails through the check above.
					if (initialized) {
						updateGroups("key-builders", (Element) configNode, OP_ADD);
					}
				}
			}
		} else if (child.getNodeName().startsWith("value-builder") || valueBuilderElementNames.contains(child.getNodeName())) {
			NodeList builderNodes;
			if (child.getNodeName().equals("value-builders")) {
				builderNodes = child.getChildNodes();
			} else {
				builderNodes = new SingleNodeList(child);
			}
			for (int j = 0; j < builderNodes.getLength(); j++) {
				Node configNode = builderNodes.item(j);
				if (configNode.getNodeType() == Node.ELEMENT_NODE) {
					String id = ((Element) configNode).getAttribute("id");
					// Unlike key builders, any repeated value-builder id is rejected. A null
					// builder is skipped without error.
					if (valueBuilderMap.get(id) != null) {
						throw new ConfigurationException("duplicate value-builder id: " + id);
					}
					ValueBuilder builder = (ValueBuilder) XMLConfiguration.createInstance(this, configNode);
					if (builder != null) {
						valueBuilderMap.put(builder.getId(), builder);
					}
					if (initialized) {
						updateGroups("value-builders", (Element) configNode, OP_ADD);
					}
				}
			}
        } else if (child.getNodeName().equals("field-info")) {
            fieldInfoMap.init(child,this);
		} else if (child.getNodeName().equals("field")) {
			// Lone field elements are ignored during the initial load. At runtime they are added
			// and recorded under field-info/fields.
			if (initialized) {
				FieldInfoMap.instance().addField(child, this);
				updateGroups("field-info", "fields", child, OP_ADD);
			}
		} else if (!child.getNodeName().equals("scope")) {
			throw new ConfigurationException("Unknown element type: " + child.getNodeName());
		}
	}
	
	/**
	 * Update XML node. Currently does nothing.
	 *
	 * @param node XML node
	 */
	public void update(Node node) {
		
	}
	
	/**
	 * Remove XML node. Currently does nothing.
	 *
	 * @param node XML node
	 */
	public void remove(Node node) {
		
	}
	
	private void updateGroups(String groupName, Element child, int op) throws ConfigurationException {
		updateGroups(null, groupName, child, op);
	}
	
	private void updateGroups(String topLevelGroupName, String groupName, Element child, int op) throws ConfigurationException {
		switch (op) {
		case OP_ADD:
		case OP_UPDATE:
			updateGroup(topLevelGroupName, groupName, child, op, false, mergedDoc);
			break;
		// Removal leaves mergedDoc unchanged.
		case OP_REMOVE:
			break;
		}
	}
	
	/**
	 * Applies op to the first groupName element under topLevelGroupName, or under the root when
	 * that is null. A missing group element is created first. Matching is by id; a missing or
	 * blank id falls back to the element name. ADD throws on a match and otherwise appends. UPDATE
	 * replaces the match; if none is found, it appends when addIfNecessary is set and otherwise
	 * throws. REMOVE deletes the match and throws if none is found. Returns true when the document
	 * changed.
	 */
	private boolean updateGroup(String topLevelGroupName, String groupName, Element child, int op, boolean addIfNecessary, Document doc)
	throws ConfigurationException
	{
		boolean retval = false;
		String id = child.getAttribute("id");
		if (id == null || id.trim().length() == 0) {
			id = child.getNodeName();
		}
		Element startingElement = doc.getDocumentElement();
		if (topLevelGroupName != null) {
			// getElementsByTagName searches all descendants, not only direct children, and only
			// the first hit in document order is used.
			NodeList tmpList = doc.getDocumentElement().getElementsByTagName(topLevelGroupName);
			if (tmpList == null || tmpList.getLength() == 0) {
				startingElement = doc.createElement(topLevelGroupName);
				doc.getDocumentElement().appendChild(startingElement);
			} else {
				startingElement = (Element) tmpList.item(0);
			}
		}
		if (groupName != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("xml.config.group.update.test", new Object[] {new Integer(op), id, groupName});
			}
			NodeList tmpList = startingElement.getElementsByTagName(groupName);
			Node parentNode = null;
			if (tmpList == null || tmpList.getLength() == 0) {
				parentNode = doc.createElement(groupName);
				startingElement.appendChild(parentNode);
			} else {
				parentNode = tmpList.item(0);
			}
			NodeList tmpList2 = parentNode.getChildNodes();
			for (int i = 0; i < tmpList2.getLength(); i++) {
				Node n = tmpList2.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					String nodeID = ((Element) n).getAttribute("id");
					if (nodeID == null || nodeID.trim().length() == 0) {
						nodeID = n.getNodeName();
					}
					if (logger.isDebugEnabled()) {
						logger.debug("xml.config.group.update.compare", new Object[] {n.getNodeName(), nodeID});
					}
					// A child named key-builder or value-builder is compared by id against every
					// element in the group. Any other child is compared only against elements with
					// the same name.
					if (child.getNodeName().equals("key-builder") || child.getNodeName().equals("value-builder") ||
							child.getNodeName().equals(n.getNodeName())) {
						
						if (nodeID != null && id.equals(nodeID)) {
							switch (op) {
							case OP_ADD:
								throw new ConfigurationException("duplicate id: " + id);
							case OP_UPDATE:
								parentNode.replaceChild(doc.importNode(child, true), n);
								retval = true;
								break;
							case OP_REMOVE:
								try {
									parentNode.removeChild(n);
									retval = true;
								} catch (DOMException de) {
									break;
								}
								break;
							}
							// Stops at the first element whose id matches.
							break;
						}
					}
				}
			}
			if ((op == OP_REMOVE || (op == OP_UPDATE && !addIfNecessary)) && !retval) {
				throw new NoSuchObjectConfigurationException("No such object: " + id);
			}
			
			if (op == OP_ADD || (op == OP_UPDATE && addIfNecessary && !retval)) {
				parentNode.appendChild(doc.importNode(child, true));
				retval = true;
			}
		}
		return retval;
	}
	
	
	/*------ helper functions to create objects via xml element sections -----*/

	/**
	 * Instantiates a new instance of a java class. The class name is retrieved
	 * from the "class" attribute of the specified node's attribute list. The
	 * java class may provide a constructor of the form:
	 * <ul>
	 * <li> ClassName(Node,Configuration);
	 * </ul>
	 * If the constructor accepts (Node,Configuration), the node provided is the
	 * elementToCreate parameter, and the configuration is the configuration parameter.
	 * These parameters are only passed when using this constructor.
	 * <p>
	 * If a constructor with the above prototype is not provided and the class
	 * implements the {@link Configurable} interface, this method will attempt to
	 * construct the object using a no-argument ctor and then call its init method.
	 * If the no-argument ctor cannot be used, this method will attempt to locate
	 * a static method named "instance" with no arguments and with the same return
	 * type as the object it belongs to. If found, the method is invoked with no
	 * arguments and the object is simply whatever is returned.
	 * @param configuration The configuration object
	 * @param elementToCreate the node to create the class
	 * @return a reference to the new instance.
	 */
	public static Object createInstance(Configuration configuration, Node elementToCreate)
        	throws ConfigurationException
        {
		String classname = ((Element)elementToCreate).getAttribute("class");
		Class targetClass;
		Object target = null;
		
		Object[] logArgs = new Object[] { classname, elementToCreate.getNodeName() };
		
		try {
			// Construction is tried in this order: a public (Node, Configuration) constructor,
			// then for Configurable classes a no-arg constructor followed by init, then a static
			// instance() method followed by init.
			targetClass = Class.forName(classname);
			try {
			
				Class[] ctorArgClasses = { Node.class, Configuration.class };
				// getConstructor throws NoSuchMethodException rather than returning null, which
				// leads into the Configurable fallback.
				Constructor ctor = targetClass.getConstructor(ctorArgClasses);
				if (ctor == null) {
					throw new NoSuchMethodException();
				}
				Object[] ctorArgs = { elementToCreate, configuration };
				target = ctor.newInstance(ctorArgs);
			} catch (NoSuchMethodException ex) {
				// The class does not provide a (Node, Configuration)
				// constructor. If the object is of type Configurable, then it
				// can be initialized using the init(Node, Configuration)
				// method; otherwise the lookup failure is rethrown.
				
				if (Configurable.class.isAssignableFrom(targetClass)) {
					Configurable configurable = null;
					try {
						configurable = (Configurable)targetClass.newInstance();
					} catch (IllegalAccessException nullEx) {
						// fall back to the static instance method below
					} catch (InstantiationException nullEx) {
						// fall back to the static instance method below
					}
					{
						// Insure that the configurable is not null and
						// initialized. If the no-arg ctor could not be used,
						// the static "instance" method is tried instead.
						if (configurable == null) {
							// Throws NoSuchMethodException when instance() is absent. That reaches
							// the outer catch and becomes a ConfigurationException.
							Method instanceMethod = targetClass.getMethod("instance", (Class[])null);
							if (instanceMethod != null &&
							    instanceMethod.getReturnType().equals(targetClass))
							{
								configurable =
									(Configurable)
									instanceMethod.invoke(null, (Object[])null);
							} else {
								// Rethrows the original constructor-lookup failure, because
								// instance() does not return exactly targetClass.
								throw ex;
							}
						}
					}
					// init runs on every call, including when instance() returns an object that
					// was already created.
					configurable.init(elementToCreate, configuration);
					target = configurable;
				} else {
					throw ex;
				}
								
			}
		} catch (ClassNotFoundException ex) {
			logger.error("xml.config.error.create.notfound", logArgs);
			if (ex.getCause() != null) {
				if (ex.getCause() instanceof ConfigurationException) {
					throw (ConfigurationException)ex.getCause();
				} else {
					throw new ConfigurationException(ex.getCause());
				}
			} else {
				throw new ConfigurationException(ex);
			}
		} catch (NoSuchMethodException ex) {
			logger.error("xml.config.error.create.ctor.undefined", logArgs);
			if (ex.getCause() != null) {
				if (ex.getCause() instanceof ConfigurationException) {
					throw (ConfigurationException)ex.getCause();
				} else {
					throw new ConfigurationException(ex.getCause());
				}
			} else {
				throw new ConfigurationException(ex);
			}
		} catch (IllegalAccessException ex) {
			logger.error("xml.config.error.create.ctor.access", logArgs);
			if (ex.getCause() != null) {
				if (ex.getCause() instanceof ConfigurationException) {
					throw (ConfigurationException)ex.getCause();
				} else {
					throw new ConfigurationException(ex.getCause());
				}
			} else {
				throw new ConfigurationException(ex);			
			}
		} catch (InstantiationException ex) {
			logger.error("xml.config.error.create.ctor.abstract", logArgs);
			if (ex.getCause() != null) {
				if (ex.getCause() instanceof ConfigurationException) {
					throw (ConfigurationException)ex.getCause();
				} else {
					throw new ConfigurationException(ex.getCause());
				}
			} else {
				throw new ConfigurationException(ex);
			}
		} catch (InvocationTargetException ex) {
			// The exception thrown inside the constructor, init or instance() is logged, not the
			// reflection wrapper.
			logger.error("xml.config.error.create.ctor.exception", logArgs, ex.getTargetException());
			// A ConfigurationException thrown by the created class reaches the caller unchanged.
			// Any other cause is wrapped.
			if (ex.getCause() != null) {
				if (ex.getCause() instanceof ConfigurationException) {
					throw (ConfigurationException)ex.getCause();
				} else {
					throw new ConfigurationException(ex.getCause());
				}
			} else {
				throw new ConfigurationException(ex);
			}
		}
		
		return target;
	}

}
