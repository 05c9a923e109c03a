package com.cisco.scmscm.adapters.helpers;

import java.io.Serializable;

/**
 * The name and description shared by the adapter attribute, operation, notification and
 * parameter descriptors.
 */
public abstract class AdapterFeatureInfo
   implements Serializable
{
   protected String name;
   protected String description;

   public AdapterFeatureInfo(String name, String description)
   {
      this.name = name;
      this.description = description;
   }

   public String getName()
   {
      return name;
   }

   public String getDescription()
   {
      return description;
   }
}
