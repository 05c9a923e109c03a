/*
 * Turns one URL-filtering RDR into a category lookup and up to two global-handler runs. The RDR's
 * fields are pulled into a Vector by fixed position, and the host, path and query are sent to the
 * adapter with retries. The resulting category id is written under the cache key through
 * SmlUrlFilteringApi; if no lookup succeeded, the temporary-unavailable constant is written
 * instead. When a lookup did succeed, the RDR's timestamp pair is also sent to the round-trip
 * handler on a ppc index resolved from the platform type and cached in the instance.
 */
package com.cisco.scmscm.adapters.custom.urlfilter;

import com.pcube.management.api.SEApi;
import com.pcube.management.common.WrapperException;
import com.pcube.management.framework.functionality.Arguments;
import com.pcube.management.framework.rdr.rdr.EncodedRDR;

import java.net.DatagramSocket;
import java.util.Vector;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class URLFilteringRDRHandler {

	/**
	 * Counts retries after the first attempt, so a lookup gets at most four attempts.
	 */
	private final int DEFAULT_RETRIES = 3;
	
	private Category logcat = Category.getInstance(URLFilteringRDRHandler.class);
	private URLFilteringAdapterInterface urlAdapter;
	private SmlUrlFilteringApi smlUrlFilteringApi;
	//holds the ppc index that we need to update the cpa roundtrip
	int roundTripVieablePpcIndex = -1;
		
	/**
	 * CTOR
	 *
	 */
	public URLFilteringRDRHandler(URLFilteringAdapterInterface urlAdapter, SmlUrlFilteringApi smlUrlFilteringApi) {

		this.urlAdapter = urlAdapter;
		this.smlUrlFilteringApi = smlUrlFilteringApi;
		// -1 means unresolved. getCpaPpcIndexForRoundTripViewable replaces it with 0 or 1 once the
		// platform is known.
		roundTripVieablePpcIndex = -1; //not initialised yet
	}
	
	
	public void initializeURLFilteringAdapter (){
		
		logcat.info("Start initializeURLFilteringAdapter...");
		
        try {
        	// Start the adapter
        	this.urlAdapter.initialize();
        }
        catch (URLFilteringAdapterException e) {
    		// Both catch blocks log and rethrow unchecked, so a failed start stops the caller
    		// instead of letting it continue with an adapter that never became active.
    		logcat.error("Error occurred during executing initialize adapter", e);
    		throw new RuntimeException("Error occurred during executing initialize adapter", e);
        }  
        catch (Exception e) {
    		logcat.error("Error occurred during executing initialize adapter", e);
    		throw new RuntimeException("Error occurred during executing initialize adapter", e);
        }
         }
	

	
	/**
	 * Process the URL Filtering RDR.
	 * 
	 * @param urlFilteringRdr
	 */
	public void processURLFiltering(EncodedRDR urlFilteringRdr) {
		
		logcat.debug("start processURLFiltering...");
		
		// Extract fields according to the order they appear in the CPA RDR
		Vector params = CommonRDRHelper.extractVectorFieldsFromRDR(urlFilteringRdr);
		processUrlFiltering(params,	null, null );
	}

	public void terminateURLFilteringAdapter (){
	
		logcat.info("Start terminateURLFilteringAdapter...");
		try {
			this.urlAdapter.terminate();
		} catch (URLFilteringAdapterException e) {
    		// Termination errors are only logged, so shutdown continues.
    		logcat.error("Error occurred during executing terminate adapter", e);
		}
	}
	
	// runs the global handler that updates the cache
	private void executeUrlFilteringHandler(SmlUrlFilteringApi smlUrlFilteringApi, int ppcNum, String cacheKey, int categoryId){
		
		// SeAccessException is logged, not propagated, so a rejected category id or a failed
		// handler run does not stop RDR processing.
		try{
    		smlUrlFilteringApi.runURLFilteringGlobalHandler(ppcNum, cacheKey, categoryId);
    	}
    	catch (SeAccessException see){
    		logcat.error("se access exception:",see);
    	}
	}
	
	private void executeUrlFilteringRoundtripHandler(SmlUrlFilteringApi smlUrlFilteringApi, int ppcNum,long timeHigh, long timeLow){
		
		try{
			smlUrlFilteringApi.runURLFilteringRoundtripGlobalHandler(ppcNum, timeHigh, timeLow);
		}
		catch (SeAccessException see){
			logcat.error("se access exception:",see);
		}
	}

	private static class URLFilteringRDRHelper extends CommonRDRHelper {
		/**
		 * Fixed positions of fields in the extracted Vector; they must match the RDR's field
		 * order. The string fields must be non-null Strings, since each is cast and trimmed, and
		 * the two timestamps must be boxed Longs.
		 */
		public static final int PARTY_NAME_IDX = 4;
		public static final int HOSTNAME_IDX = 5;
		public static final int URL_PATH_IDX = 6;
		public static final int URL_PARAMETERS_IDX = 7;
		public static final int CACHE_KEY_IDX = 8;
		public static final int TIMESTAMP_HI_IDX = 9;
		public static final int TIMESTAMP_LO_IDX = 10;
		
		
		
		public static String parseCacheKey(Vector v) {
	    	return ((String)v.get(CACHE_KEY_IDX)).trim();
	    }
		
		public static String parsePartyName(Vector v) {
			return ((String)v.get(PARTY_NAME_IDX)).trim();
		}
		
		public static String parseURLHost(Vector v) {
			return ((String)v.get(HOSTNAME_IDX)).trim();
		}
	
	    public static String parseURLPath(Vector v) {
	    	return ((String)v.get(URL_PATH_IDX)).trim();
	    }
	
	    public static String parseURLQuery(Vector v) {
	    	return ((String)v.get(URL_PARAMETERS_IDX)).trim();
	    }
	    
	    public static long parseTimestampHigh32Bit(Vector v) {
	    	return ((Long)v.get(TIMESTAMP_HI_IDX));
	    }
	    
	    public static long parseTimestampLow32Bit(Vector v) {
	    	return ((Long)v.get(TIMESTAMP_LO_IDX));
	    }
	    
	}

	
	public void processUrlFiltering(Vector params, Logger log, java.net.DatagramSocket socket){
		if (log != null) {
			// A supplied logger replaces the instance logger for this call and all later calls on
			// this handler. With null, the current logger stays.
			this.logcat = log;
		}
		//parsing the parameter form the rdr
    	
		int ppcNum = URLFilteringRDRHelper.parsePpcNum(params);
    	
    	
    	String urlHost = URLFilteringRDRHelper.parseURLHost(params);
    	
    	String urlPath = URLFilteringRDRHelper.parseURLPath(params);
    	
    	String urlQuery = URLFilteringRDRHelper.parseURLQuery(params);
    	
    	String cacheKey = URLFilteringRDRHelper.parseCacheKey(params);
    	
    	long requestTimeHi = URLFilteringRDRHelper.parseTimestampHigh32Bit(params);
    	long requestTimeLow = URLFilteringRDRHelper.parseTimestampLow32Bit(params);
    	
    	// Run method in adapter for host, path, query
    	int categoryId = CpaAdapter.TEMPORARY_NOT_AVALIABLE ;
    	boolean gotCategoryFromCpaServer = false;
    	int retryIndex = 0;
    	boolean success = false;
    	// Runs while retryIndex is 0 to 3. An inactive adapter or an adapter exception uses up an
    	// attempt, with no pause between attempts. For example, three exceptions and then a
    	// successful lookup set categoryId on the fourth pass. Four failures leave categoryId at
    	// TEMPORARY_NOT_AVALIABLE, and the round-trip update is skipped.
    	while (!success && (retryIndex <= this.DEFAULT_RETRIES)){
    		try {    			
    			if (urlAdapter.isActive()){  				
    				logcat.debug("adapter active, call to urlAdapter with the parameter: " + urlHost + " , " + urlPath + " , " + urlQuery);
    				// The passed logger, possibly null, goes to the adapter as is, rather than the
    				// instance logger.
    				categoryId = urlAdapter.getCategoryId(urlHost , urlPath , urlQuery , log, socket);
    				gotCategoryFromCpaServer = true;
    				
    				success = true; //without exception
    			}
    			else{
    				logcat.debug("adapter not active" );
    			}
    		}
    		catch(URLFilteringAdapterException ue){
    			logcat.error("Error occurred during getting category id from the adapter, parameter: host: " + urlHost + " path: " + urlPath + " query: " + urlQuery + " cacheKey: " + cacheKey, ue);
    		}
    		retryIndex++;
    	}
        	
    	System.out.println("Category Id: "+ categoryId + " associated with the parameters: " + " host: " + urlHost + " path: " + urlPath + " query: " + urlQuery + " cacheKey: " + cacheKey);
		logcat.debug("Category Id: "+ categoryId + " associated with the parameters: " + " host: " + urlHost + " path: " + urlPath + " query: " + urlQuery + " cacheKey: " + cacheKey);
    	
    	
    	// executing the global handler 
		executeUrlFilteringHandler(smlUrlFilteringApi, ppcNum, cacheKey, categoryId);
		//Run the cpa round trip update, but only if we get information from the remote cpa.
		if (gotCategoryFromCpaServer){
			// The index is resolved lazily. If resolving fails it stays -1, the round-trip update
			// is skipped for this RDR, and the next RDR tries again.
			if (this.roundTripVieablePpcIndex == -1){
				getCpaPpcIndexForRoundTripViewable(); //get the index
			}
			if (this.roundTripVieablePpcIndex != -1){
				executeUrlFilteringRoundtripHandler(smlUrlFilteringApi, this.roundTripVieablePpcIndex, requestTimeHi , requestTimeLow );
			}
		}
	}
	
	
	/**
	 * Queries the platform only while the index is -1, so a successful result is cached for the
	 * life of the handler. getPlatform may return either Arguments or a raw Object array, which is
	 * wrapped. An SE100 platform maps to index 0 and any other platform to 1. A WrapperException
	 * leaves the index at -1, which is then returned.
	 */
	protected int getCpaPpcIndexForRoundTripViewable(){
		if (roundTripVieablePpcIndex == -1){
			try {
					SEApi seapi = this.smlUrlFilteringApi.getSeAccess().getSeApi();
					Object res = seapi.getPlatform();
					Arguments args = null;
					if (res instanceof Arguments) {
						args = (Arguments)res;
					} else {
						args = new Arguments((Object[]) res);
					}
					String platform = args.getAsString("platform");
					if (seapi.isSE100(platform)){
						this.roundTripVieablePpcIndex = 0;
					}
					else {
						this.roundTripVieablePpcIndex = 1;
					}
			}
			catch (WrapperException e){
				logcat.error("Failed to get platform type",e);
			}
			logcat.debug("The ppc index for the cpa is  " + this.roundTripVieablePpcIndex);
		}
		return this.roundTripVieablePpcIndex;
	}
	
	/**
	 * Sends zero for both halves to the round-trip handler on the same lazily resolved ppc index.
	 * Nothing is sent if the index cannot be resolved.
	 */
	public void resetRoundtripTime(){
		//run the global handler with zero times
		//get the relevant ppc index
		if (this.roundTripVieablePpcIndex == -1){
			getCpaPpcIndexForRoundTripViewable();//get the index
		}
		//run the handler;
		if (this.roundTripVieablePpcIndex != -1){
			executeUrlFilteringRoundtripHandler(this.smlUrlFilteringApi, this.roundTripVieablePpcIndex, 0L , 0L );
		}
	}
	
}
