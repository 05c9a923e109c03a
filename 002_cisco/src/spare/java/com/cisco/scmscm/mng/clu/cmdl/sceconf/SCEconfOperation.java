/*
 * Runs the sceconf command-line operation chosen by the parser against a remote server reached
 * through a SessionObject. run reads the operation type fixed at construction. For the operating
 * type it reads the op option and either lists connections by reading the connectionInfoArray
 * attribute, or drops one connection by invoking dropSEConnection with the address from the ip
 * option. Both remote paths go through getAttribute and invoke. These build the ObjectName from
 * rdrServerName, record result code 3000 on success or 3001 with a formatted message on failure,
 * and return null on failure instead of throwing. The help type does nothing here.
 */
package com.cisco.scmscm.mng.clu.cmdl.sceconf;

import com.cisco.scmscm.common.ConnectionInfo;
import com.pcube.management.clu.operation.Operation;
import com.pcube.management.clu.operation.OperationExceptionHandler;
import com.pcube.management.common.Exceptions;
import com.pcube.management.framework.client.SessionObject;

import jargs.gnu.CmdLineParser;

import java.net.InetAddress;

import javax.management.ObjectName;

import org.apache.log4j.Logger;

//*******************************************************************************
/**
 * A command line version of the sceconf operation.
 */
//*******************************************************************************
public class SCEconfOperation extends Operation {

    /**
     * Delegates straight to the superclass, so the text is the same as the inherited one.
     */
    @Override
    public String toString() {
        return super.toString();
    }

    //------------------
    /** Logger for this class */
    //------------------
    private static Logger logcat = Logger.getLogger(SCEconfOperation.class);
    
    //------------------
    /** Operation to print help about usage */
    //------------------
    public static final int OPERATION_HELP  = 1;

    //------------------
    /** Operation to operate SE */
    //------------------
    public static final int OPERATION_OPER = 2;
    

    //------------------
    /** Type of operation to perform */
    //------------------
    private int myOperationType = -1;

    //--------------------
    /** Parser for command line arguments */
    //--------------------
    private SCEconfParser parser = null;
    
    //-------------------------------------------------------------------------------------
    /**
     * Creates a SCEconf operation of the specified type
     */
    public SCEconfOperation(int argOperationType, SCEconfParser argParser){
        // Supplies a fresh OperationExceptionHandler, so callers that pass none get the default
        // handling.
        this(argOperationType, argParser, new OperationExceptionHandler());
    }
    
    //-------------------------------------------------------------------------------------
    /**
     * Creates a SCEconf operation of the specified type
     */
    public SCEconfOperation(
        int argOperationType, 
        SCEconfParser argParser,
        OperationExceptionHandler argExceptionHandler
    ) {
        super(argExceptionHandler);
        // The type must be one of the OPERATION_ constants for run to act; any other value falls
        // through the switch, which has no default, and run does nothing.
        myOperationType = argOperationType;
        parser = argParser;
    }

    //-------------------------------------------------------------------------------------
    /**
     * Executes the operation on the given JMX connection
     */
    public void run(SessionObject argSession) throws CmdLineParser.IllegalOptionValueException {
    	boolean verbose = parser.getVerbose();
        switch (myOperationType) {
            case OPERATION_HELP:
                break;
            case OPERATION_OPER:
            	// The parser restricts op to the fixed values drop and list, and it creates this
            	// operation type only when op has a value. A compareTo result of 0 means an exact
            	// match.
            	String oper = (String)parser.getOptionValue(SCEconfParser.OPTION_OPER);
        		if(oper.compareTo(SCEconfParser.OPTION_OPER_LIST) == 0){
        			listSCEconns(argSession, verbose);
        		}
        		else if(oper.compareTo(SCEconfParser.OPTION_OPER_DROP) == 0){
        			// The ip option yields an array of values, and exactly one is accepted. A
        			// missing value or a count other than one raises IllegalOptionValueException
        			// naming the option.
        			Object[] sceAddress = (Object[])parser.getOptionValue(SCEconfParser.OPTION_IP);
            		if(sceAddress == null)
            			throw new CmdLineParser.IllegalOptionValueException(SCEconfParser.OPTION_IP, "null");
            		else if(sceAddress.length != 1)
        				throw new CmdLineParser.IllegalOptionValueException(SCEconfParser.OPTION_IP, sceAddress.toString());
        			// Only the first and only element is used, cast to an address.
        			InetAddress sceIP = (InetAddress)sceAddress[0];
            		
        			logcat.debug("SCEconfOperation - SCE IP=" + sceIP);
        			dropSCEconn(argSession, sceIP, verbose);
        		}
        		else
        			throw new CmdLineParser.IllegalOptionValueException(SCEconfParser.OPTION_OPER, oper);
                break;
        }
    }//run
	
   	private void listSCEconns(SessionObject argSession, boolean argVerbose){
        // A null here also results when the server itself returns null for the attribute, not only
        // when the read fails.
        ConnectionInfo[] conns = (ConnectionInfo[])getAttribute(argSession, "connectionInfoArray");
        // the failure result was already set by getAttribute
        if(conns == null){
        	return;
        }
        // An empty array is a successful read with no connections, so it is reported as a message
        // rather than as an empty table.
        if(conns.length == 0){  
        	println("There is no active SCE Connection");
         	return;
        }
        
    	println("IP\t\tRate\t\tPeak");
    	println("------------\t-----------\t-----------");
    	for(int i = 0; i < conns.length; i++){
    		ConnectionInfo conn = conns[i];
    		// Prints one tab-separated row per connection under the header: the address, then its
    		// getRdrRate value, then its peak rate.
    		println(conn.getIpAddress() + "\t" + conn.getRdrRate() + "\t" + conn.getPeakRate());
    	}
    	print(LINE_SEPARATOR);
	}
    
   	private void dropSCEconn(SessionObject argSession, InetAddress sceIP, boolean argVerbose){
    	// The server operation takes the address as a string, so the InetAddress is turned into
    	// its textual form and passed with the matching java.lang.String signature.
    	String sceAddress = sceIP.getHostAddress();
    	
    	// The return value is discarded, so success or failure is known only through the result
    	// code that invoke sets.
    	invoke(
    			argSession
    	,	"dropSEConnection"
    	,   new Object[] {sceAddress}
    	,	new String[] {"java.lang.String"}
    	);
    }
   	
   
   	/**
   	 * Catches every Throwable. A bad object name, a lost session or a missing attribute therefore
   	 * all end as result code 3001, with the unwrapped cause's message, and a null return.
   	 */
   	private Object getAttribute(SessionObject so, String attrName) {
        Object result = null;
        try {
            ObjectName objname = new ObjectName(rdrServerName);
            result = so.getAttribute(objname, attrName);
            setResult(3000); // success
        }
        catch(Throwable t) {
            setResult(
                3001, // failure
                msgFormat.get("p3rpc.failToGetAttEx", 
                    new String[] {
                        attrName,
                        Exceptions.getWrappedThrowable(t).getMessage()
                    }
                )
            );
        }
        return result;
    }
   	
    /**
     * Convenience form for server operations that take no arguments; it passes empty argument and
     * signature arrays.
     */
    Object invoke(SessionObject so, String opname) {
        return invoke(so, opname, new Object[0], new String[0]);
    }

    Object invoke(SessionObject so, String opname, Object[] args, String[] sig) {
        Object result = null;
        try {
                ObjectName objname = new ObjectName(rdrServerName);
            result = so.invoke(objname, opname, args, sig);
            setResult(3000); // success
        }
        catch(Throwable t) {
            // Unlike getAttribute, a failure here is also logged with its stack before the result
            // is set.
            logcat.error(t, t);
            setResult(
                3001, // failure
                msgFormat.get("p3rpc.failedOpEx", 
                    new String[] {
                        opname,
                        Exceptions.getWrappedThrowable(t).getMessage()
                    }
                )
            );
        }
        return result;
    }

    /**
     * Renders an array result as one element per line, each followed by the platform line
     * separator; any other result uses its own toString. A null result or a null array element
     * raises NullPointerException.
     */
    static final String toString(Object result) {
        if(result instanceof Object[]) {
            Object[] arr = (Object[]) result; 
            StringBuffer output = new StringBuffer();
            for(int i = 0; i < arr.length; i++) {
                output.append(arr[i].toString() + LINE_SEPARATOR);
            }
            return output.toString();
        }
        return result.toString();
    }


    /**
     * Object name of the remote MBean that both getAttribute and invoke address.
     */
    String rdrServerName = new String("CM:name=RDRServer");
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
}//class
