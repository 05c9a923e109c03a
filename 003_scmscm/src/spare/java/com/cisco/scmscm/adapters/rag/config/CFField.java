/*
 * Holds the settings of one field entry: input and output positions, a type string, an
 * accumulation kind, a units factor and optional transform strings. The kind text given to setKind
 * is parsed into the Kind enum, which callers read back with getAccumKind.
 */
package com.cisco.scmscm.adapters.rag.config;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class CFField {
    /**
     * Sentinel value for inindex; while inindex holds it, getInindex falls back to index.
     */
    public static final int UNINITIALISED=-1;
    public static final int DFLT_UNITS_FACTOR=1;

    public static enum Kind {sum, agg_period,count,uniq_count,rank};
    
    private Kind accumKind=Kind.sum;
    int index;
    int inindex = UNINITIALISED;
    
    String type;
    String kind;
    int unitsFactor = DFLT_UNITS_FACTOR;
    String pretransform=null;
    String posttransform=null;
    
    /**
     * Example: with index 4 and inindex never set, this returns 4; after setInindex(9) it returns
     * 9, and setInindex(-1) restores the fallback.
     */
    public int getInindex() {
        if (inindex==UNINITIALISED) 
            return index;
        else
            return inindex;
    }
    public void setInindex(int inindex) {
        this.inindex = inindex;
    }
    public int getIndex() {
        return index;
    }
    public void setIndex(int index) {
        this.index = index;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public Kind getAccumKind() {
        return accumKind;
    }
    public String getKind() {
        return kind;
    }
    public void setKind(String kind) {
        // The text must match a Kind constant name exactly, such as agg_period, or valueOf throws;
        // kind is assigned first, so after a throw kind holds the new text while accumKind keeps
        // its previous value.
        this.kind = kind;
        accumKind = Kind.valueOf(kind);
    }
    public int getUnitsFactor() {
        return unitsFactor;
    }
    public void setUnitsFactor(int unitsFactor) {
        this.unitsFactor = unitsFactor;
    }
    public String getPretransform() {
        return pretransform;
    }
    public void setPretransform(String pretransform) {
        this.pretransform = pretransform;
    }
    public String getPosttransform() {
        return posttransform;
    }
    public void setPosttransform(String posttransform) {
        this.posttransform = posttransform;
    }
    
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
