package com.cisco.scmscm.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;

/**
 * A bunch of catch all tools that didn't fit elsewhere, 
 * but seemed to need to run inside Velocity.
 * Two sets of tools are here:
 * (1) tools that velocity can't do itself without java.
 * (2) tools that velocity can do it itself but only after being written in a special way, so we provide short hand
*/
public class Tools {
	/**
	 * Example: "  a \n\t b " becomes "a b". A null s throws NullPointerException.
	 */
	public String collapseWhitespace( String s ) {
		String ret;
		// replace every run of whitespace with a single space
		ret = s.replaceAll("\\s+", " ");

		// trim the beginning / end of the string.
		return ret.trim();
	}
	/**
	 * Fills '?' placeholders from left to right with each argument's toString(). It stops when
	 * either runs out: "x=? and y=?" with [1] gives "x=1 and y=?". quoteReplacement keeps '$' and
	 * '\' literal.
	 */
	public String assignParams(String sql, ArrayList args) {
		String result = new String(sql);
		for(Iterator iter = args.iterator();iter.hasNext()&& result.indexOf('?') !=-1;) {
			String arg = iter.next().toString();
			result = result.replaceFirst("[?]",Matcher.quoteReplacement(arg));
		}
		return result;
	}
	/**
	 * Same case-insensitive first-match search as RdrsConfParser, but without logging, so
	 * templates can call it through the tools object.
	 */
	public DBTable getTableByDbTabName( Vector allTables, String tabName ) {
		for( int i = 0; i < allTables.size(); i++ ) {
          DBTable spec = (DBTable)allTables.get(i);
          if( tabName.equalsIgnoreCase(spec.getDbtabname()) ) {
              return spec;
          }
		}
      return null;
	}
	public DBTable getTableByName( Vector allTables, String name ) {
      for( int i = 0; i < allTables.size(); i++ ) {
          DBTable spec = (DBTable)allTables.get(i);
          if( name.equalsIgnoreCase(spec.getName()) ) {
              return spec;
          }
      }
      return null;
	}
}
