/*
 * Loads the custom adapter's XML configuration into object trees using Commons Digester. The
 * constructor builds a Digester whose root object is this instance and installs its rules.
 * parseFile then streams a file through it: one config object is created per matching element
 * path, XML attributes are copied onto it, and each finished child is handed to its parent. The
 * chain ends in setConfig and setSinks here, and results are read back with getRDRs and getSinks
 * after parsing.
 */
package com.cisco.scmscm.adapters.custom.config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.digester.Digester;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.Log4JLogger;
import org.apache.commons.logging.impl.SimpleLog;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Configuration  {
    private Digester digester;    
    private Log4JLogger logger;
    CustomConfig customrdrs;
    CFSinks sinks;

    /**
     * Create the Configuration parser
     */
    public Configuration()
    {
    	this.logger = new Log4JLogger(this.getClass().getName());
        logger.debug("RdrsConfParser - creating digester");
        digester = new Digester();
        digester.setLogger(logger);
        logger.debug("RdrsConfParser - calling configureDigester");
        configureDigester();
        logger.debug("RdrsConfParser - after configureDigester");
    }

    /**
     * Used only by main, so that a command-line SimpleLog receives Digester's own messages; the
     * error handler below still logs through the Log4J logger.
     */
    private Configuration(Log log) {
        this.logger = new Log4JLogger(this.getClass().getName());
        digester = new Digester();
        digester.setLogger(log);
        configureDigester();
    }

    private void configureDigester() {

        // Pushing this instance first makes it the parent on the stack for the top-level rdrs and
        // sinks elements, so their set-next rules below call setConfig and setSinks on it.
        digester.push(this);

        digester.setValidating(false);

        // do not resolve external entities in the configuration file
        try {
            digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
            digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            digester.getLogger().warn("could not disable external entities", e);
        }

        // The handler only logs and never rethrows, so warnings and recoverable errors are
        // recorded while parsing continues.
        digester.setErrorHandler(new ErrorHandler() {
            public void error(SAXParseException exception) throws SAXException {                
                logger.error("digester error", exception);
            }
            public void fatalError(SAXParseException exception) throws SAXException {
                logger.error("digester FATAL error",exception);
            }
            public void warning(SAXParseException exception) throws SAXException {
                logger.warn("digester warning",exception);
            }
        });
        // Each object-create rule instantiates the class when the element opens and pops it when
        // the element closes; rdr/fields has no set-properties rule, so attributes on that element
        // are ignored.
        digester.addObjectCreate("customadapter/config/rdrs", CustomConfig.class);
        digester.addObjectCreate("customadapter/config/rdrs/rdr", CustomRDR.class);
        digester.addObjectCreate("customadapter/config/rdrs/rdr/fields", CutomRDRFields.class);
        digester.addObjectCreate("customadapter/config/rdrs/rdr/fields/field", CFField.class);
        digester.addObjectCreate("customadapter/config/rdrs/rdr/fields/metafield", CFMetaField.class);
        digester.addObjectCreate("customadapter/config/sinks", CFSinks.class);
        digester.addObjectCreate("customadapter/config/sinks/csvsink", CFCSVSink.class);
        digester.addObjectCreate("customadapter/config/sinks/dbsink", CFDBSink.class);
        digester.addObjectCreate("customadapter/config/sinks/generalsink", CFSink.class);
        
        // Set-properties copies each XML attribute to the bean property of the same name on the
        // object just created, e.g. a maxlines attribute on csvsink goes to setMaxlines.
        digester.addSetProperties("customadapter/config/rdrs/rdr");
        digester.addSetProperties("customadapter/config/rdrs/rdr/fields/field");        
        digester.addSetProperties("customadapter/config/rdrs/rdr/fields/metafield");        
        digester.addSetProperties("customadapter/config/sinks/csvsink");        
        digester.addSetProperties("customadapter/config/sinks/dbsink");
        digester.addSetProperties("customadapter/config/sinks/generalsink");
        
        // Set-next runs at element end and calls the named method on the object beneath the top of
        // the stack, passing the top object, so each rdr is added to its enclosing CustomConfig
        // and all three sink kinds go through the same addSink.
        digester.addSetNext("customadapter/config/rdrs", "setConfig");
        digester.addSetNext("customadapter/config/rdrs/rdr","addRDR");
        digester.addSetNext("customadapter/config/rdrs/rdr/fields","setRDRFields");
        digester.addSetNext("customadapter/config/rdrs/rdr/fields/field","addField");
        digester.addSetNext("customadapter/config/rdrs/rdr/fields/metafield","addMetaField");
        digester.addSetNext("customadapter/config/sinks","setSinks");
        digester.addSetNext("customadapter/config/sinks/csvsink", "addSink");
        digester.addSetNext("customadapter/config/sinks/dbsink", "addSink");
        digester.addSetNext("customadapter/config/sinks/generalsink", "addSink");
    }

    /**
     * Stays null unless setConfig has run, which parsing does only when a
     * customadapter/config/rdrs element is present.
     */
    public CustomConfig getRDRs() {
        return customrdrs;
    }
    
    public void setConfig (CustomConfig customrdrs) {
        this.customrdrs = customrdrs;
    }
   
    public CFSinks getSinks() {
        return sinks;
    }
    
    public void setSinks (CFSinks sinks) {
        this.sinks = sinks;
    }


    /**
     * A second argument of any value turns on debug logging; with one argument only warnings show,
     * and any other count prints usage and exits with status 1.
     */
    public static void main(String[] args) throws Exception {
    	SimpleLog sl = new SimpleLog("x");
        switch (args.length) {
            case 1:
                sl.setLevel(SimpleLog.LOG_LEVEL_WARN);
                break;
            case 2:
                sl.setLevel(SimpleLog.LOG_LEVEL_DEBUG);
                break;
            default:
                System.err.println("Usage: XX file.xml [debug]");
                System.exit(1);
        }

        Configuration handler = new Configuration(sl);
        handler.parseFile(args[0]);
        System.out.println(handler);
    }

    /**
     * Checks readability first, so a missing or unreadable file fails with a logged IOException
     * naming its absolute path; the reader is closed in finally even if parsing throws, and
     * FileReader decodes with the platform default charset.
     */
    public void parseFile(String fileName) throws IOException, SAXException {
        File appFile = new File(fileName);
        if (!appFile.canRead()) {
            logger.error("parseFile - cannot read " + appFile.getAbsolutePath());
            throw new IOException("initFromAppConf - cannot read " + appFile.getAbsolutePath());
        }
        FileReader reader = new FileReader(appFile);
        try {
            InputSource input = new InputSource(reader);
            digester.parse(input);
        } finally {
            reader.close();
        }
    }


    /**
     * Reflection lists every field, including the digester and logger, one per line; main prints
     * this to show the parsed result.
     */
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }


}
