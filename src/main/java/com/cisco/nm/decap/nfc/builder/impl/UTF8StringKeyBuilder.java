/*
 * Builds a string key from one UTF-8 flow field, optionally cut down by a regular expression. The
 * constructor reads the field, the filter and two strict boolean attributes from the XML node and
 * resolves the field through FieldInfoMap. A caller takes an empty StringField from holderValue
 * and passes it to getValue for each flow, which overwrites or unsets it in place.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.StringField;
import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UTF8StringKeyBuilder implements KeyBuilder {

	protected final String id_;
	protected final String name_;
	protected final int fieldId_;
	protected final int fieldEnterpriseNum_;
	protected final boolean isNullTerminated_;
	protected final boolean isNullAllowed_;
	/**
	 * Null means no filtering; the flow string is used whole.
	 */
	protected final Pattern filter_;
	
	public UTF8StringKeyBuilder(Node top, Configuration config) throws ConfigurationException {
		id_ = top.getAttributes().getNamedItem("id").getNodeValue();
		
		String name = XMLUtil.getChildText(top, "name");
		String fieldName = XMLUtil.getChildText(top, "field");
		if (fieldName == null) {
			throw new ConfigurationException("field not defined");
		}
		// The optional name child overrides the key name; without it the field name is used.
		if (name != null) {
			name_ = name;
		} else {
			name_ = fieldName;
		}
		
		FieldInfo fieldInfo = FieldInfoMap.instance().get(fieldName);
		if (fieldInfo == null) {
			throw new ConfigurationException("no field info for " + fieldName);
		}
		fieldId_ = fieldInfo.getId();
		fieldEnterpriseNum_ = fieldInfo.getEnterpriseNum();
		
		// DOM getAttribute returns an empty string for a missing attribute, so a missing or
		// all-blank filter-regex leaves the filter off.
		String filterRegex = ((Element)top).getAttribute("filter-regex").trim();
		if (filterRegex.length() == 0) {
			filter_ = null;
		} else {
			try {
				filter_ = Pattern.compile(filterRegex);
			} catch (PatternSyntaxException ex) {
				throw new ConfigurationException(
						"invalid filter-regex for " + name + ": " + filterRegex + ": " + ex);
			}
		}
		// Unlike the filter, these flags must be exactly "true" or "false"; a missing attribute
		// reads as empty and is rejected.
		String isNullTerminatedStr = ((Element)top).getAttribute("is-null-terminated");
		if (isNullTerminatedStr.equals("true")) {
			isNullTerminated_ = true;
		} else if (isNullTerminatedStr.equals("false")) {
			isNullTerminated_ = false;
		} else {
			throw new ConfigurationException("unrecognized value for is-null-terminated: " + isNullTerminatedStr);
		}
		String isNullAllowedStr = ((Element)top).getAttribute("is-null-allowed");
		if (isNullAllowedStr.equals("true")) {
			isNullAllowed_ = true;
		} else if (isNullAllowedStr.equals("false")) {
			isNullAllowed_ = false;
		} else {
			throw new ConfigurationException("unrecognized value for is-null-allowed: " + isNullAllowedStr);
		}
	}

    public final AggField holderValue() {
        return new StringField();
    }
	
	public final AggField getValue(Interpreter.DataFlow flow, AggField holder) throws Interpreter.FieldNotFoundException {
		StringField key = (StringField) holder;
		String keyInFlow = flow.getUTF8StringValue(fieldId_, fieldEnterpriseNum_, isNullTerminated_, isNullAllowed_);
		// A null from the flow unsets the key rather than storing an empty string.
		if (keyInFlow != null) {
			if (filter_ != null) {
				Matcher m = filter_.matcher(keyInFlow);
				// Only the first match counts: pattern "\d+" on "abc123x45" yields "123", while
				// "id=(\w+)" on "x id=web1" yields the first group, "web1".
				if (m.find()) {
					keyInFlow = m.groupCount() == 0 ? m.group() : m.group(1);  // group(1) is first capture group
				} else {
					// A non-matching string becomes an empty key, which differs from the unset key
					// for a null value.
					keyInFlow = "";
				}
			}
			key.setValue(keyInFlow);
		} else {
			key.unset();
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
		return StringField.type();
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
