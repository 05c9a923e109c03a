/*
 * Edits an XML table-configuration document in memory during an upgrade. parseFile loads it with
 * external entities turned off, modifyFile applies rows of arguments for one UPDATE_TYPE, and
 * transformFile writes the indented result with a fixed DOCTYPE. Each edit finds elements of a
 * given tag whose dbtabname attribute matches, then changes, adds or removes field, index and
 * option elements beneath them. The add paths consult the checkIf helpers before appending, so a
 * matching field, index, option or table is not added a second time. The Document passed between
 * these calls is the only shared state.
 */
package com.cisco.scmscm.upgrade;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUpgradeHelper {

	/**
	 * Picks which private editor modifyFile calls; each value expects a different row layout in
	 * the argument array.
	 */
	protected enum UPDATE_TYPE {
		UPDATE_FIELDS_OPTIONS,
		ADD_FIELDS_OPTIONS,
		ADD_TABLE,
		ADD_INDICES_OPTIONS,
		REMOVE_OPTIONS
	}

	protected enum DB_TABLES_TYPE {
		RDR,
		AGGTABLE,
		RAGTABLE,
		CUSTOMTABLE,
		TABLE
	}

	// read xml file and store in Document object
	protected static Document parseFile(File file) throws Exception {
		DocumentBuilderFactory builderFac = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		builderFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = builderFac.newDocumentBuilder();
		Document doc = builder.parse(file);

		return doc;
	}

	// for application update version
	protected static void updateAppVersion(Document doc,String version) {

		NodeList appNodeList = doc.getElementsByTagName("application");
		// Only the first application element is used; with none, item(0) is null and this throws
		// NullPointerException, and the version attribute must already exist because getNamedItem
		// is used.
		appNodeList.item(0).getAttributes().getNamedItem("version").setTextContent(version);
	}

	// fetch application version
	protected static String getAppVersion(Document doc) {

		NodeList appNodeList = doc.getElementsByTagName("application");
		// Reads the same attribute that updateAppVersion writes, on the same first application
		// element.
		return appNodeList.item(0).getAttributes().getNamedItem("version").getTextContent();

	}

	// delete <options> under <field> tag
	private static void removeOptionsTagUnderField(Document doc,String baseTagName,String dbTabNameValue,String searchAttrName,String searchAttrValue) {
		// Finds the first field, in any matching table, whose searchAttrName equals
		// searchAttrValue, and strips every child node of it, not only options elements; the
		// return ends the search after that one field.
		NodeList baseTagNodeList = doc.getElementsByTagName(baseTagName);
		for(int i=0; i<baseTagNodeList.getLength(); i++) {
			Node node = baseTagNodeList.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element)node;
				String dbTabName = element.getAttribute("dbtabname");
				if(dbTabName.equals(dbTabNameValue)) {
					NodeList fieldList=element.getElementsByTagName("field");
					for(int j=0; j<fieldList.getLength(); j++) {
						Node fieldNode = fieldList.item(j);
						if(fieldNode.getNodeType() == Node.ELEMENT_NODE) {
							Element fieldElement = (Element)fieldNode;
							String searchValue = fieldElement.getAttribute(searchAttrName);
							if(searchValue.equals(searchAttrValue)) {
								// Removing the first child each pass drains the list until
								// hasChildNodes is false.
								while (fieldElement.hasChildNodes()){
									Node child=fieldElement.getFirstChild();
									fieldElement.removeChild(child);
								}
								return;
							}
						}

					}
				}
			}
		}

	}

	// for Field and Option attribute update
	private static void updateFieldAndOptionAttributes(Document doc,String baseTagName,String dbTabNameValue,String searchTagName,String searchTagValue, String fieldAttrName, String fieldAttrValue, String optionAttrName, String optionAttrValue) {

		// Unlike the remove path this does not stop at the first hit: every matching field in
		// every matching table is edited.
		NodeList baseTagNodeList = doc.getElementsByTagName(baseTagName);
		for(int i=0; i<baseTagNodeList.getLength(); i++) {
			Node node = baseTagNodeList.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element)node;
				String dbTabName = element.getAttribute("dbtabname");
				if(dbTabName.equals(dbTabNameValue)) {
					NodeList fieldList=element.getElementsByTagName("field");
					for(int j=0; j<fieldList.getLength(); j++) {
						Node fieldNode = fieldList.item(j);
						if(fieldNode.getNodeType() == Node.ELEMENT_NODE) {
							Element fieldElement = (Element)fieldNode;
							String searchTag = fieldElement.getAttribute(searchTagName);
							if(searchTag.equals(searchTagValue)) {
								// When both option arguments are given, every option under the
								// field gets the new value; each option must already carry that
								// attribute, since getNamedItem returns null for a missing one.
								if(null != optionAttrName && null != optionAttrValue)
								{
									NodeList optionList=fieldElement.getElementsByTagName("option");
									for(int k=0; k<optionList.getLength(); k++) {
										Node optionNode = optionList.item(k);
										if(optionNode.getNodeType() == Node.ELEMENT_NODE) {
											optionNode.getAttributes().getNamedItem(optionAttrName).setTextContent(optionAttrValue);
										}

									}
								}
								// The field attribute is replaced only when both name and value
								// are non-null, and like the option attribute it must already
								// exist.
								if(null != fieldAttrName && null != fieldAttrValue) {
									fieldNode.getAttributes().getNamedItem(fieldAttrName).setTextContent(fieldAttrValue);
								}

							}
						}

					}

				}
			}
		}
	}

	// for field attribute addition
	private static void addFieldAndOptionAttributes(Document doc,String baseTagName,String dbTabNameValue,
			String[] fieldAttrNames, String[] fieldAttrValues,String fieldOptionId,String[] optionAttrNames,String[] optionAttrValues) {


		NodeList baseTagNodeList = doc.getElementsByTagName(baseTagName);
		for(int i=0; i<baseTagNodeList.getLength(); i++) {
			Node node = baseTagNodeList.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element)node;
				//criteria for matching the table
				String dbTabName = element.getAttribute("dbtabname");
				if(dbTabName.equals(dbTabNameValue)) {
					NodeList fieldsList=element.getElementsByTagName("fields");
					for(int j=0; j<fieldsList.getLength(); j++) {
						Node fieldsNode = fieldsList.item(j);
						if(fieldsNode.getNodeType() == Node.ELEMENT_NODE) {
							// adding new child after checking if the node already exists
							if(!checkIfFieldAlreadyExists(doc,baseTagName,dbTabNameValue, fieldAttrNames[0], fieldAttrValues[0], null, null, false)){
								Element fieldsElement = (Element)fieldsNode;
								Element childelement = doc.createElement("field"); 
								fieldsElement.appendChild(childelement);
								for(int k=0;k<fieldAttrNames.length;k++){
									childelement.setAttribute(fieldAttrNames[k], fieldAttrValues[k]);
								}
							}

							// adding new option
							if(null != fieldOptionId)
							{
								// Searches fields across the whole table, including one just
								// appended, for an id equal to fieldOptionId.
								NodeList fieldList=element.getElementsByTagName("field");
								for(int l=0; l<fieldList.getLength(); l++) {
									Node fieldNode = fieldList.item(l);
									if(fieldNode.getNodeType() == Node.ELEMENT_NODE) {
										Element fieldElement = (Element)fieldNode;
										String searchTag = fieldElement.getAttribute("id");
										if(searchTag.equals(fieldOptionId))
										{
											// When fieldOptionId is set, the option arrays need at
											// least one entry because their first elements feed
											// this check; if no matching option exists, a new
											// options wrapper holding one option is appended to
											// the field.
											if(!checkIfFieldAlreadyExists(doc,baseTagName,dbTabNameValue, fieldAttrNames[0], fieldAttrValues[0], optionAttrNames[0], optionAttrValues[0], true)) {
												Element optionsElement = doc.createElement("options");
												fieldElement.appendChild(optionsElement);
												Element optionElement = doc.createElement("option");
												optionsElement.appendChild(optionElement);
												if(null != optionAttrNames && null != optionAttrValues)
												{
													for(int k=0;k<optionAttrNames.length;k++){
														optionElement.setAttribute(optionAttrNames[k], optionAttrValues[k]);
													}
												}


											}
										}
									}

								}

							}

						}

					}

				}
			}

		}
	}

	// for index attributes
	private static void addIndexAndOptionAttributes(Document doc,String baseTagName,String dbTabNameValue,
			String[] indexAttrNames, String[] indexAttrValues,String fieldOptionId,String[] optionAttrNames,String[] optionAttrValues, boolean isFirstOption) {


		NodeList baseTagNodeList = doc.getElementsByTagName(baseTagName);
		for(int i=0; i<baseTagNodeList.getLength(); i++) {
			Node node = baseTagNodeList.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element)node;
				//criteria for matching the table
				String dbTabName = element.getAttribute("dbtabname");
				if(dbTabName.equals(dbTabNameValue)) {

					// adding new <indexes> tag if not exists under table tag
					NodeList indexesList=element.getElementsByTagName("indexes");
					// Creates an empty indexes element at the end of the table when none exists,
					// then the list is queried again so the loop below sees it.
					if(indexesList.getLength() == 0){
						Element indexesElement = doc.createElement("indexes");
						element.appendChild(indexesElement);
					}
					//adding new <index> tag if not exists
					indexesList=element.getElementsByTagName("indexes");
					for(int j=0; j<indexesList.getLength(); j++) {
						Node indexesNode = indexesList.item(j);
						if(indexesNode.getNodeType() == Node.ELEMENT_NODE) {
							Element indexesElement = (Element)indexesNode;
							// adding new child after checking if the index node already exists
							if(isFirstOption) {
								if(!checkIfIndexAlreadyExists(doc,baseTagName,dbTabNameValue, indexAttrNames[0], indexAttrValues[0], null, null, false)){
									Element indexElement = doc.createElement("index");
									indexesElement.appendChild(indexElement);
									for(int k=0;k<indexAttrNames.length;k++){
										indexElement.setAttribute(indexAttrNames[k], indexAttrValues[k]);
									}
								}
							}
							//Adding new <option> tag
							if(null != fieldOptionId) {
								NodeList indexList=element.getElementsByTagName("index");
								for(int l=0; l<indexList.getLength(); l++) {
									Node indexNode = indexList.item(l);
									if(indexNode.getNodeType() == Node.ELEMENT_NODE) {
										Element fieldElement = (Element)indexNode;
										String searchTag = fieldElement.getAttribute("name");
										if(searchTag.equals(fieldOptionId))
										{
											Element optionElement = null;
											// A first-option row opens a new options wrapper under
											// the index. Other rows append to the last options
											// element in document order within the table. So the
											// first-option row must come before the rows that add
											// further options to that index.
											if(isFirstOption) {
												if(!checkIfIndexAlreadyExists(doc,baseTagName,dbTabNameValue, indexAttrNames[0], indexAttrValues[0], optionAttrNames[0], optionAttrValues[0], true)) {
													Element optionsElement = doc.createElement("options");
													fieldElement.appendChild(optionsElement);
													optionElement = doc.createElement("option");
													optionsElement.appendChild(optionElement);
												}
											}
											else {
												if(!checkIfIndexAlreadyExists(doc,baseTagName,dbTabNameValue, indexAttrNames[0], indexAttrValues[0], optionAttrNames[0], optionAttrValues[0], true)) {
													NodeList optionsList = element.getElementsByTagName("options");
													Element optionsElement = (Element) optionsList.item(optionsList.getLength()-1);
													optionElement = doc.createElement("option");
													optionsElement.appendChild(optionElement);
												}
												
											}

											
											// optionElement stays null when the existence check
											// found the option, which skips setting attributes.
											if(null != optionAttrNames && null!=optionAttrValues & null!=optionElement)
											{
												for(int k=0;k<optionAttrNames.length;k++){
													optionElement.setAttribute(optionAttrNames[k], optionAttrValues[k]);
												}
											}


										}
									}

								}

							}

						}

					}

				}
			}

		}
	}
	// for new RDR/Table type addition
	private static void addNewTableAttributes(Document doc,String baseTagName,
			String[] baseAttrNames,
			String[] baseAttrValues, 
			boolean isIndexRequired, boolean isAddtoExistingTable) {

		// With isAddtoExistingTable nothing is created: every element of this tag whose dbtabname
		// equals baseAttrValues[1] gets all given attributes set or overwritten.
		if(isAddtoExistingTable){
			NodeList baseTagNodeList = doc.getElementsByTagName(baseTagName);
			for(int i=0;i<baseTagNodeList.getLength();i++){
				Node node = baseTagNodeList.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					String dbTabName = element.getAttribute("dbtabname");
					// baseAttrValues[1] is used as the dbtabname value, so callers place dbtabname
					// second in the name and value arrays.
					if(dbTabName.equals(baseAttrValues[1])){
						for(int k=0;k<baseAttrNames.length;k++){
							element.setAttribute(baseAttrNames[k], baseAttrValues[k]);
						}
					}
				}
			}
			return;
		}

		// add table only when it doesn't exist
		if(!checkIfTableAlreadyExists(doc,baseTagName,baseAttrValues[1])) {

			NodeList baseTagNodeList = doc.getElementsByTagName(baseTagName);
			// The new table goes right after the last existing element with this tag, keeping
			// tables of one kind together; insertBefore with a null next sibling appends to the
			// parent. With no element of this tag, item returns null and the next step throws
			// NullPointerException.
			Node  node  = baseTagNodeList.item(baseTagNodeList.getLength()-1);
			Element element = (Element)node;

			// adding new RDR/Table node element
			Element baseTagElement = doc.createElement(baseTagName); 
			element.getParentNode().insertBefore(baseTagElement, element.getNextSibling());
			for(int k=0;k<baseAttrNames.length;k++){
				baseTagElement.setAttribute(baseAttrNames[k], baseAttrValues[k]);
			}
			// Each new table starts with an empty fields element, which ADD_FIELDS_OPTIONS rows
			// later fill.
			Element fieldsElement = doc.createElement("fields");
			baseTagElement.appendChild(fieldsElement);

			// if indices required, added <indexes> tag
			if(isIndexRequired) {
				Element indexesElement = doc.createElement("indexes");
				baseTagElement.appendChild(indexesElement);
			}

		}

	}

	// write changes into the file
	protected static void transformFile(Document sourceDoc, File destFile) throws Exception {

		// Output is indented by two spaces through the Apache Xalan indent-amount property and
		// carries fixed DOCTYPE public and system identifiers, so the written file keeps its DTD
		// reference.
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//P-Cube//Engage DB RDR Configuration 2.1.0//EN");
		transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "dbtables.dtd");
		DOMSource source = new DOMSource(sourceDoc);

		// A StreamResult on a File replaces the file's contents, which allows writing back to the
		// file that was parsed.
		StreamResult result = new StreamResult(destFile);

		transformer.transform(source, result);

	}

	// check if field already exists before adding node
	private static Boolean checkIfFieldAlreadyExists(Document doc, String baseTagName, String dbTabNameValue, String fieldAttrName, String fieldAttrValue, String optionAttrName, String optionAttrValue, boolean isOption) {
		// Two modes. With optionAttrName null and isOption false, it returns true when some field
		// in the table has fieldAttrName equal to fieldAttrValue. With option arguments given,
		// that field must also contain an option whose optionAttrName equals optionAttrValue. For
		// example, field id=5 holding option name=x gives true for (id,5,name,x) but false for
		// (id,6,name,x).
		NodeList baseTagNodeList = doc.getElementsByTagName(baseTagName);
		for(int i=0;i<baseTagNodeList.getLength();i++){
			Node node = baseTagNodeList.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String dbTabName = element.getAttribute("dbtabname");
				if(dbTabName.equals(dbTabNameValue)) {
					NodeList fieldList=element.getElementsByTagName("field");
					for(int j=0; j<fieldList.getLength(); j++) {
						Node fieldNode = fieldList.item(j);
						if(fieldNode.getNodeType() == Node.ELEMENT_NODE) {
							Element fieldElement = (Element)fieldNode;
							String searchTag = fieldElement.getAttribute(fieldAttrName);
							if(searchTag.equals(fieldAttrValue) && null == optionAttrName && !isOption) {
								return true;
							}
							if(null != optionAttrName && null != optionAttrValue)
							{
								NodeList optionList=fieldElement.getElementsByTagName("option");
								for(int k=0; k<optionList.getLength(); k++) {
									Node optionNode = optionList.item(k);
									if(optionNode.getNodeType() == Node.ELEMENT_NODE) {
										Element optionElement = (Element)optionNode;
										String searchOptionTag = optionElement.getAttribute(optionAttrName);
										if(searchOptionTag.equals(optionAttrValue) && searchTag.equals(fieldAttrValue)) {
											return true;
										}
									}

								}
							}

						}

					}

				}
			}
		}
		return false;

	}

	// check if Index already exists before adding node
	private static Boolean checkIfIndexAlreadyExists(Document doc, String baseTagName, String dbTabNameValue, String indexAttrName, String indexAttrValue, String optionAttrName, String optionAttrValue, boolean isOption) {
		// Same two-mode test as the field check, applied to index elements of the matching table.
		NodeList baseTagNodeList = doc.getElementsByTagName(baseTagName);
		for(int i=0;i<baseTagNodeList.getLength();i++){
			Node node = baseTagNodeList.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String dbTabName = element.getAttribute("dbtabname");
				if(dbTabName.equals(dbTabNameValue)) {
					NodeList indexList = element.getElementsByTagName("index");
					for(int j=0; j<indexList.getLength(); j++) {
						Node indexNode = indexList.item(j);
						if(indexNode.getNodeType() == Node.ELEMENT_NODE) {
							Element indexlement = (Element)indexNode;
							String searchTag = indexlement.getAttribute(indexAttrName);
							if(searchTag.equals(indexAttrValue) && null == optionAttrName && !isOption) {
								return true;
							}
							if(null != optionAttrName && null != optionAttrValue)
							{
								// As in the field check, an option lookup matches only when the
								// option and its own index both match.
								NodeList optionList=indexlement.getElementsByTagName("option");
								for(int k=0; k<optionList.getLength(); k++) {
									Node optionNode = optionList.item(k);
									if(optionNode.getNodeType() == Node.ELEMENT_NODE) {
										Element optionElement = (Element)optionNode;
										String searchOptionTag = optionElement.getAttribute(optionAttrName);
										if(searchOptionTag.equals(optionAttrValue) && searchTag.equals(indexAttrValue)) 
											return true;
									}

								}
							}

						}

					}

				}
			}
		}
		return false;

	}

	// check if table exists before adding node
	private static Boolean checkIfTableAlreadyExists(Document doc, String baseTagName, String dbTabNameValue) {


		// Returns true at the first element of this tag whose dbtabname matches, whether or not it
		// holds fields or indexes.
		NodeList baseTagNodeList = doc.getElementsByTagName(baseTagName);
		for(int i=0;i<baseTagNodeList.getLength();i++){
			Node node = baseTagNodeList.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				String dbTabName = element.getAttribute("dbtabname");
				if(dbTabName.equals(dbTabNameValue)) {
					return true;
				}

			}
		}
		return false;


	}

	// method to call specific methods depending on update type
	protected static void modifyFile( Document doc,Object[][] argsArray, UPDATE_TYPE updateType) {

		// Every row is applied with the same updateType and in order, so each row sees the edits
		// of earlier rows, which the isFirstOption ordering for indexes depends on. The casts must
		// fit the chosen layout; for example, ADD_TABLE expects {tag, String[] names, String[]
		// values, Boolean, Boolean}. A wrong type throws ClassCastException, and a null Boolean
		// fails on unboxing.
		for(int i=0; i<argsArray.length;i++) {

			switch(updateType) {

			case UPDATE_FIELDS_OPTIONS:
				updateFieldAndOptionAttributes(doc,(String)argsArray[i][0], (String)argsArray[i][1], (String)argsArray[i][2], (String)argsArray[i][3], (String)argsArray[i][4], (String)argsArray[i][5], (String)argsArray[i][6], (String)argsArray[i][7]);
				break;

			case ADD_FIELDS_OPTIONS:
				addFieldAndOptionAttributes(doc,(String)argsArray[i][0], (String)argsArray[i][1], (String[])argsArray[i][2], (String[])argsArray[i][3], (String)argsArray[i][4], (String[])argsArray[i][5], (String[])argsArray[i][6]);
				break;

			case ADD_TABLE:
				addNewTableAttributes(doc,(String)argsArray[i][0], (String[])argsArray[i][1],(String[])argsArray[i][2], (Boolean)argsArray[i][3], (Boolean)argsArray[i][4]);
				break;
			case ADD_INDICES_OPTIONS:
				addIndexAndOptionAttributes(doc,(String)argsArray[i][0], (String)argsArray[i][1], (String[])argsArray[i][2], (String[])argsArray[i][3], (String)argsArray[i][4], (String[])argsArray[i][5], (String[])argsArray[i][6], (Boolean)argsArray[i][7]);
				break;
			case REMOVE_OPTIONS:
				removeOptionsTagUnderField(doc,(String)argsArray[i][0], (String)argsArray[i][1],(String)argsArray[i][2], (String)argsArray[i][3]);
				break;
			default:
				break;
			}

		}

	}


}
