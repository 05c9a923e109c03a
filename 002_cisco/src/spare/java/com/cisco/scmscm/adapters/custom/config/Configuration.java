/*
 * Builds the adapter's configuration tree from an XML file with Commons Digester. The
 * Configuration object is pushed as the stack root. Rules then create one object per matched
 * element path, copy element attributes into its setters and hand it to its parent's add or set
 * method. A rdrs element ends in setConfig and a sinks element ends in setSinks, which fill the
 * fields that getRDRs and getSinks return after parseFile.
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

/**
 * 
 * Class that is in charge of parsing the xml config file.
 * 
 */
public class Configuration {
	private Digester digester;
	private Log4JLogger logger;
	
	CustomConfig customrdrs;
	CFSinks sinks;

	/**
	 * The class must be initialized by calling the
	 * parseFile(<filename>) method
	 */
	public Configuration() {
		// Both constructors set logger, which the error handler below uses.
		logger = new Log4JLogger(getClass().getName());
		logger.debug("RdrsConfParser - creating digester");
		digester = new Digester();
		digester.setLogger(logger);
		logger.debug("RdrsConfParser - calling configureDigester");
		configureDigester();
		logger.debug("RdrsConfParser - after configureDigester");
	} /* Constructor*/
	
	/**
	 * Used only by main; the digester logs to the given Log, while this class's own messages still
	 * go to its Log4J logger.
	 */
	private Configuration(Log l) {
		logger = new Log4JLogger(getClass().getName());
		digester = new Digester();
		digester.setLogger(l);
		configureDigester();
	}
	
	private void configureDigester() {
		digester.push(this);
		digester.setValidating(false);
		
		// These handlers only log and do not rethrow, so recoverable errors and warnings do not
		// abort the parse.
		digester.setErrorHandler(new ErrorHandler() {
			public void error(SAXParseException exception) throws
	    SAXException {
	    	logger.error("digester error",exception);
	    }
			
			public void fatalError(SAXParseException exception) throws
	    SAXException {
	    	logger.error("digester FATAL error",exception);
	    }
			
			public void warning(SAXParseException exception) throws
	    SAXException {
	    	logger.warn("digester warning",exception);
	    }
			
		});
		
		// Paths are absolute from the root element; each created object sits on the stack until
		// its element closes, when the matching addSetNext rule passes it to the object beneath
		// it.
		digester.addObjectCreate("customadapter/config/rdrs", CustomConfig.class );
		digester.addObjectCreate("customadapter/config/rdrs/rdr", CustomRDR.class );
		digester.addObjectCreate("customadapter/config/rdrs/rdr/fields", CutomRDRFields.class );
		digester.addObjectCreate("customadapter/config/rdrs/rdr/fields/field",  CFField.class);
		digester.addObjectCreate("customadapter/config/rdrs/rdr/fields/metafield",  CFMetaField.class);
		
		digester.addObjectCreate("customadapter/config/sinks", CFSinks.class );
		digester.addObjectCreate("customadapter/config/sinks/csvsink", CFCSVSink.class);
		digester.addObjectCreate("customadapter/config/sinks/dbsink", CFDBSink.class);
		digester.addObjectCreate("customadapter/config/sinks/generalsink", CFSink.class); 
		
		/* define the base attributes that can be set from keys */
		digester.addSetProperties("customadapter/config/rdrs/rdr");
		// These rules copy each attribute to the setter of the same name, e.g. maxlines calls
		// setMaxlines; the rdrs, fields and sinks elements get none, so their attributes are
		// ignored.
		digester.addSetProperties("customadapter/config/rdrs/rdr/fields/field");
		digester.addSetProperties("customadapter/config/rdrs/rdr/fields/metafield");
		
		digester.addSetProperties("customadapter/config/sinks/csvsink"); 
		digester.addSetProperties("customadapter/config/sinks/dbsink");
		digester.addSetProperties("customadapter/config/sinks/generalsink"); 
		
		
		digester.addSetNext("customadapter/config/rdrs", "setConfig");
		digester.addSetNext("customadapter/config/rdrs/rdr", "addRDR");
		digester.addSetNext("customadapter/config/rdrs/rdr/fields", "setRDRFields");
		digester.addSetNext("customadapter/config/rdrs/rdr/fields/field", "addField");
		digester.addSetNext("customadapter/config/rdrs/rdr/fields/metafield", "addMetaField");
		
		digester.addSetNext("customadapter/config/sinks", "setSinks"); 
		// All three sink kinds go through the one addSink method, since the CSV and DB configs
		// extend CFSink.
		digester.addSetNext("customadapter/config/sinks/csvsink", "addSink");
		digester.addSetNext("customadapter/config/sinks/dbsink", "addSink"); 
		digester.addSetNext("customadapter/config/sinks/generalsink", "addSink");
		
	}
	
	public CustomConfig getRDRs() {
		return customrdrs;
	}
	
	public void setConfig(CustomConfig m) {
		this.customrdrs = m;
	}
	
	public CFSinks getSinks() {
		return sinks;
	}
	
	public void setSinks(CFSinks sinks) {
		this.sinks = sinks;
	}
	
	public static void main(String args[]) throws Exception {
		SimpleLog sl = new SimpleLog("x");
		
		// One argument logs at WARN and two at DEBUG; the second argument's value is never read,
		// only its presence.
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
	
	public void parseFile(String fileName) throws IOException, SAXException {
		File appFile = new File(fileName);
		// Fails early with a logged IOException rather than letting the reader fail.
		if (! appFile.canRead()) {
			logger.error("parseFile - cannot read " + appFile.getAbsolutePath() );
			throw new java.io.IOException("initFromAppConf - cannot read "
																		+ appFile.getAbsolutePath() );
		}
		// FileReader decodes with the platform default charset; the finally block closes it
		// whether or not parsing throws.
		FileReader reader = new FileReader(appFile);
		try {
			InputSource input = 	new InputSource (reader);
			digester.parse(input);
		} finally {
			reader.close();
		}
	}

	public String toString() {
  	// Reflection output calls each field's toString, and the config classes do the same, so main
  	// prints the whole parsed tree.
  	return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
  }
}
