/*
 * A value builder that forwards to another builder named in its config by id. The target is looked
 * up first among the value builders and then among the key builders, so it must already be
 * registered when this one is built. Type, holder creation and value extraction all go to that
 * target. Only the id, the optional name and the optional usage are this builder's own.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.builder.Builder;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

/**
 * A ValueBuilder that just moves the last encountered value for a field
 * to the holder.
 */
public class LastValueBuilder implements ValueBuilder {
    protected final String name_;
    protected final String id_;
    protected final String usage_;
    protected final Builder builder_;

    /**
     * Unlike the key builders, there is no fallback when the name child is missing, so name_ may
     * be null. A missing usage attribute leaves usage_ null.
     */
    public LastValueBuilder(Node top, Configuration config) throws ConfigurationException {
        id_ = top.getAttributes().getNamedItem("id").getNodeValue();
        Node usageNode = top.getAttributes().getNamedItem("usage");
        usage_ = usageNode == null ? null : usageNode.getNodeValue();
        name_ = XMLUtil.getChildText(top, "name");
        String builderId = XMLUtil.getChildText(top, "builder");
        // A value builder with the given id is chosen over a key builder with the same id.
        Builder builder = (Builder)config.getValueBuilderMap().get(builderId);    // check value builders
        if (builder == null) {
            builder = (Builder)config.getKeyBuilderMap().get(builderId); // check key builders
        }
        // Also reached when the builder child is absent and builderId is null, unless the config
        // maps hold a null key.
        if (builder == null) {
            throw new ConfigurationException("builder not found: " + builderId);
        }
        builder_ = builder;
    }

    public String getName() {
        return name_;
    }

    public String getId() {
        return id_;
    }

    public int getType() {
        return builder_.getType();
    }

    public String getUsage() {
        return usage_;
    }

    public AggField holderValue() {
        return builder_.holderValue();
    }

    /**
     * The delegate's return value is ignored and the given holder is returned. This relies on the
     * delegate filling the holder in place, as the key builders here do.
     */
    public AggField getValue(Interpreter.DataFlow flow, AggField holder) throws Interpreter.FieldNotFoundException {
        builder_.getValue(flow, holder);
        return holder;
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
