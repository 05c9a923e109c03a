package com.cisco.scmscm.adapters;

/**
 * 
 * An interface for all DB connection objects that are passed to
 * the DB adapter (see BaseDBAdapter.creatRdrHandler()).
 *
 */

public interface BaseDbConnection {
    /**
     * return connectivity status
     */
    boolean isConnected();
    /**
     *  return information about the object - parameters, E.g., connection names, host and port
     * @param depth controls the amount of information being returned (0 = brief, larger number = more info)
     */
    String getConnectionData(int depth);
}
