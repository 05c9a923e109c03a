/*
 * Implements the command that lists or drops SCE connections held by the RDR server MBean named in
 * rdrServerName. run handles only the combined operation code: it reads the oper option, then
 * either prints a table of connections or drops the connection for a single IP. Both paths go
 * through getAttribute or invoke. These build the MBean ObjectName on each call and set 3000 on
 * success, or 3001 with the wrapped cause on failure.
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SCEconfOperation extends Operation {

	private static Logger logcat = Logger.getLogger (SCEconfOperation.class);

	/**
	 * OPERATION_HELP has no case in run, so an operation built with it does nothing when run.
	 */
	public static final int OPERATION_HELP				= 1;
	public static final int OPERATION_OPER    			= 2;
		
	private int myOperationType = -1;
	private SCEconfParser parser  = null;

	public SCEconfOperation (int argOperationType, SCEconfParser argParser) { 
		this (argOperationType, argParser, new OperationExceptionHandler ());
	}

	public SCEconfOperation (int argOperationType, SCEconfParser argParser, OperationExceptionHandler argExceptionHandler) {
		super(argExceptionHandler);
		myOperationType = argOperationType;
		parser = argParser;
	}

	public void run (SessionObject argSession) throws CmdLineParser.IllegalOptionValueException {
		boolean verbose = parser.getVerbose ();
		String oper = null;
		InetAddress sceIP = null;

		switch (myOperationType) {
		case OPERATION_OPER:
			oper = (String)parser.getOptionValue (SCEconfParser.OPTION_OPER);
			// Only the exact, case-sensitive words list and drop are accepted; any other value is
			// rejected as an illegal oper value.
			if (oper.compareTo("list") == 0) {
				listSCEconns (argSession, verbose);
			} else if (oper.compareTo("drop") == 0) {
				// The IP option arrives as an array of InetAddress; drop needs exactly one, so a
				// missing option or several addresses raise an illegal IP value.
				Object[] sceAddress = (Object[])parser.getOptionValue (SCEconfParser.OPTION_IP);
				if (sceAddress == null)
					throw new CmdLineParser.IllegalOptionValueException (SCEconfParser.OPTION_IP, "null");
				if (sceAddress.length != 1)
					throw new CmdLineParser.IllegalOptionValueException (SCEconfParser.OPTION_IP, sceAddress.toString());
				sceIP = (InetAddress)sceAddress[0];
				logcat.debug ("SCEconfOperation - SCE IP=" + sceIP);
				dropSCEconn (argSession, sceIP, verbose);
			}else {
				throw new CmdLineParser.IllegalOptionValueException (SCEconfParser.OPTION_OPER, oper);
			}
			break;
		}
	}

    private void listSCEconns (SessionObject argSession, boolean argVerbose) {
        // Columns of 16, 10 and 10 characters joined by single spaces make each row at least 38
        // characters wide.
        final int PRETTY_PRINT_IP_COL_SIZE = 16;
        final int PRETTY_PRINT_RATE_COL_SIZE = 10;
    	final int PRETTY_PRINT_PEAK_COL_SIZE = 10;
        final char FIELD_DELIMITER = ' ';
        final char UNDERLINE_CHAR = '-';
        final String EMPTY = "";

		ConnectionInfo[] conns = (ConnectionInfo[]) getAttribute (argSession, "connectionInfoArray");

        // the failure result was already set by getAttribute
        if (conns == null) {
            return;
        }

        // The success result already set by getAttribute stays in place for an empty list.
        if (conns.length == 0) {
            println("There is no active SCE Connection");
            return;
        }

        println (
            StringUtils.rightPad ("IP", PRETTY_PRINT_IP_COL_SIZE) +
            FIELD_DELIMITER +
            StringUtils.rightPad ("Rate", PRETTY_PRINT_RATE_COL_SIZE) +
            FIELD_DELIMITER +
            StringUtils.rightPad ("Peak", PRETTY_PRINT_PEAK_COL_SIZE)
            );

        // Padding the empty string with dashes yields an underline of 16, 10 and 10 dashes under
        // the headers.
        println (
            StringUtils.rightPad (EMPTY, PRETTY_PRINT_IP_COL_SIZE, UNDERLINE_CHAR) +
            FIELD_DELIMITER +
            StringUtils.rightPad (EMPTY, PRETTY_PRINT_RATE_COL_SIZE, UNDERLINE_CHAR) +
            FIELD_DELIMITER +
            StringUtils.rightPad (EMPTY, PRETTY_PRINT_PEAK_COL_SIZE, UNDERLINE_CHAR)
        );

        for (int i=0; i<conns.length; i++) {
            ConnectionInfo conn = conns[i];
            // A value longer than its column is printed whole, which shifts the rest of that row
            // to the right.
            println (
                StringUtils.rightPad (String.valueOf(conn.getIpAddress()), PRETTY_PRINT_IP_COL_SIZE) +
                FIELD_DELIMITER +
                StringUtils.rightPad (String.valueOf(conn.getRdrRate()), PRETTY_PRINT_RATE_COL_SIZE) +
                FIELD_DELIMITER + 
                StringUtils.rightPad (String.valueOf(conn.getPeakRate()), PRETTY_PRINT_PEAK_COL_SIZE)
            );
        }
        // Ends the table with a blank line.
        print (LINE_SEPARATOR);
    }

    private void dropSCEconn (SessionObject argSession, InetAddress sceIP, boolean argVerbose) {
    	// The address is sent in its textual form with a String signature; invoke records the
    	// outcome, so this method returns nothing.
    	String sceAddress = sceIP.getHostAddress();
    	invoke(argSession, "dropSEConnection",new Object[]{sceAddress}, new String[]{String.class.getName()});		
    }
	
    /**
     * Reads an attribute of the RDR server MBean and returns null on any Throwable after setting
     * 3001; listSCEconns relies on that null to stop without printing.
     */
    private Object getAttribute (SessionObject so, String attrName) { 

        Object result = null;
        try {
			ObjectName objname = new ObjectName (rdrServerName);

            result = so.getAttribute(objname, attrName);
            setResult (3000);

        } catch (Throwable t) {
            setResult (3001,  msgFormat.get ("p3rpc.failToGetAttEx", 
                            new String[] { attrName, Exceptions.getWrappedThrowable (t).getMessage () }));
        }

        return result;
   }

    /**
     * Overload for operations that take no arguments.
     */
    Object invoke (SessionObject so, String opname) {
        return invoke (so, opname, new Object [] {}, new String [] {});
    }

    /**
     * Runs an operation on the RDR server MBean; any Throwable, including a malformed
     * rdrServerName, is logged and turned into 3001 with null returned.
     */
    Object invoke(SessionObject so, String opname, Object[] args, String[] sig)  {
        Object result = null;
        try {
            ObjectName objname = new ObjectName (rdrServerName);

            result = so.invoke(objname, opname, args, sig);
            setResult(3000);

		} catch (Throwable t) {
			logcat.error (t, t);
			setResult (3001, msgFormat.get ("p3rpc.failedOpEx",  new String[] { opname, Exceptions.getWrappedThrowable (t).getMessage () }));
        }
        return result;
    }

	@Override
	public String toString () {
	 	return super.toString ();
	}
	
    // ***************************************
    //
    // Utility polymorphic methods 
    //
    // ****************************************

   static final String toString (Object result) {
		// An array gives one element per line, each ending in the platform separator; any other
		// object uses its own toString.
		if (result instanceof Object[]) {
			Object[] arr = (Object[]) result;
			StringBuffer output = new StringBuffer ();
			for (int i=0; i<arr.length; i++) { 
				output.append (arr[i].toString () + LINE_SEPARATOR);
			}
			return output.toString ();
		}

		return result.toString ();
	}
   
   /**
    * ObjectName text of the MBean used by every getAttribute and invoke call; it is parsed again
    * on each call.
    */
   String rdrServerName = "CM:name=RDRServer";
	
    private static final String LINE_SEPARATOR = System.getProperty ("line.separator");
}
