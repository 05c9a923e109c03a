package com.cisco.scmscm.adapters.helpers;

import java.io.Serializable;

/**
 * A named attribute value of an adapter, sent between the manager and the adapter process.
 */
public class AdapterAttribute
   implements Serializable
{
   private String name;
   private Object value;

   public AdapterAttribute(String name, Object value)
   {
      this.name = name;
      this.value = value;
   }

   public String getName()
   {
      return name;
   }

   public Object getValue()
   {
      return value;
   }
}
