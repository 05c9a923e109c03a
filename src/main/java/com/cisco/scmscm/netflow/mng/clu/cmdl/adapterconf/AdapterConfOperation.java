/*
 * Carries out the adapter command chosen by AdapterConfParser against a remote MBean server
 * session. A list command calls getAdapters on the adapters manager MBean and prints one name per
 * line. Start and stop call the operation of the same name on the MBean named
 * DCAdapters:name=<adapter>, printing any String it returns. Both invoke paths record result code
 * 3000 on success, or 3001 with a formatted message on failure, instead of throwing, so callers
 * check for a null result.
 */
package com.cisco.scmscm.netflow.mng.clu.cmdl.adapterconf;

import com.pcube.management.clu.operation.Operation;
import com.pcube.management.clu.operation.OperationExceptionHandler;
import com.pcube.management.common.Exceptions;
import com.pcube.management.framework.client.SessionObject;

import jargs.gnu.CmdLineParser;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Implements the adapter operations (list, start, stop)
 */
public class AdapterConfOperation extends Operation {
   
   public String toString() {
   	return super.toString();
   }
   
   private static Logger logcat = Logger.getLogger(AdapterConfOperation.class);
   public static final int OPERATION_HELP= 1;
   public static final int OPERATION_OPER= 2;

   private int myOperationType= -1;
   private AdapterConfParser parser = null;
   public AdapterConfOperation(int argOperationType, AdapterConfParser argParser) {
      this(argOperationType, argParser, new OperationExceptionHandler());
   }

   public AdapterConfOperation(int argOperationType, AdapterConfParser argParser, OperationExceptionHandler argExceptionHandler) {
      super(argExceptionHandler);
      myOperationType= argOperationType;
      parser = argParser;
   }

   /**
    * Help needs no work here. For --op start --adapter X, the option string itself becomes the
    * operation name, so start is invoked on DCAdapters:name=X; a missing adapter, or an op other
    * than list, start or stop, throws IllegalOptionValueException.
    */
   public void run(SessionObject argSession) throws CmdLineParser.IllegalOptionValueException {
      boolean verbose= parser.getVerbose();

      switch(myOperationType) {
      	  case OPERATION_HELP:
      	  	break;
          case OPERATION_OPER: {
        	  String oper= (String)parser.getOptionValue(AdapterConfParser.OPTION_OPER);
        	  if(oper.compareTo(AdapterConfParser.OPTION_OPER_LIST) == 0) {
        		  listAdapters(argSession, verbose);
        	  } else if (oper.compareTo(AdapterConfParser.OPTION_OPER_START) == 0 || oper.compareTo(AdapterConfParser.OPTION_OPER_STOP) == 0) {
            	  String adapterName = (String)parser.getOptionValue(AdapterConfParser.OPTION_ADAPTER);
            	  if (adapterName == null) {
        			throw new CmdLineParser.IllegalOptionValueException(AdapterConfParser.OPTION_ADAPTER, "null");            		  
            	  }
        	      String result = (String)invoke(argSession, adapterName, oper, null, null);
        	      if (result != null) {
        	    	  println(result);
        	      }
        	      logcat.debug("AdapterOperation - Adapter="+adapterName);
        	  } else {
            			throw new CmdLineParser.IllegalOptionValueException(AdapterConfParser.OPTION_OPER, oper);
            		}
          
          } // case
           break;
          
          } // switch
      }
   
   
   private void listAdapters(SessionObject argSession, boolean argVerbose) {
   		String adapters[] = (String[]) invoke(argSession, "getAdapters", null,null);
   		// a failed invocation has already set the failure result
   		if (adapters == null) {
   			return;
   		}
		for (int i = 0; i < adapters.length; i++) {
			println(adapters[i]);
		}
		print(LINE_SEPARATOR);
   }   
   
   /**
    * Overload for a manager operation that takes no arguments, passing empty arrays rather than
    * null.
    */
   Object invoke(SessionObject so, String opname) {
      return (invoke(so, opname, new Object[0], new String[0]));
   }
   
   Object invoke(SessionObject so, String opname, Object[] args, String[] sig) {
      Object result= null;
      try {
         ObjectName objname= new ObjectName(adaptersManagerName);
         result= so.invoke(objname, opname, args, sig);
         setResult(3000);
      }
      catch(Throwable t) {
         logcat.error(t,t);
         setResult(3001,
            msgFormat.get("p3rpc.failedOpEx",new String[] { opname, Exceptions.getWrappedThrowable(t).getMessage() }));
      }
      return(result);
   }

   /**
    * Targets one adapter MBean. An InstanceNotFoundException means no MBean is registered under
    * that adapter name; it is reported as the adapter being disabled and is not logged.
    */
   Object invoke(SessionObject so, String adapterName, String opname, Object[] args, String[] sig) {
      Object result= null;
      try {
         ObjectName objname= new ObjectName(dcAdapterNamePrefix+adapterName);
         result= so.invoke(objname, opname, args, sig);
         setResult(3000);
      }
      catch (InstanceNotFoundException inst) {    	  
          setResult(3001,
              msgFormat.get("p3rpc.failedOpEx",new String[] { opname, adapterName + " is disabled" }));    	    	    	  
      } catch(Throwable t) {
         logcat.error(t,t);
         setResult(3001,
            msgFormat.get("p3rpc.failedOpEx",new String[] { opname, Exceptions.getWrappedThrowable(t).getMessage() }));
      }
      return(result);
   }   
   
   /**
    * Appends each array element followed by the platform line separator, so {a, b} gives a,
    * separator, b, separator; any other object uses its own toString.
    */
   static final String toString(Object result) {
      if(result instanceof Object[]) {
         Object arr[]= (Object[])result;
         StringBuffer output= new StringBuffer();
         for(int i= 0; i < arr.length; i++)
            output.append(arr[i].toString()+LINE_SEPARATOR);
         return(output.toString());
      }
      else
         return(result.toString());
   }

   /**
    * Object names are built from these strings on every call, so a malformed value shows up as a
    * 3001 failure result rather than at construction.
    */
   String adaptersManagerName = "CM:name=AdaptersManagerMBean";
   
   String dcAdapterNamePrefix="DCAdapters:name=";
   
   private static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
