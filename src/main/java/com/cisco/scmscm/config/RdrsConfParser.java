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
 * This class is used to configure DBRdrs.
 * It does it uses a Digester which reads in an xml configuration file, and Velocity
 * which then uses this to generate database table info. A copy of this info is
 * kept as a vector of DBTable elements and another separate DbInfo element.
 */
public class RdrsConfParser implements ErrorHandler {
    // temp members just for use during parsing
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
     * The DOCTYPE public id in the app xml must equal this string for the DTD registered in
     * initFromAppConf to be used during validation.
     */
    public final String DTD_PUBLIC_ID = "-//P-Cube//Engage DB RDR Configuration 2.1.0//EN";
    private Digester digester; // this is the digester used for app xml files
    public Tools tools = new Tools(); // used to give useful tools for velocity templates

    /**
     * constructor - sets up logging and digester.
     */
    public RdrsConfParser() {
        // Logging goes through commons-logging backed by log4j under this class's name; the
        // private constructor takes any Log instead.
        logger = new Log4JLogger(this.getClass().getName());
        logger.debug("RdrsConfParser - creating digester");
        digester = new Digester();
        digester.setLogger(logger);
        logger.debug("RdrsConfParser - calling configureDigester");
        configureDigester(); // configure digester, for app xmls
        logger.debug("RdrsConfParser - after configureDigester");
    }

    /**
     * Constructor allowing a logger to be passed in.
     * Should only be used for test code, usually when this parser is called
     * directly from command line with the main().
     *
     * @param log log to use.
     */
    private RdrsConfParser(Log log) {
        logger = log;
        digester = new Digester();
        digester.setLogger(logger);
        configureDigester(); // configure digester, for app xmls
    }

    /**
     * prepare digester for parsing of app conf file,
     * this is done once and used for all subsequent parses.
     */
    public void configureDigester() {
        // Pushes this parser as the root object, so each top-level table and db element is handed
        // to addTable and addDbInfo on this instance.
        digester.push(this);
        // Validation is on and this class is the error handler, so error and fatalError rethrow
        // and a document that breaks the DTD aborts the parse.
        digester.setValidating(true);
        digester.setErrorHandler(this);

        // table creator will use this to add another name, value option to the table spec
        digester.addObjectCreate("*/options", HashMap.class);
        // Each option element's property and value attributes become the two arguments of
        // HashMap.put on the map opened by the enclosing options element.
        digester.addCallMethod("*/option", "put", 2, new String[] {
            "java.lang.String", "java.lang.String"
        });
        digester.addCallParam("*/option", 0, "property");
        digester.addCallParam("*/option", 1, "value");
        // When options closes, the filled map is passed to the parent object's putOptions.
        digester.addSetNext("*/options", "putOptions", "java.util.HashMap");

        // for table creation
        digester.addObjectCreate("dbtabconf/db", DbInfo.class);
        digester.addSetProperties("dbtabconf/db");

        // Five element names all produce a DBTable, and their attributes are copied onto it by the
        // matching set-properties rules.
        digester.addObjectCreate("*/rdr", DBTable.class);
        digester.addObjectCreate("*/aggtable", DBTable.class);
        digester.addObjectCreate("*/ragtable", DBTable.class);
        digester.addObjectCreate("*/customtable", DBTable.class);
        digester.addObjectCreate("*/table", DBTable.class);
        digester.addSetProperties("*/rdr");
        digester.addSetProperties("*/aggtable");
        digester.addSetProperties("*/ragtable");
        digester.addSetProperties("*/customtable");
        digester.addSetProperties("*/table");

        digester.addObjectCreate("*/field", DBColumn.class);
        digester.addSetProperties("*/field");

        digester.addObjectCreate("*/index", DBIndex.class);
        digester.addSetProperties("*/index");

        // A field or index attaches to the object directly beneath it on the stack, which is its
        // enclosing table.
        digester.addSetNext("*/field", "addField", DBColumn.class.getName());
        digester.addSetNext("*/index", "addIndex", DBIndex.class.getName());
        digester.addSetNext("dbtabconf/db", "addDbInfo", DbInfo.class.getName());
        digester.addSetNext("*/rdr", "addTable", DBTable.class.getName());
        digester.addSetNext("*/aggtable", "addTable", DBTable.class.getName());
        digester.addSetNext("*/ragtable", "addTable", DBTable.class.getName());
        digester.addSetNext("*/customtable", "addTable", DBTable.class.getName());
        digester.addSetNext("*/table", "addTable", DBTable.class.getName());
    }

    /**
     * Parse a configuration template.
     *
     * @param tmplRoot root directory for config templates
     * @param tmplFileName template file path
     * @throws Exception if parsing the template failed.
     */
    public void initFromTemplate(String tmplRoot, String tmplFileName) throws Exception {
        logger.debug("initFromTemplate - called for root=" + tmplRoot
            + ",file=" + tmplFileName);
        StringWriter writer = new StringWriter();

        // The rendered text is only logged; the parsed tables, db info and tools are what the
        // template is given.
        parseTemplate(this, writer, tmplRoot, tmplFileName);
        logger.debug("initFromTemplate - Template parsing yielded output "
            + writer.getBuffer().toString().trim());
        
        // tables and info should be put in var fields by now, log them out
        logger.debug("initFromTemplate - allTables after parse is " + allTables);
        logger.debug("initFromTemplate - dbInfo after parse is " + dbInfo);
    }

    /**
     * Given file name for the app xml conf as well as its dtd, this
     * method parses the app xml conf into tables and db info.
     *
     * @param appConfDir the directory wehere the app xml conf and its dtd are kept
     * @param appConfFile application agent xml file
     * @param appDtdFile dtd for the app xml file
     * @throws IOException if appConfFile cannot be read
     * @throws SAXException if error occurred during parsing
     */
    public void initFromAppConf(String appConfDir, String appConfFile,
        String appDtdFile) throws IOException, SAXException {
        File appFile = new File(appConfDir, appConfFile);
        File dtdFile = new File(appConfDir, appDtdFile);

        // Checked before parsing so an unreadable file fails with its absolute path in an
        // IOException rather than a parser error.
        if (!appFile.canRead()) {
            logger.error("initFromAppConf - cannot read "
                + appFile.getAbsolutePath());
            throw new IOException ("initFromAppConf - cannot read "
                + appFile.getAbsolutePath());
        }
        // Maps the public DTD id to the local dtd file so the DOCTYPE is resolved against
        // appDtdFile in appConfDir.
        digester.register(DTD_PUBLIC_ID, dtdFile.toURL().toString());
        FileReader reader = new FileReader(appFile);
        try {
            InputSource input = new InputSource(reader);
            input.setSystemId("file:///blaah/");
            digester.parse(input);
        } finally {
            reader.close();
        }

        // if dbInfo not created yet, means there was no <db> tag in app file,
        // so create an empty DbInfo object which is good enough for most tests.
        if (dbInfo == null) {
            logger.debug("initFromAppConf - no <db> element was found in the app xml, "
                + "creating empty dbInfo");
            dbInfo = new DbInfo();
        }
    }

    /**
     * Get dbInfo element which contains info related to the DB.
     *
     * @param info db info
     */
    public void addDbInfo(DbInfo info) {
        // A later db element replaces an earlier one; only the last is kept.
        dbInfo = info;
    }

    /**
     * Get another DBTable spec, and add to dbTables vector.
     *
     * @param spec log spec to be added
     */
    public void addTable(DBTable spec) {
        // Tables keep document order and duplicates are not rejected, so the lookup methods return
        // the first match.
        allTables.add(spec);
    }

    /**
     * Main for testing only
     *
     * @param args String[]
     * @throws Exception if configuring failed.
     */
    public static void main(String[] args) throws Exception {
        SimpleLog simpleLog = new SimpleLog("x");

        // Two arguments give WARN and three give DEBUG; only the presence of the third argument
        // matters, not its value.
        switch (args.length) {
        case 2:
            simpleLog.setLevel(SimpleLog.LOG_LEVEL_WARN);
            break;
        case 3:
            simpleLog.setLevel(SimpleLog.LOG_LEVEL_DEBUG);
            break;
        default:
            System.err.println("Usage: XX file.xml file.dtd [debug]");
            System.exit(1);
        }

        RdrsConfParser handler = new RdrsConfParser(simpleLog);
        StringWriter writer = new StringWriter();
        handler.initFromAppConf(".", args[0], args[1]);
        System.out.println("\n\n====== specs before parsing:");
        System.out.println(handler.allTables);
        System.out.println("\n\n====== dbInfo before parsing:");
        System.out.println(handler.dbInfo);
        // Renders main.vm from the current directory with the tables and db info just parsed.
        handler.parseTemplate(handler, writer, ".", "main.vm");
        System.out.println("\n\n====== text result of parsing:");
        System.out.println(writer.getBuffer());
        System.out.println("\n\n====== specs after parsing:");
        System.out.println(handler.allTables);
        System.out.println("\n\n====== dbInfo after parsing:");
        System.out.println(handler.dbInfo);
    }

    /**
     * Do the actual update using a velocity template, we give the template
     * all info related to fields and tables, and the template will use this to
     * add fields and tables to the DB
     *
     * @param handler who to put the stuff in
     * @param writer where to write tmp result to
     * @param dir directory where template is kept
     * @param file template file path
     * @throws Exception exceptions will be thrown for all kinds of errors.
     */
    private void parseTemplate(RdrsConfParser handler,
        StringWriter writer, String dir, String file) throws Exception {
        // Wraps the file in a #parse directive so Velocity loads it through the file resource
        // loader, relative to dir.
        String template = "#parse(\"" + file + "\")";

        // add template directory to resource path
        Velocity.setProperty("file.resource.loader.path", dir);

        setupVelocityLogging();
        VelocityContext context = new VelocityContext();

        context.put("tables", handler.allTables);
        context.put("dbinfo", handler.dbInfo);
        context.put("tools", handler.tools);

        Velocity.init();
        // evaluate returns false on failure; this is turned into a ParseErrorException so callers
        // of initFromTemplate see the failure.
        if (Velocity.evaluate(context, writer, "LOG", template)) {
            logger.debug("parseTemplate - success parsing of "
                + "... with result ...");
        } else {
            logger.error("parseTemplate - failed to parse ...");
            throw new ParseErrorException("failed to parse ...");
        }
    }

    /**
     * Do a quick velocity parse over a string.
     * Specs and info is resolved from the already parsed xml template file.
     *
     * @param tableSpecs the specs of all tables
     * @param dbInfo extra db info
     * @param template parsed string
     * @return result of velocity's parsing
     * @throws Exception if parsing failed
     */
    public String quickParseTemplate(Vector tableSpecs, DbInfo dbInfo,
        String template) throws Exception {
        return quickParseTemplate(tableSpecs, dbInfo, template, null);
    }

    /**
     * Do a quick velocity parse over a string.
     * Specs and info is resolved from the already parsed xml template file.
     *
     * @param tableSpecs the specs of all tables
     * @param dbInfo extra db info
     * @param template parsed string
     * @param moreContext array of Object[] 0->name,1->value. Each element in the
     * array resembles another context of the command, accessible from variable of
     * the name(e.g. [ "test", "some value" ] the the variable test will have the
     * value some value).
     * @return result of velocity's parsing
     * @throws Exception if parsing failed
     */
    public String quickParseTemplate(Vector tableSpecs, DbInfo dbInfo,
        String template, Object[][] moreContext) throws Exception {
        StringWriter writer = new StringWriter();
        VelocityContext context = new VelocityContext();

        context.put("tables", tableSpecs);
        context.put("dbinfo", dbInfo);
        // A fresh Tools is given here, not this parser's tools field.
        context.put("tools", new Tools());

        // Extra entries are put after the standard ones, so a name of "tables", "dbinfo" or
        // "tools" replaces them. For example {{"test", "some value"}} makes $test render as "some
        // value". A non-String name throws ClassCastException.
        if (moreContext != null) {
            for (int i = 0; i < moreContext.length; i++) {
                context.put((String) moreContext[i][0], moreContext[i][1]);
            }
        }
        // Uses the same Velocity singleton as parseTemplate, so the resource path and logging set
        // there apply here too.
        Velocity.init();
        if (!Velocity.evaluate(context, writer, "LOG", template)) {
            logger.error("quickParseTemplate - failed to parse ...");
            throw new ParseErrorException("failed to parse ...");
        }
        return writer.toString();
    }

    /**
     * Set velocity to log via log4j.
     */
    protected void setupVelocityLogging() {
        // Any Throwable is swallowed so a logging setup failure never stops template rendering.
        try {
            String cat = getClass().getName() + ".velocity";
            Velocity.setProperty("runtime.log.logsystem.log4j.category", cat);
            Velocity.setProperty("runtime.log.logsystem.class",
                "org.apache.velocity.runtime.log.SimpleLog4JLogSystem");
            // Velocity's own messages below WARN are dropped.
            Logger.getLogger(cat).setLevel(Level.WARN);
        } catch (Throwable t) {}
    }

    /**
     * Override ErrorHandler interface to do logging.
     *
     * @param exception exception to log
     */
    public void warning(SAXParseException exception) {
        // Warnings are only logged and parsing continues.
        logger.warn("line "+exception.getLineNumber(), exception);
    }

    /**
     * Log and rethrow the error.
     *
     * @param exception exception to log/throw.
     * @throws SAXException
     */
    public void error(SAXParseException exception) throws SAXException {
        logger.error("line "+exception.getLineNumber(), exception);
        // Rethrowing ends digester.parse, and initFromAppConf then throws a SAXException.
        throw exception;
    }

    /**
     * Log and rethrow the fatal error.
     *
     * @param exception exception to log/throw.
     * @throws SAXException
     */
    public void fatalError(SAXParseException exception)
        throws SAXException {
        logger.fatal("line "+exception.getLineNumber(), exception);
        throw exception;
    }

    /**
     * Used to fetch table conf info
     *
     * @param tag the engageTag of the table to get conf for
     * @return table configured, null if not found.
     */
    public DBTable getTableConfForTag(Long tag) {
        for (int i = 0; i < allTables.size(); i++) {
            DBTable spec = (DBTable) allTables.get(i);

            // Compares by Long value, so tag must not be null; the first table with that tag wins.
            if (tag.equals(new Long(spec.getTag()))) {
                return spec;
            }
        }

        logger.warn("getTableConfForTag - got request for unknown tag, returning null");
        return null;    
    }

    /**
     * Used to fetch table conf info
     *
     * @param tabName the table name
     * @return table configured, null if not found.
     */
    public DBTable getTableConfForDbTabName(String tabName) {
        for (int i = 0; i < allTables.size(); i++) {
            DBTable spec = (DBTable) allTables.get(i);

	        // Case-insensitive match; a null tabName throws NullPointerException. Unlike the other
	        // lookups, a miss here logs nothing.
	        if (tabName.equalsIgnoreCase(spec.getDbtabname())) {
		        return spec;
	        }
       }
       return null;
    }
    
    /**
     * Used to fetch table conf info
     *
     * @param name the name of the table to get conf for
     * @return table configured, null if not found.
     */
    public DBTable getTableConfForName(String name) {
        for (int i = 0; i < allTables.size(); i++) {
            DBTable spec = (DBTable) allTables.get(i);

            if (name.equalsIgnoreCase(spec.getName())) {
                return spec;
            }
        }
        logger.warn("getTableConfForTag - got request for unknown tag, returning null");
        return null;    
    }    
    /**
     * Gives all the engage tags configured as Long objects.
     *
     * @return iterator for Long objects.
     */
    public Iterator getTagsIterator() {
        // Builds a snapshot, so tables added later do not show in the iterator, and removing
        // through it leaves allTables unchanged.
        Vector v = new Vector();

        for (int i = 0; i < allTables.size(); i++) {
            DBTable spec = (DBTable) allTables.get(i);
            v.add(new Long(spec.getTag()));
        }
        return v.iterator();
    }

    /**
     * Gives all the DBTables configured.
     *
     * @return iterator for DBTable objects.
     */
    public Iterator getTablesIterator() {
        // Same snapshot rule as getTagsIterator.
        Vector v = new Vector();

        for (int i = 0; i < allTables.size(); i++) {
            DBTable spec = (DBTable) allTables.get(i);
            v.add(spec);
        }
        return v.iterator();
    }

    /**
     * @return configured db info
     */
    public DbInfo getDbInfo() {
        // Null until a parse sets it; after initFromAppConf returns, it is never null.
        return dbInfo;
    }

    /**
     * Gives all DB table configured.
     * Mostly designed for unit test, to check that all configuration parsed
     * correctly.
     *
     * @return all tables configured, each object if of type DBTable
     */
    public Vector getAllTables() {
        // Returns the live vector; changes to it affect all the lookups above.
        return allTables;
    }
}
