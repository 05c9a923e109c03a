/*
 * Defines the adapter command-line options and picks the operation to run. --op accepts only list,
 * start or stop, and AdapterConfOperation also uses start and stop as MBean operation names;
 * --adapter names the target adapter.
 */
package com.cisco.scmscm.netflow.mng.clu.cmdl.adapterconf;

import com.pcube.management.clu.args.ConnectionArgParser;
import com.pcube.management.clu.args.FixedValuesOption;
import com.pcube.management.clu.operation.Operation;

import jargs.gnu.CmdLineParser;

import org.apache.log4j.Logger;

/**
** Handles the adapter configuration command line parsing 
*/
public class AdapterConfParser extends ConnectionArgParser {   
   
	public String toString() {
		return super.toString();
	}
	
   private static Logger logcat = Logger.getLogger(AdapterConfParser.class);

   public static final String OPTION_OPER_LIST= "list";
   public static final String OPTION_OPER_START= "start";
   public static final String OPTION_OPER_STOP= "stop";   
   
   
   public static final FixedValuesOption OPTION_OPER= new FixedValuesOption(
   	"op",
   	new String[] {
   		OPTION_OPER_LIST,
   		OPTION_OPER_START,
   		OPTION_OPER_STOP,   		
   	}
   	);
   
   public static final CmdLineParser.Option.StringOption OPTION_ADAPTER= new CmdLineParser.Option.StringOption(
   "adapter"
   );   

   public AdapterConfParser() {
      addOption(OPTION_OPER);
      addOption(OPTION_ADAPTER);

      // Help and --op cannot be given together; --adapter is not grouped, and only the start and
      // stop paths check for it.
      mutualExclusiveOptionGroup(
      new CmdLineParser.Option[] {
      OPTION_HELP,
      OPTION_OPER,
   }
   );
   }

   public Operation getOperation() {
      // Operations the superclass recognizes take priority; otherwise a present --op yields an
      // AdapterConfOperation, and if there is neither, an error is logged and null is returned.
      Operation op= super.getOperation();

      if(op != null)
         return(op);
         Object option= getOptionValue(OPTION_OPER);
         if(option != null) {
            return(new AdapterConfOperation(AdapterConfOperation.OPERATION_OPER, this));
         }
      
       else {
         logcat.error("getOperation - unknown operation");
         return(null);
      }
   }
}
