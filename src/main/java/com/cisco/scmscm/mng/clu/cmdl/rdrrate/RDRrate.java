package com.cisco.scmscm.mng.clu.cmdl.rdrrate;

import com.pcube.management.clu.cmdlineutils.CommonMain;

/**
 * Command-line entry point for the RDR rate utility. The parser chooses the operation, and one
 * name serves as both the resource and the file configuration.
 */
public class RDRrate extends CommonMain
{
	/**
	 * Returns a string representation of the object.
	 *
	 * @return a string representation of the object.
	 */
	public String toString()
	{
		return super.toString();
	}
	
	/**
	 * Constructs a <code>RDRrate</code> instance, with defaults.
	 */
	public RDRrate()
	{ 
		super(new RDRrateParser());
	}
	
	public String getDefaultConfFileResourceName()
	{
		return "rdrrate.properties";
	}
	
	public String getDefaultConfFileName()
	{
		return "rdrrate.properties";
	}
}
