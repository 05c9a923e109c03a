package com.cisco.scmscm.adapters.database;

import com.cisco.scmscm.rdr.EncodedRDR;

/**
 * Title:       Service Control Management
 * </p>
 * Description: Extracts the time stamp from RDR
 *
 */
public class RdrTimeStampParser implements RdrParser
{
  /**
   * return the time stamp as it represented in RDR
   *
   * @param er - the rdr object
   * @param Idx - not used, the time stamp is taken from the rdr itself
   */
  public Object getRdrField(EncodedRDR er, int Idx)
  {
    // Idx is ignored; the time stamp is returned in the form the RDR holds it, with no conversion
    // or copying here.
    return er.getTimeStamp();
  }
}
