package com.cisco.scmscm.adapters.database;

import com.cisco.scmscm.rdr.EncodedRDR;

/**
 * Title:       Service Control Management
 * </p>
 * Description: Concerns customization of retrieval of data from RDR
 * The interface is implemented by extractors of the data from encoded rdr
 *
 */
public interface RdrParser
{
    /**
     * extracts data from RDR
     *
     * The <code>getRdrField</code> method extracts the RDR report record identified by idx
     *
     * @param er - the rdr object
     * @param idx - an index of rdr  the value we want to extract
     */
   public Object getRdrField(EncodedRDR er, int idx);
}
