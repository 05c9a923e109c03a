/*
 * Translates URL-filtering results into calls on an SeAccess. It runs two named global handlers:
 * one stores a cache key with its category id, the other records a round-trip timestamp pair. It
 * also sets two integer tunables. Every call goes through the SeAccess held in the instance, which
 * setSeAccess can replace, so the instance must hold a non-null SeAccess before any run or set
 * method is used. Failures reach the caller as SeAccessException.
 */
package com.cisco.scmscm.adapters.custom.urlfilter;

import org.apache.log4j.Category;

public class SmlUrlFilteringApi {
	
    public static final int MAX_QUOTA_INDEX = 9;
    public static final String GT_CLS_HTTP_CONTENT_FILTERING_DBUseForTesting = "GT_CLS_HTTP_CONTENT_FILTERING_DBUseForTesting";
	
	public static final int OK_VALUE = 0;                    
	public static final int AUTHORIZATION_REJECT_VALUE = 128;        
	public static final int REJECT_VALUE = 64;                     
	public static final int REQUEST_INDEX_MASK = 63;         
	
	/**
     * The name of the insertToHTTPContentFilteringCacheHandler.
     *  
     */
    public static final String insertToHTTPContentFilteringCacheHandler = "insertToHTTPContentFilteringCacheHandler";
    
    /**
     * The name of the calculateRoundTripTimeHandler.
     *  
     */
    public static final String calculateRoundTripTimeHandler = "calculateRoundTripTimeHandler";
    
    /**
     * The name of the GT_CLS_HTTP_CONTENT_FILTERING_DBKeepAliveResponseTime tunable.
     */
    private static final String GT_CLS_HTTP_CONTENT_FILTERING_DBKeepAliveResponseTime = "GT_CLS_HTTP_CONTENT_FILTERING_DBKeepAliveResponseTime";
         
    
    /**
     * Shared by all instances. runURLFilteringGlobalHandler reads its debug level once per call
     * and reuses the result.
     */
    private static Category logcat = Category.getInstance(SmlUrlFilteringApi.class);
    
    private SeAccess seAccess = null;
    
    public SmlUrlFilteringApi(SeAccess sa){
    	this.seAccess = sa;
    }
    
    public SeAccess getSeAccess(){
    	return seAccess;
    }
    
    public void setSeAccess(SeAccess sa){
    	this.seAccess = sa;
    }
    
    /**
     * Handler values are passed as strings, cache key first and category id second. For example,
     * categoryId 17 gives {cacheKey, "17"}. The two unavailable constants are sent as the fixed
     * strings below. Any other negative id is logged and rejected with SeAccessException before
     * any handler runs.
     */
    public void runURLFilteringGlobalHandler(int ppcNum, String cacheKey, int categoryId) throws SeAccessException{
    	boolean isDebugEnabled = logcat.isDebugEnabled();
    	if (isDebugEnabled) {
    		logcat.debug("runURLFilteringGlobalHandler");
    		 logcat.debug("integer to hex: " + Integer.toHexString(categoryId) + " integer to string: " + Integer.toString(categoryId));
          
    	}
    	String strCategoryId;
    	if (categoryId>=0){
    		strCategoryId = Integer.toString(categoryId);
    	}
    	else{
    		if (categoryId == CpaAdapter.TEMPORARY_NOT_AVALIABLE){
    			if (isDebugEnabled){
    				logcat.debug("set temporary category id to: 4294967292");
    				
    			}
    			strCategoryId ="4294967292" ;
    		}
    		else if (categoryId == CpaAdapter.NOT_AVALIABLE){
    			if (isDebugEnabled){
    				logcat.debug("set temporary category id to: 4294967293");
    				
    			}
    			strCategoryId = "4294967293";
    		}
    		else{
				logcat.error("Category id must be is a positive number, except from the following constants: NOT_AVALIABLE, TEMPORARY_NOT_AVALIABLE.");
				throw new SeAccessException("Category id must be is a positive number, except from the following constants: NOT_AVALIABLE, TEMPORARY_NOT_AVALIABLE.");
    		}
    	}
    	if (isDebugEnabled){
    		logcat.debug("temporary category id is: " + strCategoryId);
    		
    	}
    	String[] values = {cacheKey, strCategoryId};
		seAccess.runGlobalHandler(insertToHTTPContentFilteringCacheHandler, ppcNum, values);

    }
    
    
    public void runURLFilteringRoundtripGlobalHandler(int ppcNum,long timeHi, long timeLow) throws SeAccessException{
    
    	
    	 // Both halves are sent in decimal, high part first, so the handler receives {hi, lo} as
    	 // strings. No range check is made here.
    	 String[] values = { Long.toString(timeHi), Long.toString(timeLow) };
         
    	 seAccess.runGlobalHandler(calculateRoundTripTimeHandler, ppcNum , values);
         
    }
    
    public void setKeepAliveTunable(int value) throws SeAccessException{
    	logcat.info("setKeepAliveTunable");
    	String[] tunables = { GT_CLS_HTTP_CONTENT_FILTERING_DBKeepAliveResponseTime };
		// The tunable names and values arrays are matched by position, so each single-element
		// array pairs the one name with its boxed value.
		Object[] values = { new Integer(value) };
		seAccess.setTunables(tunables, values);
    }

    /**
	 * @param value
     * @throws SeAccessException 
	 */
    public void setTestTunables(int value) throws SeAccessException {
       
    	logcat.info("setTestTunables");
        logcat.info("Going to set randum number to GT_CLS_HTTP_CONTENT_FILTERING_DBUseForTesting");
            String[] tunables = { GT_CLS_HTTP_CONTENT_FILTERING_DBUseForTesting };
            Object[] values = { new Integer(value) };
    		seAccess.setTunables(tunables, values);

       
        }
  
    /**
     * Returns whatever SeAccess.getViewable yields for the given names as a plain Object, so
     * callers must cast it themselves.
     */
    public Object getViewables(String [] viewableNames) throws SeAccessException {
        	
        	return seAccess.getViewable(viewableNames);
        	
    }
    

}
