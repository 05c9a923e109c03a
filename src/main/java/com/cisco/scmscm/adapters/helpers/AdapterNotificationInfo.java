package com.cisco.scmscm.adapters.helpers;

import java.io.Serializable;

public class AdapterNotificationInfo 
	extends AdapterFeatureInfo
	implements Cloneable, Serializable
{
	/**
	 * Stored as given by the constructor, without copying.
	 */
	private String[] types;
	
	/**
	 * The constructor
	 */
	public AdapterNotificationInfo (String[] notifTypes,
									String name, String description)
	{
		super(name, description);
		types = notifTypes;
	}
	
	
   /**
    * Makes a shallow copy of the AdapterNotificationInfo.
    */
   public Object clone()
   {
		try 
		{
			return super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			// This should never happen - cannot get here.
			return null;
		}
   }
   
   
   /**
    * Get all the notification types for this object.
    */
   public String[] getNotifTypes()
   {
   		String[] notifTypes;
   		int length;
   		
   		// Returns a new array of new String copies. A null types array yields an empty array.
   		if (types != null)
   		{
   			length = types.length;
   			notifTypes = new String[length];
   		
   			for (int i = 0; i < length; ++i)
   				notifTypes[i] = new String(types[i]);
   		
   			return notifTypes;
   		}
   		
   		return new String[0];
   }
}
