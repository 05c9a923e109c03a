package com.cisco.scmscm.mng.clu.cmdl.p3stats;

import com.pcube.management.clu.args.ConnectionArgParser;
import com.pcube.management.clu.operation.Operation;

import jargs.gnu.CmdLineParser;

import org.apache.log4j.Logger;

/**
 * <p>Parser of command line arguments</p>
 *
 * @see        jargs.gnu.CmdLineParser
 */
public class P3statsParser extends ConnectionArgParser
{
	private static Logger logcat =
		Logger.getLogger(P3statsParser.class);
	/**
	 * define the names of all the options that this command shall accept.
	 */
	/**
	 * Options used to show or reset the statistics counters
	 */
	public static final CmdLineParser.Option OPTION_SHOW_STATS = 
		new CmdLineParser.Option.BooleanOption("show-stats");
	public static final CmdLineParser.Option OPTION_SHOW_STATS_VARS = 
		new CmdLineParser.Option.BooleanOption("show-all-stats-vars");
	public static final CmdLineParser.Option OPTION_RESET_STATS = 
		new CmdLineParser.Option.BooleanOption("reset-stats");
	
	/**
	 * Options used to show  the specific counters
	 */
	public static final CmdLineParser.Option OPTION_STATS_PREFIX = 
		new CmdLineParser.Option.StringOption("prefix");
	public static final CmdLineParser.Option OPTION_STATS_SUFFIX = 
		new CmdLineParser.Option.StringOption("suffix");

	/**
	 * Returns a string representation of the object.
	 *
	 * @return a string representation of the object.
	 */
	public String toString()
	{
		return super.toString();
	}

	/**
	 * Constructs an instance of <code>P3statsParser</code> 
	 * with parser defaults.
	 *
	 * @see        jargs.gnu.CmdLineParser
	 */
	public P3statsParser()
	{
		super();
		
		addOption(OPTION_SHOW_STATS);
		addOption(OPTION_RESET_STATS);
		addOption(OPTION_SHOW_STATS_VARS);
		
        // These three pairwise groups make the three mode options mutually exclusive. Prefix and
        // suffix are left outside them.
        mutualExclusiveOptionGroup(OPTION_SHOW_STATS, OPTION_RESET_STATS);
        mutualExclusiveOptionGroup(OPTION_SHOW_STATS_VARS, OPTION_RESET_STATS);
        mutualExclusiveOptionGroup(OPTION_SHOW_STATS_VARS, OPTION_SHOW_STATS);
		
		// Prefix and suffix are read only by the show-all-stats-vars operation. With the other
		// modes they are accepted but have no effect.
		addOption(OPTION_STATS_PREFIX);
		addOption(OPTION_STATS_SUFFIX);
	}

	/**
	 * Gets the operation that will be run based on the input
	 * parameters on the command line.
	 *
	 * @return     the operation.
	 */
	public Operation getOperation()
	{
		// Any operation chosen by the connection parser takes priority over the stats modes.
		Operation op = super.getOperation();
		if (op != null)
			return op;
		
		// Checks run reset, then show, then show-vars. The exclusivity groups ensure at most one
		// of them is set.
		Boolean reset_stats = (Boolean)getOptionValue(OPTION_RESET_STATS);
		if (reset_stats != null && reset_stats.booleanValue())
			return new P3statsOperation(P3statsOperation.OPERATION_RESET_STATS, this);
		
		Boolean show_stats = (Boolean)getOptionValue(OPTION_SHOW_STATS);
		if (show_stats != null && show_stats.booleanValue())
			return new P3statsOperation(P3statsOperation.OPERATION_SHOW_STATS, this);
		
		show_stats = (Boolean)getOptionValue(OPTION_SHOW_STATS_VARS);
		if (show_stats != null && show_stats.booleanValue())
			return new P3statsOperation(P3statsOperation.OPERATION_SHOW_STATS_VARS, this);
		
		// When no mode option is given, null is returned after logging.
		logcat.error("getOperation - unknown operation");
		return null;
	}
}
