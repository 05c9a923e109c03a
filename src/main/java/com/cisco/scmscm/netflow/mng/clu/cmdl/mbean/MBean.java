/*
 * Starts the MBean command-line tool by giving CommonMain an MBeanParser and naming the default
 * configuration it loads, both as a resource and as a file.
 */
package com.cisco.scmscm.netflow.mng.clu.cmdl.mbean;

import com.pcube.management.clu.cmdlineutils.CommonMain;

public class MBean extends CommonMain  {

    public MBean() {
        super(new MBeanParser());
    }

    public String getDefaultConfFileResourceName(){
        return "nf-mbean.properties";
    }

    public String getDefaultConfFileName(){
        return "nf-mbean.properties";
    }

}
