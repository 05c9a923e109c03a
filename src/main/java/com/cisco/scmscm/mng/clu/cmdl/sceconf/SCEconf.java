/*
 * Entry class of the sceconf command-line tool. It gives a new SCEconfParser to CommonMain and
 * names sceconf.properties as both the default configuration resource and the default file name.
 */
package com.cisco.scmscm.mng.clu.cmdl.sceconf;

import com.pcube.management.clu.cmdlineutils.CommonMain;

//************************************************************************
/**
 * 	The Command line version for CM - sceconf  
 */
//************************************************************************
public class SCEconf extends CommonMain {

	@Override
	public String toString() {
		return super.toString();
	}
	
	//-------------------------------------------------------------------------------------
	/** 
	 * Creates new SCEconf 
	 */
	public SCEconf() {
		// The parser decides which SCEconfOperation is built from the arguments.
		super(new SCEconfParser());
	}

	//------------------------------------------------------------------------//
	public String getDefaultConfFileResourceName() {
		return "sceconf.properties";
	}
	
	//------------------------------------------------------------------------//
	public String getDefaultConfFileName() {
		return "sceconf.properties";
	}
	
	
}
