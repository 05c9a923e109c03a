/*
 * Builds a subnet key from two flow fields, an address and a mask, whose names come from the XML
 * and are resolved to ids and enterprise numbers through FieldInfoMap. getValue clears the holder,
 * reads both fields with the configured null policy, and sets a SubnetAddress only when both reads
 * succeed. result_ is instance state reused to carry the status of each mask read.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.SubnetAddressField;
import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.LiteInetAddress;
import com.cisco.nm.decap.nfc.util.SubnetAddress;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

public class SubnetAddressKeyBuilder implements KeyBuilder {
	protected final String id_;
	protected final String name_;
	
	protected final String addressFieldName_;
	protected final int addressFieldId_;
	protected final int addressFieldEnterpriseNum_;
	
	protected final String maskFieldName_;
	protected final int maskFieldId_;
	protected final int maskFieldEnterpriseNum_;
	
	protected final boolean isNullAllowed_;
	
	protected final Interpreter.ResultHolder result_ = new Interpreter.ResultHolder();
	
	
	public SubnetAddressKeyBuilder(Node top, Configuration config) throws ConfigurationException {
		id_ = top.getAttributes().getNamedItem("id").getNodeValue();
		name_ = XMLUtil.getChildText(top, "name");
		
		addressFieldName_ = XMLUtil.getChildText(top, "address-field");
		if (addressFieldName_ == null) {
			throw new ConfigurationException("address-field not defined");
		}
		
		FieldInfo fieldInfo = FieldInfoMap.instance().get(addressFieldName_);
		if (fieldInfo == null) {
			throw new ConfigurationException("no field info for " + addressFieldName_);
		}
		
		addressFieldId_ = fieldInfo.getId();
		addressFieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();
		
		maskFieldName_ = XMLUtil.getChildText(top, "mask-field");
		if (maskFieldName_ == null) {
			throw new ConfigurationException("mask-field not defined");
		}
		
		fieldInfo = FieldInfoMap.instance().get(maskFieldName_);
		if (fieldInfo == null) {
			throw new ConfigurationException("no field info for " + maskFieldName_);
		}
		
		maskFieldId_ = fieldInfo.getId();
		maskFieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();
		
		// The is-null-allowed attribute must be present and be exactly "true" or "false"; any
		// other value is rejected.
		String isNullAllowedStr = top.getAttributes().getNamedItem("is-null-allowed").getNodeValue();
		if (isNullAllowedStr.equals("true")) {
			isNullAllowed_ = true;
		} else if (isNullAllowedStr.equals("false")) {
			isNullAllowed_ = false;
		} else {
			throw new ConfigurationException("unrecognized value for is-null-allowed: " + isNullAllowedStr);
		}
	}
	
	
	public final AggField holderValue() {
		return new SubnetAddressField();
	}
	
	
	public final AggField getValue(Interpreter.DataFlow flow, AggField holder) throws Interpreter.FieldNotFoundException {
		SubnetAddressField key = (SubnetAddressField)holder;
		// Clearing the holder first ensures that a failed read never leaves the previous flow's
		// subnet in the key.
		key.unset();
		
		LiteInetAddress address = flow.getAddrValue(addressFieldId_, addressFieldEnterpriseNum_, isNullAllowed_);
		// The mask is narrowed to a short by the cast, so a prefix length such as 24 passes
		// through unchanged.
		short mask = (short)flow.getLongValue(maskFieldId_, maskFieldEnterpriseNum_, isNullAllowed_, result_);
		
		// the key stays unset unless both address and mask are present
		if (address != null && result_.ok) {
			// result_ reflects the mask read just made, so the address and mask are checked
			// separately.
			SubnetAddress subnet = new SubnetAddress(address, mask);
			key.setValue(subnet);
		}
		
		return key;
	}
	
	
	public final String getName() {
		return name_;
	}
	
	
	public final String getId() {
		return id_;
	}
	
	
	public final int getType() {
		return SubnetAddressField.type();
	}
	
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("id=");
		buf.append(getId());
		buf.append(", name=");
		buf.append(getName());
		buf.append(", class=");
		buf.append(Utils.unqualifiedClassName(this));
		return buf.toString();
	}
}
