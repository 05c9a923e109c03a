/*
 * Defines the nfrate command-line options and picks the operation to run.
 */
package com.cisco.scmscm.netflow.mng.clu.cmdl.nfrate;

import com.pcube.management.clu.args.ConnectionArgParser;
import com.pcube.management.clu.args.FixedValuesOption;
import com.pcube.management.clu.operation.Operation;

import org.apache.log4j.Logger;

/** parse arguments of nfrate nmicmdl.
*/
public class NFrateParser extends ConnectionArgParser {
  private static Logger logcat = Logger.getLogger(NFrateParser.class);

  //Options of OPTION_OPER1
  public static final String OPTION_OPER_LIST = "list";
  public static final String OPTION_OPER_DROP = "drop";

  //Options of OPTION_OPER
  public static final String OPTION_OPER_SOURCE = "source";
  public static final String OPTION_CATEGORIZER = "categorizer";
  public static final String OPTION_NF_SERVER = "nfserver";

  /**
   * Registers only the source option and accepts an empty command line, so running with no
   * arguments still reaches the default operation below.
   */
  public NFrateParser() {
    addOption(OPTION_OPER);
    setNoArgsAllowed(true);
  }



  @Override
  public Operation getOperation() {
    // An operation chosen by the base connection parser takes precedence; otherwise the rate query
    // runs.
    Operation op = super.getOperation();
    if (op != null) {
      return op;
    }

    return new NFrateOperation(NFrateOperation.OPERATION_OPER, this);
  }

  public static final FixedValuesOption OPTION_OPER1 = new FixedValuesOption("op",
      new String[] {OPTION_OPER_DROP, OPTION_OPER_LIST}  );

  /**
   * The source option accepts nfserver as its one fixed value, which NFrateOperation compares
   * against.
   */
  public static final FixedValuesOption OPTION_OPER = new FixedValuesOption(OPTION_OPER_SOURCE,
    new String[] {OPTION_NF_SERVER});
}
