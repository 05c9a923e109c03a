package com.cisco.scmscm.mng.clu.cmdl.adapterconf;

import com.pcube.management.clu.operation.Operation;
import com.pcube.management.clu.operation.OperationExceptionHandler;
import com.pcube.management.common.Exceptions;
import com.pcube.management.framework.client.SessionObject;

import jargs.gnu.CmdLineParser;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Runs the list, start or stop adapter command chosen on the command line. Each remote call
 * records 3000 through setResult on success and 3001 with a message on failure.
 */
public class AdapterConfOperation 
	extends Operation
{
	
    @Override
	public String toString() {
		return super.toString();
	}
   
   private static Logger logcat = Logger.getLogger(AdapterConfOperation.class);
   public static final int OPERATION_HELP = 1;
   public static final int OPERATION_OPER = 2;
  
   private int myOperationType = -1;
   private AdapterConfParser parser = null;
   
   /**
    * Constructs an operation with a specified parser.
    * An OperationExceptionHandler is used to catch exceptions.
    * @param argOperationType
    * @param argParser
    */
   public AdapterConfOperation(int argOperationType , AdapterConfParser argParser) {
       this (argOperationType , argParser , new OperationExceptionHandler());
   }
   
   /**
    * Constructs an operation with a specified parser.
    * A specified OperationExceptionHandler is used to catch exceptions.
    * @param argOperationType
    * @param argParser
    * @param argExceptionHandler
    */
   public AdapterConfOperation(int argOperationType , AdapterConfParser argParser , OperationExceptionHandler argExceptionHandler) {
       super(argExceptionHandler);
       myOperationType = argOperationType;
       parser = argParser;
   }

   /*
	* (non-Javadoc) @see com.pcube.management.clu.operation.Operation#run()
	*/
   public void run(SessionObject argSession) throws CmdLineParser.IllegalOptionValueException {      
       boolean verbose = parser.getVerbose();
       switch (myOperationType) {
           case OPERATION_HELP:
               break;
           case OPERATION_OPER : {
               // AdapterConfParser only builds this operation type when the op option is present,
               // so oper is not null here.
               String oper = (String) parser.getOptionValue(AdapterConfParser.OPTION_OPER); 
               String adapterName = null;
               if (oper.compareTo(AdapterConfParser.OPTION_OPER_LIST) == 0) {
                   listAdapters(argSession, verbose);
               } else if ((oper.compareTo(AdapterConfParser.OPTION_OPER_START) == 0) ||
                       (oper.compareTo(AdapterConfParser.OPTION_OPER_STOP) == 0)) {
                   adapterName = (String) parser.getOptionValue(AdapterConfParser.OPTION_ADAPTER);
                   // Start and stop need a target adapter, and the parser does not require one. A
                   // missing value is reported as an illegal value of the adapter option.
                   if(adapterName == null) {
                       throw new CmdLineParser.IllegalOptionValueException(AdapterConfParser.OPTION_ADAPTER, "null");
                   }
                   // The op word itself, start or stop, is the operation name invoked on the
                   // adapter's MBean, so the option values must match that MBean's operation
                   // names.
                   String result = (String) invoke(argSession , adapterName , oper , null , null);
                   if(result != null) {
                       println(result);
                   }
                   logcat.debug("AdapterOperation - Adapter="+adapterName);
               } else {
                   // Any op value other than list, start or stop is rejected here.
                   throw new CmdLineParser.IllegalOptionValueException(AdapterConfParser.OPTION_OPER, oper);
               }
               break;
           }
           default :
               break;
       }
   }

   private void listAdapters(SessionObject argSession, boolean argVerbose) {
       // The listing goes to the adapters manager MBean rather than to a single adapter, with null
       // arguments and a null signature.
       String [] adapters = (String []) invoke(argSession,  "getAdapters", null, null);
       // invoke returns null when the call failed
       if (adapters != null) {
           for (int i = 0; i < adapters.length; i++) {
               println(adapters[i]);
           }
       }
       // A line separator is printed even when the list is empty or the call failed.
       print (LINE_SEPARATOR);
   }
   /**
    * Calls the specified method without arguments.
    * See {@link #invoke(SessionObject , String , Object[] , String[])}
    */
   Object invoke(SessionObject so , String opname) {
       return invoke(so, opname,
                     new Object[0], new String[0]);
   }
   
   /**
    * Invokes the specified operation with specified parameters.
    * @param argSession - The <code>SessionObject</code> to be used</code>
    * to invoke the operation. 
    * @param opname - Name(operation or method) to be invoked
    * @param args - Arguments(parameters) for the operation
    * @param sig - Data Types of Arguments
    * @return Object - Result of operation. <code>null</code> if operation has no return value or operation throws an Exception
    */
   Object invoke(SessionObject so , String opname , 
                        Object [] args , String [] sig) {
       Object result = null;
       try {
           // The name is parsed on each call, so a malformed name ends up in the catch like a
           // remote failure and is reported with code 3001.
           ObjectName objname = new ObjectName(adaptersManagerName);
           result = so.invoke(objname , opname , args , sig);
           setResult(3000);
       } catch (Throwable t) {
          logcat.error(t, t);
          setResult(3001, 
                    msgFormat.get("p3rpc.failedOpEx", new String[]{opname,
                    Exceptions.getWrappedThrowable(t).getMessage()}));
       }
       return result;
   }
   
   /**
    * Invokes the specified operation with specified parameters on specified Adapter.
    * @param argSession - The <code>SessionObject</code> to be used</code>
    * to invoke the operation. 
    * @param opname - Name(operation or method) to be invoked
    * @param args - Arguments(parameters) for the operation
    * @param sig - Data Types of Arguments
    * @return Object - Result of operation. <code>null</code> if operation has no return value or operation throws an Exception
    */
   Object invoke(SessionObject so , String adapterName , String opname , 
           Object [] args , String [] sig) {
	   Object result = null;
	   try {
	   		// Each adapter is its own MBean, named by the prefix plus the adapter name; adapter
	   		// foo becomes DCAdapters:name=foo.
	   		ObjectName objname = new ObjectName(dcAdapterNamePrefix + adapterName);
	   		result = so.invoke(objname , opname , args , sig);
	   		setResult(3000);
	   	} catch (InstanceNotFoundException inst) {
	   		// A missing MBean is reported as the adapter being disabled, and this case is not
	   		// logged.
	   		setResult(3001, msgFormat.get("p3rpc.failedOpEx", new String[]{opname,adapterName + " is disabled"}));
	   	} catch (Throwable t) {
	   		logcat.error(t, t);   
	   		setResult(3001, msgFormat.get("p3rpc.failedOpEx", new String[]{opname,
	   				Exceptions.getWrappedThrowable(t).getMessage()}));
	   	}
   return result;
   }
   
   /**
    * Arrays print one element per line; any other value prints its own toString. The result, and
    * each element of an array, must be non-null.
    */
   static final String toString(Object result) {
       if(result instanceof Object []) {
           Object [] arr = (Object []) result;
           StringBuffer output = new StringBuffer();
           for (int i = 0; i < arr.length; i++) {
               output.append(arr[i].toString() +  LINE_SEPARATOR);
           }
           return output.toString();
       }
       else {
           return result.toString();
       }
   }

	/**
	 * Object name of the manager MBean that answers getAdapters.
	 */
	String adaptersManagerName = "CM:name=AdaptersManagerMBean";
	
	String dcAdapterNamePrefix = "DCAdapters:name=";
   private static final String LINE_SEPARATOR = System.getProperty( "line.separator" );
}
