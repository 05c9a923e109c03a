/*
 * Receives RDRs from the RDR server and hands each one to a URLFilteringRDRHandler. The
 * constructor builds the chain once: an SmlUrlFilteringApi over an SeAccess made from the given
 * Api, and a handler joined to the shared CpaAdapter instance. registerNewInstance builds a
 * listener over an MBeanServer and registers it for the tags in URL_FILTER_RDR_TAGS.
 */
package com.cisco.scmscm.adapters.custom.urlfilter;

import com.cisco.scasbb.agents.mbean.sce.RdrServerUtils;
import com.pcube.management.api.common.Api;
import com.pcube.management.api.common.ProxyHandlerApiDispatcher;
import com.pcube.management.framework.rdr.mbean.RdrListener;
import com.pcube.management.framework.rdr.rdr.EncodedRDR;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ReflectionException;

import org.apache.log4j.Category;

public class UrlFilteringRdrListener implements RdrListener {
	
/**
 * The single RDR tag this listener is registered for.
 */
public static final long[] URL_FILTER_RDR_TAGS = {3000000001L};
	
    private static final Category logcat = Category.getInstance(UrlFilteringRdrListener.class);
	private URLFilteringRDRHandler handler;
	private SmlUrlFilteringApi smlUrlFilteringApi;
	
	/**
	 * Taken from CpaAdapter.getInstance(). Field initializers run before the constructor body, so
	 * the adapter is already set when the handler is built from it.
	 */
	private CpaAdapter cpaAdapter = CpaAdapter.getInstance();
	

	/**
     * Creates and registers a new <code>UrlFilteringRdrListener</code> instance on the specified
     * <code>MBeanServer</code>.
     * 
     * @param mbeanServer
     *            The <code>MBeanServer</code> to register the new instance on.
     *            
     * @return The new instance.
     * 
     * @throws InstanceNotFoundException
     * @throws MBeanException
     * @throws ReflectionException
     */
    public static UrlFilteringRdrListener registerNewInstance(
            MBeanServer mbeanServer) throws InstanceNotFoundException, MBeanException,
            ReflectionException {

    	// Create new instance
    	UrlFilteringRdrListener listener = new UrlFilteringRdrListener(new ProxyHandlerApiDispatcher(mbeanServer));
    	
    	// Register the instance for rdrs
        RdrServerUtils.registerRdrListener(mbeanServer, listener, URL_FILTER_RDR_TAGS);
        logcat.info("Registered a new UrlFilteringRdrListener instance");
        
        return listener;
    }
    
    /**
     * CTOR
     * 
     * @param api
     */
    public UrlFilteringRdrListener(Api api) {

    	// The SeAccess gets null as its first argument and the dispatcher-backed Api as its
    	// second; every handler run and tunable call goes through it.
    	this.smlUrlFilteringApi = new SmlUrlFilteringApi(new SeAccess(null, api));
    	handler = new URLFilteringRDRHandler(this.cpaAdapter, this.smlUrlFilteringApi);
	}
	
	public CpaAdapter getCpaAdapter() {
		return cpaAdapter;
	}
	
	public URLFilteringRDRHandler getHandler() {
		return handler;
	}
	
	public SmlUrlFilteringApi getSmlUrlFilteringApi() {
		return smlUrlFilteringApi;
	}
	

	/* (non-Javadoc)
	 * @see com.pcube.management.framework.rdr.mbean.RdrListener#handle(com.pcube.management.framework.rdr.rdr.EncodedRDR)
	 */
	public void handle(EncodedRDR rdr) {
		
		// Processing runs synchronously in the caller's thread, including the adapter retries and
		// the global-handler calls.
		this.handler.processURLFiltering(rdr);
		
	}

}
