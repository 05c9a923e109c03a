/*
 * Static helpers for reading, editing and writing W3C DOM trees: text and attribute lookups on
 * direct children, whitespace purging, two serializers, a tag reader over a character stream, and
 * ${name} system-property substitution. getNodeText, getChildText, getAllChildText and
 * getAttributeText pass values through replaceVars; the first three skip it when subVars is false.
 * merge parses a default source and an override source with one builder and removes blank text
 * from both. It then builds a fresh document section by section, using mergeGroups to combine
 * children by id and addGroup to take one whole section, override first. No state is shared
 * between calls apart from the logger.
 */
package com.cisco.nm.decap.nfc.util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtil {

    /**
     * Used only for the debug output in mergeGroups.
     */
    static Logger logger = Logger.getLogger(XMLUtil.class);

    /**
     * Escapes the five XML special characters as entity references. A first pass scans for any of
     * them, so a string needing no change is returned as the same instance and no buffer is
     * allocated. A null src throws NullPointerException at length().
     */
    public static String encode(String src) {
	// check for a character that needs to be encoded
	boolean ok = true;
	int len = src.length();

	// ok doubles as the loop guard, so the scan stops at the first special character.
	for (int i = 0; ok && i < len; i++) {
	    switch (src.charAt(i)) {
	    case '&':
	    case '<':
	    case '>':
	    case '\'':
	    case '"':
		ok = false;
		break;
	    default:
		// keep looking
		break;
	    }
	}

	if (ok) {
	    return src;
	}

	// The extra 12 chars cover two "&quot;" expansions (5 extra each) before the buffer grows. For
	// example, "a<b" becomes "a&lt;b".
	StringBuffer buf = new StringBuffer(len + 12);

	// encode
	for (int i = 0; i < len; i++) {
	    char c = src.charAt(i);
	    switch (c) {
	    // '&' is escaped too, so text that already looks like an entity, such as "&lt;", comes out
	    // as "&amp;lt;" and is read back unchanged rather than as '<'.
	    case '&':
		buf.append("&amp;");
		break;
	    case '<':
		buf.append("&lt;");
		break;
	    case '>':
		buf.append("&gt;");
		break;
	    case '\'':
		buf.append("&apos;");
		break;
	    case '"':
		buf.append("&quot;");
		break;
	    default:
		buf.append(c);
		break;
	    }
	}

	return buf.toString();
    }

    /**
     * Defaults to substituting ${...} variables.
     */
    public static String getNodeText(Node node) throws DOMException {
	return getNodeText(node, true);
    }

    /**
     * normalize() merges adjacent text nodes in place, which changes the caller's tree; text
     * siblings "a" and "b" become "ab". Only the first direct Text child is read, so text inside
     * nested elements and CDATA sections (a different node type) is ignored. Returns null when
     * there is no direct text child, and replaceVars is skipped for null.
     */
    public static String getNodeText(Node node, boolean subVars) throws DOMException {
	String retval = null;

	node.normalize();
	NodeList children = node.getChildNodes();
	for (int i = 0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child.getNodeType() == Node.TEXT_NODE) {
		retval = child.getNodeValue();
		break;
	    }
	}

	if (subVars && retval != null) {
	    retval = replaceVars(retval);
	}

	return retval;
    }

    /**
     * Unlike getNodeText, this always applies replaceVars, and it returns null when the attribute
     * is absent. node must be an Element, since getAttributes() returns null for other node types
     * and the next line would then throw NullPointerException.
     */
    public static String getAttributeText(Node node, String attrName) {
	String text = null;
	Node attrNode = node.getAttributes().getNamedItem(attrName);
	if (attrNode != null) {
	    String attrValue = attrNode.getNodeValue();
	    text = replaceVars(attrValue);
	}
	return text;
    }

    /**
     * After normalizing, overwrites the first direct Text child or, when none exists, appends a
     * new one. Other children, such as nested elements, stay in place.
     */
    public static void setNodeText(Node node, String text) throws DOMException {
	Node textNode = null;
	node.normalize();
	NodeList children = node.getChildNodes();
	for (int i = 0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child.getNodeType() == Node.TEXT_NODE) {
		textNode = child;
		break;
	    }
	}

	if (textNode != null) {
	    textNode.setNodeValue(text);
	} else {
	    // node must belong to a document, because getOwnerDocument() is null for a Document node
	    // itself.
	    textNode = node.getOwnerDocument().createTextNode(text);
	    node.appendChild(textNode);
	}
    }

    public static String getChildText(Node node, String childTag) throws DOMException {
	return getChildText(node, childTag, true);
    }

    /**
     * Matches by node name against children of every type and reads only the first match. Returns
     * null both when no child matches and when the match has no text.
     */
    public static String getChildText(Node node, String childTag, boolean subVars) throws DOMException {
	NodeList children = node.getChildNodes();
	for (int i = 0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child.getNodeName().equals(childTag)) {
		return getNodeText(child, subVars);
	    }
	}
	return null;
    }

    public static String[] getAllChildText(Node node, String childTag) throws DOMException {
	return getAllChildText(node, childTag, true);
    }

    /**
     * Matches without text are skipped rather than stored as null, and an empty result is null
     * rather than a zero-length array, so callers must null-check. Example: children
     * <v>1</v><v/><v>2</v> with childTag "v" give {"1","2"}.
     */
    public static String[] getAllChildText(Node node, String childTag, boolean subVars) throws DOMException {
	ArrayList values = new ArrayList();

	NodeList children = node.getChildNodes();
	for (int i = 0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child.getNodeName().equals(childTag)) {
		String value = getNodeText(child, subVars);
		if (value != null) {
		    values.add(value);
		}
	    }
	}

	if (values.size() == 0) {
	    return null;
	} else {
	    return (String[]) values.toArray(new String[values.size()]);
	}
    }

    /**
     * Unlike getChildText, this writes every matching child, not just the first. The text is
     * stored as given, with no variable handling.
     */
    public static void setChildText(Node node, String childTag, String text) throws DOMException {
	NodeList children = node.getChildNodes();
	for (int i = 0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child.getNodeName().equals(childTag)) {
		setNodeText(child, text);
	    }
	}
    }

    /**
     * Checks every child, so when several match, the last one's attribute is returned. A matching
     * element without the attribute yields an empty string, per DOM getAttribute, and no matching
     * element yields null. No variable substitution is done here.
     */
    public static String getChildAttr(Node node, String childTag, String attrName) throws DOMException {
	String rv = null;
	NodeList children = node.getChildNodes();
	for (int i = 0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child.getNodeName().equals(childTag) && child.getNodeType() == Node.ELEMENT_NODE) {
		rv = ((Element) child).getAttribute(attrName);
	    }
	}
	return rv;
    }

    /**
     * Sets the attribute on every matching element child, adding it where it is absent.
     */
    public static void setChildAttr(Node node, String childTag, String attrName, String attrVal) throws DOMException {
	NodeList children = node.getChildNodes();
	for (int i = 0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child.getNodeName().equals(childTag) && child.getNodeType() == Node.ELEMENT_NODE) {
		((Element) child).setAttribute(attrName, attrVal);
	    }
	}
    }
    
    /**
     * Gets the first descendant element with a particular name, searching
     * recursively via getElementsByTagName.
     * 
     * @param elem the parent element to begin the search with.
     * @param childTag the Element Tag Name to search for.
     * @return The element, or null if not found.
     */
    public static Node getFirstElementByTagName(Element elem, String childTag) {
    	// getElementsByTagName lists all descendants in document order, so the first item may be a
    	// grandchild. item(0) on an empty list returns null, which gives the not-found result.
    	Node rv = null;
    	NodeList nl = elem.getElementsByTagName(childTag);
		if (nl != null) {
			rv = nl.item(0);
		}
    	return rv;
    }
    

    /**
     * Gets rid of Text nodes that contain only whitespace.
     */
    public static void purgeEmptyTextNodes(Node node) {
	// Removals are collected first and applied after the scan because the child NodeList is live;
	// removing during the loop would shift indexes and skip nodes. Every non-blank child, elements
	// included, is recursed into.
	List remove = new ArrayList();
	NodeList children = node.getChildNodes();
	int length = children.getLength();
	for (int i = 0; i < length; i++) {
	    Node child = children.item(i);
	    if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() == 0) {
		remove.add(child);
	    } else {
		purgeEmptyTextNodes(child);
	    }
	}

	for (Iterator iter = remove.iterator(); iter.hasNext(); ) {
	    node.removeChild((Node) iter.next());
	}
    }

    /**
     * Renders compact XML recursively. A document adds an XML declaration, and elements write
     * their attributes through the ATTRIBUTE_NODE case. Attribute values and text are escaped with
     * encode. Each closing or self-closing tag ends with a newline, and a childless element uses
     * the self-closing form. Other node types, such as comments, CDATA and processing
     * instructions, add nothing to the result and print a line to standard output.
     */
    public static String nodeToString(Node node) {
	StringBuffer sb = new StringBuffer();
	switch (node.getNodeType()) {
	case Node.DOCUMENT_NODE:
	    Document doc = (Document) node;
	    Element docElement = doc.getDocumentElement();
	    sb.append("<?xml version=\"1.0\"?>\n");
	    sb.append(nodeToString(docElement));
	    break;
	case Node.ELEMENT_NODE:
	    Element e = (Element) node;
	    sb.append('<');
	    sb.append(e.getTagName());

	    NamedNodeMap attrs = e.getAttributes();
	    for (int i = 0; i < attrs.getLength(); i++) {
		sb.append(nodeToString(attrs.item(i)));
	    }

	    NodeList children = node.getChildNodes();
	    if (children.getLength() == 0) {
		sb.append("/>\n");
	    } else {
		sb.append('>');

		for (int i = 0; i < children.getLength(); i++) {
		    sb.append(nodeToString(children.item(i)));
		}

		sb.append("</");
		sb.append(e.getTagName());
		sb.append(">\n");
	    }
	    break;
	case Node.ATTRIBUTE_NODE:
	    Attr attr = ( Attr ) node;
	    sb.append(' ');
	    sb.append(attr.getName());
	    sb.append("=\"");
	    sb.append(encode(attr.getValue()));
	    sb.append('\"');
	    break;

	case Node.TEXT_NODE:
	    Text text = ( Text ) node;
	    sb.append(encode(text.getData()));
	    break;
	default:
	    System.out.println("Not implemented");
	    break;
	}

	return sb.toString();
    }

    /**
     * Pretty-prints an element tree one element per line, using the platform line separator. Each
     * line starts with indent spaces, and the indent grows by 2 for each nesting level. Attribute
     * values and text are written as stored, without encode. Only element and comment nodes
     * produce markup, so a text node among element siblings yields just its indentation spaces.
     */
    public static String serializeNode(Node node, int indent) {

	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < indent; i++) { sb.append(" "); }

	if (node.getNodeType() == Node.ELEMENT_NODE) {

	    // write the open tag name
	    sb.append("<").append(node.getNodeName());

	    // write the attributes of this node
	    NamedNodeMap attrs = node.getAttributes();
	    for (int i = 0; i < attrs.getLength(); i++) {
		Node attr = attrs.item(i);
		sb.append(" ").append(attr.getNodeName()).append("=\"").append(attr.getNodeValue()).append("\"");
	    }

	    // get the children of this node
	    // calls recursive when this node child node is another element

	    // make sure the children of this node are normalized
	    node.normalize();

	    NodeList children = node.getChildNodes();

	    if (children.getLength() == 0) {
		sb.append("/>");
		sb.append(System.getProperty("line.separator"));
	    } else {
		// this logic writes out the elements with only one TEXT node child on the same line.
		if ( children.getLength() == 1 && children.item(0).getNodeType() == Node.TEXT_NODE) {

		    // For <a>x</a> at indent 2 this produces "  <a>x</a>" followed by a line separator.
		    sb.append(">").append(children.item(0).getNodeValue());
		    sb.append("</").append(node.getNodeName()).append(">");
		    sb.append(System.getProperty("line.separator"));
		} else {
		    sb.append(">").append(System.getProperty("line.separator"));
		    for (int i = 0; i < children.getLength(); i++) {
			// Each child goes through this same method at indent+2, so every child line carries
			// its own leading spaces.
			sb.append(serializeNode(children.item(i), indent +2));
		    }
		    for (int i = 0; i < indent; i++) { sb.append(" "); }
		    sb.append("</").append(node.getNodeName()).append(">");
		    sb.append(System.getProperty("line.separator"));

		}
	    }
	} else if (node.getNodeType() == Node.COMMENT_NODE) {
	    sb.append("<!-- ").append(node.getNodeValue()).append(" -->");
	    sb.append(System.getProperty("line.separator"));
	}

	return sb.toString();
    }

    /*
     * Gets the entire XML Tag from the reader.
     */
    public static String readXMLTag(String tagname, Reader reader) throws IOException {
	// Reads one char at a time until the buffer is exactly the empty form <tagname/> or contains
	// the closing tag. Everything read before the tag is kept. At end of stream, whatever has been
	// read so far is returned, possibly an empty string.
	if (tagname == null || reader == null) {
	    return null;
	}
	// this may need tuning
	int minEmptyLength = tagname.length() + 3; // 2 for angle brackets, 1 for the trailing slash
	// For tagname "abc", minEmptyLength is 6 ("<abc/>") and minLength is 11. The end tag is looked
	// for only once the buffer is at least minLength long.
	int minLength = ((tagname.length() + 2) * 2) + 1; // 2 for angle brackets, 1 for the non-empty trailing slash

	String endTag = "</" + tagname + ">";
	StringBuffer sb = new StringBuffer();
	int c = 0;
	while ((c = reader.read()) != -1) {
	    sb.append((char) c);

	    // The empty-form test fires only at exactly minEmptyLength chars, so any character before
	    // "<abc/>" makes it miss and reading goes on until an end tag or end of stream.
	    // lastIndexOf rescans the whole buffer on every character.
	    if ( ( sb.length() == minEmptyLength
		   && sb.toString().equals("<" + tagname + "/>") )
		 || ( sb.length() >= minLength
		      && sb.lastIndexOf(endTag) != -1 ) ) {
		break;
	    }
	}

	return sb.toString();
    }

    /**
     * Replaces occurrences of ${sysprop} within the given string with the associated
     * system propertly.  If no such property exists, the variable is replaced with
     * an empty string.
     * 
     * @param s the String where variables are to be substituted
     */
    static public String replaceVars(String s) {
	// Scans left to right. After a replacement, the next search starts just past the inserted
	// value, so a value that itself contains ${...} is not expanded again. Example with property
	// x=1: "a${x}b${y}" becomes "a1b" when y is unset. A ${ with no later } ends the scan and is
	// left as is. A null s throws NullPointerException from the StringBuffer constructor.
	StringBuffer retval = new StringBuffer(s);
	int start = retval.indexOf("${");
	while (start != -1) {
	    int end = retval.indexOf("}", start);
	    if (end != -1) {
		String varname = retval.substring(start+2, end);
		String varvalue = System.getProperty(varname);
		if (varvalue == null) { varvalue = ""; }
		retval.replace(start, end+1, varvalue);
		start = retval.indexOf("${", start + varvalue.length());
	    } else {
		start = -1;
	    }
	}
	return retval.toString();
    }

    /**
     * Gets all <strong>immediate</strong> children of the specified element that have
     * the given tag name.  This method is different from getElementsByTagName since it
     * isn't recursive.
     * 
     * @param e the Element to search
     * @param targetName the tag name to look for
     * @return a NodeList of matching children
     */
    static public NodeList shallowGetElementsByTagName(Element e, String targetName) {
	// Collects element children whose node name equals targetName, in document order. The result
	// is a separate list, so later DOM changes do not alter it, and it is empty rather than null
	// when nothing matches.
	ArrayListBackedNodeList matches = new ArrayListBackedNodeList();
	NodeList children = e.getChildNodes();
	for (int i = 0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child instanceof Element && ((Element) child).getNodeName().equals(targetName)) {
		matches.add(child);
	    }
	}
	return matches;
    }


    /**
     * Raw ArrayList that satisfies the NodeList interface. item() delegates to get(), so an index
     * outside 0..getLength()-1 throws IndexOutOfBoundsException rather than returning null.
     */
    public static class ArrayListBackedNodeList extends ArrayList implements NodeList {

    	public int getLength() {
    		return super.size();
    	}

    	public Node item(int index) {
    		return (Node) super.get(index);
    	}
    		
    }
    

    /**
     * Merges two XML InputSources into a single document.
     * @param defaultSrc the predefined configuration
     * @param overrideSrc the user configuration whose entries take precedence
     * @return a single document with information from both sources
     */
    static public Document merge(InputSource defaultSrc, InputSource overrideSrc) throws DOMException, SAXException, IOException, ParserConfigurationException {
	Document retval = null;

	// setFeature throws ParserConfigurationException, which merge declares, when the platform's
	// parser does not support a feature.
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	// do not resolve external entities
	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	DocumentBuilder builder = factory.newDocumentBuilder();
	Document doc = builder.newDocument();

	// xmlns is set as a plain attribute through setAttribute, so it appears in serialized output
	// while the created elements themselves carry no namespace URI.
	Element docElement = doc.createElement("nfc-config");
	docElement.setAttribute("xmlns","http://www.cisco.com/nfc");
	doc.appendChild(docElement);

	// Both sources must parse before any merging starts, so d1 and d2 are never null here and the
	// null checks in mergeGroups and addGroup are not reached from merge.
	Document d1 = builder.parse(defaultSrc);
	Document d2 = builder.parse(overrideSrc);

	// remove blank text nodes
	purgeEmptyTextNodes(d1.getDocumentElement());
	purgeEmptyTextNodes(d2.getDocumentElement());

	// Sections are appended in this fixed order whatever their order in the inputs, and a section
	// missing from both sources is omitted. mergeGroups combines a section's children by id, while
	// addGroup takes one whole section, preferring the override.
	Element element = mergeGroups(doc, "global", d1, d2);
	if (element != null) { docElement.appendChild(element); }

	// field-info is always appended, even when empty. It wraps two sections given as parent/child
	// paths, which mergeGroups resolves.
	Element fieldInfoElement = doc.createElement("field-info");
	element = mergeGroups(doc, "field-info/fields", d1, d2);
	if (element != null) { fieldInfoElement.appendChild(element); }
	element = mergeGroups(doc, "field-info/option-data-scope-fields", d1, d2);
	if (element != null) { fieldInfoElement.appendChild(element); }
	docElement.appendChild(fieldInfoElement);

	element = mergeGroups(doc, "fixed-flow-packet-types", d1, d2);
	if (element != null) { docElement.appendChild(element); }

	element = addGroup(doc, "flow-interpreters", d1, d2);
	if (element != null) { docElement.appendChild(element); }

	element = mergeGroups(doc, "key-builders", d1, d2);
	if (element != null) { docElement.appendChild(element); }

	element = mergeGroups(doc, "option-data-map", d1, d2);
	if (element != null) { docElement.appendChild(element); }

	element = mergeGroups(doc, "value-builders", d1, d2);
	if (element != null) { docElement.appendChild(element); }

	element = mergeGroups(doc, "filters", d1, d2);
	if (element != null) { docElement.appendChild(element); }

	element = mergeGroups(doc, "aggregation-schemes", d1, d2);
	if (element != null) { docElement.appendChild(element); }

	element = addGroup(doc, "binary-output-mapping-info", d1, d2);
	if (element != null) { docElement.appendChild(element); }

	element = mergeGroups(doc, "aggregators", d1, d2);
	if (element != null) { docElement.appendChild(element); }

	element = mergeGroups(doc, "nde-source-groups", d1, d2);
	if (element != null) { docElement.appendChild(element); }

	element = addGroup(doc, "nde-source-access-list", d1, d2);
	if (element != null) { docElement.appendChild(element); }

	element = addGroup(doc, "flow-readers", d1, d2);
	if (element != null) { docElement.appendChild(element); }


	element = mergeGroups(doc, "option-data-listeners", d1, d2);
	if (element != null) { docElement.appendChild(element); }


	element = addGroup(doc, "cns-xml-interface", d1, d2);
	if (element != null) { docElement.appendChild(element); }


	element = mergeGroups(doc, "event-service", d1, d2);
	if (element != null) { docElement.appendChild(element); }

	element = addGroup(doc, "disk-usage-monitor", d1, d2);
	if (element != null) { docElement.appendChild(element); }

	element = addGroup(doc, "memory-monitor", d1, d2);
	if (element != null) { docElement.appendChild(element); }

	element = addGroup(doc, "packet-log", d1, d2);
	if (element != null) { docElement.appendChild(element); }

	retval = doc;

	return retval;
    }


    /**
     * Finds the first element named name in each document; for "parent/child" it uses the first
     * descendant named child under the first parent element. It then works on that element's
     * children. Predefined children are imported first, keyed by their id attribute or, when it is
     * blank, their tag name. Each user child with a matching key replaces that node at the same
     * position, and other user children are appended. Returns null when neither section has child
     * nodes.
     */
    private static Element mergeGroups(Document doc, String name, Document d1, Document d2) throws DOMException {
	if (logger.isDebugEnabled()) {
	    logger.debug("Merging " + name + " element");
	}
	Element retval = null;
	Element e1 = null;
	Element e2 = null;

	NodeList l1 = null;
	NodeList l2 = null;

	if (d1 != null) { e1 = d1.getDocumentElement(); }
	if (d2 != null) { e2 = d2.getDocumentElement(); }

	String path = name;
	// For a path such as "field-info/fields", name becomes "fields" and only the first field-info
	// element is searched; if there is none, l1 stays null. path keeps the full value because name
	// is overwritten here.
	if (e1 != null && name.indexOf("/") != -1) {
	    NodeList tmpList = e1.getElementsByTagName(name.substring(0, name.indexOf("/")));
	    name = name.substring(name.indexOf("/") + 1);
	    if (tmpList != null && tmpList.getLength() > 0) {
		l1 = ((Element)tmpList.item(0)).getElementsByTagName(name);
	    }
	} else if (e1 != null) {
	    l1 = e1.getElementsByTagName(name);
	}
	if (e2 != null && path.indexOf("/") != -1) {
	    NodeList tmpList = e2.getElementsByTagName(path.substring(0, path.indexOf("/")));
	    name = path.substring(path.indexOf("/") + 1);
	    if (tmpList != null && tmpList.getLength() > 0) {
		l2 = ((Element)tmpList.item(0)).getElementsByTagName(name);
	    }
	} else if (e2 != null) {
	    l2 = e2.getElementsByTagName(name);
	}

	if (l1 != null && l1.getLength() > 0) {
	    if (logger.isDebugEnabled()) {
		logger.debug("Predefined doc has a " + name + " element");
		logger.debug(serializeNode(l1.item(0), 2));
	    }
	    // From here l1 holds the children of the first matched section rather than the sections
	    // themselves, and the loops below walk siblings from its first child.
	    l1 = l1.item(0).getChildNodes();
	    if (logger.isDebugEnabled()) {
		logger.debug(name + " element in predefined doc has " + l1.getLength() + " children");
	    }
	}
	if (l2 != null && l2.getLength() > 0) {
	    if (logger.isDebugEnabled()) {
		logger.debug("User doc has a " + name + " element");
		logger.debug(serializeNode(l2.item(0), 2));
	    }
	    l2 = l2.item(0).getChildNodes();
	    if (logger.isDebugEnabled()) {
		logger.debug(name + " element in user doc has " + l2.getLength() + " children");
	    }
	}

	if ((l1 != null && l1.getLength() > 0)
	    || (l2 != null && l2.getLength() > 0)) {
	    // The tag name is the last path segment, so "field-info/fields" yields a <fields> element.
	    retval = doc.createElement(name);

	    // Maps each key to the imported predefined node now in retval. Duplicate predefined keys
	    // overwrite the map entry, so only the last of them can be replaced, though all of them
	    // stay in the result.
	    Map nodeIDs = new HashMap();

	    if (l1 != null && l1.getLength() > 0) {
		Node node = l1.item(0);
		while (node != null) {
		    // Skips non-element siblings, so text or comments between elements are left out of the
		    // merge.
		    while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		    }
		    if (node != null) {
			Element element = (Element) node;
			String id = element.getAttribute("id");
			if (id == null || id.trim().length() == 0) {
			    id = element.getNodeName();
			}
			// importNode deep-copies into doc, so the parsed inputs are left unchanged.
			Node newNode = doc.importNode(element, true);
			nodeIDs.put(id, newNode);
			retval.appendChild(newNode);
			node = node.getNextSibling();
		    }
		}
	    }

	    if (l2 != null && l2.getLength() > 0) {
		Node node = l2.item(0);
		while (node != null) {
		    while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		    }
		    if (node != null) {
			Element element = (Element) node;
			String id = element.getAttribute("id");
			if (id == null || id.trim().length() == 0) {
			    id = element.getNodeName();
			}
			Node newNode = doc.importNode(element, true);
			Node tmpNode = (Node) nodeIDs.get(id);
			if (tmpNode != null) {
			    retval.replaceChild(newNode, tmpNode);
			    // Removing the key means a second user element with the same key is appended
			    // rather than replacing again. Example: predefined a, b plus user b', c give a,
			    // b', c.
			    nodeIDs.remove(id);
			} else {
			    retval.appendChild(newNode);
			}
			node = node.getNextSibling();
		    }
		}
	    }
	}
	return retval;
    }

    /**
     * Takes the first element named name anywhere in the override document, otherwise from the
     * default one, as a deep copy into doc; nothing is merged between the two. Returns null when
     * neither has it.
     */
    private static Element addGroup(Document doc, String name, Document d1, Document d2) throws DOMException {
	Element retval = null;

	NodeList l1 = null;
	NodeList l2 = null;

	if (d1 != null) {
	    l1 = d1.getDocumentElement().getElementsByTagName(name);
	}
	if (d2 != null) {
	    l2 = d2.getDocumentElement().getElementsByTagName(name);
	}

	if (l2 != null && l2.getLength() > 0) {
	    retval = (Element) doc.importNode(l2.item(0), true);
	} else if (l1 != null && l1.getLength() > 0) {
	    retval = (Element) doc.importNode(l1.item(0), true);
	}

	return retval;
    }

    /**
     * Gets the first child of parent that matches tagname.
     * @param parent the parent Node to look in
     * @param tagname the name of the tag to match
     * @return the first Node with the matching tagname
     */
    static public Node getFirstChild(Node parent, String tagname) {
	// Matches by node name on direct children only and returns the first match. Unlike
	// getFirstElementByTagName, it does not descend further.
	NodeList children = parent.getChildNodes();
	for (int i = 0; i < children.getLength(); i++) {
	    Node child = children.item(i);
	    if (child.getNodeName().equals(tagname)) {
		return child;
	    }
	}
	return null;
    }



    /**
     * Collects childAttr from each element child of either the element itself (parentTag null) or
     * its first direct child named parentTag, in document order. Element.getAttribute returns an
     * empty string for a missing attribute, so such children add "" to the list. An unmatched
     * parentTag gives an empty list, never null.
     */
    static public List getChildrenAttr(Element element, String parentTag, String childAttr) {
    	List retval = new ArrayList();
    	Node child = null;
    	
    	if (parentTag != null){
    		NodeList parents = shallowGetElementsByTagName(element, parentTag);
    		if (parents != null && parents.getLength() > 0) {
    			child = parents.item(0).getFirstChild();
    		}
    	} else {
    		child = element.getFirstChild();
    	}

    	while(child != null) {
    		// The inner loop skips non-element siblings, and the break below handles running off
    		// the end during that skip.
    		while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
    			child = child.getNextSibling();
    		}
    		if (child == null) {
    			break;
    		}
    		String tmp = ((Element)child).getAttribute(childAttr);
    		if (tmp != null) {
    			retval.add(tmp);
    		}
    		child = child.getNextSibling();
    	}
    	return retval;
    }

}
