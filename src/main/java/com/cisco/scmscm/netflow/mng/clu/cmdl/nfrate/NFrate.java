/*
 * Command-line entry class that hands a new NFrateParser to CommonMain and names nfrate.properties
 * as the default configuration resource and file.
 */
package com.cisco.scmscm.netflow.mng.clu.cmdl.nfrate;

import com.pcube.management.clu.cmdlineutils.CommonMain;

  public class NFrate extends CommonMain {
    public NFrate() {
      super(new NFrateParser());
    }

    public String getDefaultConfFileResourceName() {
      return "nfrate.properties";
    }

    public String getDefaultConfFileName() {
      return "nfrate.properties";
    }
  }
