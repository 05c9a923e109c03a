package com.cisco.scmscm.adapters.custom.urlfilter;

import java.net.DatagramSocket;

import org.apache.log4j.Logger;

/**
 * Contract for category lookup adapters. The RDR handler checks isActive before every
 * getCategoryId attempt, and it may pass a null logger and a null socket.
 */
public interface URLFilteringAdapterInterface {

	/**
	 * This field represents that the category id is not aviliable - dosn't 
	 * exists in the cpa service
	 */
    public static final int NOT_AVALIABLE = -3;
    
    /**
     * This field represents that the category id is not aviliable temporary
     */
    public static final int TEMPORARY_NOT_AVALIABLE = -4;
	/**
	 * Return the category id asociated with a specific <host, path, query> parameters
	 * @param host
	 * @param path
	 * @param query
	 * @return the category id
	 */
	public int getCategoryId (String host, String path, String query, Logger logcat, DatagramSocket socket) throws URLFilteringAdapterException;
	
	
	/**
     * Initializes the CpaAdapter.
     * Notice: Calling this method is a must before calling any of the other CpaAdapter methods.
     */
    public void initialize() throws URLFilteringAdapterException;
    
    /**
     * Terminates the CpaAdapter.
     */
    public void terminate() throws URLFilteringAdapterException;
    
    /**
     * Returns whether or not the CpaAdapter is active and ready for use.
     *
     * @return true if the CpaAdapter is active and ready for use; otherwise,
     *		   false.
     */
    public boolean isActive() throws URLFilteringAdapterException;

}
