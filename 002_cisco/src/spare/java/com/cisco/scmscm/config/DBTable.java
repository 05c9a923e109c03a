package com.cisco.scmscm.config;

import com.cisco.scmscm.db.DBColumn;
import com.cisco.scmscm.db.DBIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Object holding general information about an output RDR/aggregator table
 */
public class DBTable {
    String name;                // table name in XML file (unique key)
    public String dbtabname;        // table name in DB
    private int aggperiod = -1;         // aggregation period, -1 if not set
    private String ragsinkid = null;    // name of rag sinkId in rag conf
    private long ragouttag;     // output RDR tag
    /**
     * The parser converts this with Long.valueOf, so a null or non-numeric tag makes tag lookups
     * throw NumberFormatException.
     */
    String tag = null;          // RDR (numeric) tag in XML file
    public boolean inserttodb;       //if false, this table is not inserted directly to DB.    
    public boolean createtable;		//if false, this table will not be created in DB.
    public List fields = new ArrayList(); // fields in RDR format file
    List indexes = new ArrayList();       //indexes of the table
    HashMap options = new HashMap(); // options attribute
    public HashMap sql = new HashMap(); // sql (= script names or general sql)
    private String customsinkid = null;    // name of custom sinkId in rag conf
    
    /**
     * The digester's addSetProperties matches XML attribute names to these setters, so renaming a
     * setter changes which attribute is accepted.
     */
    public boolean isCreatetable() {
		return createtable;
	}
	public void setCreatetable(boolean createtable) {
		this.createtable = createtable;
	}
	public String getDbtabname() {
    	return dbtabname;
    }
	//Stored Procedure for Period aggregation
    public String getPerDelSPname() {
    	// Example: dbtabname "ABC" gives "P_ABC". A null dbtabname gives "P_null".
    	return "P_"+dbtabname;
    }
    public void setDbtabname(String dbtabname) {
    	this.dbtabname = dbtabname;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public HashMap getOptions() {
        return options;
    }
    public void setOptions(HashMap options) {
        this.options = options;
    }
    /**
     * Merges into the current map, so a key from a later options element overwrites an earlier
     * one. The parser's options rule calls this.
     */
    public void putOptions(HashMap options) {
        this.options.putAll(options);
    }
    public String getTag() {
        return tag;
    }
    public void setTag(String tag) {
        this.tag = tag;
    }
    public void addField(DBColumn rdrField) {
        fields.add(rdrField);
    }
    /**
     * Returns the live list, not a copy. Changes a caller makes here change this table.
     */
    public List getFields() {
        return fields;
    }
    public void setFields(List fields) {
        this.fields = fields;
    }
	public List getIndexes() {
		return indexes;
	}
	public void setIndexes(List indexes) {
		this.indexes = indexes;
	}
	public HashMap getSql() {
        return sql;
    }
    public void setSql(HashMap sql) {
        this.sql = sql;
    }
    
    public boolean isInserttodb() {
		return inserttodb;
	}
	public void setInserttodb(boolean inserttodb) {
		this.inserttodb = inserttodb;
	}
	public void setAggperiod(int aggperiod) {
		this.aggperiod = aggperiod;
	}
	public int getAggperiod() {
		return aggperiod;
	}
	public String getRagsinkid() {
		return ragsinkid;
	}
	public void setRagsinkid(String ragsinkid) {
		this.ragsinkid = ragsinkid;
	}
	public long getRagouttag() {
		return ragouttag;
	}
	public void setRagouttag(long ragouttag) {
		this.ragouttag = ragouttag;
	}
	
	public String getCustomsinkid() {
		return customsinkid;
    }
	
	public void setCustomsinkid(String customsinkid) {
		this.customsinkid = customsinkid;
    }
	public void addIndex(DBIndex index) {
		indexes.add(index);
	}
    
    public String toString() {
        // Reflection includes every field. The parser's debug output prints tables this way.
        return ToStringBuilder.reflectionToString(this);

    }

}
