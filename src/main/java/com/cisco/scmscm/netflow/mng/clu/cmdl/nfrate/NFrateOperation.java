/*
 * Fetches the NetFlow server's total rate over a management session and prints it. The parser
 * builds this operation, and run reads the source option. It then asks getNFRate for the
 * totalNFRate attribute of the CM:name=NetFlowServer object and prints the value if one came back.
 * Each attribute read or invoke records a result code through setResult: 3000 on success, or 3001
 * with a formatted message on failure, in which case null is returned and nothing is printed.
 */
package com.cisco.scmscm.netflow.mng.clu.cmdl.nfrate;

import com.pcube.management.clu.operation.Operation;
import com.pcube.management.clu.operation.OperationExceptionHandler;
import com.pcube.management.common.Exceptions;
import com.pcube.management.framework.client.SessionObject;

import jargs.gnu.CmdLineParser;

import javax.management.ObjectName;

import org.apache.log4j.Logger;

/** Netflow rate get ops.
 *
 */
public class NFrateOperation extends Operation {
  private static Logger logcat = Logger.getLogger(NFrateOperation.class);

  public static final int OPERATION_HELP = 1;
  public static final int OPERATION_OPER = 2;


  /**
   * Stays -1 when built with the parser-only constructor, so run then matches no case and prints
   * nothing.
   */
  private int myOperationType = -1;
  private NFrateParser parser = null;

  public NFrateOperation(int argOperationType, NFrateParser argParser) {
    this(argOperationType, argParser, new OperationExceptionHandler());
  }


  public NFrateOperation(int argOperationType, NFrateParser argParser, OperationExceptionHandler argExceptionHandler) {
    super(argExceptionHandler);

    myOperationType = argOperationType;
    parser = argParser;
  }


  public NFrateOperation(NFrateParser parser) {
    super();
    this.parser = parser;
  }


 public void run(SessionObject argSession) throws CmdLineParser.IllegalOptionValueException {
    Float nfRate = null;

    parser.getVerbose();

    // Only OPERATION_OPER is handled; OPERATION_HELP and any other type leave nfRate null.
    switch(myOperationType) {

      case OPERATION_OPER :
        String oper = (String) parser.getOptionValue(NFrateParser.OPTION_OPER);
        // Without a source option the netflow server is queried
        if (oper == null || oper.compareTo(NFrateParser.OPTION_NF_SERVER) == 0) {
          nfRate = getNFRate(argSession, NFrateParser.OPTION_NF_SERVER);
        }
        break;
    }

    if (nfRate != null) {
      println(nfRate.toString());
    }
  }

  /**
   * Returns null for any source other than nfserver. The outer catch covers failures outside
   * getAttribute, such as a malformed object name or a non-Float attribute value, and records 3001
   * the same way.
   */
  Float getNFRate(SessionObject session, String source) {
    ObjectName objName = null;
    Float result = null;
    String attrName = null;
    logcat.info("NFFRate" +source);
    try {
      if (source.equals(NFrateParser.OPTION_NF_SERVER)) {
        objName = new ObjectName(nfServerName);
        attrName = "totalNFRate";
        logcat.info("in NF rate"+attrName);
        result = (Float) getAttribute(session, attrName, objName);

        logcat.info("NFRate"+result);
      }
    }
    catch(Throwable t) {
      setResult(3001, msgFormat.get("p3rpc.failToGetAttEx", new String [] {attrName, Exceptions.getWrappedThrowable(t).getMessage()}));
    }
    return result;
  }

  /**
   * Swallows the failure after recording it, so callers see only a null result.
   */
  private Object getAttribute(SessionObject so, String attrName, ObjectName objName) {
    Object result = null;

    try {
      result = so.getAttribute(objName, attrName);
      setResult(3000);
    }
    catch(Throwable t) {
      setResult(3001, msgFormat.get("p3rpc.failToGetAttEx", new String [] {attrName, Exceptions.getWrappedThrowable(t).getMessage()}));
    }
    return result;
  }

  Object invoke(SessionObject so, String opname) {
    return invoke(so, opname, new Object[0], new String [0]);
  }

  /**
   * Calls the operation on the CM:name=Categorizer object; the two-argument overload passes empty
   * argument and signature arrays for a no-argument operation.
   */
  Object invoke(SessionObject so, String opname, Object[] args, String[] sig) {
    Object result = null;

    try {
      ObjectName objname = new ObjectName(categorizerName);
      result = so.invoke(objname,opname, args, sig);
      setResult(3000);
    }
    catch (Throwable t) {
    	logcat.error(t,t);
      setResult(3001, msgFormat.get("p3rpc.failedOpEx", new String [] {opname, Exceptions.getWrappedThrowable(t).getMessage()}));
    }
    return result;
  }

  /**
   * Puts each array element on its own line with a trailing separator, e.g. {"a","b"} gives a,
   * separator, b, separator; any other object uses its own toString.
   */
  final static String toString(Object result) {
    if (result instanceof Object[]) {
      Object[] arr = (Object[]) result;
      StringBuffer output = new StringBuffer();
      for (int i = 0; i < arr.length; i++) {
        output.append(arr[i].toString() + LINE_SEPARATOR);
      }
      return output.toString();
    }
    return result.toString();
  }

  String categorizerName = "CM:name=Categorizer";
  String nfServerName = "CM:name=NetFlowServer";
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
