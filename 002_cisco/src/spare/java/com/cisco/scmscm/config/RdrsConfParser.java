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
 * Class for parsing of DB RDR configuration (whole or partial)
 */
public class RdrsConfParser implements ErrorHandler {

    private StringBuffer chars;
    private HashMap attrs;
    private HashMap options;
    private HashMap rdrOptions;
    private Vector allTables = new Vector();  //list of table configurations
    
    private DBColumn rdrField;
    private DBTable dbTable;
    private DBIndex index;
    private DbInfo dbInfo = null;
    
    private Log logger;
    
    /**
     * initFromAppConf maps this public id to a DTD file in the configuration directory. The XML
     * must declare this id for validation to use that file.
     */
    public final String DTD_PUBLIC_ID = "-//P-Cube//Engage DB RDR Configuration 2.1.0//EN";
    private Digester digester;
    
    public Tools tools = new Tools();

    public RdrsConfParser() {
        logger = new Log4JLogger(getClass().getName());
        logger.debug("RdrsConfParser - creating digester");
        digester = new Digester();
        digester.setLogger(logger);
        logger.debug("RdrsConfParser - calling configureDigester");
        configureDigester();
        logger.debug("RdrsConfParser - after configureDigester");
    }

    // The given Log is also used as the digester logger
    private RdrsConfParser(Log log) {
        this.logger = log;
        digester = new Digester(); 
        digester.setLogger(logger);
        configureDigester();
    }

    public void configureDigester() {
        // Pushing this parser as the bottom of the stack makes top-level db and table elements end
        // up in addDbInfo and addTable on this object.
        digester.push(this);
        // Validation is on and error() rethrows, so any DTD violation aborts the whole parse.
        digester.setValidating(true);
        digester.setErrorHandler(this);

        // options handling
        digester.addObjectCreate("*/options",HashMap.class);
        digester.addCallMethod("*/option", "put", 2, 
                new String[]{"java.lang.String","java.lang.String"});
        digester.addCallParam("*/option",0,"property");
        digester.addCallParam("*/option",1,"value");
        digester.addSetNext("*/options","putOptions","java.util.HashMap");
        
        digester.addObjectCreate("dbtabconf/db",DbInfo.class);
        digester.addSetProperties("dbtabconf/db");
        
        // All five element kinds build the same DBTable class and all end in addTable. The element
        // name itself is not kept.
        digester.addObjectCreate("*/rdr",DBTable.class);
        digester.addObjectCreate("*/aggtable",DBTable.class);
        digester.addObjectCreate("*/ragtable",DBTable.class);
        digester.addObjectCreate("*/customtable",DBTable.class);
        digester.addObjectCreate("*/table",DBTable.class);
        digester.addSetProperties("*/rdr");
        digester.addSetProperties("*/aggtable");
        digester.addSetProperties("*/ragtable");
        digester.addSetProperties("*/customtable");
        digester.addSetProperties("*/table");
        
        digester.addObjectCreate("*/field", DBColumn.class);
        digester.addSetProperties("*/field");
        
        digester.addObjectCreate("*/index", DBIndex.class);
        digester.addSetProperties("*/index");
        
        // Fields and indexes are attached to the object beneath them on the stack, the enclosing
        // table element.
        digester.addSetNext("*/field", 
                "addField", DBColumn.class.getName());
        
        digester.addSetNext("*/index", 
                "addIndex", DBIndex.class.getName());
        
        // If several db elements appear, addDbInfo keeps only the last one.
        digester.addSetNext("*/db",
       		"addDbInfo", DbInfo.class.getName());
        
        digester.addSetNext("*/rdr",
                "addTable", DBTable.class.getName());
        digester.addSetNext("*/aggtable",
                "addTable", DBTable.class.getName());
        digester.addSetNext("*/ragtable",
                "addTable", DBTable.class.getName());
        digester.addSetNext("*/customtable",
                "addTable", DBTable.class.getName());
        digester.addSetNext("*/table",
                "addTable", DBTable.class.getName());
    }

    /**
     * Just a front end to parseTemplate that it calls.
     * @param tmplRoot
     * @param tmplFileName
     * @throws Exception
     */
    public void initFromTemplate( String tmplRoot, String tmplFileName ) throws Exception {
        // The rendered text is only logged. The template is run for its effect on the shared
        // tables and dbinfo objects.
        logger.debug("initFromTemplate - called for root="+tmplRoot+",file="+tmplFileName);
        StringWriter writer = new StringWriter();
        parseTemplate(this,writer,tmplRoot,tmplFileName);
        logger.debug("initFromTemplate - Template parsing yielded output "+writer.getBuffer().toString().trim());
        logger.debug("initFromTemplate - allTables after parse is "+this.allTables);
        logger.debug("initFromTemplate - dbInfo after parse is "+this.dbInfo);
    }
  
    /**
     * Just a front end to digester.parse(...) that it calls.
     * @param appConfDir
     * @param appConfFile
     * @param appDtdFile
     * @throws IOException if the app file cannot be read
     * @throws SAXException
     */
    public void initFromAppConf( String appConfDir, String appConfFile, String appDtdFile ) throws IOException,SAXException {
        File appFile = new File(appConfDir,appConfFile);
        File dtdFile = new File(appConfDir,appDtdFile);
        if( ! appFile.canRead() ) {
            logger.error("initFromAppConf - cannot read "+appFile.getAbsolutePath());
            throw new IOException("initFromAppConf - cannot read "+appFile.getAbsolutePath());
        }
        // Lets validation resolve the DTD from appConfDir instead of fetching it by its public id.
        digester.register(DTD_PUBLIC_ID,dtdFile.toURL().toString());
        FileReader reader = new FileReader(appFile);
        try {
            InputSource input = new InputSource(reader);
            // system id is used to calculate the base directory for DTD 
            input.setSystemId("file:///blaah/"); 
            // A validation or fatal error is thrown from here, and dbInfo is left as it was.
            digester.parse(input);
        } finally {
            reader.close();
        }
        // After a successful call, getDbInfo never returns null.
        if( dbInfo == null ) {
        	logger.debug( "initFromAppConf - no <db> element was found in the app xml, creating empty dbInfo");
            dbInfo = new DbInfo();
        }
    }

    public void addDbInfo(DbInfo dbInfo) {
    	this.dbInfo = dbInfo;
	}

	public void addTable(DBTable spec) {
        allTables.add(spec);
    }

    /**
     * A small test method.
     * @param args: file.xml file.dtd [debug]
     */
    public static void main(String[] args) throws Exception {
        SimpleLog sl = new SimpleLog("x");
        // Two arguments give WARN level, three give DEBUG. Any other count exits with status 1.
        switch(args.length) {
        case 2: sl.setLevel(SimpleLog.LOG_LEVEL_WARN);
        	break;
        case 3: sl.setLevel(SimpleLog.LOG_LEVEL_DEBUG);
        	break;
        default:
        	System.err.println("Usage: XX file.xml file.dtd [debug]");
        	System.exit(1);
        }
        RdrsConfParser handler = new RdrsConfParser(sl);
        StringWriter writer = new StringWriter();

        handler.initFromAppConf(".",args[0],args[1]);

        System.out.println("\n\n====== specs before parsing:");
        System.out.println(handler.allTables);
        System.out.println("\n\n====== dbInfo before parsing:");
        System.out.println(handler.dbInfo);
        handler.parseTemplate(handler,writer,".","main.vm");
        System.out.println("\n\n====== text result of parsing:");
        System.out.println(writer.getBuffer());
        System.out.println("\n\n====== specs after parsing:");
        System.out.println(handler.allTables);
        System.out.println("\n\n====== dbInfo after parsing:");
        System.out.println(handler.dbInfo);
    }
    /**
     * Velocity is a process-wide singleton. The loader path and logging must be set before
     * Velocity.init to take effect.
     */
    private void parseTemplate(RdrsConfParser handler, StringWriter writer,
            String dir, String file)
    throws Exception {

        // For file "main.vm" the template is #parse("main.vm"), so the file loader reads it from
        // dir.
        String template = "#parse(\""+file+"\")";

        Velocity.setProperty("file.resource.loader.path", dir);
        setupVelocityLogging();

        VelocityContext context = new VelocityContext();
        context.put("tables", handler.allTables);
        context.put("dbinfo", handler.dbInfo);
        context.put("tools", handler.tools);
        Velocity.init();

        // A false result becomes a ParseErrorException, so callers always see a failure as an
        // exception.
        if( Velocity.evaluate( context,  writer,  "LOG",  template ) ) {
            logger.debug("parseTemplate - success parsing of ..."+
                    " with result ...");
        } else {
            logger.error("parseTemplate - failed to parse ...");
            throw new ParseErrorException("failed to parse ...");
        }
    }

    /**
     * Parse the given template string and return the result as a String.
     * @param tableSpecs: Vector of table configurations (called tables in Velocity context)
     * @param dbInfo
     * @param template
     * @return String - result string
     */
    public String quickParseTemplate(Vector tableSpecs, DbInfo dbInfo, String template) throws Exception {
    	return quickParseTemplate(tableSpecs, dbInfo, template, (Object[][])null);
    }
    /**
     * Each moreContext row is a {name, value} pair, and the name must be a String. A row can
     * replace tables, dbinfo or tools. Every call gets a new Tools instance.
     */
    public String quickParseTemplate(Vector tableSpecs, DbInfo dbInfo, String template, Object[][] moreContext) throws Exception {
      	StringWriter writer = new StringWriter();

      	VelocityContext context = new VelocityContext();
      	context.put("tables", tableSpecs);
      	context.put("dbinfo", dbInfo);
      	context.put("tools", new Tools());
      	if( moreContext != null ) {
      		for( int i = 0; i < moreContext.length; i++ ) {
      			context.put((String)moreContext[i][0], moreContext[i][1]);
      		}
      	}
      	Velocity.init();
      	if( ! Velocity.evaluate( context,  writer,  "LOG",  template ) ) {
      		logger.error("quickParseTemplate - failed to parse ...");
      		throw new ParseErrorException("failed to parse ...");
      	}
      	return writer.toString();
      }

    /**
     * Routes Velocity logging to log4j under a dedicated category
     * and sets that category to WARN level.
     */
	protected void setupVelocityLogging() {
	    // Any failure here is ignored, and template parsing still goes ahead.
	    try {
	        String cat = getClass().getName()+".velocity";
	        Velocity.setProperty("runtime.log.logsystem.log4j.category", cat);
	        Velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
	        Logger.getLogger(cat).setLevel(Level.WARN);
	    } catch( Throwable t ) {};
	}

    /**
     * Callback for SAX warning. 
     */
    public void warning(SAXParseException exception) {
        logger.warn("line "+exception.getLineNumber(), exception);
    }

    /**
     * Callback for SAX error. 
     */
    public void error(SAXParseException exception)
    throws SAXException {
        // log the exception and throw it again, aborting the parse.
        logger.error("line "+exception.getLineNumber(), exception);
        // Rethrowing makes a recoverable validation error stop the parse. Without it, SAX would
        // carry on.
        throw exception;
    }

    /**
     * Callback for SAX fatal error. 
     */
    public void fatalError(SAXParseException exception)
    throws SAXException {
        // fatal error aborts the parse.
        logger.fatal("line "+exception.getLineNumber(), exception);
        throw exception;
    }

    /**
     * Looks for the table configuration with the given tag
     * @param tag - the XML tag value (string, numerical but still string in XML)
     * @return DBTable object for the given tag, or null if not found
     */
    public DBTable getTableConfForTag(Long tag) {
        // Linear scan, and the first match wins. A null tag throws NullPointerException, and a
        // table whose tag is null or non-numeric throws NumberFormatException.
        for( int i = 0; i < allTables.size(); i++ ) {
            DBTable spec = (DBTable)allTables.get(i);
            if( tag.equals(Long.valueOf(spec.getTag())) ) {
                return spec;
            }
        }
        logger.warn("getTableConfForTag - got request for unknown tag, returning null");
        return null;
    }

    /**
     * Looks for the table configuration with the given DB table name
     * @param tabName
     * @return DBTable object for the given name, or null if not found
     */
    public DBTable getTableConfForDbTabName(String tabName) {
      // Case-insensitive match, first hit wins. A null tabName throws NullPointerException.
      for( int i = 0; i < allTables.size(); i++ ) {
          DBTable spec = (DBTable)allTables.get(i);
          if( tabName.equalsIgnoreCase(spec.getDbtabname()) ) {
              return spec;
          }
      }
      logger.warn("getTableConfForTag - got request for unknown tag, returning null");
      return null;
    }
    
    /**
     * Looks for the table configuration with the given name in xml config
     * @param name
     * @return DBTable object for the given name, or null if not found
     */
    public DBTable getTableConfForName(String name) {
      for( int i = 0; i < allTables.size(); i++ ) {
          DBTable spec = (DBTable)allTables.get(i);
          if( name.equalsIgnoreCase(spec.getName()) ) {
              return spec;
          }
      }
      logger.warn("getTableConfForTag - got request for unknown tag, returning null");
      return null;
    }
    
    /**
     * @return Iterator giving all the tags from the spec list
     */
    public Iterator getTagsIterator() {
        // Builds a new Vector, so later addTable calls do not affect the iterator. Duplicate tags
        // are kept, and tag parsing can throw as in getTableConfForTag.
        Vector v = new Vector();
        for( int i = 0; i < allTables.size(); i++ ) {
            DBTable spec = (DBTable)allTables.get(i);
            v.add(Long.valueOf(spec.getTag()));
        }
        return v.iterator();
    }
    
    /**
     * provide a way to get the all the tables configuration from the spec list
     * @return Iterator giving all the tables configuration from the spec list
     */
    public Iterator getTablesIterator() {
      // Copies the list but not the DBTable objects, so changes made through the iterator's tables
      // are shared.
      Vector v = new Vector();
      for( int i = 0; i < allTables.size(); i++ ) {
          DBTable spec = (DBTable)allTables.get(i);
          v.add(spec);
      }
      return v.iterator();
    }    
    
    /**
     * 
     * @return DB information
     */
    public DbInfo getDbInfo() {
		return dbInfo;
	}
    
    /**
     * 
     * @return all table configurations
     */
    public Vector getAllTables() {
		// Returns the live Vector that addTable appends to.
		return allTables;
	}
  
}
