package com.cisco.scmscm.adapters.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds a single column value to a parameter of a PreparedStatement.
 */
public interface RdrFieldHandler {
	/**
	 * index is the 1-based JDBC parameter position.
	 */
	void SetSqlValue(Object val,PreparedStatement ps,int index) throws SQLException;
}
