/*
 * Keeps a running minimum of another builder's value across the flows it is fed. The constructor
 * finds the wrapped builder by id, first among value builders and then among key builders, and
 * allocates one scratch field from it. Each getValue call has the wrapped builder fill that
 * scratch field from the flow. It then copies the scratch value into the caller's holder when the
 * holder is still unset or the new value is smaller. Type and holder come from the wrapped
 * builder, so holder and scratch field are of the same kind.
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

public class MinValueBuilder implements ValueBuilder
{
    public MinValueBuilder(Node top, Configuration config)
        throws ConfigurationException
    {
        // id attribute
        Node idNode = top.getAttributes().getNamedItem("id");
        id_ = idNode.getNodeValue();
        
        Node usageAttribute = top.getAttributes().getNamedItem("usage");
        // usage is optional and stays null when the attribute is absent.
        usage_ = ((usageAttribute == null) ? null : usageAttribute.getNodeValue());

        // name element
        name_ = XMLUtil.getChildText(top, "name");
        
        // builder element
        String builderId = XMLUtil.getChildText(top, "builder");
        // Value builders are searched first, so an id present in both maps resolves to the value
        // builder.
        Builder builder = (Builder)config.getValueBuilderMap().get(builderId);

        if (builder == null) {
            builder = (Builder)config.getKeyBuilderMap().get(builderId);
        }

        if (builder == null) {
            throw new ConfigurationException("builder not found: " + builderId);
        }
        
        builder_ = builder;
        // One scratch field is shared by every getValue call on this instance and overwritten each
        // time.
        candidateValue_ = builder_.holderValue();
    }
    
    public String getName()
    {
        return name_;
    }
    
    public String getId()
    {
        return id_;
    }
    
    public int getType()
    {
        return builder_.getType();
    }

    public String getUsage()
    {
        return usage_;
    }
    
    public AggField holderValue()
    {
        return builder_.holderValue();
    }
    
    public AggField getValue(Interpreter.DataFlow flow, AggField holder)
        throws Interpreter.FieldNotFoundException
    {
        builder_.getValue(flow, candidateValue_); 

        // Example: holder 10, flow gives 15, compareTo is positive and the holder stays 10; the
        // next flow gives 4, compareTo is negative and the holder becomes 4. An unset holder
        // always takes the first candidate.
        if (!holder.isSet() || candidateValue_.compareTo(holder) < 0) {
            holder.setValue(candidateValue_);
        }

        return holder;
    }
    
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append("id=");
        buf.append(getId());
        buf.append(", name=");
        buf.append(getName());
        buf.append(", class=");
        buf.append(Utils.unqualifiedClassName(this));

        return buf.toString();
    }

    protected final String name_;
    protected final String id_;
    protected final String usage_;
    protected final Builder builder_;
    // reused holder field
    protected final AggField candidateValue_;
}
