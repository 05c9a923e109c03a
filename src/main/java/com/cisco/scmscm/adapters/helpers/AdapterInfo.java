package com.cisco.scmscm.adapters.helpers;

import java.io.Serializable;

/**
 * Holds an adapter's name, description and its attribute, operation and notification descriptors.
 * The constructor stores the arrays as given, without copying.
 */
public class AdapterInfo 
	implements Cloneable, Serializable
{
	// The name of the adapter
	private String adapterName;
	
	// The adapter description
	private String adapterDescription;
	
	// The array of attributes
	private AdapterAttributeInfo[] attributes;
	
	// The array of operations
	private AdapterOperationInfo[] operations;
	
	// The array of notifications
	private AdapterNotificationInfo[] notifications;
	

	/**
	 * Constructor.
	 */
	public AdapterInfo(String name, String description, 
					   AdapterAttributeInfo[] attrs,
					   AdapterOperationInfo[] ops,
					   AdapterNotificationInfo[] notifs)
	{
		// Initialize fields
		adapterName = name;
		adapterDescription = description;
		attributes = attrs;
		operations = ops;
		notifications = notifs;
	}
	
	
   /**
    * Makes a shallow copy of the AdapterInfo.
    */
   public Object clone()
   {
		try 
		{
			// Shallow copy: the clone shares the same arrays and descriptor objects.
			return super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			// This should never happen - cannot get here.
			return null;
		}
   }

	
	/**
	 * Get the name of the adapter.
	 */
	public String getAdapterName()
	{
		return adapterName;
	}
	
	
	/**
	 * Get the adapter's description.
	 */
	public String getDescription()
	{
		return adapterDescription;
	}
	
	
	/**
	 * Get all the attributes for this adapter.
	 */
	public AdapterAttributeInfo[] getAttributes()
	{
		int numAttrs;
		AdapterAttributeInfo[] attrList;
		
		// Returns a new array, so callers cannot replace or reorder the stored entries, though the
		// elements are the same objects. A null array yields an empty array, never null.
		if (attributes != null)
		{
			numAttrs = attributes.length;
			attrList = new AdapterAttributeInfo[numAttrs];
			
			for (int i = 0; i < numAttrs; ++i)
				attrList[i] = attributes[i];
			
			return attrList;
		}
		
		return new AdapterAttributeInfo[0];
	}
	
	
	/**
	 * Get all the operations for this adapter.
	 */
	public AdapterOperationInfo[] getOperations()
	{
		int numOps;
		AdapterOperationInfo[] opsList;
		
		if (operations != null)
		{
			numOps = operations.length;
			opsList = new AdapterOperationInfo[numOps];
			
			for (int i = 0; i < numOps; ++i)
				opsList[i] = operations[i];
			
			return opsList;
		}
		
		return new AdapterOperationInfo[0];
	}
	
	
	/**
	 * Get the notifications for this adapter.
	 */
	public AdapterNotificationInfo[] getNotifications()
	{
		int numNotifs;
		AdapterNotificationInfo[] notifList;
		
		if (notifications != null)
		{
			numNotifs = notifications.length;
			notifList = new AdapterNotificationInfo[numNotifs];
			
			for (int i = 0; i < numNotifs; ++i)
				notifList[i] = notifications[i];
			
			return notifList;
		}
		
		return new AdapterNotificationInfo[0];
	}
}
