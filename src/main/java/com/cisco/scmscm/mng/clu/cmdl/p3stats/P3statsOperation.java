/*
 * Implements three statistics commands against the STATISTICS MBean: a per-table rate view of
 * categorizer counters, a sorted dump of counters chosen by name prefix or suffix, and a reset of
 * all counters. run dispatches on the operation code given at construction and reads verbosity and
 * options from the shared parser. Each path records 3000 on success, or 3001 with a formatted
 * message on failure, through setResult. Both fetch paths expect the MBean to return a dump of at
 * least three elements: counts, rates and peaks.
 */
package com.cisco.scmscm.mng.clu.cmdl.p3stats;

import com.cisco.scmscm.adapters.jdbc.JDBCAdapter;
import com.pcube.management.clu.cmdlineutils.ProgressIndicator;
import com.pcube.management.clu.operation.Operation;
import com.pcube.management.clu.operation.OperationExceptionHandler;
import com.pcube.management.common.Exceptions;
import com.pcube.management.common.MBeanNames;
import com.pcube.management.framework.client.SessionObject;
import com.pcube.management.framework.functionality.Arguments;

import jargs.gnu.CmdLineParser;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class P3statsOperation extends Operation {

	private static Logger logcat = Logger.getLogger (P3statsOperation.class);
	
	/**
	 * Operation codes matched in run; run has no default case, so any other value makes it do
	 * nothing and set no result.
	 */
	public static final int OPERATION_SHOW_STATS 		= 1; 
	public static final int OPERATION_SHOW_STATS_VARS	= 2;
	public static final int OPERATION_RESET_STATS		= 3;	

	
	private int myOperationType = -1;
	private P3statsParser parser  = null;

	public P3statsOperation (int argOperationType, P3statsParser argParser) { 
		this (argOperationType, argParser, new OperationExceptionHandler ());
	}

	public P3statsOperation (int argOperationType, P3statsParser argParser, OperationExceptionHandler argExceptionHandler) {
		super(argExceptionHandler);
		myOperationType = argOperationType;
		parser = argParser;
	}

	public void run (SessionObject argSession) throws CmdLineParser.IllegalOptionValueException {
		
		
			// The table name is left-padded to 15 characters, and rate and peak are right-padded
			// to 6; longer values are printed whole, not cut.
			int RDR_COL_SIZE  = 15;
			int RATE_COL_SIZE = 6;	
			boolean verbose = parser.getVerbose ();
			String suffix = null;
			String prefix = null;
			switch (myOperationType) {
		
			case OPERATION_SHOW_STATS: { 
				
				Arguments [] countersDump = null;
				HashMap tagsTableNamesMap = null;
				// Only counters whose names start with this prefix are requested; the remainder of
				// each counter name is the tag looked up in the table-name map.
				String INSERT_RATE_PATTERN = "CM:Categorizer_RDRs_per_";
				try {
					// The map comes from the database, and three fixed tags are then added or
					// overwritten, so their counters print even when the database has no entry for
					// them.
					tagsTableNamesMap = JDBCAdapter.getTagsTablesMapping();
					tagsTableNamesMap.put("4042323004","HTTP_TUR");
					tagsTableNamesMap.put("4042323003","HTTPS_TUR");               	
					tagsTableNamesMap.put("4042323072","VIDEO_TUR");
					countersDump = (Arguments[]) argSession.invoke (MBeanNames.STATISTICS, "getCounters", 
							new Object[] { INSERT_RATE_PATTERN }, 
							new String[]{ "java.lang.String" } );
				}catch (Exception e) {
					logcat.error (e, e);
					setResult (3001, msgFormat.get ("general.failToGetEx", new String[] {"the statistics counters",  Exceptions.getRoot (e).getMessage ()}));
					// break leaves the switch, so nothing is printed after a failed fetch.
					break;
				}

				// The dump must hold counts, rates and peaks at indices 0, 1 and 2. A shorter dump
				// is reported as failure.
				if (countersDump == null || countersDump.length < 3) {
					setResult (3001, msgFormat.get ("general.failToGet", new String[] { "the statistics counters" }));
					break;
				}

				if (verbose)
					println("done");

				Arguments counters    = countersDump[0];
				Arguments rates       = countersDump[1];
				Arguments globalPeakRates   = countersDump[2];
				String[] counterNames = counters.getArgumentNames ();
				String counterName	  = null;
				String tag			  = null;
				String tableName      = null;
				
				for (int i=0; i<counterNames.length; i++) {
	
					StringBuffer stringBuf = new StringBuffer ();  

					counterName = counterNames[i];
					// Stripping the prefix leaves the tag, e.g. CM:Categorizer_RDRs_per_4042323004
					// gives 4042323004, which maps to HTTP_TUR above.
					tag = counterName.substring(INSERT_RATE_PATTERN.length());
					if (tag != null) {
						tableName = (String) tagsTableNamesMap.get(tag);
						// Counters whose tag has no table name are skipped without any message.
						if (tableName != null){
							stringBuf.append (StringUtils.leftPad (tableName, RDR_COL_SIZE));
							stringBuf.append (" { rate = ");

							// The Double rate is cut to its integer part, so 12.7 prints as 12
							// followed by four spaces; the peak is treated the same way.
							String strRate = String.valueOf (((Double) rates.get(counterNames[i])).intValue ());
							stringBuf.append (StringUtils.rightPad (strRate, RATE_COL_SIZE));

							stringBuf.append (", peak = ");
							String strPeak = String.valueOf (((Double) globalPeakRates.get(counterNames[i])).intValue ());
							stringBuf.append (StringUtils.rightPad (strPeak, RATE_COL_SIZE));
		            
							stringBuf.append (" }");
							println (stringBuf.toString());
						}    
					}

				}// end-for . 
				// Success is set even when no counter matched a table and nothing was printed.
				setResult (3000);
			}  // end-case.
			break;

		case OPERATION_SHOW_STATS_VARS:
			// A suffix option takes precedence; only when it is absent is the prefix value used,
			// passed on as returned.
			suffix = (String) parser.getOptionValue(P3statsParser.OPTION_STATS_SUFFIX);
			if (suffix != null) {
				showStatsVars (argSession, suffix, false, verbose);
			} else {
				prefix = (String)parser.getOptionValue(P3statsParser.OPTION_STATS_PREFIX);
				showStatsVars (argSession, prefix, true, verbose);
			}
			break;

		case OPERATION_RESET_STATS:
			resetStatistics (argSession, parser.getVerbose());
			break;
		}
	}

	/**
	 * Resets every counter through a no-argument MBean call; returns false after setting 3001 with
	 * the root cause if the call throws.
	 */
	private boolean resetStatistics (SessionObject argSession, boolean argVerbose) {
		if (argVerbose)
			printInNewLine("resetting the statistics counters ... ");

		try {
			argSession.invoke (MBeanNames.STATISTICS, "resetAllCounters", new Object [] {}, new String[]{});
		} catch (Exception e) {
			logcat.error (e, e);
			setResult (3001, msgFormat.get ("p3stats.failToResetStats", new String [] { Exceptions.getRoot (e).getMessage ()}));
			return false;
		}

		setResult (3000);	
		return true;
	}

	/**
	 * Fetches counters whose names start with counterName, or end with it when searchPreffix is
	 * false, and prints one line per counter.
	 */
	private boolean showStatsVars (SessionObject argSession, String counterName, boolean searchPreffix, boolean argVerbose) {
		if (argVerbose)
			printInNewLine("getting the statistics info ... ");

		Arguments[] countersDump;

		try {

			if (searchPreffix)			
				countersDump = (Arguments[]) argSession.invoke (MBeanNames.STATISTICS, "getCounters", 
					new Object[] { counterName }, 
					new String[]{ "java.lang.String" } );
			else { 
				countersDump = (Arguments[]) argSession.invoke (MBeanNames.STATISTICS, "getCountersBySuffix", 
					new Object[] { counterName }, 
					new String[]{ "java.lang.String" } );
	    	
			}
		} catch (Exception e) {
			logcat.error (e, e);
			setResult (3001, msgFormat.get ("general.failToGetEx", new String[] { "the statistics counters", Exceptions.getRoot (e).getMessage ()}));
			return false;
		}

		if (countersDump == null || countersDump.length < 3) {
			setResult (3001, msgFormat.get ("general.failToGet", new String[] { "the statistics counters" }));
			return false;
		}

		if (argVerbose)
			println("done");

		Arguments counters    = countersDump[0];
		Arguments rates       = countersDump[1];
		Arguments globalPeakRates   = countersDump[2];
		String[] counterNames = counters.getArgumentNames ();
		// Lines are built first so they can be sorted; each starts with its counter name, so
		// sorting the whole lines orders them by name.
		String[] countersStrings = new String[counterNames.length];

		for (int i=0; i<counterNames.length; i++) {

			StringBuffer stringBuf = new StringBuffer ();  

			stringBuf.append (counterNames [i]);
			stringBuf.append (" = { count=");
			// Values are appended through their own string form, so unlike the per-table view,
			// rates and peaks keep their fractions here.
			stringBuf.append (counters.get (counterNames [i]));

			stringBuf.append (", rate=");
			stringBuf.append (rates.get (counterNames[i]));

			stringBuf.append (", peak=");
			stringBuf.append (globalPeakRates.get (counterNames[i]));
			
			stringBuf.append (" }");

			countersStrings[i] = stringBuf.toString();
		}// end-for . 

		Arrays.sort (countersStrings);
		for (int i=0; i<countersStrings.length; i++)
			println(countersStrings[i]);
	
		setResult (3000);
		return true;
	}

	/**
	 * Progress source that polls the AGENT_DELEGATE MBean for build-information file progress;
	 * verbose mode echoes each poll.
	 */
	public static class SupportFileProgressIndicator implements ProgressIndicator {

		SessionObject mySession = null;
 	    boolean myVerbose = false;

		public SupportFileProgressIndicator (SessionObject argSession, boolean argVerbose) {
			mySession = argSession;
			myVerbose = argVerbose;
		}

		/**
		 * Any failure returns 0.0, so a caller cannot tell a failed poll from no progress; verbose
		 * mode also prints the root message and stack trace.
		 */
		public double getProgress () {
			if (myVerbose)
		    	printInNewLine("polling the agent on support file progress ... ");

			try {
		    	Double progress = (Double) mySession.invoke (MBeanNames.AGENT_DELEGATE, "getBuildInformationFileProgress", null, null);
		    	if (myVerbose)
					println ("done");
				return progress.doubleValue ();

			} catch (Exception e) {
				if (myVerbose) {
					println ("ERROR - operation getBuildInformationFileProgress failed");
					println (Exceptions.getRoot (e).getMessage ());
					e.printStackTrace ();
				}
				return 0.0;
			}
		}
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
		// An array is rendered one element per line, each followed by the platform separator, so
		// {a, b} gives a, newline, b, newline; any other object uses its own toString.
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
     * Platform line separator, read once when the class is initialized.
     */
    private static final String LINE_SEPARATOR = System.getProperty ("line.separator");
}
