/*
 * Stands in for the driver type of an outside database's JDBC driver, which no registry serves.
 */
package com.sybase.jdbcx;

public interface SybDriver extends java.sql.Driver {
}
