/*
 * Bean describing one database table: its names, tag, flags, column list, index list and option
 * map. In RdrsConfParser, Digester sets its attributes through the setters and appends child
 * elements through addField, addIndex and putOptions, and templates then read it through the
 * getters.
 */
package com.cisco.scmscm.config;

import com.cisco.scmscm.db.DBColumn;
import com.cisco.scmscm.db.DBIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Holds database table info.
 * The struct is configured by Digester from a config XML file using the configuration rules in RdrsConfParser.
 */
public class DBTable {
  String name;
  public String dbtabname;

  /**
   * Stays -1 until an aggperiod value is set; ragouttag likewise stays 0.
   */
  private int aggperiod = -1;
  private String ragsinkid = null;
  private long ragouttag;
  /**
   * Held as text, but RdrsConfParser converts it with Long.valueOf for tag lookups, so it must be
   * numeric there.
   */
  String tag = null;

  public boolean inserttodb;
  public boolean createtable;
  
  public List fields = new ArrayList();
  List indexes = new ArrayList();
  HashMap options = new HashMap();
  public HashMap sql = new HashMap();

  public boolean isCreatetable() {
    return createtable;
  }

  public void setCreatetable(boolean createtable) {
    this.createtable = createtable;
  }

  public String getDbtabname() {
    return dbtabname;
  }
  
  /**
   * Derived from dbtabname: "T1" gives "P_T1", and an unset dbtabname gives "P_null".
   */
  public String getPerDelSPname() {
    return "P_"+ dbtabname;    
  }

  public void setDbtabname(String s) {
    dbtabname = s;
  }

  public String getName() {
    return name;
  }

  public void setName(String s) {
    name = s;
  }

  public HashMap getOptions() {
    return options;
  }

  public void setOptions(HashMap s) {
    options = s;
  }
  /**
   * Merges into the existing map instead of replacing it, so several options blocks in one table
   * add up. A repeated property keeps the last value.
   */
  public void putOptions(HashMap s) {
    options.putAll(s);
  }
  public String getTag() {
    return tag;
  }

  public void setTag(String s) {
    tag = s;
  }

  public void addField(DBColumn rdrField) {
    fields.add(rdrField);
  }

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

  public void setSql(HashMap s) {
    sql = s;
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

  public void setRagouttag(long i) {
    ragouttag = i;
  }

   public void addIndex(DBIndex index) {
     indexes.add(index);
   }

   /**
    * Lists every field by reflection, including the column, index, option and sql collections.
    */
   public String toString() {
     return ToStringBuilder.reflectionToString(this);
   }
 }
