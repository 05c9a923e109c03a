/*
 * Computes, after aggregation, the difference between two integer values that other value builders
 * have already aggregated. The constructor looks up both referenced builder ids in the
 * configuration's value builder map, so they must already be there when this builder is
 * constructed, and each must produce an IntegerField holder. getRequiredValues reports those two
 * ids and getRequiredKeys reports none. Per-flow getValue changes nothing; the result is produced
 * only in finalValue from the aggregation buffer entry.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.Aggregator;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggBufferEntry;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.IntegerField;
import com.cisco.nm.decap.nfc.builder.Builder;
import com.cisco.nm.decap.nfc.builder.PostAggregationBuilder;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import org.w3c.dom.Node;

public class DiffValueBuilder implements PostAggregationBuilder, ValueBuilder {

    protected final String name_;
    protected final String id_;
    protected final String usage_;
    protected final String builder1Id_;
    protected final String builder2Id_;
    /**
     * Empty array: this builder depends on no key builders.
     */
    protected final String[] requiredKeys_ = new String[0];
    protected final String[] requiredValues_;

    public DiffValueBuilder(Node top, Configuration config)
            throws ConfigurationException {
        this.id_ = top.getAttributes().getNamedItem("id").getNodeValue();
        Node usageNode = top.getAttributes().getNamedItem("usage");
        this.usage_ = (usageNode==null) ? null : usageNode.getNodeValue();
        this.name_ = XMLUtil.getChildText(top, "name");
        String builderId = XMLUtil.getChildText(top, "builder-1");
        Builder builder = (Builder)config.getValueBuilderMap().get(builderId);
        if (builder==null) {
            throw new ConfigurationException("builder-1 not found: "+builderId);
        }
        // The check uses a fresh holder from the referenced builder, so only builders whose
        // holderValue is an IntegerField are accepted; the casts in finalValue rely on this.
        if (!(builder.holderValue() instanceof IntegerField)) {
            throw new ConfigurationException("incompatible builder-1 type");
        }
        this.builder1Id_ = builderId;
        builderId = XMLUtil.getChildText(top, "builder-2");
        builder = (Builder)config.getValueBuilderMap().get(builderId);
        if (builder==null) {
            throw new ConfigurationException("builder-2 not found: "+builderId);
        }
        if (!(builder.holderValue() instanceof IntegerField)) {
            throw new ConfigurationException("incompatible builder-2 type");
        }
        this.builder2Id_ = builderId;
        // Order matters: builder-1 is the minuend and builder-2 the subtrahend in finalValue.
        this.requiredValues_ = new String[] { this.builder1Id_, this.builder2Id_ };
    }

    public String getName() {
        return this.name_;
    }

    public String getId() {
        return this.id_;
    }

    public int getType() {
        return 1;
    }

    public String getUsage() {
        return this.usage_;
    }

    public AggField holderValue() {
        return new IntegerField();
    }

    public String[] getRequiredKeys() {
        return this.requiredKeys_;
    }

    public String[] getRequiredValues() {
        return this.requiredValues_;
    }

    public AggField finalValue(AggField currentValue, AggBufferEntry aggBufEntry, Aggregator agg) {
        IntegerField f1 = (IntegerField)aggBufEntry.getValue(this.builder1Id_);
        IntegerField f2 = (IntegerField)aggBufEntry.getValue(this.builder2Id_);
        // If either input is absent from the entry, the result is unset rather than computed from
        // a partial pair.
        if (f1 == null || f2 == null) {
            currentValue.unset();
        } else {
            long v1 = f1.getValue();
            long v2 = f2.getValue();
            // Plain long subtraction, so the result can be negative: 40 - 100 gives -60, with no
            // clamping.
            long diff = v1 - v2;
            ((IntegerField)currentValue).setValue(diff);
        }
        return currentValue;
    }

    public AggField getValue(Interpreter.DataFlow flow, AggField holder) {
        return holder;   // we don't need to set a value in the holder.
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
