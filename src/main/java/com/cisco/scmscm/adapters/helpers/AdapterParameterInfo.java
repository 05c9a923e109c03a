package com.cisco.scmscm.adapters.helpers;

import java.io.Serializable;

/**
 * Describes one operation parameter. AdapterOperationInfo builds these with an empty name and
 * description.
 */
public class AdapterParameterInfo 
	extends AdapterFeatureInfo
	implements Serializable, Cloneable
{
	private String type;
	
	
	/**
	 * public constructor for AdapterParameterInfo
	 */
	public AdapterParameterInfo (String paramName, String paramType,
								 String paramDescription)
	{
		super(paramName, paramDescription);
		
		// Kept as given, either a class name or a primitive type name; it is not validated.
		type = paramType;
		description = paramDescription;			
	}
	
	
	/**
	 * Makes a copy of the AdapterParameterInfo
	 */
	public Object clone ()
	{
   		try {
   			return super.clone();
   		}
   		catch (CloneNotSupportedException ex)
   		{
   			// This should never happen
   			return null;
   		}
	}
	
		
	/**
	 * Get the parameter type. Can be either a fully-qualified class name or 
	 * a primitive type name (such as "int").
	 */
	public String getType()
	{
		return type;
	}
}
