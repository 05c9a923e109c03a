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

import org.apache.log4j.Logger;

/**
 * <p>Class <code>P3statsOperation</code> has the main functionality
 * of the <code>P3stats</code> command line.<br>
 * It defines all the different operations that the stat utility 
 * command allows, according to the parser class(et its options), and
 * implements each of these operations.</p>
 */
public class P3statsOperation extends Operation
{
	private static Logger logcat =
		Logger.getLogger(P3statsOperation.class);
	/**
	 * define the names of each of the different operations that
	 * this utility command can perform
	 */
	public static final int OPERATION_SHOW_STATS        = 1;
	public static final int OPERATION_SHOW_STATS_VARS   = 2;
	public static final int OPERATION_RESET_STATS       = 3;
	
	/**
	 * the operation type, according to the list of operations defined
	 * for this command, that this instance shall perform.
	 */
	private int myOperationType = -1;
	
	/**
	 * the reference to the parser that was used for this command, and contains
	 * after parsing the command line and creating this operation object.
	 */
	private P3statsParser parser = null;
	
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
	 * Constructs an instance of <code>P3statsOperation</code> of the
	 * specified operation type and defaults for all other attributes.
	 *
	 * @param      argOperationType   the operation type.
	 * @param      argParser       the parser
	 */
	public P3statsOperation(int argOperationType, P3statsParser argParser)
	{
		this(argOperationType, argParser, new OperationExceptionHandler());
	}

	/**
	 * Constructs an instance of <code>P3statsOperation</code> of the
	 * specified operation type and exception handler and defaults for
	 * all other attributes.
	 *
	 * @param      argOperationType      the operation type.
	 * @param      argParser          the parser
	 * @param      argExceptionHandler   the exception handler.
	 */
	public P3statsOperation(int argOperationType,
			P3statsParser argParser,
			OperationExceptionHandler argExceptionHandler)
	{
		super(argExceptionHandler);

		myOperationType = argOperationType;
		parser = argParser;
	}

	/**
	 * Runs the operation on the environment represented by the specified
	 * <code>SessionObject</code> instance.
	 *
	 * @param      argSession   the session object
	 *
	 * @throws     CmdLineParser.IllegalOptionValueException 
	 * 
	 * @see        jargs.gnu.CmdLineParser
	 */
	public void run(SessionObject argSession)
	throws CmdLineParser.IllegalOptionValueException
	{
		boolean verbose = parser.getVerbose();
		String suffix = null;
		String prefix = null;
		
		// A type that matches no case does nothing here: nothing is printed and no result is set.
		switch(myOperationType)
		{
			case OPERATION_SHOW_STATS:
			{
		        Arguments counters = null;
			    Arguments rates = null;
			    Arguments globalPeakRates = null;
			    Arguments[] countersDump = null;
			    
			    HashMap tagsTableNamesMap = null;
			    // Only counters whose names begin with this prefix are requested. The rest of each
			    // name is the tag looked up in the tags-to-table mapping, so
			    // "CM:Categorizer_RDRs_per_X" gives the tag "X".
			    String INSERT_RATE_PATTERN = "CM:Categorizer_RDRs_per_";
			    
				try
				{
					tagsTableNamesMap = JDBCAdapter.getTagsTablesMapping();
					
					// The reply is read as parallel Arguments keyed by the same counter names:
					// index 0 holds counts, 1 holds rates and 2 holds peak rates.
					countersDump = (Arguments[])
							argSession.invoke(
									MBeanNames.STATISTICS, 
									"getCounters", 
									new Object[] {INSERT_RATE_PATTERN}, 
									new String[] { "java.lang.String" });
			        }
				catch (Exception e)
				{
					// countersDump stays null after a failure here, so the case is left at once
					// to keep the detailed message.
					logcat.error(e, e);
					
					setResult(
							3001, 
							msgFormat.get(
									"general.failToGetEx", 
									new String[]
									   {
									   "the statistics counters", 
									   Exceptions.getRoot(e).getMessage()
									   } 
							   )
					);
					break;
				}

			    // Fewer than three entries leaves no rate or peak data to read, so this is
			    // reported as a failure and nothing is printed.
			    if (countersDump == null || countersDump.length < 3)
			    {
				    setResult(
						    3001, 
						    msgFormat.get(
								    "general.failToGet",
								    new String[] {"the statistics counters"}));
				    break;
			    }
			    
			    if (verbose)
			        println("done");
			    
	            counters = countersDump[0];
	            rates = countersDump[1];
	            globalPeakRates = countersDump[2];
	            
	            String[] counterNames = counters.getArgumentNames();
	            
	            String counterName = null;
	            String tag = null;
	            String tableName = null;
	            
	            for (int i=0; i<counterNames.length; i++)
				{
			        StringBuffer stringBuf = new StringBuffer();
			        
			        counterName = counterNames[i];        
                    // Assumes every returned name starts with the pattern. A shorter name would
                    // make substring throw.
                    tag = 
                        counterName.substring(
                                INSERT_RATE_PATTERN.length());

                    if (tag != null)
                    {
                        tableName = (String)tagsTableNamesMap.get(tag);
                        
                        // Counters whose tag has no mapped table name are skipped without output.
                        if (tableName != null )
                        {
                            stringBuf.append(tableName);
                            stringBuf.append(" { rate=");
                            // Rates and peaks are cast to Double and truncated toward zero, so
                            // 12.9 prints as 12.
                            stringBuf.append(
                                    (((Double)rates.get(
                                            counterNames[i])).intValue()));
                            stringBuf.append(", peak=");
                            stringBuf.append(
                                    (((Double)globalPeakRates.get(
                                            counterNames[i])).intValue()));
                            stringBuf.append(" }");
                            
                            println(stringBuf.toString());                            
                        }
                    }
				}
				            
                // Success is reported even when no counter matched a table and nothing was
                // printed.
                setResult(3000);
				break;
			}
			
			case OPERATION_SHOW_STATS_VARS:
			{
				// When both suffix and prefix are given, the suffix wins and the prefix is
				// ignored.
				if ((suffix = (String)parser.getOptionValue(P3statsParser.OPTION_STATS_SUFFIX))!= null)
				{
					// show variables for specific the info for the specific given suffix
					showStatsVars(argSession, suffix, false, verbose);
					break;
				}
				else
				{
					// With neither option given, the prefix is null and is passed to getCounters
					// as is.
					prefix = (String)parser.getOptionValue(P3statsParser.OPTION_STATS_PREFIX);
					// show all variables for specific the info for the specific given prefix
					showStatsVars(argSession, prefix, true, verbose);
					break;
				}
			}
			
			case OPERATION_RESET_STATS:
			{
				resetStatistics(argSession, parser.getVerbose());
					
				break;
			}
		}
	}
	
	/**
	 * <p>This method call's the <code>resetAllCounters()</code>
	 * operation of the statistics MBean, in order to reset the statistics counters.</p>
	 *  
	 * @param argSession 
	 * @param argVerbose
	 * @return <code>true</code> if the opperation succeed, <code>false</code> otherwise.
	 */
	private boolean resetStatistics(SessionObject argSession, boolean argVerbose)
	{
		if (argVerbose)
			printInNewLine("resetting the statistics counters ... ");
		
		try
		{
			// resetAllCounters takes no arguments, so both the argument and signature arrays are
			// empty.
			argSession.invoke(MBeanNames.STATISTICS, "resetAllCounters", new Object[0], new String[0]);
        }
		catch (Exception e)
		{
			logcat.error(e, e);
			
			setResult(
					3001, 
					msgFormat.get(
							"p3stats.failToResetStats",
							new String[] {Exceptions.getRoot(e).getMessage()}
					)
			);
			
			return false;
		}
		
		setResult(3000);
		
		return true;
	}
	
    /**
     * <p>This method call's the statistics MBean's <code>getCounters()</code> or 
     * <code>getCountersBySuffix()</code> operation, in order to get the statistics
     * counters info, and prints the counters sorted.
     *  
     * @param argSession
     * @param counterName
     * @param searchPreffix
     * @param argVerbose
     * @return <code>true</code> if the opperation succeed, <code>false</code> otherwise.
     */
	private boolean showStatsVars(SessionObject argSession, String counterName, boolean searchPreffix, boolean argVerbose)
	{
		if (argVerbose)
		{
			printInNewLine("getting the statistics info ... ");
		}
		
		Arguments[] countersDump;
		Arguments counters;
		Arguments rates;
		Arguments globalPeakRates;
		
		try
		{
			// true selects prefix matching through getCounters; false selects suffix matching
			// through getCountersBySuffix.
			if (searchPreffix)
			{
				countersDump = (Arguments[])argSession.invoke(MBeanNames.STATISTICS,
						"getCounters", new Object[] {counterName},
						new String[] { "java.lang.String" });
			}
			else
			{
				countersDump = (Arguments[])argSession.invoke(MBeanNames.STATISTICS,
						"getCountersBySuffix", new Object[] {counterName},
						new String[] { "java.lang.String" });
			}
        }
		catch (Exception e)
		{
			logcat.error(e, e);
			
			setResult(3001, msgFormat.get("general.failToGetEx",
					new String[] {"the statistics counters",
					Exceptions.getRoot(e).getMessage()
			}));
			return false;
		}

	    if (countersDump == null || countersDump.length < 3)
	    {
		    setResult(
				    3001, 
				    msgFormat.get(
						    "general.failToGet",
						    new String[] {"the statistics counters"}));
		    return false;
	    }
	    
	    if (argVerbose)
	        println("done");
	    
        counters = countersDump[0];
        rates = countersDump[1];
        globalPeakRates = countersDump[2];
        
        String[] counterNames = counters.getArgumentNames();
        // One line per counter is built first so the whole set can be sorted before printing. Each
        // line starts with the counter name, so the output follows name order.
        String[] countersStrings = new String [counterNames.length];
        
        for (int i=0; i<counterNames.length; i++)
		{
	        StringBuffer stringBuf = new StringBuffer();
	        
	        stringBuf.append(counterNames[i]);
	        stringBuf.append(" = { count=");
	        // Unlike show-stats, values are appended as returned, with no truncation.
	        stringBuf.append(counters.get(counterNames[i]));
	        stringBuf.append(", rate=");
	        stringBuf.append(rates.get(counterNames[i]));
	        stringBuf.append(", peak=");
	        stringBuf.append(globalPeakRates.get(counterNames[i]));
	        stringBuf.append(" }");
	        
	        countersStrings[i] = stringBuf.toString();
		}
		
		// now sort and print out the strings
		Arrays.sort(countersStrings);
		
		for (int i=0; i<countersStrings.length; i++)
		{
		    println(countersStrings[i]);
		}
		
		setResult(3000);
		return true;
	}

	/**
	 * Provides support file creation progress, as reported by the agent.
	 */
	public static class SupportFileProgressIndicator implements ProgressIndicator
	{
		SessionObject mySession = null;
		boolean myVerbose = false;
		
		/**
		 * Constructor. Constructs a progress indicator.
		 *
		 * @param      argSession  the session.
		 * @param      argVerbose  whether to print progress messages.
		 */
		public SupportFileProgressIndicator(SessionObject argSession, boolean argVerbose)
		{
			mySession = argSession;
			myVerbose = argVerbose;
		}

		/**
		 * Gets the current progress by polling the agent.
		 *
		 * @return     the progress of the current progress, or 0 on failure.
		 */
		public double getProgress()
		{
			if (myVerbose)
				printInNewLine("polling the agent on support file progress ... ");

			try
			{
				// A null reply fails at doubleValue and is caught below, so it also yields 0.0.
				Double progress = (Double)mySession.invoke(MBeanNames.AGENT_DELEGATE, 
						"getBuildInformationFileProgress",
						null, null);

				if (myVerbose)
					println("done");

				return progress.doubleValue();
	        }
			catch (Exception e)
			{
				// Errors are printed only in verbose mode. Otherwise a failure looks the same as
				// zero progress.
				if (myVerbose)
				{
					println("ERROR - operation getBuildInformationFileProgress failed");
					println(Exceptions.getRoot(e).getMessage());
					e.printStackTrace();
				}
				
				return 0.0;
			}
		}
	}

    /**
     * Arrays print one element per line, each followed by the platform line separator, including
     * the last. A null result or a null element throws NullPointerException.
     */
    static final String toString(Object result)
	{
		if (result instanceof Object[])
		{
			Object[] arr = (Object[]) result;
			StringBuffer output = new StringBuffer();
			for (int i = 0; i < arr.length; i++)
				output.append(arr[i].toString() + LINE_SEPARATOR);
			return output.toString();
		}
		return result.toString();
	}
    
    private static final String LINE_SEPARATOR = System.getProperty("line.separator"); // $NON-NLS-1$
}
