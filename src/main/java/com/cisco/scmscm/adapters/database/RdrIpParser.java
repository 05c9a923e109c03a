package com.cisco.scmscm.adapters.database;

import com.cisco.scmscm.rdr.EncodedRDR;

/**
 * Title:       Service Control Management
 * </p>
 * Description: Extracts the IP from RDR and converts it to Integer value
 *
 */
public class RdrIpParser implements RdrParser
{
    /**
     * return the integer value of ip used by the SE
     *
     * @param er - the rdr object
     * @param Idx - not used, the ip is taken from the rdr itself
     */
    public Object getRdrField(EncodedRDR er, int Idx)
    {
      // Idx is ignored; the value always comes from the RDR's SE box IP, boxed as an Integer so it
      // fits the Object return type of RdrParser.
      Integer val = new Integer(er.getSeBoxIPAsInt());

      return val;
    }
}
