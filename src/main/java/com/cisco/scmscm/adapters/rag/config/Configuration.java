/*
 * Reads the adapter's XML configuration into a tree of config beans with a Commons Digester rule
 * set. The constructor builds the digester and registers three kinds of rule per element path:
 * create a bean, copy the element's attributes into it, and hand the finished bean to its parent.
 * parseFile then runs the digester over a file with this object as the stack root, so the
 * top-level aggregations, rebuckets and sinks arrive through the setters below. main parses a file
 * named on the command line and prints the tree.
 */
package com.cisco.scmscm.adapters.rag.config;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;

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
	 * Built and configured once in the constructor and reused by parseFile.
	 */
	private Digester digester;
	/**
	 * Carries this class's own messages, including those from the error handler; both constructors
	 * make it a Log4J logger, even when main passes a different Log for the digester.
	 */
	private Log4JLogger logger;
	
	/**
	 * Parse results set by digester set-next rules; each stays null when the file lacks that
	 * section.
	 */
	CFAggregations aggregations;
	CFSinks sinks;
	CFRebuckets rebuckets;

	
    /**
     * The digester logs through the same Log4J logger; configureDigester must run after the
     * digester exists because it registers rules on it.
     */
    public Configuration() {
    	logger = new Log4JLogger(getClass().getName());
    	logger.debug("RdrsConfParser - creating digester");
        this.digester = new Digester();
        this.digester.setLogger(logger);
        logger.debug("RdrsConfParser - calling configureDigester");
        configureDigester();
        logger.debug("RdrsConfParser - after configureDigester");
    }
    
    /**
     * Lets main choose the digester's log level, while this class still logs through Log4J.
     */
    private Configuration(Log log) {
    	logger = new Log4JLogger(getClass().getName());
        this.digester = new Digester();
        digester.setLogger(log);
        configureDigester();
    }
    
	private void configureDigester() {
		
        // Pushing this first makes the Configuration the bottom stack object, so the set-next
        // rules for aggregations, rebuckets and sinks call setAggregations, setRebuckets and
        // setSinks on it.
        digester.push(this);
        digester.setValidating(false); // no DTD validation
        // Each handler only logs and throws nothing, so under SAX rules warnings and recoverable
        // errors don't stop the parse; what happens after a fatal error is left to the parser.
        digester.setErrorHandler(
        		new ErrorHandler() {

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
        			
        		}
        	);

        // create a new object if the pattern matches
        digester.addObjectCreate( "ragadapterconf/config/aggregations", CFAggregations.class);
        // An object-create rule pushes a new bean when its element starts and pops it when the
        // element ends, keeping the bean on top for the other rules on that path; an aggregation
        // inside aggregations, for example, pushes a CFAggregation above the CFAggregations pushed
        // for its parent.
        digester.addObjectCreate( "ragadapterconf/config/aggregations/aggregation", CFAggregation.class);
        digester.addObjectCreate( "ragadapterconf/config/aggregations/aggregation/bucketident", CFBucketIdent.class);
        digester.addObjectCreate( "ragadapterconf/config/aggregations/aggregation/bucketident/field", CFField.class);
        digester.addObjectCreate( "ragadapterconf/config/aggregations/aggregation/bucketident/metafield", CFMetaField.class);
        digester.addObjectCreate( "ragadapterconf/config/aggregations/aggregation/bucketident/totals", CFTotals.class);
        digester.addObjectCreate( "ragadapterconf/config/aggregations/aggregation/bucketident/totals/total", CFTotal.class);
        
        // The rebuckets section gets the same paths, bean classes and rules as the aggregations
        // section under its own prefix, so both produce CFAggregation trees of the same shape.
        digester.addObjectCreate( "ragadapterconf/config/rebuckets", CFRebuckets.class);
        digester.addObjectCreate( "ragadapterconf/config/rebuckets/aggregation", CFAggregation.class);

        digester.addObjectCreate( "ragadapterconf/config/rebuckets/aggregation/bucketident", CFBucketIdent.class);
        digester.addObjectCreate( "ragadapterconf/config/rebuckets/aggregation/bucketident/field", CFField.class);
        digester.addObjectCreate( "ragadapterconf/config/rebuckets/aggregation/bucketident/metafield", CFMetaField.class);
        digester.addObjectCreate( "ragadapterconf/config/rebuckets/aggregation/bucketident/totals", CFTotals.class);
        digester.addObjectCreate( "ragadapterconf/config/rebuckets/aggregation/bucketident/totals/total", CFTotal.class);
        
        
        
        digester.addObjectCreate( "ragadapterconf/config/aggregations/aggregation/closures", CFClosures.class);
        digester.addObjectCreate( "ragadapterconf/config/aggregations/aggregation/closures/closure", CFClosure.class);
        digester.addObjectCreate( "ragadapterconf/config/aggregations/aggregation/closures/closure/closurespec", CFClosureSpec.class);
        digester.addObjectCreate( "ragadapterconf/config/aggregations/aggregation/closures/closure/closurespec/equivvalue", CFEquivValue.class);
        
        
        digester.addObjectCreate( "ragadapterconf/config/aggregations/aggregation/accumulators", CFAccumulators.class);
        // A field under accumulators also becomes a CFField, like one under bucketident; which
        // list it joins depends on the bean below it that receives addField, CFAccumulators here
        // rather than CFBucketIdent.
        digester.addObjectCreate( "ragadapterconf/config/aggregations/aggregation/accumulators/field", CFField.class);
        
        
        digester.addObjectCreate( "ragadapterconf/config/aggregations/aggregation/monitors", CFMonitors.class);
        // The three monitor kinds become different classes but are attached by the same addMonitor
        // call, so CFMonitors receives them in document order.
        digester.addObjectCreate( "ragadapterconf/config/aggregations/aggregation/monitors/maxmonitor", CFMaxMonitor.class);
        digester.addObjectCreate( "ragadapterconf/config/aggregations/aggregation/monitors/changemonitor", CFChangeMonitor.class);
        digester.addObjectCreate( "ragadapterconf/config/aggregations/aggregation/monitors/timeoutmonitor", CFTimeoutMonitor.class); 

        
        
        digester.addObjectCreate( "ragadapterconf/config/rebuckets/aggregation/closures", CFClosures.class);
        digester.addObjectCreate( "ragadapterconf/config/rebuckets/aggregation/closures/closure", CFClosure.class);
        digester.addObjectCreate( "ragadapterconf/config/rebuckets/aggregation/closures/closure/closurespec", CFClosureSpec.class);
        digester.addObjectCreate( "ragadapterconf/config/rebuckets/aggregation/closures/closure/closurespec/equivvalue", CFEquivValue.class);
        
        
        digester.addObjectCreate( "ragadapterconf/config/rebuckets/aggregation/accumulators", CFAccumulators.class);
        digester.addObjectCreate( "ragadapterconf/config/rebuckets/aggregation/accumulators/field", CFField.class);
        
        
        digester.addObjectCreate( "ragadapterconf/config/rebuckets/aggregation/monitors", CFMonitors.class);
        digester.addObjectCreate( "ragadapterconf/config/rebuckets/aggregation/monitors/maxmonitor", CFMaxMonitor.class);
        digester.addObjectCreate( "ragadapterconf/config/rebuckets/aggregation/monitors/changemonitor", CFChangeMonitor.class);
        digester.addObjectCreate( "ragadapterconf/config/rebuckets/aggregation/monitors/timeoutmonitor", CFTimeoutMonitor.class); 
        
        
        
        digester.addObjectCreate( "ragadapterconf/config/sinks", CFSinks.class);
        // Each sink element maps to its own class, and all three are attached through addSink; a
        // sink element with any other name matches no rule, so nothing is created for it.
        digester.addObjectCreate( "ragadapterconf/config/sinks/csvsink", CFCSVSink.class);
        digester.addObjectCreate( "ragadapterconf/config/sinks/dbsink", CFDBSink.class);
        digester.addObjectCreate( "ragadapterconf/config/sinks/generalsink", CFSink.class);


        // set properties based on attributes
        digester.addSetProperties( "ragadapterconf/config/aggregations/aggregation");
        
        // A set-properties rule copies each attribute of the element onto the bean on top of the
        // stack through its setter, converting the text to the setter's type; kind="count" on a
        // field calls setKind("count") and index="2" calls setIndex(2). These rules are registered
        // after the object-create rules because rules on one path begin in registration order.
        digester.addSetProperties( "ragadapterconf/config/aggregations/aggregation/bucketident/field");

        digester.addSetProperties( "ragadapterconf/config/aggregations/aggregation/bucketident/metafield");
        
        digester.addSetProperties( "ragadapterconf/config/aggregations/aggregation/bucketident/totals");
        digester.addSetProperties( "ragadapterconf/config/aggregations/aggregation/bucketident/totals/total");
        
        digester.addSetProperties( "ragadapterconf/config/rebuckets/aggregation");
        
        digester.addSetProperties( "ragadapterconf/config/rebuckets/aggregation/bucketident/field");
        digester.addSetProperties( "ragadapterconf/config/rebuckets/aggregation/bucketident/metafield");
        
        digester.addSetProperties( "ragadapterconf/config/rebuckets/aggregation/bucketident/totals");
        digester.addSetProperties( "ragadapterconf/config/rebuckets/aggregation/bucketident/totals/total");
        
        
        // Only closure, closurespec and equivvalue read attributes here; the closures,
        // accumulators and monitors containers, like the aggregations, rebuckets and sinks
        // containers, have no such rule, so attributes on them are not copied.
        digester.addSetProperties( "ragadapterconf/config/aggregations/aggregation/closures/closure");

        digester.addSetProperties( "ragadapterconf/config/aggregations/aggregation/closures/closure/closurespec");
        
        digester.addSetProperties( "ragadapterconf/config/aggregations/aggregation/closures/closure/closurespec/equivvalue");
        
        
        digester.addSetProperties( "ragadapterconf/config/aggregations/aggregation/accumulators/field");
        
        
        digester.addSetProperties( "ragadapterconf/config/aggregations/aggregation/monitors/maxmonitor");
       
        digester.addSetProperties( "ragadapterconf/config/aggregations/aggregation/monitors/changemonitor");
       
        digester.addSetProperties( "ragadapterconf/config/aggregations/aggregation/monitors/timeoutmonitor");
        
        
        
        digester.addSetProperties( "ragadapterconf/config/rebuckets/aggregation/closures/closure");

        digester.addSetProperties( "ragadapterconf/config/rebuckets/aggregation/closures/closure/closurespec");
        
        digester.addSetProperties( "ragadapterconf/config/rebuckets/aggregation/closures/closure/closurespec/equivvalue");
        
        
        digester.addSetProperties( "ragadapterconf/config/rebuckets/aggregation/accumulators/field");
        
        
        digester.addSetProperties( "ragadapterconf/config/rebuckets/aggregation/monitors/maxmonitor");
       
        digester.addSetProperties( "ragadapterconf/config/rebuckets/aggregation/monitors/changemonitor");
       
        digester.addSetProperties( "ragadapterconf/config/rebuckets/aggregation/monitors/timeoutmonitor");
        
        
        
        digester.addSetProperties( "ragadapterconf/config/sinks/csvsink");
        digester.addSetProperties( "ragadapterconf/config/sinks/dbsink");
        digester.addSetProperties( "ragadapterconf/config/sinks/generalsink");


        //  "stack" the objects (i.e. associate one 
        //  with one other)
        digester.addSetNext( "ragadapterconf/config/aggregations", "setAggregations" );
        // A set-next rule fires when the element ends and calls the named method on the bean just
        // below the child, passing the finished child. End rules run in reverse registration
        // order, so this call comes before the object-create rule pops the child, and an
        // aggregation reaches CFAggregations.addAggregation only after its bucketident, closures,
        // accumulators and monitors are attached.
        digester.addSetNext( "ragadapterconf/config/aggregations/aggregation", "addAggregation" );
        
        digester.addSetNext( "ragadapterconf/config/aggregations/aggregation/bucketident", "setBucketIdent" );
        
        digester.addSetNext( "ragadapterconf/config/aggregations/aggregation/bucketident/field", "addField" );
        digester.addSetNext( "ragadapterconf/config/aggregations/aggregation/bucketident/metafield", "addMetaField" );
        
        digester.addSetNext( "ragadapterconf/config/aggregations/aggregation/bucketident/totals", "setTotals" );
        digester.addSetNext( "ragadapterconf/config/aggregations/aggregation/bucketident/totals/total", "addTotal" );
        
        // The root receives the CFRebuckets here, and each aggregation under rebuckets goes to its
        // addAggregation.
        digester.addSetNext( "ragadapterconf/config/rebuckets", "setRebuckets" );
        digester.addSetNext( "ragadapterconf/config/rebuckets/aggregation", "addAggregation" );
        
        digester.addSetNext( "ragadapterconf/config/rebuckets/aggregation/bucketident", "setBucketIdent" );
        
        digester.addSetNext( "ragadapterconf/config/rebuckets/aggregation/bucketident/field", "addField" );
        digester.addSetNext( "ragadapterconf/config/rebuckets/aggregation/bucketident/metafield", "addMetaField" );
        
        digester.addSetNext( "ragadapterconf/config/rebuckets/aggregation/bucketident/totals", "setTotals" );
        digester.addSetNext( "ragadapterconf/config/rebuckets/aggregation/bucketident/totals/total", "addTotal" );
        
        
        
        
        digester.addSetNext( "ragadapterconf/config/aggregations/aggregation/closures", "setClosures" );
        digester.addSetNext( "ragadapterconf/config/aggregations/aggregation/closures/closure", "addClosure" );
       
        digester.addSetNext( "ragadapterconf/config/aggregations/aggregation/closures/closure/closurespec", "addClosureSpec" );

        digester.addSetNext( "ragadapterconf/config/aggregations/aggregation/closures/closure/closurespec/equivvalue", "addEquivValue" );

        digester.addSetNext( "ragadapterconf/config/aggregations/aggregation/accumulators", "setAccumulators" );

        digester.addSetNext( "ragadapterconf/config/aggregations/aggregation/accumulators/field", "addField" );
        
        
        digester.addSetNext( "ragadapterconf/config/aggregations/aggregation/monitors", "setMonitors" );

        digester.addSetNext( "ragadapterconf/config/aggregations/aggregation/monitors/maxmonitor", "addMonitor" );
        
        digester.addSetNext( "ragadapterconf/config/aggregations/aggregation/monitors/changemonitor", "addMonitor" );
        
        digester.addSetNext( "ragadapterconf/config/aggregations/aggregation/monitors/timeoutmonitor", "addMonitor" );
        
        
        
        digester.addSetNext( "ragadapterconf/config/rebuckets/aggregation/closures", "setClosures" );
        digester.addSetNext( "ragadapterconf/config/rebuckets/aggregation/closures/closure", "addClosure" );
       
        digester.addSetNext( "ragadapterconf/config/rebuckets/aggregation/closures/closure/closurespec", "addClosureSpec" );

        digester.addSetNext( "ragadapterconf/config/rebuckets/aggregation/closures/closure/closurespec/equivvalue", "addEquivValue" );

        digester.addSetNext( "ragadapterconf/config/rebuckets/aggregation/accumulators", "setAccumulators" );

        digester.addSetNext( "ragadapterconf/config/rebuckets/aggregation/accumulators/field", "addField" );
        
        
        digester.addSetNext( "ragadapterconf/config/rebuckets/aggregation/monitors", "setMonitors" );
                
        digester.addSetNext( "ragadapterconf/config/rebuckets/aggregation/monitors/maxmonitor", "addMonitor" );
        
        digester.addSetNext( "ragadapterconf/config/rebuckets/aggregation/monitors/changemonitor", "addMonitor" );
        
        digester.addSetNext( "ragadapterconf/config/rebuckets/aggregation/monitors/timeoutmonitor", "addMonitor" );
        
        
        
        digester.addSetNext( "ragadapterconf/config/sinks", "setSinks" );
        digester.addSetNext( "ragadapterconf/config/sinks/csvsink", "addSink" );
        digester.addSetNext( "ragadapterconf/config/sinks/dbsink", "addSink" );
        digester.addSetNext( "ragadapterconf/config/sinks/generalsink", "addSink" );

	}

	public CFAggregations getAggregations() {
		return aggregations;
	}

	/**
	 * Called by the digester with the CFAggregations built from the aggregations element; a second
	 * such element would replace the first.
	 */
	public void setAggregations(CFAggregations aggregations) {
		this.aggregations = aggregations;
	}

	/**
	 * @return Child CFSinks,
	 */
	public CFSinks getSinks() {
		return sinks;
	}

	/**
	 * Called by digester
	 * @param sinks
	 */
	public void setSinks(CFSinks sinks) {
		this.sinks = sinks;
	}


	/**
	 * @return Child CFRebuckets,
	 */
	public CFRebuckets getRebuckets() {
		return rebuckets;
	}

	/**
	 * Called by digester
	 * @param aggregations
	 */
	public void setRebuckets(CFRebuckets aggregations) {
		this.rebuckets = aggregations;
	}



	/**
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {

		// This log goes to the digester only; this class's own messages still go to Log4J.
		SimpleLog log = new SimpleLog("x");

		// set logging level
		switch (args.length) {

		// Two arguments turn on debug logging whatever the second one says, one argument keeps
		// warnings only, and any other count prints usage and exits with status 1.
		case 2:
			log.setLevel(SimpleLog.LOG_LEVEL_DEBUG);
			break;
		case 1:
			log.setLevel(SimpleLog.LOG_LEVEL_WARN);
			break;
		default:
			System.err.println("Usage: XX file.xml [debug]");
			System.exit(1);
			break;
		}


		// The private constructor applies the level just chosen to the digester's logging.
		Configuration handler = new Configuration(log);
		StringWriter objdmp = new StringWriter();
		handler.parseFile(args[0]);
		// Prints the parsed tree through the reflection-based toString of each bean.
		System.out.println(handler);

	}



	/**
	 * Reads the file through FileReader with the platform default charset and fills this object's
	 * fields through the digester rules; parse problems surface as SAXException and read problems
	 * as IOException.
	 */
	public void parseFile(String file) throws IOException, SAXException {

		File appFile = new File(file);
		// A missing or unreadable file is logged and rejected with an IOException naming its
		// absolute path, before any parsing starts.
		if (!appFile.canRead()) {
			logger.error("parseFile - cannot read " +
					appFile.getAbsolutePath());
			throw new IOException(
					"initFromAppConf - cannot read " +
					appFile.getAbsolutePath());
		}
		FileReader reader = new FileReader(appFile);
		// Closing in finally releases the file handle even when digester.parse throws.
		try {
			InputSource input = new InputSource(reader);
			digester.parse(input);
		} finally {
			reader.close();
		}

	}

	
	@Override
	public String toString() {
		// Reflection includes private fields, so the digester and logger are listed along with
		// aggregations, sinks and rebuckets.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
		
	}

}
