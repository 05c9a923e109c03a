package com.cisco.scmscm.mng.clu.cmdl.rdrrate;

import com.pcube.management.clu.operation.Operation;
import com.pcube.management.clu.operation.OperationExceptionHandler;
import com.pcube.management.common.Exceptions;
import com.pcube.management.framework.client.SessionObject;

import jargs.gnu.CmdLineParser;

import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class RDRrateOperation extends Operation {

	/**
	 * Returns a string representation of the object.
	 * 
	 * @return a string representation of the object.
	 */
	public String toString() {
		return super.toString();
	}

	private static Logger logcat = Logger.getLogger(RDRrateOperation.class);

	/**
	 * define the names of each of the different operations that this utility
	 * command can perform
	 */
	public static final int OPERATION_HELP = 1;
	/**
	 * run handles only OPERATION_OPER, which is the type the parser always creates.
	 */
	public static final int OPERATION_OPER = 2;
	
	/**
	 * the operation type, according to the list of operations defined for this
	 * command, that this instance shall perform.
	 */
	private int myOperationType = -1;

	/**
	 * the reference to the parser that was used for this command, and contains
	 * after parsing the command line and creating this operation object.
	 */
	private RDRrateParser parser = null;

	/**
	 * Constructs an instance of <code>RDRrateOperation</code> of the specified
	 * operation type and defaults for all other attributes.
	 * 
	 * @param argOperationType
	 *            the operation type.
	 * @param argParser
	 *            the parser
	 */
	public RDRrateOperation(int argOperationType, RDRrateParser argParser) {
		this(argOperationType, argParser, new OperationExceptionHandler());
	}

	/**
	 * Constructs an instance of <code>RDRrateOperation</code> of the specified
	 * operation type and exception handler and defaults for all other
	 * attributes.
	 * 
	 * @param argOperationType
	 *            the operation type.
	 * @param argParser
	 *            the parser
	 * @param argExceptionHandler
	 *            the exception handler.
	 */
	public RDRrateOperation(int argOperationType, RDRrateParser argParser,
			OperationExceptionHandler argExceptionHandler) {
		super(argExceptionHandler);

		myOperationType = argOperationType;
		parser = argParser;
	}

	/**
	 * This constructor leaves myOperationType at -1, so run matches no case and prints nothing.
	 */
	public RDRrateOperation(RDRrateParser parser) {
		super();
		
		this.parser = parser;
	}

	/**
	 * Runs the operation on the environment represented by the specified
	 * <code>SessionObject</code> instance.
	 * 
	 * @param argSession
	 *            the session object
	 * 
	 * @throws CmdLineParser.IllegalOptionValueException
	 * 
	 * @see jargs.gnu.CmdLineParser
	 */
	public void run(SessionObject argSession)
	throws CmdLineParser.IllegalOptionValueException
	{
		parser.getVerbose();
		
		Float rdrRate = null;
		
		switch(myOperationType)
		{
			case OPERATION_OPER:
			{
				/*
				 * Dispatched the operation according to the value
				 * of the option: source.
				 */
				String oper = (String)parser.getOptionValue(RDRrateParser.OPTION_OPER);
				// A missing source option defaults to the categorizer. compareTo equal to 0 means
				// an exact, case-sensitive match.
				if (oper == null || oper.compareTo(RDRrateParser.OPTION_CATEGORIZER)
					           == 0)
				{
				    rdrRate = getRdrRate(argSession,RDRrateParser.OPTION_CATEGORIZER);
				    
				}
				else if (oper.compareTo(RDRrateParser.OPTION_RDRSERVER) ==
					                                                    0)
				{
					
				    rdrRate = getRdrRate(argSession,RDRrateParser.OPTION_RDRSERVER);
				}
				else
				{
					// Any other value is raised to the caller as an illegal option value.
					throw new CmdLineParser.IllegalOptionValueException(
							RDRrateParser.OPTION_OPER, oper);
				}
				
				break;
			}
		}
		// A null rate means the read failed and the result already holds the failure, so nothing
		// is printed.
		if (rdrRate != null)
			println(rdrRate.toString());
	}

	/**
	 * Reads the current RDR rate from the categorizer or the RDR server MBean.
	 */
	Float getRdrRate(SessionObject session, String source)
	{
		ObjectName objName = null;
		Float result = null;
		String attrName= null;
		
		try {
			// Any other source string returns null without setting a result. run passes only the
			// two constants.
			if (source.equals(RDRrateParser.OPTION_CATEGORIZER))
			{
				objName = new ObjectName(categorizerName);
				attrName = "currentRDRRate";
				// getAttribute reports its own failures and returns null. A reply that is not a
				// Float throws ClassCastException, which is caught below and reported under the
				// attribute name.
				result = (Float)getAttribute(session, attrName, objName);
			}
			else if (source.equals(RDRrateParser.OPTION_RDRSERVER))
			{
				objName = new ObjectName(rdrServerName);
				attrName = "totalRDRRate";
				result = (Float)getAttribute(session, attrName, objName);
			}
		} catch (Throwable t) {
			setResult(3001, msgFormat.get(
					"p3rpc.failToGetAttEx", new String[] {attrName,
							                 Exceptions.getWrappedThrowable(t).getMessage()}));
		}
		
		return result;
	}
	
	/**
	 * Utility method to get and set the result. Gets the
	 * value of an attribute of the given MBean.
	 *
	 * @param      so         the session.
	 * @param      attrName   the attribute name.
	 * @param      objName    the <code>ObjectName</code>.
	 *
	 * @return     the result.
	 */
	private Object getAttribute(SessionObject so, String attrName,
	                            ObjectName objName)
	{
		// On success the result is 3000. On failure it is 3001 with the attribute name and the
		// wrapped message, and null is returned.
		Object result = null;

		try
		{
			result = so.getAttribute(objName, attrName);
			setResult(3000);
        } 
		catch (Throwable t)
		{
			setResult(3001, msgFormat.get(
					"p3rpc.failToGetAttEx", new String[] {attrName,
							                 Exceptions.getWrappedThrowable(t).getMessage()}));
        }

		return result;
	}
	
	/**
	 * Both invoke forms always target the categorizer MBean, whatever operation is named.
	 */
	Object invoke(SessionObject so, String opname)
	{
		return invoke(so, opname, new Object [] {}, new String [] {});
	}
	
	Object invoke(SessionObject so, String opname, Object [] args, String [] sig)
	{
		Object result = null;
		
		try {
			ObjectName objname = new ObjectName(categorizerName);
			result = so.invoke(objname, opname, args, sig);
			setResult(3000);
		} catch (Throwable t) {
			logcat.error(t, t);
			setResult(3001, msgFormat.get(
					"p3rpc.failedOpEx", new String[] {opname,
							                 Exceptions.getWrappedThrowable(t).getMessage()}));
		}

		return result;
	}

	/**
	 * Arrays print one element per line, each followed by the line separator, including the last.
	 * A null result or a null element throws NullPointerException.
	 */
	static final String toString(Object result) {
		if (result instanceof Object[]) {
			Object[] arr = (Object[]) result;
			StringBuffer output = new StringBuffer();
			for (int i = 0; i < arr.length; i++)
				output.append(arr[i].toString() + LINE_SEPARATOR);
			return output.toString();
		}
		return result.toString();
	}

	/**
	 * ObjectName strings in domain:key=value form. A malformed value throws when parsed, and that
	 * error is caught by the callers above.
	 */
	String categorizerName = "CM:name=Categorizer";
	String rdrServerName = "CM:name=RDRServer";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
