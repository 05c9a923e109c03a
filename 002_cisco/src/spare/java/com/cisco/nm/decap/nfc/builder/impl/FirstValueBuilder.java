/*
 * Keeps the value the wrapped builder produced for the first flow that set it, and ignores later
 * flows. The constructor resolves the builder child id first among value builders and then among
 * key builders. The type and holder come straight from that builder. getValue delegates to it only
 * while the holder is still unset.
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

public class FirstValueBuilder implements ValueBuilder {

    protected final String name_;
    protected final String id_;
    protected final String usage_;
    protected final Builder builder_;

    public FirstValueBuilder(Node top, Configuration config)
            throws ConfigurationException {
        this.id_ = top.getAttributes().getNamedItem("id").getNodeValue();
        Node usageNode = top.getAttributes().getNamedItem("usage");
        this.usage_ = (usageNode==null) ? null : usageNode.getNodeValue();
        this.name_ = XMLUtil.getChildText(top, "name");
        String builderId = XMLUtil.getChildText(top, "builder");
        // A value builder wins over a key builder with the same id, because the key map is
        // consulted only when the value map has no entry.
        Builder builder = (Builder)config.getValueBuilderMap().get(builderId);
        if (builder==null) {
            builder = (Builder)config.getKeyBuilderMap().get(builderId);
        }
        if (builder==null) {
            throw new ConfigurationException("builder not found: "+builderId);
        }
        this.builder_ = builder;
    }

    public String getName() {
        return this.name_;
    }

    public String getId() {
        return this.id_;
    }

    public int getType() {
        return this.builder_.getType();
    }

    public String getUsage() {
        return this.usage_;
    }

    public AggField holderValue() {
        return this.builder_.holderValue();
    }

    public AggField getValue(Interpreter.DataFlow flow, AggField holder) throws Interpreter.FieldNotFoundException {
        // If the wrapped builder leaves the holder unset for a flow, as a key builder does when
        // its lookup fails, the next flow gets another chance to fill it.
        if (holder.isSet()) {
            // already set - take free ride on previous value
        } else {
            this.builder_.getValue(flow, holder);
        }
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
