/*
 * Declares the command-line options of the MBean utility and turns a parsed command line into one
 * MBeanOperation. getattr, setattr and op select the request, and domain and mbean name the
 * target. val carries the value for setattr, and args carries the type:value list for op. The
 * operation reads these values back from this parser when it runs.
 */
package com.cisco.scmscm.mng.clu.cmdl.mbean;

import com.pcube.management.clu.args.ConnectionArgParser;
import com.pcube.management.clu.operation.Operation;

import jargs.gnu.CmdLineParser;

import org.apache.log4j.Logger;

/**
 * Parses the command line options and arguments for MBean
 */
public class MBeanParser 
	extends ConnectionArgParser
{
    private static Logger logcat_ = Logger.getLogger(MBeanParser.class);
  
    /**
     * get a mbean attribute
     */
    public static final CmdLineParser.Option OPTION_GETATTR = new CmdLineParser.Option.StringOption("getattr");    
    
    /**
     * set a mbean attribute
     */
    public static final CmdLineParser.Option OPTION_SETATTR = new CmdLineParser.Option.StringOption("setattr");

    /**
     * Invoke a mbean operation
     */
    public static final CmdLineParser.Option OPTION_OP = new CmdLineParser.Option.StringOption("op");
    
    /**
     * Arguments for a mbean operation
     */
    public static final CmdLineParser.Option OPTION_OP_ARGS = new CmdLineParser.Option.StringOption("args");
    /**
     * Value for a setattr operation
     */
    public static final CmdLineParser.Option OPTION_SETATTR_VAL = new CmdLineParser.Option.StringOption("val");    
    
    /**
     * Domain of MBean
     */
    public static final CmdLineParser.Option OPTION_DOMAIN = new CmdLineParser.Option.StringOption("domain");
   
    /**
     * Name for the MBean
     */
    public static final CmdLineParser.Option OPTION_MBEAN = new CmdLineParser.Option.StringOption("mbean");    
   
    /**
     * Constructs a parser for
     * <code>MBean</code>
     */
    public MBeanParser() {        
        addOption(OPTION_GETATTR);
        addOption(OPTION_SETATTR);
        addOption(OPTION_OP);
        // The three groups cover every pair of getattr, setattr and op, registering each pair as
        // mutually exclusive.
        mutualExclusiveOptionGroup(OPTION_GETATTR , OPTION_SETATTR);
        mutualExclusiveOptionGroup(OPTION_GETATTR , OPTION_OP);
        mutualExclusiveOptionGroup(OPTION_SETATTR , OPTION_OP);
        addOption(OPTION_OP_ARGS);
        addOption(OPTION_SETATTR_VAL);
        addOption(OPTION_DOMAIN);
        addOption(OPTION_MBEAN);
        // Each operation option is registered as needing domain and mbean. setattr also needs val
        // and op needs args, so an operation without parameters is written with args none.
        needingOption(OPTION_GETATTR , OPTION_DOMAIN);
        needingOption(OPTION_GETATTR , OPTION_MBEAN);
        needingOption(OPTION_SETATTR , OPTION_DOMAIN);
        needingOption(OPTION_SETATTR , OPTION_MBEAN);
        needingOption(OPTION_OP , OPTION_DOMAIN);
        needingOption(OPTION_OP , OPTION_MBEAN);
        needingOption(OPTION_SETATTR , OPTION_SETATTR_VAL);
        needingOption(OPTION_OP , OPTION_OP_ARGS);
    } 
    
    /*
     * (non-Javadoc) get the operation for MBean
     * 
     * @see com.pcube.management.clu.args.ConnectionArgParser#getOperation()
     */
    @Override
    public Operation getOperation() {
       // The base parser gets the first chance to choose an operation, and this utility's options
       // are examined only when it returns null.
       Operation op = super.getOperation();     
       if (op != null) {
           return op;
       }
       // The options are checked in the order getattr, setattr, op, and the first one given
       // decides the operation type.
       String get_attr = (String) getOptionValue(OPTION_GETATTR);
       if (get_attr != null) {
           return new MBeanOperation(MBeanOperation.OPERATION_GETATTR, this);
       }
       String set_attr = (String) getOptionValue(OPTION_SETATTR);
       if (set_attr != null) {
           return new MBeanOperation(MBeanOperation.OPERATION_SETATTR, this);
       }
       String oper = (String) getOptionValue(OPTION_OP);
       if (oper != null) {
           return new MBeanOperation(MBeanOperation.OPERATION_OP, this);
       }       
       // With none of the three given, an error is logged and the result is null.
       logcat_.error("getOperation - unknown operation");      
       return null;
    }
   

}
