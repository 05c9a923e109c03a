/*
 * Maps each flow to one of a fixed set of labels by walking a tree of XML-configured rules. The
 * constructor first numbers every distinct label found anywhere under the element, then parses the
 * top-level refinements. Each refinement holds conditions, and each condition looks up the value
 * of another key builder in a sorted map of disjoint ranges. The matching case either descends
 * into its own refinement or yields its label's number. getValue tries the top refinements in
 * order and stores the first number found in the holder, whose text form is the label, or the
 * default label when nothing matched.
 */
package com.cisco.nm.decap.nfc.builder.impl;

import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.fields.InetAddressField;
import com.cisco.nm.decap.nfc.aggbuf.fields.IntegerField;
import com.cisco.nm.decap.nfc.aggbuf.fields.MappedValueFieldBase;
import com.cisco.nm.decap.nfc.aggbuf.fields.StringField;
import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.util.LiteInetAddress;
import com.cisco.nm.decap.nfc.util.Utils;
import com.cisco.nm.decap.nfc.util.XMLUtil;

import java.io.IOException;
import java.io.Writer;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Key builder that works through the rules in a Multi-level Map object to map an
 * interpreter data flow record to a value.
 */
public class MultiLevelMapKeyBuilder implements KeyBuilder
{
    /**
     * Labels must be numbered before any refinement is parsed, because each Case looks its label
     * up in labelToAggregationKeyMap_ while being built.
     */
    public MultiLevelMapKeyBuilder(Node top, Configuration config)
        throws ConfigurationException
    {
        // id attribute
        Node idNode = top.getAttributes().getNamedItem("id");
        id_ = idNode.getNodeValue();
        
        // name element
        String name = XMLUtil.getChildText(top, "name");
        if (name == null){
            throw new ConfigurationException("name not defined");
        }
        name_ = name;

        // default-label element
        String defaultLabel = XMLUtil.getChildText(top, "default-label");
        // default-label is required because it is what an unset or unlabelled result prints as.
        if (defaultLabel == null){
            throw new ConfigurationException("default-label not defined");
        }
        defaultLabel_ = defaultLabel;
        
        // labels

        NodeList labelNodes =
            ((Element)top).getElementsByTagName("label");
        // getElementsByTagName searches all descendants, so labels of nested cases are collected
        // too; the TreeSet drops duplicates and sorts them, so "dns", "mail", "web" get 0, 1 and 2
        // wherever they appear.
        TreeSet sortedLabels = new TreeSet();
        for(int i = 0; i < labelNodes.getLength(); i++){
            sortedLabels.add(XMLUtil.getNodeText(labelNodes.item(i)));
        }
        int nextAggregationKeyValue = 0;
        for(Iterator iter = sortedLabels.iterator(); iter.hasNext();){
            String label = (String)iter.next();
            if (labelToAggregationKeyMap_.get(label) == null){
                MultiLevelMapAggField aggregationKey =
                    new MultiLevelMapAggField(nextAggregationKeyValue++);
                aggregationKeyToLabelMap_.put(aggregationKey, label);
                labelToAggregationKeyMap_.put(label, aggregationKey);
            }
        }

        // top level refinements

        NodeList topRefinementNodes =
            XMLUtil.shallowGetElementsByTagName((Element)top, "refinement");
        // Only direct refinement children count here, since deeper ones are parsed by their cases;
        // at least one is required.
        if (topRefinementNodes.getLength() == 0){
            throw new ConfigurationException("refinement not defined");
        }
        topRefinements_ = new Refinement[topRefinementNodes.getLength()];
        for(int i = 0; i < topRefinementNodes.getLength(); i++){
            topRefinements_[i] = new Refinement(topRefinementNodes.item(i),
                                                config);
        }
    }
    
    final public AggField holderValue()
    {
        return new MultiLevelMapAggField();
    }
    
    final public AggField getValue(Interpreter.DataFlow flow, AggField holder)
        throws Interpreter.FieldNotFoundException
    {
        // The holder must be a MultiLevelMapAggField from holderValue; it is filled in place and
        // returned.
        MultiLevelMapAggField key = (MultiLevelMapAggField) holder;
        MultiLevelMapAggField mappedValue = null;
        // The loop stops at the first refinement that yields a value, so top refinements act as
        // ordered fallbacks.
        for(int i = 0; mappedValue == null && i < topRefinements_.length; i++){
            mappedValue = topRefinements_[i].evaluate(flow);
        }
        if (mappedValue == null){
            key.unset();
        }else{
            // Only the number is copied, so the holder never aliases a case's shared key object
            // and later changes to it cannot alter the label maps.
            key.setValue(mappedValue.getValue());
        }
        return key;
    }
    
    final public String getName()
    {
        return name_;
    }

    final public String getId()
    {
        return id_;
    }

    /**
     * The field is written out as label text, hence the string type.
     */
    final public int getType()
    {
        return StringField.type();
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

    /**
     * Holds the number assigned to a label; converting back to text goes through the enclosing
     * builder's maps, so each instance belongs to the builder that created it.
     */
    protected class MultiLevelMapAggField extends MappedValueFieldBase
    {
        public MultiLevelMapAggField()
        {}
        
        public MultiLevelMapAggField(long value)
        {
            super(value);
        }

        /**
         * Copies keep the unset state, so an unset field copies to an unset field rather than to a
         * numbered one.
         */
        public AggField copy()
        {
            if (super.isSet()){
                return new MultiLevelMapAggField(value_);
            }
            return new MultiLevelMapAggField();
        }
        
        /**
         * Write label associated with mapped value to writer. The given
         * buffer is not used.
         * 
         * @param w the writer to write to
         * @param buf a character buffer, not used
         */
        public void write(Writer w, char[] buf) throws IOException
        {
            // Looking the label up with this as key finds it only if MappedValueFieldBase equals
            // and hashCode compare the stored number; an unset field or a number with no label
            // prints the default label.
            String label = (String)aggregationKeyToLabelMap_.get(this);
            if (label == null){
                label = defaultLabel_;
            }
            w.write(label);
        }

        public String toString()
        {
            String label = (String)aggregationKeyToLabelMap_.get(this);
            if (label == null){
                label = defaultLabel_;
            }
            return label;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // inner classes
    //
    ///////////////////////////////////////////////////////////////////////////
    
    private class Refinement
    {
        /**
         * Every child node must be one of the three condition elements; the first condition that
         * matches decides the refinement, so their document order matters.
         */
        public Refinement(Node top, Configuration config)
            throws ConfigurationException
        {
            NodeList conditionNodes = top.getChildNodes();
            for(int i = 0; i < conditionNodes.getLength(); i++){
                Node conditionNode = conditionNodes.item(i);
                String conditionName = conditionNode.getNodeName();
                Condition condition = null;
                if (conditionName.equals("integer-map-condition")){
                    condition = new IntegerCondition(conditionNode, config);
                }else if (conditionName.equals("address-map-condition")){
                    condition = new AddressCondition(conditionNode, config);
                }else if (conditionName.equals("string-map-condition")){
                    condition = new StringCondition(conditionNode, config);
                }else{
                    throw new ConfigurationException("unknown condition: " +
                                                     conditionName);
                }
                conditions_.add(condition);
            }
        }
        
        /**
         * Returns the first non-null result among the conditions, or null when none matches.
         */
        public MultiLevelMapAggField evaluate(Interpreter.DataFlow flow)
            throws Interpreter.FieldNotFoundException
        {
            MultiLevelMapAggField mappedValue = null;
            for(int i = 0; i < conditions_.size(); i++){
                Condition condition = (Condition)conditions_.get(i);
                mappedValue = condition.evaluate(flow);
                if (mappedValue != null){
                    break;
                }
            }
            return mappedValue;
        }

        private final List conditions_ = new ArrayList();
    } // class Refinement

    private class Condition
    {
        /**
         * The key-builder attribute names a key builder whose value this condition tests, and it
         * must already be in the configuration's key builder map.
         */
        public Condition(Node top, Configuration config)
            throws ConfigurationException
        {
            String keyBuilderId =
                top.getAttributes().getNamedItem("key-builder").getNodeValue();
            
            keyBuilder_ = (KeyBuilder)config.getKeyBuilderMap().get(keyBuilderId);
            if (keyBuilder_ == null){
                throw new ConfigurationException("key-builder not found: '" +
                                                 keyBuilderId + "'");
            }

            // One holder is allocated per condition and reused for every flow; lookupKey_ points
            // both ends at it, so filling the holder turns lookupKey_ into the single-point range
            // [v, v] without a new allocation.
            holderValue_ = keyBuilder_.holderValue();
            lookupKey_.setValues(holderValue_, holderValue_);

            // Every child must be a case element; each Case parses its own values and nested
            // refinement.
            NodeList caseNodes = top.getChildNodes();
            cases_ = new ArrayList(caseNodes.getLength());
            for(int i = 0; i < caseNodes.getLength(); i++){
                Node caseNode = caseNodes.item(i);
                if (!caseNode.getNodeName().equals("case")){
                    throw new ConfigurationException("not a case: " +
                                                     caseNode.getNodeName());
                }
                cases_.add(new Case(caseNode, config));
            }
        }
        
        /**
         * Returns null when the tested value falls in no case's range, which lets the enclosing
         * refinement try its next condition.
         */
        public MultiLevelMapAggField evaluate(Interpreter.DataFlow flow)
            throws Interpreter.FieldNotFoundException
        {
            MultiLevelMapAggField mappedValue = null;
            keyBuilder_.getValue(flow, holderValue_);
            // Because Range compares equal to any overlapping range, a point lookup finds the
            // range containing it: with [1,5] and [10,20] stored, 12 matches [10,20], while 7
            // compares above [1,5] and below [10,20] and finds nothing.
            Case match = (Case)valueToCaseMap_.get(lookupKey_);
            if (match != null){
                mappedValue = match.evaluate(flow);
            }
            return mappedValue;
        }
        
        /**
         * Orders ranges by position and treats any two overlapping ranges as equal; the TreeMap
         * stays consistent because the subclasses refuse to store overlapping ranges.
         */
        protected class Range implements Comparable
        {
            /**
             * low must not exceed high, so a range such as [9,3] is rejected at configuration
             * time.
             */
            public Range(AggField low, AggField high)
                throws ConfigurationException
            {
                if (low.compareTo(high) > 0){
                    throw new ConfigurationException("low > high: " +
                                                     low + ", " + high);
                }
                this.low = low;
                this.high = high;
            }

            /**
             * Leaves both ends null until setValues is called; only lookupKey_ is built this way.
             */
            public Range()
            {}

            public final int compareTo(Object o)
            {
                Range it = (Range)o;
                
                // Ends are inclusive: [1,5] against [5,9] compares 0, since 5 is neither below 5
                // nor above it.
                if (high.compareTo(it.low) < 0){
                    return -1;
                }else if (low.compareTo(it.high) > 0){
                    return 1;
                }
                return 0;
            }
            
            /**
             * Equality means overlap, matching compareTo.
             */
            public final boolean equals(Object o) {
                return compareTo(o) == 0;
            }
            
            public final void setValues(AggField low, AggField high)
            {
                this.low = low;
                this.high = high;
            }
            
            public String toString()
            {
                return "[" + low + ", " + high + "]";
            }
            
            private AggField low;
            private AggField high;
        }
        
        /**
         * Maps each stored range to its case; stored ranges are pairwise disjoint, as the
         * subclasses' duplicate checks require.
         */
        protected final TreeMap valueToCaseMap_ = new TreeMap();
        protected final List cases_;
        protected final KeyBuilder keyBuilder_;
        protected final AggField holderValue_;
        protected final Range lookupKey_ = new Range();
    } // class Condition
    
    private class IntegerCondition extends Condition
    {
        public IntegerCondition(Node top, Configuration config)
            throws ConfigurationException
        {
            super(top, config);

            // The key builder must produce IntegerField values, since ranges are built from
            // IntegerField ends and compared against its holder.
            if (!(holderValue_ instanceof IntegerField)){
                throw new ConfigurationException("invalid key builder type: " +
                                                 holderValue_.getClass().getName());
            }

            for(int i = 0; i < cases_.size(); i++){
                Case newCase = (Case)cases_.get(i);
                List caseValues = newCase.getValueConfigList();
                for(int j = 0; j < caseValues.size(); j++){
                    Case.ValueConfig valueConfig = (Case.ValueConfig)caseValues.get(j);
                    long min;
                    // Both ends must parse as long; a single value gives min equal to max, so "42"
                    // becomes [42,42].
                    try{
                        min = Long.parseLong(valueConfig.min);
                    }catch(NumberFormatException ex){
                        throw new ConfigurationException("invalid integer value: " +
                                                         valueConfig.min);
                    }
                    long max;
                    try{
                        max = Long.parseLong(valueConfig.max);
                    }catch(NumberFormatException ex){
                        throw new ConfigurationException("invalid integer value: " +
                                                         valueConfig.max);
                    }
                    Range newRange =
                        new Range(new IntegerField(min),
                                  new IntegerField(max));
                    // A get that finds anything means the new range overlaps a stored one: after
                    // [1,5], adding [4,8] is rejected as a duplicate.
                    if (valueToCaseMap_.get(newRange) != null){
                        throw new ConfigurationException("duplicate value or " +
                                                         "range for " +
                                                         newCase.getLabel() +
                                                         ": " + newRange);
                    }
                    valueToCaseMap_.put(newRange, newCase);
                }
            }
        }
    } // class IntegerCondition

    private class AddressCondition extends Condition
    {
        public AddressCondition(Node top, Configuration config)
            throws ConfigurationException
        {
            super(top, config);

            // Same scheme as IntegerCondition with LiteInetAddress ends; the key builder must
            // produce InetAddressField values.
            if (!(holderValue_ instanceof InetAddressField)){
                throw new ConfigurationException("invalid key builder type: " +
                                                 holderValue_.getClass().getName());
            }

            for(int i = 0; i < cases_.size(); i++){
                Case newCase = (Case)cases_.get(i);
                List caseValues = newCase.getValueConfigList();
                for(int j = 0; j < caseValues.size(); j++){
                    Case.ValueConfig valueConfig = (Case.ValueConfig)caseValues.get(j);
                    LiteInetAddress min;
                    try{
                        // Text that LiteInetAddress.getByName cannot turn into an address surfaces
                        // as a configuration error naming that text.
                        min = LiteInetAddress.getByName(valueConfig.min);
                    }catch(UnknownHostException ex){
                        throw new ConfigurationException("invalid address value: " +
                                                         valueConfig.min);
                    }
                    LiteInetAddress max;
                    try{
                        max = LiteInetAddress.getByName(valueConfig.max);
                    }catch(UnknownHostException ex){
                        throw new ConfigurationException("invalid address value: " +
                                                         valueConfig.max);
                    }
                    Range newRange =
                        new Range(new InetAddressField(min),
                                  new InetAddressField(max));
                    // The same overlap check as for integers: an address range overlapping a
                    // stored one is refused.
                    Case existingCase = (Case)valueToCaseMap_.get(newRange);
                    if (existingCase != null){
                        throw new ConfigurationException("duplicate value or " +
                                                         "range for " +
                                                         newCase.getLabel() +
                                                         ": " + newRange);
                    }
                    valueToCaseMap_.put(newRange, newCase);
                }
            }
        }
    } // class AddressCondition

    private class StringCondition extends Condition
    {
        public StringCondition(Node top, Configuration config)
            throws ConfigurationException
        {
            super(top, config);

            // Strings need no parsing; range ends are ordered by StringField's own comparison, and
            // the overlap check still applies.
            if (!(holderValue_ instanceof StringField)){
                throw new ConfigurationException("invalid key builder type: " +
                                                 holderValue_.getClass().getName());
            }

            for(int i = 0; i < cases_.size(); i++){
                Case newCase = (Case)cases_.get(i);
                List caseValues = newCase.getValueConfigList();
                for(int j = 0; j < caseValues.size(); j++){
                    Case.ValueConfig valueConfig = (Case.ValueConfig)caseValues.get(j);
                    Range newRange =
                        new Range(new StringField(valueConfig.min),
                                  new StringField(valueConfig.max));
                    Case existingCase = (Case)valueToCaseMap_.get(newRange);
                    if (existingCase != null){
                        throw new ConfigurationException("duplicate value or " +
                                                         "range for " +
                                                         newCase.getLabel() +
                                                         ": " + newRange);
                    }
                    valueToCaseMap_.put(newRange, newCase);
                }
            }
        }
    } // class StringCondition

    /**
     * One branch of a condition: the values and ranges it covers, an optional label and an
     * optional nested refinement.
     */
    private class Case
    {
        public Case(Node top, Configuration config)
            throws ConfigurationException
        {
            NodeList caseChildNodeList = top.getChildNodes();
            String label = null;
            Refinement refinement = null;

            for(int i = 0; i < caseChildNodeList.getLength(); i++){
                Node caseChildNode = caseChildNodeList.item(i);
                // Non-element children such as whitespace or comments are skipped; any other
                // element tag fails configuration.
                if (caseChildNode instanceof Element){
                    String tag = caseChildNode.getNodeName();
                    if (tag.equals("label")){
                        label = XMLUtil.getNodeText(caseChildNode);
                    }else if (tag.equals("value") ||
                              tag.equals("range")){
                        valueConfigList_.add(new ValueConfig(caseChildNode,
                                                             config));
                    }else if (tag.equals("values")){
                        // Every child of values is passed to ValueConfig, which accepts only value
                        // and range elements.
                        NodeList valueNodeList = caseChildNode.getChildNodes();
                        for(int j = 0; j < valueNodeList.getLength(); j++){
                            valueConfigList_.add(new ValueConfig(valueNodeList.item(j),
                                                                 config));
                        }
                    }else if (tag.equals("refinement")){
                        refinement = new Refinement(caseChildNode, config);
                    }else{
                        throw new ConfigurationException("unexpected case " +
                                                         "child node: " + tag);
                    }
                }
            }

            // A case with no label has no key of its own; a label always has a key because the
            // constructor collected every label element beforehand.
            label_ = label;
            refinement_ = refinement;
            if (label_ != null){
                aggregationKey_ = (MultiLevelMapAggField)labelToAggregationKeyMap_.get(label_);
            }else{
                aggregationKey_ = null;
            }
        }

        /**
         * The nested refinement takes precedence, and the case's own label is used only when the
         * refinement found nothing; null comes back only when there is neither a refinement match
         * nor a label.
         */
        public MultiLevelMapAggField evaluate(Interpreter.DataFlow flow)
            throws Interpreter.FieldNotFoundException
        {
            MultiLevelMapAggField mappedValue = null;
            if (refinement_ != null){
                mappedValue = refinement_.evaluate(flow);
            }
            if (mappedValue == null){
                // this case has no refinement, or no value could be returned
                // from this case's refinement
                mappedValue = aggregationKey_; 
            }
            return mappedValue;
        }

        public List getValueConfigList()
        {
            return valueConfigList_;
        }

        /**
         * Distinguishes 'value' and 'range' nodes.
         */
        public class ValueConfig
        {
            /**
             * Normalises both element forms into a min and max string pair, which the condition
             * subclasses then parse for their own type.
             */
            public ValueConfig(Node top, Configuration config)
                throws ConfigurationException
            {
                if (top.getNodeName().equals("value")){
                    min = XMLUtil.getNodeText(top);
                    if (min == null){
                        throw new ConfigurationException("value not defined");
                    }
                    // A single value is stored as a range of one, so lookups treat values and
                    // ranges alike.
                    max = min;
                }else if (top.getNodeName().equals("range")){
                    // A range needs both minimum and maximum children; their order is checked
                    // later, when the condition builds the Range.
                    min = XMLUtil.getChildText(top, "minimum");
                    if (min == null){
                        throw new ConfigurationException("minimum in range not defined");
                    }
                    max = XMLUtil.getChildText(top, "maximum");
                    if (max == null){
                        throw new ConfigurationException("maximum in range not defined");
                    }
                }else{
                    throw new ConfigurationException("unexpected value " +
                                                     "config: " +
                                                     top.getNodeName());
                }
            }

            public final String min;
            public final String max;
        }

        public String getLabel()
        {
            return label_;
        }

        private final String label_;
        private final Refinement refinement_;
        private final List valueConfigList_ = new ArrayList();
        /**
         * Shared by every flow that reaches this case, which is why getValue copies its number
         * instead of storing this object.
         */
        private final MultiLevelMapAggField aggregationKey_;
    }
    
    private final String id_;
    private final String name_;
    private final String defaultLabel_;
    private final Refinement[] topRefinements_;
    /**
     * Both maps are filled once by the constructor and only read afterwards; they translate
     * between label text and its number in each direction.
     */
    private final Map aggregationKeyToLabelMap_ = new HashMap();
    private final Map labelToAggregationKeyMap_ = new HashMap();
}
