package com.cisco.scmscm.db;

import java.util.HashMap;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * One field of a DB table, filled from a field element of the tables xml: its id, name, type,
 * size and options.
 */
public class DBColumn {

    String id;
    String name;
    String type;
    String size;
    public HashMap options = new HashMap();

    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    public String getSize() {
      return size;
    }

    public void setSize(String size) {
      this.size = size;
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
