/*
 * Describes fixed-length packet formats read from XML configuration. init builds one descriptor
 * per fixed-flow-packet-type element through the constructor and stores it in a static map keyed
 * by its id attribute, which get then searches. Each descriptor holds the NDE version, an optional
 * router aggregation type, the header and per-flow byte lengths, and a Template built from the
 * flow's field elements.
 */
package com.cisco.nm.decap.nfc;

import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A fixed length packet type.
 */
public class FixedFlowPacketDesc {

	private final String id_;
	protected final int ndeVersion_;
	protected final int routerAggType_;
	private final int headerLen_;
	private final int flowLen_;
	private final Template flowTemplate_;

	public final static int NO_ROUTER_AGG_TYPE = -1;

	public FixedFlowPacketDesc(Node top, Configuration config) throws ConfigurationException {
		NamedNodeMap attrs = top.getAttributes();

		id_ = attrs.getNamedItem("id").getNodeValue();

		String ndeVersionStr = attrs.getNamedItem("nde-version").getNodeValue();
		ndeVersion_ = Integer.parseInt(ndeVersionStr);

		// router-aggregation is the only attribute here that may be absent; in that case it
		// becomes NO_ROUTER_AGG_TYPE.
		Node routerAggTypeNode = attrs.getNamedItem("router-aggregation");
		if (routerAggTypeNode == null) {
			routerAggType_ = NO_ROUTER_AGG_TYPE;
		} else {
			String routerAggTypeStr = routerAggTypeNode.getNodeValue();
			routerAggType_ = Integer.parseInt(routerAggTypeStr);
		}

		// Only the first header and the first flow descendant of this element are used; any
		// further ones are ignored.
		Node headerNode = ((Element)top).getElementsByTagName("header").item(0);
		NamedNodeMap headerAttrs = headerNode.getAttributes();
		String headerLengthStr = headerAttrs.getNamedItem("length").getNodeValue();
		headerLen_ = Integer.parseInt(headerLengthStr);

		Node flowNode = ((Element)top).getElementsByTagName("flow").item(0);
		NamedNodeMap flowAttrs = flowNode.getAttributes();
		String flowLengthStr = flowAttrs.getNamedItem("length").getNodeValue();
		flowLen_ = Integer.parseInt(flowLengthStr);
		flowTemplate_ = getTemplateFromFieldConfig(((Element)flowNode).getElementsByTagName("field"));
	}

	private Template getTemplateFromFieldConfig(NodeList fieldNodes) throws ConfigurationException {
		Template.Field[] templateFields = new Template.Field[fieldNodes.getLength()];
		for (int f = 0; f < fieldNodes.getLength(); f++) {
			Node fieldNode = fieldNodes.item(f);
			NamedNodeMap fieldAttrs = fieldNode.getAttributes();
			String fieldName = fieldAttrs.getNamedItem("name").getNodeValue();
			String offsetStr = fieldAttrs.getNamedItem("offset").getNodeValue();
			String fieldLengthStr = fieldAttrs.getNamedItem("length").getNodeValue();

			// Names resolve to ids through FieldInfoMap, and one unknown name aborts the whole
			// descriptor with ConfigurationException. A field with offset 4 and length 2 becomes
			// Template.Field(id, 4, 2).
			FieldInfo fieldInfo = FieldInfoMap.instance().get(fieldName);
			if (fieldInfo == null) {
				throw new ConfigurationException("unknown field: " + fieldName);
			}

			templateFields[f] = new Template.Field(
				fieldInfo.getId(),
				Integer.parseInt(offsetStr),
				Integer.parseInt(fieldLengthStr));
		}

		Template template = new Template(templateFields);
		return template;
	}

	public String getId() {
		return id_;
	}

	public int getNDEVersion() {
		return ndeVersion_;
	}

	public int getRouterAggType() {
		return routerAggType_;
	}

	public int getHeaderLength() {
		return headerLen_;
	}

	public int getFlowLength() {
		return flowLen_;
	}

	public Template getFlowTemplate() {
		return flowTemplate_;
	}

	/**
	 * Fills the map only while it is empty: once any descriptor is stored, another call throws
	 * IllegalStateException. Descriptors put before a parse failure stay in the map.
	 */
	public static void init(Node top, Configuration config) throws ConfigurationException {
		synchronized (FixedFlowPacketDesc.class) {
			if (idToPacketDescMap_.size() > 0) {
				throw new IllegalStateException();
			}
			NodeList packetDescNodes = ((Element)top).getElementsByTagName("fixed-flow-packet-type");
			for (int i = 0; i < packetDescNodes.getLength(); i++) {
				FixedFlowPacketDesc packetDesc = new FixedFlowPacketDesc(packetDescNodes.item(i), config);
				idToPacketDescMap_.put(packetDesc.getId(), packetDesc);
			}
		}
	}

	/**
	 * Returns null for an unknown id; the shared class lock keeps lookups from running while init
	 * is filling the map.
	 */
	public static FixedFlowPacketDesc get(String id) {
		synchronized (FixedFlowPacketDesc.class) {
			return (FixedFlowPacketDesc)idToPacketDescMap_.get(id);
		}
	}

	/**
	 * A later descriptor with a duplicate id replaces the earlier one.
	 */
	private static final Map idToPacketDescMap_ = new HashMap();
}
