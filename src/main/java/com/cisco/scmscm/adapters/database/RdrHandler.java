/*
 * Ties a tag to a DbWriter: Initialize makes a writer if none was passed in and creates its table,
 * and handle then passes each row of values to the writer's insert.
 */
package com.cisco.scmscm.adapters.database;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.log4j.Category;

public class RdrHandler implements Cloneable {
	static Category logcat = Category.getInstance(RdrHandler.class.getName());

        private Long tag;
        private DbWriter dbwr;

	public RdrHandler(Long in_tag, DbWriter wr) {
          tag=in_tag;
	  dbwr = wr;
        }

	/////////////////////////////////////////////////////////////////////////////
        public void Initialize(String in_tableName, String[] in_columns,
				String[] in_stringColumnTypes, DbConnection db) throws IOException {
 	   //this is for reusing the rdrHandler to create new DbWriter
	   if (dbwr == null)
	     	dbwr = new DbWriter(tag, in_tableName, in_columns, in_stringColumnTypes, db);
	   // Runs on every Initialize call, including for a reused writer; a table that already exists
	   // counts as created.
	   dbwr.createTable();
        }

	public void handle(Object[] generic_buf) throws SQLException, IOException {
            dbwr.insert(generic_buf);
        }

        public DbWriter getDbWriter(){
            return dbwr;
        }

}
