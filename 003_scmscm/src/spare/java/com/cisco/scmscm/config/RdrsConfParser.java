/*
 * Reads an XML description of database tables into DBTable and DbInfo objects and renders Velocity
 * templates over them. The constructor registers Digester rules with this object at the bottom of
 * the stack, so the parse in initFromAppConf passes each finished table to addTable and the db
 * element to addDbInfo. The collected tables, the DbInfo and a Tools object are then exposed to
 * templates as tables, dbinfo and tools. Templates come either from a file (initFromTemplate,
 * main) or from text (quickParseTemplate). The lookup methods scan the collected tables in parse
 * order.
 */
package com.cisco.scmscm.config;

import com.cisco.scmscm.db.DBColumn;
import com.cisco.scmscm.db.DBIndex;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.digester.Digester;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.commons.logging.impl.SimpleLog;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.ParseErrorException;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Uses Jakarta-Digester to parse a XML conf file describing a set of DB tables with the column structure.
 * The parsed conf structure is stored in Members. The rules that govern the mapping between the XML elements
 * and DIgester operations are setup in the configureDigester() method.
 * Tables can be generated using Velocity tempates and the setup Members.
 *
 */
public class RdrsConfParser implements ErrorHandler {
  private StringBuffer chars; 
  private HashMap attrs;
  private HashMap options;
  private HashMap rdrOptions;
  private Vector allTables = new Vector();
  private DBColumn rdrField;
  private DBTable dbTable;
  private DBIndex index;
  private DbInfo dbInfo = null;

  private Log logger;
  /**
   * The conf file's DOCTYPE is expected to carry this public identifier; initFromAppConf maps it
   * to the local DTD file.
   */
  public final String DTD_PUBLIC_ID = "-//P-Cube//Engage DB RDR Configuration 2.1.0//EN";
  private Digester digester;
  public Tools tools = new Tools();

  public RdrsConfParser() {
    logger = new Log4JLogger(this.getClass().getName());
    logger.debug("RdrsConfParser - creating digester");
    digester = new Digester();
    digester.setLogger(logger);
    logger.debug("RdrsConfParser - calling configureDigester");
    configureDigester();
    logger.debug("RdrsConfParser - after configureDigester");
  }

  /**
   * Used by main so that logging goes to a console SimpleLog.
   */
  private RdrsConfParser( Log l ) {
    logger = l;
    digester = new Digester();
    digester.setLogger(logger);
    configureDigester();
  }
  
  public void configureDigester() {
    // configure rules
    digester.push(this);
    // With validation on, the error and fatalError handlers below rethrow, so any DTD violation
    // aborts the parse.
    digester.setValidating(true);
    digester.setErrorHandler(this);
    digester.addObjectCreate( "*/options", HashMap.class);
    // Each option element calls put on the top of the stack, which is the HashMap made by the
    // enclosing options element: <option property="k" value="v"/> becomes put("k","v").
    digester.addCallMethod( "*/option", "put", 2, new String[] {"java.lang.String", "java.lang.String"} );
    digester.addCallParam( "*/option", 0, "property");
    digester.addCallParam( "*/option", 1, "value");
    // When options ends, the filled map is handed to the enclosing object's putOptions, for
    // example DBTable.putOptions.
    digester.addSetNext( "*/options", "putOptions", "java.util.HashMap");
    digester.addObjectCreate( "dbtabconf/db", DbInfo.class );
    digester.addSetProperties( "dbtabconf/db" );
    // All four table element names build the same DBTable type. Their attributes map to same-named
    // setters, so dbtabname goes to setDbtabname.
    digester.addObjectCreate( "*/rdr", DBTable.class);
    digester.addObjectCreate( "*/aggtable", DBTable.class);
    digester.addObjectCreate( "*/ragtable", DBTable.class);
    digester.addObjectCreate( "*/table", DBTable.class);
    digester.addSetProperties( "*/rdr" );
    digester.addSetProperties( "*/aggtable" );
    digester.addSetProperties( "*/ragtable" );
    digester.addSetProperties( "*/table" );
    digester.addObjectCreate( "*/field", DBColumn.class);
    digester.addSetProperties( "*/field" );
    digester.addObjectCreate( "*/index", DBIndex.class);
    digester.addSetProperties( "*/index" );
    // Digester runs end rules in reverse registration order. Because SetNext is registered after
    // ObjectCreate, each child reaches its parent before ObjectCreate pops it.
    digester.addSetNext( "*/field", "addField", DBColumn.class.getName() );
    digester.addSetNext( "*/index", "addIndex", DBIndex.class.getName() );
    digester.addSetNext( "*/db", "addDbInfo", DbInfo.class.getName() );
    // A top-level table has the parser beneath it on the stack, so addTable appends tables in
    // document order.
    digester.addSetNext( "*/rdr",  "addTable", DBTable.class.getName() );
    digester.addSetNext( "*/aggtable",  "addTable", DBTable.class.getName() );
    digester.addSetNext( "*/ragtable",  "addTable", DBTable.class.getName() );
    digester.addSetNext( "*/table",  "addTable", DBTable.class.getName() );

  }

  /**
   * The template sees only what initFromAppConf has already collected; the rendered text is logged
   * and not returned.
   */
  public void initFromTemplate(String tmplRoot, String tmplFileName) throws Exception {
    logger.debug("initFromTemplate - called for root="+tmplRoot+",file="+tmplFileName);
    StringWriter writer = new StringWriter();
    parseTemplate( this, writer, tmplRoot, tmplFileName );
    logger.debug("initFromTemplate - Template parsing yielded output "+writer.getBuffer().toString().trim());
    logger.debug("initFromTemplate - allTables after parse is "+allTables);
    logger.debug("initFromTemplate - dbInfo after parse is "+dbInfo);
  }

  public void initFromAppConf(String appConfDir, String appConfFile, String appDtdFile) throws IOException,SAXException {
    File appFile = new File( appConfDir, appConfFile );
    File dtdFile = new File( appConfDir, appDtdFile );

    // Fails early with an IOException naming the absolute path, before Digester opens anything.
    if( !appFile.canRead() ) {
      logger.error( "initFromAppConf - cannot read " + appFile.getAbsolutePath() );
      throw  new IOException( "initFromAppConf - cannot read " + appFile.getAbsolutePath() );
    }
    //TODO Check that toURL works
    digester.register(DTD_PUBLIC_ID, dtdFile.toURL().toString());
    // The reader is closed in the finally block even when validation throws.
    FileReader reader = new FileReader(appFile);
    try {
      InputSource input = new InputSource(reader);
      // placeholder system id for the parsed input
      input.setSystemId("file:///blaah/");
      digester.parse(input);
    } finally {
      reader.close();
    }
    // Ensures that getDbInfo returns a non-null value after a successful parse, even without a db
    // element.
    if( dbInfo == null ) {
      logger.debug("initFromAppConf - no <db> element was found in the app xml, creating empty dbInfo");
      //TODO: log warn no default db info
      dbInfo = new DbInfo();
    }
  }

  // called by the digester to set the db info object
  public void addDbInfo( DbInfo dbi ) {
    dbInfo = dbi;
  }

  /**
   * allTables is never cleared, so each parse adds to the tables already held.
   */
  public void addTable( DBTable rdrSpec ) {
    allTables.add(rdrSpec);
  }

  public static void main(String[] args) throws Exception {
    // create a console log
    SimpleLog sl = new SimpleLog("x");
    // Two arguments log at warn level and three at debug; only the presence of the third argument
    // matters, not its text.
    switch (args.length) {
    case 2:
      sl.setLevel(SimpleLog.LOG_LEVEL_WARN);
      break;
    case 3:
      sl.setLevel(SimpleLog.LOG_LEVEL_DEBUG);
      break;
    default:
      System.err.println("Usage: XX file.xml file.dtd [debug]");
      System.exit(1);
    }
    
    RdrsConfParser handler = new RdrsConfParser( sl );
    StringWriter writer = new StringWriter();
    // Both files are resolved against the working directory, and main.vm is read from there as
    // well.
    handler.initFromAppConf(".",args[0],args[1]);
    System.out.println("\n\n====== specs before parsing:");
    System.out.println(handler.allTables);
    System.out.println("\n\n====== dbInfo before parsing:");
    System.out.println(handler.dbInfo);
    handler.parseTemplate(handler, writer, ".", "main.vm" );
    System.out.println("\n\n====== text result of parsing:");
    System.out.println(writer.getBuffer());
    System.out.println("\n\n====== specs after parsing:");
    System.out.println(handler.allTables);
    System.out.println("\n\n====== dbInfo after parsing:");
    System.out.println(handler.dbInfo);
  }

  /**
   * uses velocity to parse a template file within a dir, using the RdrsConfParser instance as context
   */
  private void parseTemplate( RdrsConfParser handler, StringWriter writer, String dir, String file ) throws Exception {
    // enclose all the template content in a #parse directive
    String template = "#parse(\""+file+"\")";
    //TODO Need to make velocity work in new dist
    Velocity.setProperty( "file.resource.loader.path", dir );
    setupVelocityLogging();
    VelocityContext context = new VelocityContext();
    // Templates refer to these objects as $tables, $dbinfo and $tools.
    context.put( "tables" , handler.allTables );
    context.put( "dbinfo", handler.dbInfo );
    context.put( "tools", handler.tools );
    Velocity.init();
    // evaluate reports failure by returning false, and that is turned into a ParseErrorException
    // for the caller.
    if( !Velocity.evaluate(context,writer,"LOG",template)) {
      logger.error("parseTemplate - failed to parse ...");
      throw new ParseErrorException( "failed to parse ..." );
    } else {
      logger.debug("parseTemplate - success parsing of ... with result ...");
    }
  }

  public String quickParseTemplate(Vector tableSpecs, DbInfo dbInfo, String template) throws Exception {
    return quickParseTemplate(tableSpecs, dbInfo, template, null);
  }

  /**
   * Here template is the template text, not a file name. Each moreContext row is a name/value pair
   * added after the defaults, so a row {"tables", other} replaces tableSpecs. A row with fewer
   * than two elements throws ArrayIndexOutOfBoundsException.
   */
  public String quickParseTemplate(Vector tableSpecs, DbInfo dbInfo, String template, Object[][] moreContext) throws Exception {
    StringWriter writer = new StringWriter();
    //TODO Need to make velocity work in new dist
    VelocityContext context = new VelocityContext();
    context.put( "tables" , tableSpecs );
    context.put( "dbinfo", dbInfo );
    context.put( "tools", new Tools( ));  // TODO: why we create a new one instead of re-using the one we have ?
    if (moreContext != null) {
      for (int i = 0; i < moreContext.length; i++) {
        context.put((String) moreContext[i][0], moreContext[i][1]);
      }
    }

    Velocity.init();
    if( !Velocity.evaluate(context,writer,"LOG",template)) {
      logger.error("quickParseTemplate - failed to parse ...");
      throw new ParseErrorException( "failed to parse ..." );
    }
    return writer.toString();
  }

  /**
   * Sends Velocity's own log output to a Log4J category named after this class plus ".velocity",
   * limited to WARN. Any failure is ignored, so rendering still goes ahead.
   */
  protected void setupVelocityLogging()
  {
    try
    {
      String cat = this.getClass().getName() + ".velocity";
      Velocity.setProperty("runtime.log.logsystem.log4j.category", cat);
      Velocity.setProperty( "runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
      Logger.getLogger(cat).setLevel(Level.WARN);
    }
    catch (Throwable t)
    {
      // do nothing...
    }
  }

  /**
   * Validation warnings are only logged with their line, and parsing continues.
   */
  public void warning( SAXParseException exception ) {
    logger.warn("line " + exception.getLineNumber(), exception);
  }

  /**
   * Rethrowing stops Digester at the first validation error.
   */
  public void error( SAXParseException exception ) throws SAXException {
    logger.error("line " + exception.getLineNumber(), exception);
    throw exception;
  }

  public void fatalError( SAXParseException exception ) throws SAXException {
    logger.fatal("line " + exception.getLineNumber(), exception);
    throw exception;
  }

  /**
   * Returns the first table whose tag equals the argument, else null. Each tag checked before a
   * match goes through Long.valueOf, so a table with a missing or non-numeric tag throws
   * NumberFormatException. If any table exists, a null argument throws NullPointerException.
   */
  public DBTable getTableConfForTag( Long tag ) {
    for( int i=0 ; i < allTables.size() ; i++ ) {
      DBTable s = (DBTable)allTables.get(i);
      if( tag.equals(Long.valueOf(s.getTag())) ) {
        return s;
      }
    }
    logger.warn("getTableConfForTag - got request for unknown tag, returning null");
    return null;
  }

  /**
   * Case-insensitive match on dbtabname. A table with no dbtabname never matches, because
   * equalsIgnoreCase(null) is false.
   */
  public DBTable getTableConfForDbTabName( String tabName ) {
    for( int i=0 ; i < allTables.size() ; i++ ) {
      DBTable s = (DBTable)allTables.get(i);
      if( tabName.equalsIgnoreCase(s.getDbtabname()) ) {
        return s;
      }
    }
    logger.warn("getTableConfForTag - got request for unknown tag, returning null");
    return null;
  }

  /**
   * Same case-insensitive scan, on the name attribute.
   */
  public DBTable getTableConfForName( String name ) {
    for( int i=0 ; i < allTables.size() ; i++ ) {
      DBTable s = (DBTable)allTables.get(i);
      if( name.equalsIgnoreCase(s.getName()) ) {
        return s;
      }
    }
    logger.warn("getTableConfForTag - got request for unknown tag, returning null");
    return null;
  }

  /**
   * Builds a separate Vector of Long tags in table order. Every table must carry a numeric tag, or
   * Long.valueOf throws NumberFormatException.
   */
  public Iterator getTagsIterator() {
    Vector v = new Vector();
    for( int i=0 ; i < allTables.size() ; i++ ) {
      DBTable s = (DBTable)allTables.get(i);
      v.add(Long.valueOf(s.getTag()));
    }
    return v.iterator();
  }

  /**
   * Copies the tables into a new Vector, so remove on this iterator leaves allTables unchanged.
   */
  public Iterator getTablesIterator() {
    Vector v = new Vector();
    for( int i=0 ; i < allTables.size() ; i++ ) {
      DBTable s = (DBTable)allTables.get(i);
      v.add(s);
    }
    return v.iterator();
  }
  
  public DbInfo getDbInfo() {
    return dbInfo;
  }

  /**
   * Unlike getTablesIterator, this returns the live vector that addTable appends to.
   */
  public Vector getAllTables() {
  
    return allTables;
  }
  
}
