/*
 * Stands in for the outside management framework: a receiver of RDRs.
 */
package com.pcube.management.framework.rdr.mbean;

import com.pcube.management.framework.rdr.rdr.EncodedRDR;

public interface RdrListener {
    public void handle(EncodedRDR rdr);
}
