/*
 * Reads the custom adapter's XML configuration with Commons Digester and keeps two results: the
 * RDR definitions and the sink definitions. The constructor builds the digester and registers its
 * rules. parseFile then reads a file, and those rules build CustomConfig, CustomRDR, field and
 * sink objects and attach each to its parent. Because the digester's stack starts with this
 * object, the rdrs and sinks elements are passed to setConfig and setSinks, and getRDRs and
 * getSinks then return them. Before a file containing those elements is parsed, both getters
 * return null.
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

public class Configuration {
    
    /**
     * Built once per instance and reused by every parseFile call on it.
     */
    private Digester digester;
    
    private Log4JLogger logger;
   
    CustomConfig customrdrs;

    CFSinks sinks;

  
    
    @SuppressWarnings("unchecked")
    public Configuration() {      
        // Messages from this class go to a Log4J logger named after the class; the same logger
        // also receives the digester's own output.
        this.logger = new Log4JLogger(this.getClass()
                .getName());
       
        this.logger.debug("RdrsConfParser - creating digester");
        
        digester = new Digester();
        digester.setLogger((Log) this.logger);
       
        this.logger.debug("RdrsConfParser - calling configureDigester");
        
        configureDigester();
        
        this.logger.debug("RdrsConfParser - after configureDigester");
    }
    /**
     * Called only from main: the given log receives the digester's output, while this class's own
     * messages still go to the Log4J logger.
     */
    private Configuration(Log l) {
        this.logger = new Log4JLogger(this.getClass().getName());
        digester = new Digester();
        digester.setLogger(l);
        configureDigester();
    }
    private void configureDigester() {
        // Pushing this first makes it the bottom of the digester stack, so the top-level set-next
        // rules for rdrs and sinks call setConfig and setSinks on this instance.
        digester.push(this);
        
    
        // Documents are not checked against a DTD or schema.
        digester.setValidating(false);

        // Errors and warnings are only logged here; the handler does not rethrow them.
        digester.setErrorHandler(new ErrorHandler() {
            public void error(SAXParseException exception)
                    throws SAXException {
                logger.error("digester error", exception);
            }

            public void fatalError(SAXParseException exception)
                    throws SAXException {
                logger.error("digester FATAL error", exception);
            }

            public void warning(SAXParseException exception)
                    throws SAXException {
                logger.warn("digester warning", exception);
            }
        });
        
        // Parse tree nodes
        digester.addObjectCreate("customadapter/config/rdrs", CustomConfig.class);
        // Each object-create rule pushes a new instance when its element opens and pops it when it
        // closes, so the XML nesting becomes object nesting; csvsink, dbsink and generalsink each
        // produce a different class.
        digester.addObjectCreate("customadapter/config/rdrs/rdr", CustomRDR.class);
        digester.addObjectCreate("customadapter/config/rdrs/rdr/fields", CutomRDRFields.class);
        digester.addObjectCreate("customadapter/config/rdrs/rdr/fields/field", CFField.class);
        digester.addObjectCreate("customadapter/config/rdrs/rdr/fields/metafield", CFMetaField.class);
        digester.addObjectCreate("customadapter/config/sinks", CFSinks.class);
        digester.addObjectCreate("customadapter/config/sinks/csvsink", CFCSVSink.class);
        digester.addObjectCreate("customadapter/config/sinks/dbsink", CFDBSink.class);
        digester.addObjectCreate("customadapter/config/sinks/generalsink", CFSink.class);
        
        // Parse tree leaves
        digester.addSetProperties("customadapter/config/rdrs/rdr");
        // Copies each XML attribute of the element to the bean property of the same name on the
        // object at the top of the stack; for example, a field element's attributes become CFField
        // properties.
        digester.addSetProperties("customadapter/config/rdrs/rdr/fields/field");
        digester.addSetProperties("customadapter/config/rdrs/rdr/fields/metafield");
        digester.addSetProperties("customadapter/config/sinks/csvsink");
        digester.addSetProperties("customadapter/config/sinks/dbsink");
        digester.addSetProperties("customadapter/config/sinks/generalsink");
        // Parse tree links.
        digester.addSetNext("customadapter/config/rdrs", "setConfig");
        // Set-next rules run when an element closes and call the named method on the parent object
        // with the child. All three sink kinds go through CFSinks.addSink, and fields go through
        // CutomRDRFields.addField.
        digester.addSetNext("customadapter/config/rdrs/rdr", "addRDR");
        digester.addSetNext("customadapter/config/rdrs/rdr/fields", "setRDRFields");
        digester.addSetNext("customadapter/config/rdrs/rdr/fields/field", "addField");
        digester.addSetNext("customadapter/config/rdrs/rdr/fields/metafield", "addMetaField");
        digester.addSetNext("customadapter/config/sinks", "setSinks");
        digester.addSetNext("customadapter/config/sinks/csvsink", "addSink");
        digester.addSetNext("customadapter/config/sinks/dbsink", "addSink");
        digester.addSetNext("customadapter/config/sinks/generalsink", "addSink");
    }
    
    public CustomConfig getRDRs() {
         return this.customrdrs;
    }
       
    public void setConfig(CustomConfig config) {
        this.customrdrs = config;
    }
    
    public CFSinks getSinks() {
       
        return this.sinks;
    }

    public void setSinks(CFSinks sinks) {
       
        this.sinks = sinks;
    }
    
    public static void main(String [] args) throws Exception {

        SimpleLog sl = new SimpleLog("x");
        // One argument gives warn-level digester logging, and a second argument of any value gives
        // debug; any other count prints usage and exits with status 1.
        switch(args.length) {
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
    
    public void parseFile(String fileName) throws IOException,SAXException {
        File appFile = new File(fileName);
        // A missing or unreadable file is logged and reported as an IOException before any parsing
        // starts.
        if(! appFile.canRead()) {                              
               this.logger.error("parseFile - cannot read " + appFile.getAbsolutePath());
               throw new java.io.IOException("initFromAppConf - cannot read " +
                   appFile.getAbsolutePath());
        }      
        FileReader reader = new FileReader(appFile);
        // The reader is closed in finally whether the parse succeeds or throws.
        try {
            InputSource input = new InputSource(reader);
            digester.parse(input);
        } finally {
            reader.close();
        }
    }
    public String toString() {
        // Reflection prints every field, including the digester and logger, one per line.
        return ToStringBuilder.reflectionToString(this,
                ToStringStyle.MULTI_LINE_STYLE);
    }
}
