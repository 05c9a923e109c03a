package com.cisco.scmscm.adapters.custom.parser;

import java.util.Map;

/**
 * Evaluates the expression of a custom field over the named values of an RDR.
 */
public interface IParser {

  void init();

  /**
   * Returns the value of expr with the given variables, converted to type.
   */
  Object evalute(String expr, Map<String,Object> variables, String type);
}
