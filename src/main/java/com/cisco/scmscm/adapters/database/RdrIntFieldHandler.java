/*
 * Binds a value as an SQL int: a Boolean becomes 1 or 0, and anything else is cast to Integer, so
 * null or another type throws.
 */
package com.cisco.scmscm.adapters.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RdrIntFieldHandler implements RdrFieldHandler {

	public void SetSqlValue(Object val,PreparedStatement ps,int index) throws SQLException{
		if (val instanceof Boolean)
			ps.setInt(index, ( ((Boolean) val).booleanValue() ? 1 : 0 ));
		else
			ps.setInt(index,((Integer)val).intValue());
	}
}
