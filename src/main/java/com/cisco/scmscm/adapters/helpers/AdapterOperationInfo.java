package com.cisco.scmscm.adapters.helpers;

import java.io.Serializable;
import java.lang.reflect.Method;

public class AdapterOperationInfo 
	extends AdapterFeatureInfo
	implements Serializable, Cloneable
{

	/**
	 * Classification of the operation's impact. Operations
	 * built from a java method are classified as UNKNOWN.
	 */
	public static final int INFO = 0;
	/**
	 * Impact codes. Operations built from a Method keep the default UNKNOWN, and the explicit
	 * constructor stores impactType without a range check.
	 */
	public static final int ACTION = 1;
	public static final int ACTION_INFO = 2;
	public static final int UNKNOWN = 3;


	// Data fields
	private int impact = UNKNOWN;
	private String type;
	private transient Method method;
	private AdapterParameterInfo[] signature;


	/**
	 * Constructs a AdapterOperationInfo for a java 
	 * method.
	 */
	public AdapterOperationInfo (String desc, Method method)
	{
		// Invoke the super-class method
		super(method.getName(), desc);

		this.method = method;
		// Class.getName of the return type, so a void method gives "void".
		type = this.method.getReturnType().getName();
		// Each parameter gets an empty name and description, with its type from Class.getName; for
		// example, m(int, String) gives "int" and "java.lang.String".
		findMethodParameterTypes();
	}


	/**
	 * Constructs a AdapterOperationInfo from an explicit
	 * signature, return type and impact.
	 */
	public AdapterOperationInfo (String name, String description,
								 AdapterParameterInfo[] signature,
								 String returnType, int impactType)
	{
		// Initialize the super class
		super(name, description);

		// Initialize private data
		this.signature = signature;
		// The signature array is kept as given. A null signature is reported as an empty array by
		// getSignature.
		this.type = returnType;
		this.impact = impactType;
	}
	
	
   /**
	* Makes a copy of the AdapterOperationInfo
	*/
   public Object clone()
   {
		try {
			return super.clone();
		} 
		catch (CloneNotSupportedException ex)
		{
			return null;
		}
   }
	
	
	/**
	 * Get the operation's return type. Could be "void",
	 * for instance.
	 */
	public String getReturnType()
	{
		return type;
	}
	
	
	/**
	 * Get the operation's signature, if any.
	 */
	public AdapterParameterInfo[] getSignature()
	{
		int length;
		AdapterParameterInfo[] list;
		
		if (signature != null) {
			length = signature.length;
			list = new AdapterParameterInfo[length];
			// Each entry is cloned, so callers cannot alter the stored parameter objects.
			for (int i = 0; i < length; ++i)
				list[i] = (AdapterParameterInfo)signature[i].clone();
			
			return list;
		}
		
		return new AdapterParameterInfo[0];
	}
	
	
	/**
	 * Get the operation's impact type.
	 */
	public int getImpact()
	{
		return impact;
	}
	
	
	private void findMethodParameterTypes()
	{
		String[] parmList = findSignatures(method.getParameterTypes());
		
		// findSignatures never returns null; a method with no parameters gets an empty signature.
		if (parmList != null)
		{
			int length = parmList.length;
			signature = new AdapterParameterInfo[length];
			
			for (int i = 0; i < length; ++i)
				signature[i] = new AdapterParameterInfo("", parmList[i], "");
		}
	}
	
	
	private String[] findSignatures (Class[] types)
	{
		String[] stringSigs = new String[types.length];
		
		for (int i = 0; i < types.length; ++i)
		{
			Class clazz = types[i];			
			stringSigs[i] = findSignature(clazz);
		}
		
		return stringSigs;
	}
	
	
	private String findSignature (Class type)
	{
		return type.getName();
	}
	
	
	private void findMethodReturnType()
	{
		type = method.getReturnType().getName();
	}
}
