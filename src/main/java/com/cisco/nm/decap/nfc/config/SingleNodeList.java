package com.cisco.nm.decap.nfc.config;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A NodeList holding one node, so that a lone builder element goes through the same loop as the
 * children of a builders list.
 */
class SingleNodeList implements NodeList {
	private final Node node_;

	SingleNodeList(Node node) {
		node_ = node;
	}

	public int getLength() {
		return 1;
	}

	public Node item(int index) {
		return (index == 0) ? node_ : null;
	}
}
