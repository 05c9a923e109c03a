package com.cisco.scmscm.mng.clu.cmdl.rdrrate;

import com.pcube.management.clu.args.ConnectionArgParser;
import com.pcube.management.clu.args.FixedValuesOption;
import com.pcube.management.clu.operation.Operation;

import org.apache.log4j.Logger;

/**
 * <p>Parser of command line arguments</p>
 * 
 * @see       jargs.gnu.CmdLineParser
 */
public class RDRrateParser extends ConnectionArgParser
{
	private static Logger logcat =
		Logger.getLogger(RDRrateParser.class);
	
	/**
	 *  Constants that identify option names and various types
	 */
	public static final String OPTION_OPER_LIST = "list";
	public static final String OPTION_OPER_DROP = "drop";
	public static final String OPTION_OPER_SOURCE = "source";
	public static final String OPTION_CATEGORIZER = "categorizer";
	public static final String OPTION_RDRSERVER = "rdrserver";

	/**
	 * define the operations to be submitted.
	 */
	public static final FixedValuesOption OPTION_OPER1 = 
		new FixedValuesOption("op", new String[] {
	       	OPTION_OPER_DROP, OPTION_OPER_LIST
	});
	
	/**
	 * The values must equal the strings run compares against, exactly and case-sensitively, or run
	 * rejects them.
	 */
	public static final FixedValuesOption OPTION_OPER =
		new FixedValuesOption("source", new String[] {
			OPTION_CATEGORIZER, OPTION_RDRSERVER
	});
	
	/**
	 * Constructs an instance of <code>RDRrateParser</code> with parser defaults.
	 * 
	 * @see       jargs.gnu.CmdLineParser
	 */
	public RDRrateParser()
	{
		super();
		
		addOption(OPTION_OPER);
		// A run with no options is valid. getOperation still returns the OPER operation, and the
		// source then defaults to the categorizer.
		setNoArgsAllowed(true);
	}

	/**
	 * Gets the operation that will be run based on the input parameters on
	 * the command line.
	 * 
	 * @return     the operation.
	 */
	
	public Operation getOperation()
	{
		Operation op = super.getOperation();
		if (op != null)
			return op;
		
		// Whenever the connection parser chooses nothing, the result is always OPERATION_OPER.
		return new RDRrateOperation(RDRrateOperation.OPERATION_OPER, this);
	}
	
	/**
	 * Returns a string representation of the object.
	 * 
	 * @return    a string representation of the object.
	 */
	public String toString()
	{
		return super.toString();
	}
}
