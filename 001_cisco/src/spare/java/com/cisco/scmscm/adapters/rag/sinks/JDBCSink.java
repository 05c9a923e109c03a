/*
 * Routes buckets to database inserters chosen by output tag. initialize reads ragadapter.conf,
 * falling back to built-in defaults, then parses the table configuration and database template
 * through RdrsConfParser. It then creates one DbInserter for each table whose ragsinkid equals
 * this sink's ID and keys it by that table's ragouttag. initializeFromSinkSpec must set the sink
 * ID before initialize; if no ID is set, the equals check never matches and no inserter is
 * created. Buckets whose tag has no inserter are dropped, and terminate executes, commits and
 * closes every inserter.
 */
package com.cisco.scmscm.adapters.rag.sinks;

import com.cisco.scmscm.adapters.rag.IBucket;
import com.cisco.scmscm.adapters.rag.ISink;
import com.cisco.scmscm.adapters.rag.RAGAdapter;
import com.cisco.scmscm.adapters.rag.config.CFSink;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.config.DBTable;
import com.cisco.scmscm.config.RdrsConfParser;
import com.cisco.scmscm.db.DbInserter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * class JDBCSink 
 *
 */
public class JDBCSink implements ISink {		
	
    private final Logger logcat = Logger.getLogger( this.getClass().getName() );
    
    private int                 dbOperationsTimeout;
    private String              dbTemplateFile;
    private String 		dbTemplateDir;
    private String 		appConfFile;
    private String 		appDtdFile;
    private String 		appConfDir;
    private int                 batchSize;                
    private int                 transSize;                
    private int                 commitInterval;           
    private boolean             blockingConnects;         
    
    private final static int     DFLT_OPERATIONS_TIMEOUT = 60;
    private final static String  DFLT_DB_TEMPLATE_FILE   = "main.vm";
    /**
     * Written with a forward slash and converted to the host separator so the relative path works
     * on any platform.
     */
    private final static String  DFLT_DB_TEMPLATE_DIR    = "dbpacks/default".replace('/', File.separatorChar);
    private final static String  DFLT_APP_CONF_FILE      = "dbtables.xml";
    private final static String  DFLT_APP_DTD_FILE       = "dbtables.dtd";
    private final static String  DFLT_APP_CONF_DIR       = "apps/default".replace('/', File.separatorChar);
    private final static int     DFLT_BATCH_SIZE         = 10;
    private final static int     DFLT_TRANSACTION_SIZE   = 15;
    private final static int     DFLT_COMMIT_INTERVAL    = 6;
    private final static boolean DFLT_BLOCKING_CONNECTS  = true;

    private RdrsConfParser tablesConf;
	private String     configDir        = RAGAdapter.configDir;
	/**
	 * Maps a Long output tag to its DbInserter; filled only by initDB.
	 */
	private HashMap 	 inserters        = new HashMap();
	private String       sinkID;
	/**
	 * Tags already reported as having no table, so each one is logged once rather than once per
	 * bucket.
	 */
	private HashSet      unknownTags      = new HashSet();
    
    /**
     * 
     * @param outtag
     * @param bucket
     */
    @Override
    public void processBucket(long outtag, IBucket bucket) {

        Long tag = new Long( outtag );

        DbInserter inserter = (DbInserter)inserters.get( tag );
        if( inserter == null ) {
            // HashSet.add returns true only the first time a tag is added, which limits the log to
            // one line per tag.
            if( unknownTags.add( tag ) ) { // log only the first time we receive this tag:
                logcat.error(sinkID+" processRDR: no table for tag " + tag + ", dropping. alltags is "+
                             ArrayUtils.toString(inserters.keySet().toArray(), "nUlL"));
            }
        } else {    
            try {
                // Insert errors are logged and the bucket is lost; nothing is retried here.
                inserter.insert( bucket );
            } catch (SQLException e) {
                logcat.error(sinkID+" processRDR: got SQLException", e);
            }
        }
    }
    
    
    @Override
    public void processBucket(long outtag, IBucket bucket, boolean check) {

        Long tag = new Long( outtag );

        DbInserter inserter = (DbInserter)inserters.get( tag );
        if( inserter == null ) {
            if( unknownTags.add( tag ) ) { // log only the first time we receive this tag:
                logcat.error(sinkID+" processRDR: no table for tag " + tag + ", dropping. alltags is "+
                             ArrayUtils.toString(inserters.keySet().toArray(), "nUlL"));
            }
        } else {    
            try {
                // Same lookup and drop rules as the two-argument overload; the check flag is
                // passed on to the inserter.
                inserter.insert( bucket,check );
            } catch (SQLException e) {
                logcat.error(sinkID+" processRDR: got SQLException", e);
            }
        }
    }
    

	@Override
	public void initialize() throws Exception {
        logcat.debug("initialize - before loadConfFiles");	  	
		// The configuration files must be loaded first, because initDB iterates the tables they
		// define.
		loadConfFiles(); 

        logcat.debug("initialize - before initDB");	  				
		initDB();		
        
        logcat.debug("initialize - after initDB");	  					
	}

	@Override
	public void flushOutput() {
        logcat.warn("flushOutput - not implemented");	  		
	}

	@Override
	public void flushOutput(long outtag) {
        Long tag = new Long( outtag );
        DbInserter inserter = (DbInserter)inserters.get( tag );	
        // A tag with no inserter has nothing pending, so it returns without logging.
        if( inserter == null ) {
            return;
        }
        try {
			// Runs the pending batch and then commits it, so rows queued for this tag are stored
			// now instead of waiting for batch or commit thresholds.
			inserter.executeBatch();
			inserter.commitBatch();
		} catch (SQLException e) {
			logcat.error("flushOutput - when flushing for"+outtag, e);
		}
	}

	@Override
	public void terminate() {
        for (Iterator i=inserters.values().iterator(); i.hasNext();) {
            DbInserter inserter = (DbInserter)i.next();	
            try {
				// The inner finally closes each inserter even when executing or committing throws;
				// the outer catch logs the failure and moves on to the next inserter.
				try {
					inserter.executeBatch();
					inserter.commitBatch();
				} finally {
					inserter.close();
				}
			} catch (SQLException e) {
				logcat.error("terminate - when closing "+inserter, e);
			}
        }		
	}

	@Override
	public void initializeFromSinkSpec(CFSink sinkSpec) {
		// Only the ID is read; initDB compares each table's ragsinkid against it.
		sinkID = sinkSpec.getId();
	}
	
	@Override
	public void yooHoo() {
	}	   
    
    private void loadConfFiles() throws IOException {

		readConf();
        
        // Template directory is resolved relative to the shared config directory, the same base
        // used for the app configuration.
        String templateDir = configDir+File.separator+this.dbTemplateDir;
        
        logcat.debug("init - creating dbtables conf parser from templateDir "+templateDir); 	
        this.tablesConf = new RdrsConfParser();
        
        try {
        	logcat.debug("init - calling init from template on teblesConf");        	

        	tablesConf.initFromAppConf(configDir+File.separator+this.appConfDir, this.appConfFile, this.appDtdFile);
        	tablesConf.initFromTemplate(templateDir, this.dbTemplateFile); 	

        	
		} catch (Exception e1) {		
			logcat.error("loadConfFiles - got Exception", e1);	  			
			// Any parser failure becomes an IOException that keeps only the message; the full
			// exception is logged just above.
			throw new IOException(e1.getMessage());
		}  	
    }
    
	public void readConf() {                
        logcat.debug("readConf - starting");              

        // Stays false if the file is missing or unreadable, which selects the all-defaults branch
        // below.
        boolean haveConfFile = false; 
        ConfFile confFile = null;
        
                // Read conf file
                try {
                    confFile =  new ConfFile(configDir+File.separator+"ragadapter.conf");
                    confFile.readConfFile();
                    haveConfFile = true;
                    logcat.debug("readConf - found conf file "+configDir+File.separator+"ragadapter.conf");
                } catch (FileNotFoundException e) {
                    logcat.error("readConf(): caught FileNotFoundException",e);
                } catch (IOException e) {

                    logcat.error("readConf(): caught IOException",e);
                }

                if( haveConfFile) {

                    logcat.debug("readConf(): found conf file");

                    // Each lookup passes the matching default, which is used when the key is not
                    // present in the file.
                    this.dbOperationsTimeout = confFile.getIntParam( "db", "operations_timeout", DFLT_OPERATIONS_TIMEOUT );
                    this.dbTemplateFile      = confFile.getStringParam( "db", "db_template_file", DFLT_DB_TEMPLATE_FILE );
                    this.dbTemplateDir       = confFile.getStringParam( "db", "db_template_dir",  DFLT_DB_TEMPLATE_DIR );
                    this.appConfFile         = confFile.getStringParam( "app", "app_conf_file",   DFLT_APP_CONF_FILE );
                    this.appDtdFile          = confFile.getStringParam( "app", "app_dtd_file",    DFLT_APP_DTD_FILE );
                    this.appConfDir          = confFile.getStringParam( "app", "app_conf_dir",    DFLT_APP_CONF_DIR );
                    this.batchSize           = confFile.getIntParam( "db", "batch_size",      DFLT_BATCH_SIZE );
                    this.transSize           = confFile.getIntParam( "db", "transaction_size",DFLT_TRANSACTION_SIZE );
                    this.commitInterval      = confFile.getIntParam( "db", "commit_interval", DFLT_COMMIT_INTERVAL );
                    this.blockingConnects    = confFile.getBooleanParam( "db", "blocking_connects", DFLT_BLOCKING_CONNECTS );
                } else {

                    // Every field gets a value on both branches, so later code never sees an unset
                    // template path or size.
                    this.dbOperationsTimeout = DFLT_OPERATIONS_TIMEOUT;
                    this.dbTemplateFile      = DFLT_DB_TEMPLATE_FILE;
                    this.dbTemplateDir       = DFLT_DB_TEMPLATE_DIR;
                    this.appConfFile         = DFLT_APP_CONF_FILE;
                    this.appDtdFile          = DFLT_APP_DTD_FILE;
                    this.appConfDir          = DFLT_APP_CONF_DIR;
                    this.batchSize           = DFLT_BATCH_SIZE;
                    this.transSize           = DFLT_TRANSACTION_SIZE;
                    this.commitInterval      = DFLT_COMMIT_INTERVAL;
                    this.blockingConnects    = DFLT_BLOCKING_CONNECTS;
                }   
    }	
    
    private void initDB() {     	    	           
        logcat.debug("init - associating sink ID's with table configs");	  						

        for( Iterator iter  = this.tablesConf.getTablesIterator();
             iter.hasNext(); ) {

            DBTable spec = (DBTable)iter.next();

			// Tables without a ragsinkid don't belong to any sink, so they are skipped.
			if (spec.getRagsinkid() == null) {
                logcat.debug("init - skipping dbInserter for table "+spec.getDbtabname()+" - ragsinkid=null"+
                             " indicates non-rag table");	  		
				continue;				
			} 
			if (!spec.getRagsinkid().equals(sinkID)) {
                logcat.debug("init - skipping dbInserter for table "+spec.getDbtabname()+
                             " - ragsinkid="+spec.getRagsinkid()+"!= my sinkID" + this.sinkID);
				continue;				
			} 

            try {

				logcat.debug("init - creating dbInserter for table "+spec.getDbtabname());	
				
				// Built the same way as templateDir in loadConfFiles, so the inserter and the
				// parser read the same directory.
				String jarLocationDir = configDir + File.separator + dbTemplateDir;
				DbInserter inserter = 
					new DbInserter( spec, 
							this.tablesConf.getDbInfo(), 
							this.dbOperationsTimeout,
							jarLocationDir ,
							this.batchSize,
							this.transSize,
							this.commitInterval,
							this.blockingConnects);

				// A second table with the same ragouttag replaces the earlier inserter in the map.
				inserters.put( new Long(spec.getRagouttag()),inserter);

            } catch( Exception e ) {
                // A table whose inserter fails to build is left out of the map, so buckets with
                // its tag are later dropped as unknown.
                logcat.error("init - got Exception, not dealing with table  "+spec.getDbtabname(),e);	  	
            } 
        }

    }
	
} // JDBCSink
