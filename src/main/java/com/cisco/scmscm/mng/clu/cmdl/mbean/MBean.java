/*
 * Sets up the MBean command-line utility, giving CommonMain an MBeanParser and naming
 * mbean.properties as the default configuration resource and file name.
 */
package com.cisco.scmscm.mng.clu.cmdl.mbean;

import com.pcube.management.clu.cmdlineutils.CommonMain;

/**
 * MBean Command Line Utility.
 */
public class MBean 
	extends CommonMain
{
   public MBean() {
       super(new MBeanParser());
   }
   public String getDefaultConfFileResourceName() {
       return "mbean.properties";
   }
   public String getDefaultConfFileName() {
       return "mbean.properties";
   }

}
