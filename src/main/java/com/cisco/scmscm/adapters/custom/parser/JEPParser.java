/*
 * Evaluates arithmetic expressions with the JEP library, binding caller-supplied variables and
 * converting the result to a requested type.
 */
package com.cisco.scmscm.adapters.custom.parser;

import java.util.Map;

import org.nfunk.jep.JEP;

public class JEPParser implements IParser {
  JEP parser = null;
  
  /**
   * Must run before evalute, because parser starts null; it also loads JEP's standard constants
   * and functions.
   */
  public void init () {
    parser = new JEP();
    parser.addStandardConstants();
    parser.addStandardFunctions();
  }

  /**
   * Synchronized because one JEP instance is shared, and variables bound by earlier calls stay
   * defined. Parse errors throw IllegalArgumentException, type names match ignoring case, and
   * unknown names return the raw value.
   */
  public synchronized Object evalute(String expr, Map<String,Object> variables, String type) {
    for (String key: variables.keySet()) {
      parser.addVariable(key, variables.get(key));
    }
    parser.parseExpression(expr);
    if (parser.hasError())
      throw new IllegalArgumentException(parser.getErrorInfo());
    if (type.equalsIgnoreCase("LONG"))
      return parser.getComplexValue().longValue();
    else if (type.equalsIgnoreCase("INTEGER"))
      return parser.getComplexValue().intValue();
    else if (type.equalsIgnoreCase("DOUBLE"))
      return parser.getComplexValue().doubleValue();
    else if (type.equalsIgnoreCase("FLOAT"))
      return parser.getComplexValue().floatValue();
    else if (type.equalsIgnoreCase("STRING"))
      return parser.getValueAsObject().toString();
    else
      return parser.getValueAsObject();
  }
}
