/*
 * Declares the adapter configuration options and turns a parsed command line into an
 * AdapterConfOperation. The options are an op value of list, start or stop, and an adapter name.
 * The operation reads those values back from this parser when it runs.
 */
package com.cisco.scmscm.mng.clu.cmdl.adapterconf;

import com.pcube.management.clu.args.ConnectionArgParser;
import com.pcube.management.clu.args.FixedValuesOption;
import com.pcube.management.clu.operation.Operation;

import jargs.gnu.CmdLineParser;

import org.apache.log4j.Logger;

public class AdapterConfParser 
	extends ConnectionArgParser
{

    @Override
	public String toString() {
		return super.toString();
	}

	private static Logger logcat = Logger.getLogger(AdapterConfParser.class);	
    public static final String OPTION_OPER_LIST = "list";
    public static final String OPTION_OPER_START = "start";
    public static final String OPTION_OPER_STOP = "stop";
    /**
     * FixedValuesOption is given the three accepted op words, and AdapterConfOperation compares
     * the value against these same constants to choose between listing and start or stop.
     */
    public static final FixedValuesOption OPTION_OPER = new FixedValuesOption("op", new String[] { OPTION_OPER_LIST ,
                                                                                                       OPTION_OPER_START ,
                                                                                                       OPTION_OPER_STOP });
    public static final CmdLineParser.Option.StringOption OPTION_ADAPTER = new CmdLineParser.Option.StringOption("adapter");      
    
    public AdapterConfParser() {
        addOption(OPTION_OPER);
        addOption(OPTION_ADAPTER);
        // help and op are grouped as mutually exclusive, while adapter is left unconstrained here;
        // AdapterConfOperation itself rejects start or stop when no adapter name is given.
        mutualExclusiveOptionGroup(new CmdLineParser.Option[] {
                OPTION_HELP, OPTION_OPER
        });                
    }   
   
    
   /*
	* (non-Javadoc) @see com.pcube.management.clu.args.ConnectionArgParser#getOperation()
	*/
   @Override
   public Operation getOperation() {
       Operation op = super.getOperation();
       if (op != null) {
           return op;
       }
      // Any op value yields the single OPERATION_OPER type, and the choice between list, start and
      // stop is made later in AdapterConfOperation.run.
      Object option = getOptionValue(OPTION_OPER);
       if (option != null) {
           return new AdapterConfOperation(AdapterConfOperation.OPERATION_OPER, this);
       }	   
       logcat.error("getOperation - unknown operation");
       return null;
   }

}
