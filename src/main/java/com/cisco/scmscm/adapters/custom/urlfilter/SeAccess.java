/*
 * Gives access to one SE through the management API. It resolves handler names to indexes and
 * caches them, runs global handlers, sets party or global tunables, and reads viewables. Some
 * calls go through an SEApi built on the given Api and others through a raw Api.invoke. Every API
 * failure is logged with its root cause by handleException and then rethrown as SeAccessException.
 */
package com.cisco.scmscm.adapters.custom.urlfilter;

import com.pcube.management.api.SEApi;
import com.pcube.management.api.common.Api;
import com.pcube.management.api.se.SEApiImpl;
import com.pcube.management.common.Exceptions;
import com.pcube.management.common.InvocationHelper;
import com.pcube.management.common.MBeanNames;
import com.pcube.management.common.WrapperException;
import com.pcube.management.framework.functionality.Arguments;
import com.pcube.management.framework.functionality.NativeMethodStatusFailException;

import java.util.HashMap;

import org.apache.log4j.Category;

public class SeAccess
{
  private static Category logcat = Category.getInstance(SeAccess.class);
  
  /**
   * Maps handler name to a Long index; getHandlerIndex fills it and nothing clears it.
   */
  private HashMap handlerNameToHandlerIndex = new HashMap();
  
  private SEApi seApi   = null;  
  private Api   api = null;
  private String  seName;

  public SeAccess(String name, Api api)
  {
    seName = name;
    // The wrapper and the raw api share the same underlying Api.
    seApi  = new SEApiImpl(api);
    this.api = api;
  }

  public long getHandlerIndex(String handlerName)
  throws SeAccessException
  {
    long handlerIndex;
    
    if (handlerNameToHandlerIndex.containsKey(handlerName)) {
    	 // A cache hit skips the SE call entirely.
    	 handlerIndex = ((Long) handlerNameToHandlerIndex.get(handlerName)).longValue();
    } else {
    	try {
    	      Object obj = seApi.getHandlerId(0L, handlerName);
    	      Arguments args=null;
    	      try
    	      {
    	        args = InvocationHelper.createArgumentsFromResult(obj);
    	      }
    	      catch (Exception e) {
    	    	  handleException(e);
    	    	  throw new SeAccessException("Failure while create arguments from result",e);
    	      }
    	      try {
    	    	  // A result field of the wrong type ends as SeAccessException and is not cached.
    	    	  handlerIndex = args.getAsLong("handlerIndex");
    	      } catch (ClassCastException e) {
    	    	  throw new SeAccessException("Wrong type",e);
    	      }
    	      
    	      // Cached only after a successful lookup, so failed names are queried again on the
    	      // next call.
    	      handlerNameToHandlerIndex.put(handlerName, new Long(handlerIndex));
    	      logcat.debug("Put in hash <handlerName, handlerIndex>, key: " + handlerName +
    	    		  		" , value: " + handlerIndex);
    	      
    	    } catch (WrapperException e) {
    	        handleException(e);
    	        throw new SeAccessException("Failed to run party handler", e);
    	    }
    }
    
    return handlerIndex;
  }

  public SEApi getSeApi()
  {
    return seApi;
  }

  public String getSeName()
  {
    return seName;
  }
  
  
  /**
   * Resolves the handler index, which may come from the cache, and then invokes the handler
   * operation on the SE abstraction MBean.
   */
  public void runGlobalHandler(String handlerName, int ppcNum, String[] values ) throws SeAccessException {
    if (values == null) {
      throw new IllegalArgumentException("Invalide values");
    }
    long handlerIndex = getHandlerIndex(handlerName);
    String METHOD_NAME = "runGlobalHandler";
    // These type names must line up element by element with the params array below.
    String[] METHOD_SIGNATURE = { Long.class.getName(),
    							  Boolean.class.getName(),
    							  Integer.class.getName(),
    							  String[].class.getName(),
    							  Long.class.getName()};
    
    try {
        Object[] params = new Object[] { new Long(handlerIndex),
                                         Boolean.FALSE,
                                         new Integer(ppcNum),
                                         values,
                                         new Long(0) };

        api.invoke(MBeanNames.SE_ABSTRUCTION,  METHOD_NAME, params, METHOD_SIGNATURE);
      } catch (WrapperException e) {
        handleException(e);
        throw new SeAccessException("Failed to run party handler", e);
      }
    
  }
  
  public void setPartyTunables(String partyName, String[] tunableNames, String[] values) throws SeAccessException {
    if ((partyName == null) || (tunableNames == null) || (values == null)) {
        throw new IllegalArgumentException("Invalid party/tunables/values");
    }
    // DefaultParty is refused, case-insensitively, before any API call is made.
    if (partyName.equalsIgnoreCase("DefaultParty"))
      throw new SeAccessException("Access to DefaultParty variables is not supported");
    
    try {
      seApi.updateParty(partyName, false, false, tunableNames, values, false);

    } catch (Throwable e) {
      handleException(e);
      throw new SeAccessException("Failed to set array of Party tunables", e);
    }

  }
  
 
  public void setTunables(String[] tunableNames, Object[] values) throws SeAccessException {
    if ((tunableNames == null) || (values == null)) {
        throw new IllegalArgumentException("Invalide tunables/values");
    }

    try {
      
      seApi.setTuneables(tunableNames, values);
    } catch (WrapperException e) {
      handleException(e);
      throw new SeAccessException("Failed to set array of Global tunables", e);
    }
  }
  
  private void handleException(Throwable t) {
    // Logs only when the root cause differs from t itself; an exception that is its own root is
    // not logged here.
    Throwable root = Exceptions.getRoot (t);
    if (root != t) {
      logcat.error ("Root exception, info: " + root.getMessage () + " \n" + root, t);

      // For native status failures, the native error number, descriptions and function name are
      // also logged.
      if (root instanceof NativeMethodStatusFailException) {
        logcat.error ("Error to report to Cisco engineers :");
        NativeMethodStatusFailException e = (NativeMethodStatusFailException)root;
        logcat.error ("Error number : " + e.getErrorNumber ());
        logcat.error ("Description  : " + e.getErrorDesc ());
        logcat.error ("Detailed desc: " + e.getErrorDetailedDesc ());
        logcat.error ("Native Func  : " + e.getNativeFunctionName ());
      }
    }
  }


    public Object getViewable (String[] viewableNames) throws SeAccessException {
    if (viewableNames == null) {
        throw new IllegalArgumentException ("Invalide viewable");
    }

    try {
      // Returns the API result unchanged.
      return seApi.getViewablesValues(viewableNames);

    } catch (WrapperException e) {
      handleException(e);
      throw new SeAccessException("Failed to set array of Global tunables", e);
    }
  }
}
