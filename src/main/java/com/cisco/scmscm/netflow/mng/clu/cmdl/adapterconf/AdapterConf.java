/*
 * Command-line entry point for adapter configuration: it builds CommonMain around an
 * AdapterConfParser and names nf-adapterconf.properties as both the default resource and the
 * default file.
 */
package com.cisco.scmscm.netflow.mng.clu.cmdl.adapterconf;

import com.pcube.management.clu.cmdlineutils.CommonMain;

public class AdapterConf extends CommonMain {
	
	public String toString() {
		return super.toString();
	}
	
   public AdapterConf() {
   	super(new AdapterConfParser());
   }

   public String getDefaultConfFileResourceName() {
   	return("nf-adapterconf.properties");
   }

   public String getDefaultConfFileName() {
   	return("nf-adapterconf.properties");
   }

   
}
