package com.cisco.nm.decap.nfc.config;

import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.logging.NFCLogger;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Process-wide configuration singleton; the concrete class is chosen at first use.
 */
public abstract class Configuration
{
    static NFCLogger logger =
	(NFCLogger) NFCLogger.getLogger(Configuration.class);

    protected static Configuration instance = null;

    protected Configuration() {
	// Every construction replaces the shared instance, and getInstance relies on this because it
	// discards the object it creates.
	instance = this;
    }

    static public synchronized Configuration getInstance() {
	if (instance == null) {
	    synchronized (Configuration.class) {
		if (instance == null) {
		    // The nfc.config.class system property names the implementation, which needs a public
		    // no-argument constructor. XMLConfiguration is the default.
		    String tmp = System.getProperty("nfc.config.class");
		    try {
			if (tmp == null) {
			    // Set so that a failure log names the class actually tried.
			    tmp = XMLConfiguration.class.getName();
			    new XMLConfiguration();
			}
			else 
			    Class.forName(tmp).newInstance();
		    }
		    catch (ClassNotFoundException e) {
			logger.fatal("config.class.not.found", tmp);
			System.exit(1);
		    }
		    catch (ConfigurationException e) {
			logger.fatal("config.fatalerror");
			System.exit(1);
		    }
		    catch (Throwable e) {
			// Any failure to create the configuration ends the process with status 1, and the
			// finally block exits even if logging throws.
			try {
			    logger.fatal("config.unexpectederror", tmp, e);
			}
			finally {
			    System.exit(1);
			}
		    }
		}
	    }
	}
	return instance;
    }

    public abstract FieldInfoMap getFieldInfoMap();

    public abstract Map getKeyBuilderMap();

    public abstract Map getValueBuilderMap();

    /**
     * get the current configuration in DOM format. This can be written to a 
     * XML file, serialized, or sent accross the wire to another system.
     * 
     * @return Document - the dom object of all the current configuration.
     */
    public abstract Document getDocument();

    /**
     * Adds configuration from the supplied configuration node. The
     * configurator will determine which component this pertains to and
     * gracefully add the prescribed config.
     * 
     * @param configNode
     * @throws ConfigurationException
     * 
     */
    public abstract void add(Node configNode) throws ConfigurationException;

    /**
     * Updates configuration from the supplied configuration node. The
     * configurator will determine which component this pertains to and
     * gracefully update the prescribed config.
     * 
     * @param configNode
     * @throws ConfigurationException
     * 
     */
    public abstract void update(Node configNode) throws ConfigurationException;

    /**
     * Removes configuration described by the supplied configuration node. The
     * configurator will determine which component this pertains to and
     * gracefully remove the prescribed config.
     * 
     * @param configNode
     * @throws ConfigurationException
     */
    public abstract void remove(Node configNode) throws ConfigurationException;
}
