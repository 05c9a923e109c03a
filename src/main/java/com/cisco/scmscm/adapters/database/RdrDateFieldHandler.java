package com.cisco.scmscm.adapters.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class RdrDateFieldHandler implements RdrFieldHandler {
    /**
     * Reads the 32 bits as unsigned, so -1 becomes 4294967295.
     */
    private static final long unsignedIntToLong(Integer i) {
        int bits = i.intValue();
        return ((long)(bits & 0x7fffffff)) | (bits & 0x80000000L);
    }

	public void SetSqlValue(Object val,PreparedStatement ps,int index) throws SQLException{
		Timestamp sqlTimestamp = null;
		if (val instanceof Date) {
			Date date = (Date) val;
			sqlTimestamp = new Timestamp(date.getTime());
		} else if (val instanceof Long) {
			// Long and Integer values are multiplied by 1000 before use as milliseconds; null or
			// other types leave the parameter unbound.
			sqlTimestamp = new Timestamp(((Long) val).longValue() * 1000);
		} else if (val instanceof Integer) {
			sqlTimestamp = new Timestamp(unsignedIntToLong((Integer) val) * 1000);
		}

		if (sqlTimestamp != null)
			ps.setTimestamp(index, sqlTimestamp);

	}
}
