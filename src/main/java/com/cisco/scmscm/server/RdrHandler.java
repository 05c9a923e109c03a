package com.cisco.scmscm.server;

import com.cisco.scmscm.rdr.EncodedRDR;

/**
 * Receives each RDR that the RDRServer reads from a connection.
 */
public interface RdrHandler {
	void handle(EncodedRDR rdr);
}
