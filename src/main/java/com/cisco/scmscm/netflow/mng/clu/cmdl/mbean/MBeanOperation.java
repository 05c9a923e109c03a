/*
 * Runs one JMX action against an MBean reached through a SessionObject: read an attribute, write
 * an attribute, or invoke an operation. The action is fixed when the object is built, and run
 * dispatches on it. Names and values come from the MBeanParser options. Each branch builds the
 * ObjectName "domain:name=mbean", turns string input into the type named by the MBean's attribute
 * info or by the user's type:value pairs, records an outcome with setResult, and prints any
 * returned value. Exceptions from the session calls are logged and become a 3001 result with a
 * formatted message; they are not rethrown.
 */
package com.cisco.scmscm.netflow.mng.clu.cmdl.mbean;

import com.pcube.management.clu.operation.Operation;
import com.pcube.management.clu.operation.OperationExceptionHandler;
import com.pcube.management.common.Exceptions;
import com.pcube.management.framework.client.SessionObject;

import jargs.gnu.CmdLineParser;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class MBeanOperation extends  Operation {

    /**
     * Joins the domain and mbean options into one ObjectName string; for example, domain "d" and
     * mbean "m" give "d:name=m".
     */
    private static final String MBEAN_DOMAIN_DELIM_NAME = ":name=";

    //String datatype
    private static final String DOUBLE_TYPE = "double";
    /**
     * These type names are compared exactly against MBeanAttributeInfo.getType() and against
     * user-given signature types. Any type not in this set is passed on as the raw String.
     */
    private static final String FLOAT_TYPE = "float";
    private static final String SHORT_TYPE = "short";
    private static final String CHAR_TYPE = "char";
    private static final String BYTE_TYPE = "byte";
    /**
     * Boolean text is matched without regard to case, and anything other than true or false is
     * rejected rather than read as false.
     */
    private static final String FALSE_BOOL_VAL = "false";
    private static final String TRUE_BOOL_VAL = "true";
    private static final String BOOLEAN_TYPE = "boolean";
    private static final String INT_TYPE = "int";
    private static final String LONG_TYPE = "long";
    private static final String JAVA_LANG_STRING = "java.lang.String";

    //Delimeters
    private static final String DELIM_COLON = ":";
    /**
     * A comma separates the type:value pairs in the operation argument list, and a colon separates
     * a type from its value.
     */
    private static final String DELIM_COMMA = ",";

    private static Logger logcat_ = Logger.getLogger(MBeanOperation.class);

    /**
     * These codes select the branch in run. Any other value, including the initial -1, reaches the
     * unknown-operation message.
     */
    public static final int OPERATION_GETATTR = 1;
    public static final int OPERATION_SETATTR = 2;
    public static final int OPERATION_OP = 3;
    private int myOperationType = -1;    

    /**
     * Every option value is read from this parser when run executes, not when the object is
     * constructed.
     */
    private MBeanParser parser = null ;

    /**
     * Supplies a new default OperationExceptionHandler.
     */
    public MBeanOperation(int argOperationType, MBeanParser argParser) {
        this(argOperationType,argParser, new OperationExceptionHandler());
    }

    public MBeanOperation(int argOperationType, MBeanParser argParser,
        OperationExceptionHandler argExceptionHandler) {
        super(argExceptionHandler);
        myOperationType = argOperationType;
        parser = argParser;
    }

    public void run(SessionObject argSession) throws CmdLineParser.IllegalOptionValueException {
       switch (myOperationType) {
            case OPERATION_GETATTR:
              getAttr(argSession, parser.getVerbose());
              break;
            case OPERATION_SETATTR:
              setAttr(argSession, parser.getVerbose());
              break;
            case OPERATION_OP:
              invokeOp(argSession, parser.getVerbose());
              break;
            default:
               printInNewLine("Unknown Operation.Not implemented yet.");
        }
    }

    /**
     * Splits the operation argument option into two lists of the same length, signature types and
     * converted values, and then invokes the operation. For example, "int:5,java.lang.String:a\,b"
     * gives the signature [int, java.lang.String] and the values [5, "a,b"].
     */
    private void invokeOp (SessionObject so, boolean verbose){

        String opName = (String)parser.getOptionValue(MBeanParser.OPTION_OP);
        String opArgs = (String)parser.getOptionValue(MBeanParser.OPTION_OP_ARGS);
        String domain = (String)parser.getOptionValue(MBeanParser.OPTION_DOMAIN);
        String mbean = (String)parser.getOptionValue(MBeanParser.OPTION_MBEAN);
        List<String> sigList =  new ArrayList<>();
        List<Object> argList =  new ArrayList<>();
        
        boolean argError = false;
        //"none" means the operation takes no arguments
        if(!opArgs.equalsIgnoreCase("none")){
            
            //Protect escaped delimiters and backslashes before tokenizing
            opArgs = opArgs.replace("\\"+DELIM_COMMA, "{COMMA}");
            opArgs = opArgs.replace("\\"+DELIM_COLON, "{COLON}");
            opArgs = opArgs.replace("\\", "{BACKSLS}");
            
            // StringTokenizer drops empty tokens, so repeated or trailing commas add no pair.
            StringTokenizer stn = new StringTokenizer(opArgs, DELIM_COMMA);
            StringTokenizer colnStn = null;
            String delimcolon = DELIM_COLON;
            while(stn.hasMoreTokens()){
                // Only the first two colon-separated parts are used. In "int:5:7" the type is int,
                // the value is 5, and the 7 is ignored.
                colnStn = new StringTokenizer(stn.nextToken(),delimcolon);
                if(colnStn.hasMoreTokens()){
                    String type = null;
                    type = colnStn.nextToken();
                    type = type.replace("{COMMA}", ",");
                    type = type.replace("{COLON}", ":");
                    sigList.add(type);
                    if(colnStn.hasMoreTokens()){                        
                        String arg = null;
                        arg = colnStn.nextToken();
                        arg = arg.replace("{COMMA}", ",");
                        arg = arg.replace("{COLON}", ":");
                        arg = arg.replace("{BACKSLS}", "\\");
                        // A failed conversion, or a boolean that is neither true nor false,
                        // appends nothing to argList. The size check below uses that gap to detect
                        // a bad value; for example, "int:x" leaves argList one element shorter
                        // than sigList.
                        addArgAfterConversion(type,arg,argList);
                        if(argList.size() != sigList.size()){
                            argError = true;
                            break;
                        }
                    }else{
                        argError = true;
                        break;
                    }
                }else{
                    argError = true;
                    break;
                }
            }
        }
        // If any argument error occurred, the operation is not invoked, and only the error result
        // is set.
        if(!argError){
            Object result = null;
            try{
                Object[] args = new Object[0];
                String[] sigs = new String[0];
                args = argList.toArray();
                sigs = sigList.toArray(new String[0]);
                result = invoke(so,domain,mbean,opName,args,sigs);
                // The 3000 result is recorded only after invoke returns without throwing.
                setResult(3000);
            }catch(Exception exe){
                logcat_.error(exe,exe);
                Throwable wt = Exceptions.getWrappedThrowable(exe);
                String wem = null;
                // If no wrapped throwable is found, the message passed to the formatter stays
                // null.
                if(wt != null){
                    wem = wt.getMessage();
                }
                setResult(3001,
                        msgFormat.get("p3rpc.failedOpEx",
                        new String[]{opName,wem}));
            }
            // A null result, whether from a void operation or a failure, prints nothing.
            if(result != null){
                printInNewLine(toString(result));
            }
        }else{
            setResult(3001,"Error in arugument:"+opArgs);
        }
    }

    /**
     * Reads the attribute named by the getattr option. The name, domain and mbean are trimmed and
     * must all be non-empty. If a check fails, a message is printed and the method returns without
     * calling setResult.
     */
    private void getAttr(SessionObject session, boolean verbose){

        String getAttrName = (String)parser.getOptionValue(MBeanParser.OPTION_GETATTR);
        String domain = (String)parser.getOptionValue(MBeanParser.OPTION_DOMAIN);
        String mbean = (String)parser.getOptionValue(MBeanParser.OPTION_MBEAN);

        if(getAttrName != null){getAttrName = getAttrName.trim();}
        if(domain != null){domain = domain.trim();}
        if(mbean != null){mbean = mbean.trim();}

        if(getAttrName == null || getAttrName.equalsIgnoreCase("")){
            printInNewLine("Value for the 'getattr' should be non empty");
            return;
        }

        if(domain == null || domain.equalsIgnoreCase("")){
            printInNewLine("Value for the 'domain' should be non empty");
            return;
        }

        if(mbean == null || mbean.equalsIgnoreCase("")){
            printInNewLine("Value for the 'mbean' should be non empty");
            return;
        }

        Object result = null;
        try{
            // The ObjectName constructor throws on a malformed name, and that exception is handled
            // by the catch below.
            ObjectName  objName = new ObjectName(domain + MBEAN_DOMAIN_DELIM_NAME + mbean);
            // getAttribute catches its own errors, leaves the failure as the result and
            // returns null.
            result = getAttribute(session,getAttrName, objName);
        }catch(Exception ex){
            logcat_.error(ex,ex);
            setResult(3001,
                    msgFormat.get("p3rpc.failToGetAttEx",
                    new String[]{getAttrName,Exceptions.getWrappedThrowable(ex).getMessage()}));
        }
        // The value is printed only when getAttribute succeeded with a non-null value.
        if(result != null){
            println(toString(result));
        }
    }

    /**
     * Writes one attribute. The value text is checked like the names: it must be non-empty after
     * trimming. The conversion to the attribute's declared type happens in setAttribute.
     */
    private void setAttr(SessionObject session, boolean verbose){

        String attrName = (String)parser.getOptionValue(MBeanParser.OPTION_SETATTR);
        String attrVal = (String)parser.getOptionValue(MBeanParser.OPTION_SETATTR_VAL);
        String domain = (String)parser.getOptionValue(MBeanParser.OPTION_DOMAIN);
        String mbean = (String)parser.getOptionValue(MBeanParser.OPTION_MBEAN);

        if(attrName != null){attrName = attrName.trim();}
        if(attrVal != null){attrVal = attrVal.trim();}
        if(domain != null){domain = domain.trim();}
        if(mbean != null){mbean = mbean.trim();}

        if(attrName == null || attrName.equalsIgnoreCase("")){
            printInNewLine("Value for the 'setattr' should be non empty");
            return;
        }

        if(attrVal == null || attrVal.equalsIgnoreCase("")){
            printInNewLine("Value for the 'val' should be non empty");
            return;
        }

        if(domain == null || domain.equalsIgnoreCase("")){
            printInNewLine("Value for the domain should be non empty");
            return;
        }

        if(mbean == null || mbean.equalsIgnoreCase("")){
            printInNewLine("Value for the mbean should be non empty");
            return;
        }

        try{
            // Uses the same name format as getAttr and invokeOp, so all three actions address the
            // same MBean for the same options.
            ObjectName  objName = new ObjectName(domain + MBEAN_DOMAIN_DELIM_NAME + mbean);
            setAttribute(session,attrName,attrVal,objName);
        }catch(Exception ex){
            logcat_.error(ex,ex);
            setResult(3001,
                    msgFormat.get("p3rpc.failToGetAttEx",
                    new String[]{attrName,Exceptions.getWrappedThrowable(ex).getMessage()}));
        }
    }



    /**
     * Returns null after recording 3001 when the session call throws. Otherwise it records 3000
     * and returns whatever the session gave back, which may itself be null.
     */
    private Object getAttribute(SessionObject so, String attrName,
        ObjectName objName) {
        Object result = null;
        try{
            result = so.getAttribute(objName, attrName);
            setResult(3000);
        }catch(Exception ex){
            logcat_.error(ex,ex);
            setResult(3001,
                    msgFormat.get("p3rpc.failToGetAttEx",
                    new String[]{attrName,Exceptions.getWrappedThrowable(ex).getMessage()}));
        }
        return result;
    }

    /**
     * Finds the attribute's declared type by an exact, case-sensitive name match in the MBeanInfo.
     * If no attribute matches, attrType stays null. The equals call in createAttribute then throws
     * inside that method's own try, it returns null, and the "can not be created" path runs.
     */
    private void setAttribute(SessionObject so, String attrName, String attrVal,
        ObjectName objName) {
        try {
            MBeanInfo beanInfo = so.getMBeanInfo(objName);
            MBeanAttributeInfo[] beanAttrs = beanInfo.getAttributes();
            String attrType = null;
            for (int i = 0; i < beanAttrs.length; i++) {
                if (beanAttrs[i].getName().equals(attrName)) {
                    attrType = beanAttrs[i].getType();
                    break;
                }
            }
            Attribute attr = createAttribute(attrType, attrName, attrVal);
            if (attr != null) {
                so.setAttribute(objName, attr);
                setResult(3000);
            } else {
                printInNewLine("Attribute can not be created");
                setResult(3001);
            }
        } catch (Exception ex) {
            logcat_.error(ex, ex);
            setResult(3001,
                    msgFormat.get("p3rpc.failToGetAttEx",
                    new String[]{attrName, Exceptions.getWrappedThrowable(ex).getMessage()}));
        }
    }

    /**
     * Converts the value text to the wrapper for the named primitive type, or keeps it as a String
     * for java.lang.String and for any unlisted type. Returns null after printing a message when
     * parsing throws, or when boolean text is neither true nor false. For example, type "int" with
     * "12" gives Integer 12, while "1.5" fails and returns null.
     */
    private Attribute createAttribute(String attrType, String attrName,String attrVal){
        Attribute attr = null;
        try{
            if(attrType.equals(JAVA_LANG_STRING)){
                attr = new Attribute(attrName, attrVal);
            }else if(attrType.equals(LONG_TYPE)){
                attr = new Attribute(attrName, Long.parseLong(attrVal));
            }else if(attrType.equals(INT_TYPE)){
                attr = new Attribute(attrName, Integer.parseInt(attrVal));
            }else if(attrType.equals(BOOLEAN_TYPE)){
                if(attrVal.equalsIgnoreCase(TRUE_BOOL_VAL)){
                    attr = new Attribute(attrName, Boolean.TRUE);
                }else if (attrVal.equalsIgnoreCase(FALSE_BOOL_VAL)){
                    attr = new Attribute(attrName, Boolean.FALSE);
                }else{
                    printInNewLine("Invalid value:"+ attrVal+" for attribute: "+attrName+
                        ", Give true or false as value");
                }
            }else if(attrType.equals(BYTE_TYPE)){
                attr = new Attribute(attrName, Byte.parseByte(attrVal));
            }else if(attrType.equals(CHAR_TYPE)){
                // Only the first character is kept, so "xyz" becomes 'x'. An empty value throws,
                // and the catch below handles it.
                attr = new Attribute(attrName, attrVal.charAt(0));
            }else if(attrType.equals(SHORT_TYPE)){
                attr = new Attribute(attrName, Short.parseShort(attrVal));
            }else if(attrType.equals(FLOAT_TYPE)){
                attr = new Attribute(attrName, Float.parseFloat(attrVal));
            }else if(attrType.equals(DOUBLE_TYPE)){
                attr = new Attribute(attrName, Double.parseDouble(attrVal));
            }else{
                attr = new Attribute(attrName,attrVal);
            }
        }catch(Exception exe){
            logcat_.error("Error creating attribute:"+
                "Invalid value:"+attrVal+" for attribute: "+attrName,exe);
            printInNewLine("Invalid value:"+attrVal+" for attribute: "+attrName);
        }
        return attr;
    }

    /**
     * Applies the same type table as createAttribute but appends to argList. On any failure it
     * appends nothing and prints a message, and invokeOp detects the missing entry by comparing
     * list sizes.
     */
    private void addArgAfterConversion(String type,String arg,List<Object> argList){
        try{
            if(type.equals(JAVA_LANG_STRING)){
                argList.add(arg);
            }else if(type.equals(LONG_TYPE)){
                argList.add(Long.valueOf(arg));
            }else if(type.equals(INT_TYPE)){
                argList.add(Integer.valueOf(arg));
            }else if(type.equals(BOOLEAN_TYPE)){
                if(arg.equalsIgnoreCase(TRUE_BOOL_VAL)){
                    argList.add(Boolean.TRUE);
                }else if (arg.equalsIgnoreCase(FALSE_BOOL_VAL)){
                    argList.add(Boolean.FALSE);
                }else{
                    printInNewLine("Invalid value : "+ arg+", Give true or false as value");
                }
            }else if(type.equals(BYTE_TYPE)){
                argList.add(Byte.valueOf(arg));            
            }else if(type.equals(CHAR_TYPE)){
                argList.add(Character.valueOf(arg.charAt(0)));
            }else if(type.equals(SHORT_TYPE)){
                argList.add(Short.valueOf(arg));
            }else if(type.equals(FLOAT_TYPE)){
                argList.add(Float.valueOf(arg));
            }else if(type.equals(DOUBLE_TYPE)){
                argList.add(Double.valueOf(arg));
            }else{
                argList.add(arg);
            }
        }catch(Exception exe){
            printInNewLine("Invalid value :"+arg);
        }
    }


    /**
     * Any exception from ObjectName or the session propagates to invokeOp, which turns it into a
     * 3001 result.
     */
    Object invoke(SessionObject so,String domain,String mbean,String opname,
        Object[] args, String [] sig)throws Exception{
        Object result = null;
        ObjectName objname = new ObjectName(domain + MBEAN_DOMAIN_DELIM_NAME + mbean);
        result = so.invoke(objname, opname, args, sig);
        return result;
    }

    /**
     * An Object[] result prints one element per line, each followed by the platform line
     * separator, with null elements shown as "null". For example, {1, 2} gives "1", separator,
     * "2", separator. Other results use their own toString, and callers pass only non-null values.
     */
    final static String toString(Object result){
        if(result instanceof Object[]){
            Object[] arr = (Object[]) result;
            StringBuffer output = new StringBuffer();
            final String ls = LINE_SEPARATOR;
            for(int i=0; i<arr.length; i++){
                output.append(String.valueOf(arr[i])).append(ls);
            }
            return output.toString();
        }else{
            //others just handled like same java.lang.Object.trostring implementation.
            return result.toString();
        }
    }

    /**
     * Read once when the class is initialized, so every array printed in one run uses the same
     * separator.
     */
    private static final String LINE_SEPARATOR =
            System.getProperty("line.separator");
 
}
