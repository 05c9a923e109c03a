/*
 * Configures the adapter command-line utility: the CommonMain base receives a new
 * AdapterConfParser, and adapterconf.properties is returned as both the default configuration
 * resource name and the default file name.
 */
package com.cisco.scmscm.mng.clu.cmdl.adapterconf;

import com.pcube.management.clu.cmdlineutils.CommonMain;

public class AdapterConf 
	extends CommonMain
{
	
    @Override
	public String toString() {
		return super.toString();
	}
   public AdapterConf() {
       super(new AdapterConfParser());
   }
   /*
	* (non-Javadoc) @see com.pcube.management.clu.cmdlineutils.CommonMain#getDefaultConfFileResourceName()
	*/
   public String getDefaultConfFileResourceName() {
       return "adapterconf.properties";
   }
   /*
	* (non-Javadoc) @see com.pcube.management.clu.cmdlineutils.CommonMain#getDefaultConfFileName()
	*/
   public String getDefaultConfFileName() {
       return "adapterconf.properties";
   }

}
