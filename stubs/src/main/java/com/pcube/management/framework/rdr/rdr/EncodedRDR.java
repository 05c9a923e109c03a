/*
 * Stands in for the outside management framework: an RDR as its RDR listeners get it, the
 * program's own com.cisco.scmscm.rdr.EncodedRDR.
 */
package com.pcube.management.framework.rdr.rdr;

public class EncodedRDR extends com.cisco.scmscm.rdr.EncodedRDR {
    private static final long serialVersionUID = 1L;
}
