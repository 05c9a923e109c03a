/*
 * Carries out one MBean request chosen by MBeanParser: reading an attribute, writing an attribute,
 * or invoking an operation, each on the MBean whose object name is domain:name=mbean. run
 * dispatches on the type fixed at construction, and each branch pulls its option values from the
 * shared parser. Command-line strings are converted to Java values by JMX type name. When setting
 * an attribute the type comes from the MBean's own attribute info, and when invoking it comes from
 * type:value pairs. Outcomes go through setResult, with 3000 for success and 3001 plus a formatted
 * message for failure, and non-null results are printed, arrays one element per line.
 */
package com.cisco.scmscm.mng.clu.cmdl.mbean;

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

/**
 * MBeanOperation has operations which allow execution of 
 * getAttribute, setAttribute and invoke operations on MBeans.
 */
public class MBeanOperation
	extends Operation
{

    private static Logger logcat_ = Logger.getLogger(MBeanOperation.class);
    
    // Operation type for GetAttribute operation
    public static final int OPERATION_GETATTR = 1;

    // Operation type for SetAttribute operation 
    public static final int OPERATION_SETATTR = 2;
    
    // Operation type for Invoke operation 
    public static final int OPERATION_OP = 3;

    // Stores the type of the operation(for this operation class)
    private int myOperationType = -1; 
    
    // Stores the associated parser
    private MBeanParser parser = null;
    
    /**
     * Constructs an operation with a specified parser.
     * An OperationExceptionHandler is used to catch exceptions.
     * @param argOperationType Type of the operation(this operation class)
     * @param argParser <code>MBeanParser</code>
     */
    public MBeanOperation(int argOperationType , MBeanParser argParser) {
        this (argOperationType , argParser , new OperationExceptionHandler());
    }
    
    /**
     * Constructs an operation with a specified parser.
     * A specified OperationExceptionHandler is used to catch exceptions.
     * @param argOperationType
     * @param argParser
     * @param argExceptionHandler
     */
    public MBeanOperation(int argOperationType , MBeanParser argParser , 
                          OperationExceptionHandler argExceptionHandler) {
        super(argExceptionHandler);
        // The type must be one of the three OPERATION_ constants, or run only prints the
        // unknown-operation notice.
        myOperationType = argOperationType;
        parser = argParser;
    }
    
    /**
     * runs this operation
     */
    public void run(SessionObject argSession) throws CmdLineParser.IllegalOptionValueException {
    	// The type was chosen by MBeanParser.getOperation, and each helper reads its own options
    	// from the parser.
    	switch (myOperationType) {
    			// getattr operation
    		case OPERATION_GETATTR :
    			getAttr(argSession, parser.getVerbose());
    			break;	
    		
    			// setattr operation
    		case OPERATION_SETATTR :
    			setAttr(argSession, parser.getVerbose());
    			break;	
    		
    			// invoke operation
    		case OPERATION_OP :
    			invokeOp(argSession, parser.getVerbose());
    			break;	
    								
    		// Reached only for a type outside 1 to 3; it prints a notice and sets no result code.
    		default : {
    			printInNewLine("Unknown Operation.Not implemented yet.");
    		}
    	}
    }

    /**
     * invokeOp invokes an operation on an mbean.
     * Arguments are given as type:value pairs separated by commas;
     * escaped commas, colons and backslashes are kept in the values.
     */
    private void invokeOp(SessionObject so, boolean verbose) {
    	// opArgs is used below without a null check, and MBeanParser registers args as needed by
    	// op.
    	String opName = (String)parser.getOptionValue(MBeanParser.OPTION_OP);
    	String opArgs = (String)parser.getOptionValue(MBeanParser.OPTION_OP_ARGS);
    	String domain = (String)parser.getOptionValue(MBeanParser.OPTION_DOMAIN);
    	String mbean = (String)parser.getOptionValue(MBeanParser.OPTION_MBEAN);
    	// sigList and argList grow in step, with one type name and one converted value per pair;
    	// the size check below depends on that.
    	List<String> sigList = new ArrayList<String>();
    	List<Object> argList = new ArrayList<Object>();
    	
    	boolean argError = false;
    	// The literal none, in any letter case, skips parsing, so the operation is invoked with
    	// empty argument and signature arrays.
    	if(!opArgs.equalsIgnoreCase("none")) {
    		// Escaped commas and colons are swapped for placeholders before splitting, so the
    		// tokenizers do not treat them as separators. The comma and colon forms go first
    		// because the bare backslash replacement that follows would otherwise consume their
    		// backslashes. Example: int:5,java.lang.String:a\,b becomes
    		// int:5,java.lang.String:a{COMMA}b.
    		opArgs = opArgs.replace("\\,","{COMMA}");
    		opArgs = opArgs.replace("\\:","{COLON}");
    		opArgs = opArgs.replace("\\","{BACKSLS}");
    	
	    	// Each comma-separated token is one type:value pair; in the example above the tokens
	    	// are int:5 and java.lang.String:a{COMMA}b.
	    	StringTokenizer stn = new StringTokenizer(opArgs,",");
	    	StringTokenizer colnStn = null;
	    	String delimcolon = ":";
	    	String type = null;
	    	while(stn.hasMoreTokens()) {
	    		// A fresh colon tokenizer per pair yields the type first and the value second; any
	    		// further colon-separated pieces are ignored.
	    		colnStn = new StringTokenizer(stn.nextToken(),delimcolon);
	    		type = null;
	    		if(colnStn.hasMoreTokens()) {
	    			type = colnStn.nextToken();
	    			type = type.replace("{COMMA}",",");
	    			type = type.replace("{COLON}",":");
	    			
	    			// The type is added before its value is converted, so a failed conversion
	    			// leaves sigList one entry longer than argList.
	    			sigList.add(type);
	    			String arg = null;
	    			if(colnStn.hasMoreTokens()) {
	    				arg = colnStn.nextToken();
	    				arg = arg.replace("{COMMA}",",");
		    			arg = arg.replace("{COLON}",":");
		    			// Placeholders turn back into literal characters only after splitting, so
		    			// a{COMMA}b reaches conversion as a,b.
		    			arg = arg.replace("{BACKSLS}","\\");	    				
	    				addArgAfterConversion(type,arg, argList);
	    				// addArgAfterConversion adds nothing when conversion fails or a boolean is
	    				// neither true nor false, so unequal sizes mark a bad value and stop
	    				// parsing.
	    				if(argList.size() != sigList.size()) {
	    					argError = true;
	    					break;
	    				}
	    			} else {
	    				// A type with no value, such as a bare int with no colon, is an argument
	    				// error.
	    				argError = true;
		    			break;
	    			}
	    		} else {
	    			// A pair made only of colons yields no type at all and is also an argument
	    			// error.
	    			argError = true;
	    			break;
	    		}
	    	}
    	}
   
    	if(!argError) {
	    	//Invoke the method and get the result.
	    	Object result = null;
	    	try {
	    		Object [] args = new Object [0];
	    		String [] sigs = new String [0];    			
	    		// toArray fills the arrays from the lists; for the example, args is [5, "a,b"] and
	    		// sigs is [int, java.lang.String].
	    		args = argList.toArray();
    			sigs = sigList.toArray(new String[0]);
	    		
	    		// invoke sets no result code and throws on failure, so the success and failure
	    		// codes are set here.
	    		result = invoke(so, domain, mbean, opName, args, sigs);
		        // Reached only when invoke returned without throwing.
		        setResult(3000);
		      } catch (Exception exe) {
		      	logcat_.error(exe,exe);
		      	// The null check on the unwrapped throwable leaves wem null instead of failing
		      	// inside the handler.
		      	Throwable wt = Exceptions.getWrappedThrowable(exe);
		      	String wem = null;
		      	if(wt != null) {
		      		wem = wt.getMessage();
		      	}
		      	setResult(3001,
		      	  		msgFormat.get("p3rpc.failedOpEx", new String[]{opName,wem}));
		    } 
		    
		    //Result Print
		    if(result != null) {
		    	// A void operation or a failed call leaves result null, so nothing is printed.
		    	printInNewLine(toString(result));
		    }
    	} else {
    		// Any parse error sets the failure code without contacting the MBean.
    		setResult(3001, "Error in arugument:" + opArgs);
    	}
    }
    
    /**
     * getAttr retrieves the attribute value of mbeans
     */
    private void getAttr(SessionObject session , boolean verbose) {
    	//Get the Attribute
    	String getAttrName = (String) parser.getOptionValue(MBeanParser.OPTION_GETATTR);
    	String domain = (String)parser.getOptionValue(MBeanParser.OPTION_DOMAIN);
    	String  mbean= (String)parser.getOptionValue(MBeanParser.OPTION_MBEAN);
    	// Each value is trimmed, so input made only of spaces counts as empty in the checks below.
    	if(getAttrName != null) {
    		getAttrName = getAttrName.trim();
    	}
    	if(domain != null) {
    		domain = domain.trim();
    	}
    	if(mbean != null) {
    		mbean = mbean.trim();	
    	}
    		
    	// The checks run in the order getattr, domain, mbean and report only the first empty
    	// value.
    	if(getAttrName != null && !getAttrName.equalsIgnoreCase("")) {
    		if(domain != null && !domain.equalsIgnoreCase("")) {
    			if(mbean != null && !mbean.equalsIgnoreCase("")) {
    				Object result = null;
    				try {
    					// The object name is domain plus :name= plus mbean, so domain CM and mbean
    					// Foo give CM:name=Foo. A malformed name throws here and lands in the
    					// catch below.
    					ObjectName objName = new ObjectName(domain + MBEAN_DOMAIN_DELIM_NAME + mbean);
    					// getAttribute catches its own failures and returns null, so the catch
    					// here is reached by object-name construction errors.
    					result = getAttribute(session, getAttrName, objName);
    				} catch (Exception ex) {
    					logcat_.error(ex,ex);
    					setResult(3001,
    						msgFormat.get("p3rpc.failToGetAttEx", new String[]{getAttrName,Exceptions.getWrappedThrowable(ex).getMessage()}));
    				}
    				//result print; a failed read gives null and leaves its failure as the result
    				if(result != null) {
    					println(toString(result));
    				}
    			} else {
    				printInNewLine("Value for the 'mbean' should be non empty");
    			}    
    		} else {
    			printInNewLine("Value for the 'domain' should be non empty");
    		}
    	} else {
    		printInNewLine("Value for the 'getattr' should be non empty");
    	} 
    	
    }
    
    /**
     * Uses the same validation as getAttr, with the value also required and trimmed, so a value of
     * only spaces is rejected and surrounding spaces never reach the MBean.
     */
    private void setAttr(SessionObject session , boolean verbose) {
    	
    	//Get the Attribute
    	String attrName = (String) parser.getOptionValue(MBeanParser.OPTION_SETATTR);
    	String attrVal = (String) parser.getOptionValue(MBeanParser.OPTION_SETATTR_VAL);
    	String domain = (String)parser.getOptionValue(MBeanParser.OPTION_DOMAIN);
    	String  mbean= (String)parser.getOptionValue(MBeanParser.OPTION_MBEAN);
    	
    	if(attrName != null) {
    		attrName = attrName.trim();
    	}
    	if(attrVal != null) {
    		attrVal = attrVal.trim();
    	}
    	if(domain != null) {
    		domain = domain.trim();
    	}
    	if(mbean != null) {
    		mbean = mbean.trim();	
    	}
    		
    	// The checks run in the order setattr, val, domain, mbean, and the first empty one is
    	// reported.
    	if(attrName != null && !attrName.equalsIgnoreCase("")) {
    		if(attrVal != null && !attrVal.equalsIgnoreCase("")) {
	    		if(domain != null && !domain.equalsIgnoreCase("")) {
	    			if(mbean != null && !mbean.equalsIgnoreCase("")) {
	    				try {
	    					ObjectName objName = new ObjectName(domain + MBEAN_DOMAIN_DELIM_NAME + mbean);
	    					// setAttribute reports its own failures, so this catch is reached by
	    					// errors building the object name; it reuses the get-attribute message
	    					// key.
	    					setAttribute(session, attrName, attrVal, objName);
	    				} catch (Exception ex) {
	    					logcat_.error(ex, ex);
	    					setResult(3001,
	    						msgFormat.get("p3rpc.failToGetAttEx", new String[]{attrName,Exceptions.getWrappedThrowable(ex).getMessage()}));
	    				}    				    				
	    			} else {
	    				printInNewLine("Value for the mbean should be non empty");
	    			}    
	    		} else {
	    			printInNewLine("Value for the domain should be non empty");
	    		}
    		} else {
    			printInNewLine("Value for the 'val' should be non empty");
    		}
    	} else {
    		printInNewLine("Value for the 'setattr' should be non empty");
    	}    	
    }
    
    /**
     * Gets the attribute value specified by attrName.
     */
    private  Object getAttribute(SessionObject so,String attrName,ObjectName objName)  {
        // 3000 is set only after the read returns. Any exception logs, sets 3001 with the
        // attribute name and cause message, and yields null.
        Object result = null;
        try {
          result = so.getAttribute(objName,attrName);
          setResult(3000);
        } catch (Exception ex) {
	      	logcat_.error(ex,ex);
	      	setResult(3001,
      			msgFormat.get("p3rpc.failToGetAttEx", new String[]{attrName,Exceptions.getWrappedThrowable(ex).getMessage()}));
	    }
        return result;
    }
    /**
     * Sets the attribute value specified by attrName.
     */
    private void setAttribute(SessionObject so,String attrName, String attrVal,ObjectName objName) {
    	try {
	        // The attribute's declared type comes from the MBean's metadata, not from the command
	        // line, so the same value string converts differently for different attributes.
	        MBeanInfo beanInfo = so.getMBeanInfo(objName);
	        MBeanAttributeInfo [] beanAttrs = beanInfo.getAttributes();
	        String attrType = null;
   	        // Names are compared exactly and the first match wins; an unmatched name leaves
   	        // attrType null.
   	        for(int i=0;i<beanAttrs.length;++i) {
   	        	if(beanAttrs[i].getName().equals(attrName)) {
   	        		attrType = beanAttrs[i].getType();
   	        		break;
   	        	}
   	        }
   	        
	    	// With a null attrType, createAttribute's own catch reports the value as invalid and
	    	// returns null, which leads to the else branch below.
	    	Attribute attr = createAttribute(attrType, attrName, attrVal);
	    	if(attr != null) {
	    		so.setAttribute(objName, attr);
	    		setResult(3000);
	    	} else {
	    		printInNewLine("Attribute can not be created");
	    		// The reason was already printed, either here or inside createAttribute, so only
	    		// the failure code is set.
	    		setResult(3001);
	    	}
    	} catch (Exception ex) {
	      	logcat_.error(ex,ex);
	      	setResult(3001,
	      			msgFormat.get("p3rpc.failToGetAttEx", new String[]{attrName,Exceptions.getWrappedThrowable(ex).getMessage()}));
	    }    	
    }
    
    /**
     * Creates attribute after type conversion
     * @param attrType
     * @param attrName
     * @param attrVal
     * @return
     */
    private Attribute createAttribute(String attrType, String attrName, String attrVal) {
    	// Returns null on any conversion failure or on a boolean word other than true or false,
    	// and the caller treats null as cannot-create.
    	Attribute attr = null;
        try {
	    	// Type names are the JMX forms: java.lang.String for strings and bare primitive names
	    	// such as int. Wrapper names like java.lang.Integer fall to the final else and are
	    	// passed as a String.
	    	if(attrType.equals("java.lang.String")) {
	    		attr = new Attribute(attrName,attrVal);
	    	} else if(attrType.equals("long")) {
	    		// A parse error, such as 12x for a long, throws NumberFormatException, which the
	    		// catch turns into a printed message and a null attribute.
	    		attr = new Attribute(attrName,Long.parseLong(attrVal));
	    	} else if(attrType.equals("int")) {
	    		attr = new Attribute(attrName,Integer.parseInt(attrVal));        	
	        } else if (attrType.equals("boolean")) {
	            // true and false are matched ignoring case; any other word leaves attr null
	            // without throwing.
	            if (attrVal.equalsIgnoreCase(TRUE_BOOL_VAL)) {
	                attr = new Attribute(attrName,Boolean.TRUE);
	            }
	            else if (attrVal.equalsIgnoreCase(FALSE_BOOL_VAL)) {
	                attr = new Attribute(attrName,Boolean.FALSE);  	               
	            } else {
	            	printInNewLine("Invalid value:"+ attrVal +" for attribute: " + attrName
	            			+", Give true or false as value");
	            }
	        } else if (attrType.equals("byte")) {
	        	attr = new Attribute(attrName,Byte.parseByte(attrVal));
	        } else if (attrType.equals("char")) {
	        	// Only the first character is kept, so abc sets a. An empty value throws
	        	// StringIndexOutOfBoundsException and is caught below.
	        	attr = new Attribute(attrName,attrVal.charAt(0));
	        } else if (attrType.equals("short")) {
	        	attr = new Attribute(attrName,Short.parseShort(attrVal));
	        } else if (attrType.equals("float")) {
	        	attr = new Attribute(attrName,Float.parseFloat(attrVal));
	        } else if (attrType.equals("double")) {
	        	attr = new Attribute(attrName,Double.parseDouble(attrVal));
	        } else {
	        	// Any other type receives the raw string unchanged.
	        	attr = new Attribute(attrName,attrVal);
	        }
        } catch (Exception exe) {
    		logcat_.error("Error creating attribute:Invalid value:"+ attrVal +" for attribute: " + attrName,exe);
    		printInNewLine("Invalid value:"+ attrVal +" for attribute: " + attrName);
    	}

        return attr;
    }
        
    /**
     * Invokes the specified operation with specified parameters.
     * @param so - The <code>SessionObject</code> to be used</code>
     * to invoke the operation. 
     * @param domain Domain of the MBean
     * @param mbean Name of the MBean
     * @param opname Name(operation or method) to be invoked
     * @param args Arguments(parameters) for the operation
     * @param sig Data Types of Arguments
     * @return Object Result of operation. <code>null</code> if operation has no 
     * return value
     */
    Object invoke(SessionObject so , String domain , String mbean, String opname , 
                         Object [] args , String [] sig) 
    throws Exception {
       // This helper sets no result code and lets every exception reach its caller, invokeOp.
       Object result = null;
       // Built the same way as in getAttr, for example CM:name=Foo.
       ObjectName objname = new ObjectName(domain + MBEAN_DOMAIN_DELIM_NAME + mbean);
       result = so.invoke(objname , opname , args , sig);
       return result;
    }
    /**
     * Arrays print one element per line, a null element as "null". The result must be non-null.
     */
    static final String toString(Object result) {
        // Primitive arrays such as int[] are not Object[], so they fall to the else branch. In the
        // array form every element, the last included, ends with the platform line separator.
        if(result instanceof Object []) {
            Object [] arr = (Object []) result;
            StringBuffer output = new StringBuffer();
            String ls = LINE_SEPARATOR;
            for (int i = 0; i < arr.length; i++) {
                output.append(String.valueOf(arr[i])).append(ls);
            }
            return output.toString();
        }
        else {
            return result.toString();
        }
    }
    

    private static final String LINE_SEPARATOR = System.getProperty( "line.separator" );
    
    /**
     * Joins domain and MBean name into a JMX object name string such as CM:name=Foo.
     */
    private static final String MBEAN_DOMAIN_DELIM_NAME = ":name=";
    
	/**
	 * These type names are compared in addArgAfterConversion and match the JMX type strings for
	 * primitives and String.
	 */
	private static final String DOUBLE_TYPE = "double";
	private static final String FLOAT_TYPE = "float";
	private static final String SHORT_TYPE = "short";
	private static final String CHAR_TYPE = "char";
	private static final String BYTE_TYPE = "byte";
	private static final String FALSE_BOOL_VAL = "false";
	private static final String TRUE_BOOL_VAL = "true";
	private static final String BOOLEAN_TYPE = "boolean";
	private static final String INT_TYPE = "int";
	private static final String LONG_TYPE = "long";
	private static final String JAVA_LANG_STRING = "java.lang.String";
	private static final String DELIM_COLON = ":";
	private static final String DELIM_COMMA = ",";
	
	/**
	 * Appends at most one converted value to argList. On a parse failure, or a boolean other than
	 * true or false, it prints a message and appends nothing, which invokeOp detects by comparing
	 * list sizes.
	 */
	private void addArgAfterConversion(String type,String arg,List<Object> argList) {
                
		try {
			if (type.equals(JAVA_LANG_STRING)){
                argList.add(arg);                
            }
            else if (type.equals(LONG_TYPE)){
                // valueOf boxes the value because invoke takes objects; long with 42, for example,
                // adds Long 42.
                argList.add(Long.valueOf(arg));
            }
            else if (type.equals(INT_TYPE)){
                argList.add(Integer.valueOf(arg));
            }
            else if (type.equals(BOOLEAN_TYPE)){
                if (arg.equalsIgnoreCase(TRUE_BOOL_VAL)) {
                    argList.add(Boolean.TRUE);
                }
                else if (arg.equalsIgnoreCase(FALSE_BOOL_VAL)) {
                	argList.add(Boolean.FALSE);
                } else {
                	printInNewLine("Invalid value : " +arg+", Give true or false as value");
                }
            }
            else if (type.equals(BYTE_TYPE)) {
                argList.add(Byte.valueOf(arg));
            } 
            else if (type.equals(CHAR_TYPE)) {
                // Only the first character of the value is kept.
                argList.add(Character.valueOf(arg.charAt(0)));
            } 
            else if (type.equals(SHORT_TYPE)) {
                argList.add(Short.valueOf(arg));
            } 
            else if (type.equals(FLOAT_TYPE)) {
                argList.add(Float.valueOf(arg));
            } 
            else if (type.equals(DOUBLE_TYPE)) {
                argList.add(Double.valueOf(arg));
            }  
            else {
                // Unknown type names get the raw string, so sigList can name a type whose argument
                // is still a String.
                argList.add(arg);
            }       
		} catch (Exception exe) {
			printInNewLine("Invalid value :"+arg);
		}
	}
}
