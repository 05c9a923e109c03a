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

/**
 * Operation for the SCE connection utility.
 * <ul>
 * <li>oper=list - lists the SCE connections with their RDR rates.
 * <li>oper=drop - drops the connection of the given SCE.
 * </ul>
 */
public class SCEconfOperation extends Operation {
	
	/**
	 * Returns the name of the object along with any state related information.
	 * 
	 */
	@Override
	public String toString()
	{
		return super.toString();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// STATIC-TYPE MEMBERS ////////////////////////////////////////////////////
	private static Logger logcat = Logger.getLogger(SCEconfOperation.class);
	
	/**
	 * Operation type constant for help.
	 */
	public static final int OPERATION_HELP	= 1;
	
	 /**
	   * Operation type constant for generic operation.
	   */
	public static final int OPERATION_OPER = 2;
		
	
	///////////////////////////////////////////////////////////////////////////
	// MEMBERS ////////////////////////////////////////////////////////////////
	/**
	 * Stores the operation type, which should be one of the
	 * <code>OPERATION_*</code> constants.
	 */
	 private int myOperationType = -1;
	
	 /**
	   * Stores the parser for cmd line arguments, for use when the operation
	   * is actually run.
	   */
	 private SCEconfParser parser = null;

	///////////////////////////////////////////////////////////////////////////
	// INSTANCE MEMBERS ///////////////////////////////////////////////////////
	/**
	 * Constructor.
	 *
	 * <p>No exceptions.
	 *
	 * @param argOperationType The operation type, must be one of
	 *        <code>OPERATION_*</code> constants.
	 * @param argParser The parser to parse cmd line arguments.
	 */
	 public SCEconfOperation(int argOperationType, SCEconfParser argParser) {
		 this(argOperationType, argParser, new OperationExceptionHandler());
	 }

	
	/**
	 * Constructor.
	 *
	 * <p>No exceptions.
	 *
	 * @param argOperationType The operation type, must be one of
	 *        <code>OPERATION_*</code> constants.
	 * @param argParser The parser to parse cmd line arguments.
	 * @param argExceptionHandler The exception handler to use.
	 */
	 public SCEconfOperation(int argOperationType, SCEconfParser argParser, 	OperationExceptionHandler argExceptionHandler) {
		 super(argExceptionHandler);
		 myOperationType = argOperationType;
		 parser = argParser;
	 }


	/**
	 * Performs the operation utilizing the passed in session object and
	 * the parsed cmd line arguments.
	 *
	 * @param argSession The session object.
	 * 
	 * @throws CmdLineParser.IllegalOptionValueException 
	 */
	public void run(SessionObject argSession)	throws CmdLineParser.IllegalOptionValueException
		{
		boolean verbose = parser.getVerbose();
		
		// Only OPERATION_OPER does anything here. OPERATION_HELP and any other type return without
		// output.
		switch (this.myOperationType)
		{
			case OPERATION_OPER:
			{
				String oper = (String)parser.getOptionValue(SCEconfParser.OPTION_OPER);
				// The match is exact and case-sensitive. Any value other than "list" or "drop" is
				// rejected.
				if(oper.compareTo("list")==0)
					listSCEconns(argSession, verbose);
				else if(oper.compareTo("drop")==0)
				{
					// Drop needs exactly one address. A missing or multi-valued option is rejected
					// before the cast below.
					Object[]sceAddress = (Object[])parser.getOptionValue(SCEconfParser.OPTION_IP);
					if(sceAddress == null) 
						throw new CmdLineParser.IllegalOptionValueException(SCEconfParser.OPTION_IP, "null");
					else if(sceAddress.length != 1)
						throw new CmdLineParser.IllegalOptionValueException(SCEconfParser.OPTION_IP, sceAddress.toString());
					InetAddress sceIP = (InetAddress)sceAddress[0];
					logcat.debug("SCEconfOperation - SCE IP="+sceIP);
					dropSCEconn(argSession, sceIP, verbose);
				}
				else
					throw new CmdLineParser.IllegalOptionValueException(SCEconfParser.OPTION_OPER,oper);
				break;
			}
	   }
	}
		
	
	private void listSCEconns(SessionObject argSession, boolean argVerbose) 
	{
		// Null means the read failed, and result 3001 is already set. In that case not even the
		// header is printed.
		ConnectionInfo[]conns =(ConnectionInfo[])getAttribute(argSession, "connectionInfoArray");
		if(conns == null)
			return;
		println("IP\t\tRate\t\tPeak");
		println("------------\t-----------\t-----------");
		for(int i=0;i<conns.length;i++)
		{
			ConnectionInfo conn = conns[i];
			println(conn.getIpAddress()+"\t\t"+conn.getRdrRate()+"\t\t"+conn.getPeakRate());
		}
		print(LINE_SEPARATOR);
	}
	
	
	private void dropSCEconn(SessionObject argSession, InetAddress sceIP, boolean argVerbose)
	{
		String sceAddress = sceIP.getHostAddress();
		// The remote operation takes the address as text, so the signature names java.lang.String.
		invoke(argSession, "dropSEConnection", new Object[]{sceAddress}, new String[]{"java.lang.String"});
	}

	
	/**
	 * Sets result 3000 on success. On any Throwable it sets 3001 with a message and returns null,
	 * without logging.
	 */
	private Object getAttribute(SessionObject so,String attrName)
	{
		Object result = null;
		try{
			ObjectName objname = new ObjectName(rdrServerName);
			result = so.getAttribute(objname, attrName);
			setResult(3000);
		}catch(Throwable t){
			setResult(3001, msgFormat.get("p3rpc.failToGetAttEx", new String[]{attrName, Exceptions.getWrappedThrowable(t).getMessage()}));
		}
		return result;
	}
	
	Object invoke(SessionObject so,String opname){
		return invoke( so, opname, new Object[]{},new String[]{});
	}
	
	/**
	 * Same result codes as getAttribute, but failures are also logged. A null return can mean
	 * failure or a null result.
	 */
	Object invoke(SessionObject so,String opname, Object[] args, String[] sig){
		Object result = null;
		try{
			 ObjectName objname = new ObjectName(rdrServerName);
			 result = so.invoke(objname, opname, args, sig);
			 setResult(3000);
		}catch(Throwable t){
			logcat.error(t,t);
			setResult(3001, msgFormat.get("p3rpc.failedOpEx", new String[]{opname, Exceptions.getWrappedThrowable(t).getMessage()}));
		}
		return result;
	}
	
	 /**
	  * Arrays are printed one element per line, each followed by the platform line separator.
	  */
	 final static String toString(Object result){
		 if(result instanceof Object[]){
			 Object[] arr = (Object[])result;
			 StringBuffer output = new StringBuffer();
			 for(int i=0;i<arr.length;i++){
				 output.append(arr[i].toString() + LINE_SEPARATOR);
			 }
			 return output.toString();
		 }
		 return result.toString();
	 }

	/**
	 * Every call in this class targets this MBean. The ObjectName is rebuilt on each call.
	 */
	String rdrServerName = "CM:name=RDRServer";
	private static final String LINE_SEPARATOR
	= System.getProperty("line.separator");


}
