/*
 * Serializable pair of a query id and its result, which ManagerController writes back for each
 * String request, with result -1 when the lookup throws.
 */
package com.cisco.scmscm.adapters;

import java.io.Serializable;

public class Query implements Serializable {
    
    private String queryId;
    private Object queryResult;
    
    public Query(String id, Object result) {
        queryId = id;
        queryResult = result;
    }
    
    /**
     * Returns the query id.
     * @return Returns the id.
     */
    public String getQueryId() {
        return queryId;
    }
    
    public Object getResult() {
        return queryResult;
    }
    
}
