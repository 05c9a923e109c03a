/*
 * Declares the command-line options for reading, writing or invoking on an MBean and turns a
 * parsed command line into an MBeanOperation. The constructor registers the options, their
 * pairwise exclusions and their dependencies with the base parser. getOperation first returns any
 * operation the base parser yields, then checks getattr, setattr and op in that order. The
 * matching MBeanOperation gets this parser and reads the option values back from it when it runs.
 */
package com.cisco.scmscm.netflow.mng.clu.cmdl.mbean;

import com.pcube.management.clu.args.ConnectionArgParser;
import com.pcube.management.clu.operation.Operation;

import jargs.gnu.CmdLineParser;

import org.apache.log4j.Logger;

/**
 * Option rules for the MBean tool: exactly one action among getattr, setattr and op, plus the
 * options that action needs.
 */
public class MBeanParser extends ConnectionArgParser {

    private static Logger logcat_ = Logger.getLogger(MBeanParser.class);

    /**
     * MBeanOperation reads each value through these shared constants, so the two classes must use
     * the same option objects.
     */
    public static final CmdLineParser.Option OPTION_GETATTR =
		new CmdLineParser.Option.StringOption("getattr");

    public static final CmdLineParser.Option OPTION_SETATTR =
		new CmdLineParser.Option.StringOption("setattr");

    public static final CmdLineParser.Option OPTION_OP =
		new CmdLineParser.Option.StringOption("op");

    public static final CmdLineParser.Option OPTION_OP_ARGS =
		new CmdLineParser.Option.StringOption("args");

    public static final CmdLineParser.Option OPTION_SETATTR_VAL =
		new CmdLineParser.Option.StringOption("val");

    public static final CmdLineParser.Option OPTION_DOMAIN =
	    new CmdLineParser.Option.StringOption("domain");

    public static final CmdLineParser.Option OPTION_MBEAN =
	    new CmdLineParser.Option.StringOption("mbean");

    public MBeanParser(){
        //Adding options for supported command list
        addOption(OPTION_GETATTR);
        addOption(OPTION_SETATTR);
        addOption(OPTION_OP);

        // Together the three pairs forbid any two actions at once.
        mutualExclusiveOptionGroup(OPTION_GETATTR, OPTION_SETATTR);
        mutualExclusiveOptionGroup(OPTION_GETATTR, OPTION_OP);
        mutualExclusiveOptionGroup(OPTION_SETATTR, OPTION_OP);

        addOption(OPTION_OP_ARGS);
        addOption(OPTION_SETATTR_VAL);

        addOption(OPTION_DOMAIN);
        addOption(OPTION_MBEAN);

        //Required options..
        needingOption(OPTION_GETATTR, OPTION_DOMAIN);
        // Each action needs domain and mbean because MBeanOperation joins them into the ObjectName
        // "domain:name=mbean".
        needingOption(OPTION_GETATTR, OPTION_MBEAN);

        needingOption(OPTION_SETATTR, OPTION_DOMAIN);
        needingOption(OPTION_SETATTR, OPTION_MBEAN);

        needingOption(OPTION_OP, OPTION_DOMAIN);
        needingOption(OPTION_OP, OPTION_MBEAN);

        // Only setattr requires val, and MBeanOperation reads val only when it sets an attribute.
        needingOption(OPTION_SETATTR, OPTION_SETATTR_VAL);
        
        // args is required even for operations without arguments; "none" must be passed
        // explicitly.
        needingOption(OPTION_OP, OPTION_OP_ARGS);
    }

    @Override
    public Operation getOperation(){
        // An operation from the base parser takes precedence over every MBean action.
        Operation op = super.getOperation();
        if(op != null){return op;}

        // Only whether the option is present matters here; MBeanOperation fetches the string again
        // and trims it.
        String get_attr = (String)getOptionValue(OPTION_GETATTR);
        if(get_attr != null){
            return new MBeanOperation (MBeanOperation.OPERATION_GETATTR,this);
        }
        
        String set_attr = (String) getOptionValue(OPTION_SETATTR);
        if(set_attr != null){
            return new MBeanOperation (MBeanOperation.OPERATION_SETATTR, this);
        }

        String oper = (String)getOptionValue(OPTION_OP);
        if(oper != null){
            return new MBeanOperation (MBeanOperation.OPERATION_OP, this);
        }

        // Reached when no action option was given; the caller gets null.
        logcat_.error("getOperation - unknown operation");
        return null;
    }

}
