package com.cisco.scmscm.db;

import java.util.HashMap;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * One index of a DB table, filled from an index element of the tables xml: its name, its
 * columns and its options.
 */
public class DBIndex {

    String name;
    String columns;
    HashMap options = new HashMap();

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getColumns() {
      return columns;
    }

    public void setColumns(String columns) {
      this.columns = columns;
    }

    public HashMap getOptions() {
      return options;
    }

    public void putOptions(HashMap options) {
      this.options.putAll(options);
    }

    public String toString () {
      return ToStringBuilder.reflectionToString(this);
    }
}
