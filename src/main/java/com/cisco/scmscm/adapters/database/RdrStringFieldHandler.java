package com.cisco.scmscm.adapters.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Title:       Service Control Management
 * Description: RdrStringFieldHandler implements the routines which generate SQL operations with String values
 *
 */
public class RdrStringFieldHandler implements RdrFieldHandler
{
  /**
   * SetSqlValue sets a string field in a PreparedStatement
   *
   * @param value - the field value that will be used in prepared statement,s
   */
  public void SetSqlValue(Object value, PreparedStatement ps, int ParamIdx) throws SQLException
  {
    // The cast requires value to be a String or null; any other type throws ClassCastException
    // before the statement is touched.
    ps.setString(ParamIdx, (String)value);
  }
}
