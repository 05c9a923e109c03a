package com.cisco.scmscm.mng.clu.cmdl.sceconf;

import com.pcube.management.clu.args.ConnectionArgParser;
import com.pcube.management.clu.args.FixedValuesOption;
import com.pcube.management.clu.args.IpAndPortOption;
import com.pcube.management.clu.operation.Operation;

import jargs.gnu.CmdLineParser;

import org.apache.log4j.Logger;

//********************************************************************************
/**
 * ArgParser for SCEconfOperation command line utility.
 */
//********************************************************************************
public class SCEconfParser extends ConnectionArgParser {

    @Override
    public String toString() {
        return super.toString();
    }

    //------------------
    /** Logger for this class */
    //------------------
	private static Logger logcat = Logger.getLogger(SCEconfParser.class);
	
    public static final String OPTION_OPER_LIST = "list";
    public static final String OPTION_OPER_DROP = "drop";
    /** The "--op" option value */
	public static final FixedValuesOption OPTION_OPER = new FixedValuesOption("op", new String[] { OPTION_OPER_DROP, OPTION_OPER_LIST});
    
	/** The "--ip" option */
    public static final IpAndPortOption OPTION_IP = new IpAndPortOption("ip");
	
    //-------------------- 
    /** 
     * Creates a new SCEconfParser instance.
     */ 
    public SCEconfParser() {
        super();
        addOption(OPTION_OPER);
        addOption(OPTION_IP);
        mutualExclusiveOptionGroup(new CmdLineParser.Option[] {OPTION_HELP, OPTION_OPER});
    }
    
    
    //-------------------------------------------------------------------------------------
    /**
     * Returns the operation object for the parsed command line arguments. This
     * is the only way to determine what command line options were specified
     * and will correspond to the correct SCEconf operation. Lack of parsing 
     * anything beforehand, or parsing errors will result in a null SCEconfOperation,
     * so remember to check for null (though parseErrors() should always be checked
     * first).
     */
    public Operation getOperation() {
        Operation op = super.getOperation();
        if (op != null) {
            return op;
        }
        // Check for all options
        Object option;
        if ((option = getOptionValue(OPTION_OPER)) != null) {
            return new SCEconfOperation(SCEconfOperation.OPERATION_OPER, this);
        }
        logcat.error("getOperation - unknown operation");
        return null;
    }//getOperation
    
}//class
