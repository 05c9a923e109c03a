package com.cisco.scmscm.adapters;

import com.cisco.scmscm.VersionStrings;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeInfo;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.rdr.EncodedRDR;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/** 
 * This adapter will write to Database information arrived from RDRs.  
 * For each type of RDR this adapter will contain parsing 
 * information that will help parse the RDR; this information will be
 * read from the file tables.conf.
 * 
 * Subclasses implement creatRdrHandler() to create the handler for each table.
 *   
 */
public abstract class BaseDBAdapter extends BaseAdapter {
 
    public static String BASE_DBADAPTER_VERSION = VersionStrings.getString("VERSION.BASE_DB_ADAPTER") ; 
    public static String BASE_DBADAPTER_HEADER = "$Workfile:   BaseDBAdapter.java  "
    + "$$Revision: #2 $" 
    + "$$Date: 2009/06/14 $"
    + "$$Author: jdoe $" ;
    
    
    public static ConfFile config; /* Initializtion file containing DB parameters and rdr parsing information*/

    public static HashMap tableIndexNames = new HashMap();
    
    /*The data type used for Parameter values*/
    public static final String LONG    = "Long"; 
    public static final String STRING  = "String"; 
    public static final String INTEGER = "Integer"; 

    public static final String DATE     = "Date";  /* The date the RDR message was Received  */

 
    /*the INI parameter with type "Box" means that the SE box  is included in the items to process*/
    /*The INI parameter with type "ip" points to the box IP  if that parameter is absent , so is the ip*/
    public static final String BOX    = "Box"; 
    public static final String IP     = "Ip";  

    public static final String IS_INDEX = "IsIndex"; /* The parameter name that signals a table name index*/

    /*All other parameters should match the real ones used by RDR*/
    public static final int IP_PARAM = -1;  /* The number of the fake parameter containing the SE box IP */
    public static final int DATE_PARAM = -2;  /* The number of the fake parameter containing the RDR Receive time */

    private String INIT_FILE = "apricot"+File.separator+"tables.conf"; 

    private String TABLE_NAME = "TABLE_NAME"; /* Parameter name that should hold the PPC table name*/
    private String HEADER_PPC = "HEADER_PPC"; /* Parameter name that signals that a PPC should not appear twice*/
	
    /* tablesStructure hashmap holds a table of the attributes on each table created*/
    private HashMap tables;                   /* keys tags, values tables names mapping lookups*/
    private HashMap tablesStructure;          /* table names mapped to their field structure*/
    private HashMap dateIpTable;
    private List threads;
    private HashMap onePPC;                   /* tags whose RDRs should be taken from one PPC only*/
    private Set unknownTags;			          /* set of unknown tags received in RDRs*/
    private EncodedRDR rdr;
	
    protected volatile boolean Processing;
    private long Dropped;
    private long Processed;
    private long Unknown_Tag;
    private long Report_Param_Mismatch;
    private long duplicatedRDRs;
	
    private Long temp_Long ;
    private Integer temp_Integer ;
	
	// The current rate of the adapter
	protected float currentRate = 0;   
	
	private boolean createTablesDone = false;

	// state for calculating the insertion rate
	long theTime = System.currentTimeMillis();
	long theInserted = 0;
	long newTime;
	long newInserted;
	Timer rateTimer;
	TimerTask calcRateTask;

	public BaseDBAdapter(String dir) throws IOException{
		super(dir);
	}

	
	public void init() throws IOException{
        boolean confRead = false;
        try {
            super.init();
            temp_Integer = new Integer(0) ;
            temp_Long = new Long(0) ;
            tables = new HashMap();
            dateIpTable = new HashMap();
            threads = new ArrayList();
            tablesStructure = new  HashMap() ;
            onePPC = new HashMap();
            unknownTags = new HashSet();
            Dropped = 0;
            Processed = 0;
            Report_Param_Mismatch = 0;
            Unknown_Tag = 0;
            duplicatedRDRs = 0;
            Processing = false;
            config = new ConfFile(configDir+INIT_FILE);
            config.readConfFile();
            confRead = true;
        }catch (Exception e){
            logcat.error("init() "+e);
		}
        if (!confRead) {
            throw new IOException("init(): cannot read " + configDir + INIT_FILE);
        }

        try {
        	synchronized (this) {
        		createDBTables();
        		createTablesDone = true;
        		notifyAll();
        	}
        }catch(IOException e){
            logcat.error("init() "+e);
            throw new IOException("In createDBTables: "+e.getMessage());
        }

    }

    
    /**
     * Reads all RDR handlers from the config file, and creates tables for them.
     * The actual creation is in creatRdrHandler() .
     * @throws IOException IOExceptions from subprocedures
     */
    private final void createDBTables() throws IOException{
        String tableName = null;
        String sec = null;
        Long tag = null ;
        String[] fields = null;
        String[] types = null;
        Object [][] table = null;
        Integer integer = new Integer(0);
        java.util.Date date = new java.util.Date();
        
        Enumeration sections = config.getSectionEnumeration();
        boolean create = false;
        while (sections.hasMoreElements()){
            try {
            	create = true;
                sec = (String)sections.nextElement();
                
                // read all parameters for this section
                // this contains table name & fields definitions
                Properties pr = config.getSection(sec);
                Set keys = pr.keySet();
                tableName = config.getStringParam(sec, TABLE_NAME, null);
                if (tableName == null){
                	logcat.warn("createDBTables: missing TABLE_NAME param in tables.conf");
                	continue;
                }
                if(keys.remove(TABLE_NAME))
                {
                	tables.put(new Long(Long.parseLong(sec.substring(sec.indexOf('.')+ 1))) , new String(tableName)) ;
                }
                else{
                	throw new IOException("no Tablename to remove in BaseDBAdapter");
                }
                tag = new Long(Long.parseLong(sec.substring(sec.indexOf('.')+ 1))); 
                               
                if ( null !=(config.getStringParam(sec, HEADER_PPC, null)))
                {
                	if (keys.remove(HEADER_PPC)){
                	onePPC.put(tag,new Integer(0)); 
                	}
                	else{
                			throw new IOException();
                	}				
                }

                fields = new String[keys.size()];
                types = new String[keys.size()];
                table = new Object[keys.size()][2];
                int i;
                for (i = 0 ; i <keys.size() ; i++)
                {
                	fields[i] = null; // mark as unknown
                }
                Iterator iterator = keys.iterator();

                // for every parameter in this section
                while(iterator.hasNext()){
                    String key = (String)iterator.next();
                    if (key.equals(TABLE_NAME) || key.equals(HEADER_PPC)){
                        continue;
                    }
                    
                    String temp = config.getStringParam(sec, key,null);
                    StringTokenizer token = new StringTokenizer(temp,",");
                    key=key.substring(key.indexOf('.') + 1);
                    
                    // extract the parameter index
                    int fieldIdx;
                    try {
                        fieldIdx = Integer.parseInt(key.substring(0,key.indexOf('.')));
                    } catch (NumberFormatException nfe){
                    	logcat.error("skipping field: can't parse field index in key "+key);
                    	continue;
                    }
                    if (fieldIdx >= keys.size()){
                    	logcat.error("skipping field: field index "+fieldIdx+" larger than table size");
                    	continue;
                    }
                    if (fieldIdx < 0){
                    	logcat.error("skipping field: field index "+fieldIdx+" negative");
                    	continue;
                    }
                    key = key.substring(key.indexOf('.') + 1);
                    
                    //
                    // we have the parameter # now..
                    //
                    
                    // read the type (E.g., string)
                    // these are defined in BaseDBAdapter
                    
                    String type = token.nextToken();
                    
                    // next - read the RDR signature
                    // format could be either "3", or "Box.Ip" or "Box.Date".
                    // If the parameter is a number, it should be between 1 and the total # of RDR parameters.
                    // Otherwise, the RDR object is used to get the IP or Date.
                    String signature = token.nextToken();
                    
                    //
                    // if there is an optional index flag, serve it
                    // that's going to be used as a table index
                    //
                    // the param is not required.
                    // tableName to its indexName
                    if (token.hasMoreTokens()){
                        String optToken = token.nextToken();
                        if (optToken.equalsIgnoreCase(IS_INDEX)){
                            logcat.debug("createDBTables() - got IsIndex flag for "+key+" on "+tableName);
                            if (tableIndexNames.containsKey(tableName)){
                                logcat.warn("createDBTables() - there is already a configured index, ignoring");
                            }
                            else{
                                tableIndexNames.put(tableName, key);
                            }
                        }
                        else{
                            logcat.warn("createDBTables() - found "+optToken+" where IsIndex is expected");
                        }
                    }
                    
                    int paramNumber;
                    if (signature.toLowerCase().startsWith(BOX.toLowerCase())){ 
                        // non-numeric signature
                       if (signature.substring(signature.indexOf('.')+1).toLowerCase().equals(IP.toLowerCase()))
                       {
                            paramNumber = IP_PARAM;
                        } // Box.IP
                        else if (signature.substring(signature.indexOf('.')+1).toLowerCase().equals(DATE.toLowerCase()))
                        {
                            paramNumber = DATE_PARAM;
                        }
                        else
                        {
                            throw new IOException(); /* pop out if neither defined*/
                        }
                    } // non-numeric signature
                    else {
                        // numeric signature
                    	paramNumber = Integer.parseInt(signature.substring(signature.indexOf('.')+1));
                    }              
                    // signature is numeric or not
                    
                    if(type.toLowerCase().startsWith(STRING.toLowerCase()))
                    {
                    	types[fieldIdx] = new String(STRING
                    			+type.substring(STRING.length()));
                    	table[fieldIdx][0] = new String(type.getClass().getName());
                    }
                    else if(type.toLowerCase().startsWith(INTEGER.toLowerCase()))
                    {
                    	types[fieldIdx] = new String(INTEGER);
                    	table[fieldIdx][0] = new String(integer.getClass().getName());
                    }
                    else if(type.toLowerCase().startsWith(DATE.toLowerCase()))
                    {
                    types[fieldIdx] = new String(DATE);
                    table[fieldIdx][0] = new String(date.getClass().getName());
                    }
                    table[fieldIdx][1] = new Integer(paramNumber);
                    fields[fieldIdx] = key;
                } // for every parameter in this section
                
                for (i = 0 ; i < keys.size() ; i++)
                {
                	if (fields[i] == null)
                	{
                		logcat.error("not enough fields for table "+tableName+", not creating!");
                		create = false;
                	}
                }
            }catch (Exception e){
            	create = false;
            	logcat.error("createDBTables "+e.getMessage());
            }
            if(create){
	            try{
	            	tablesStructure.put(new  String(tableName), table);
	            	creatRdrHandler(tag, tableName, fields, types, null);
	            }catch(Exception e){
	            	logcat.error("!!createDBTables", e);
	            	throw new IOException("createDBTables/"+e.getMessage());
	            }
            }
        } // while(sections.hasMoreElements())
        
    } // createDBTables
    

    /**
     * Handles an RDR handler's config entry.
     * 
     * @param rdrTag - the RDR tag of the handled section
     * @param tableName - the table name
     * @param fields - the field names read from the config file
     * @param types - the field types read from the config file
     * @param connection - the DB connection (may be null)
     * 
     */
    public abstract void creatRdrHandler(Long rdrTag, String tableName, String[] fields, String[] types, BaseDbConnection connection) throws IOException;
    
    
    public final void start(){
    	logcat.debug("=== start() in BaseDBAdapter: starting");
    	synchronized (this) {
    		if (! createTablesDone) {
    			logcat.warn("start(): delaying processing (max 10m) until DB tables are created/verified");
    			try {
    				wait(10 * 60 * 1000); // wait for a notification from inint() until 10 minures
				} catch (InterruptedException e) {
					logcat.warn("Hey interrupt in waiting!");
				}
    			if (! createTablesDone) {
    				logcat.error("start(): reached 10m timeout waiting for DB tables to be created/verified!");
					logcat.error("start(): proceeding anyway! Enjoy the exceptions!");
    			} else {
    				logcat.debug("start(): OK - got notification for DB table creation");
    			}
    		}
    	} // synchronized (this)

    	logcat.debug("start() in BaseDBAdapter: creating timer");
 		// Create theTimer for calculating the rate
        final int ratePeriod = 5000;
        try {
            calcRateTask = new TimerTask(){
                public void run(){
                    newTime = System.currentTimeMillis();
                    newInserted = insertedToAllTables();
                    currentRate = (1000*(newInserted - theInserted))/(newTime - theTime);

                    theTime = newTime;
                    theInserted = newInserted;
                }
            };

            rateTimer = new Timer(true);
            rateTimer.schedule(calcRateTask,ratePeriod, ratePeriod);

        } catch (Throwable th){
            logcat.error("start(): when creating timer:", th);
        }

        logcat.debug("start() in BaseDBAdapter: starting processing");
        Processing = true;
        while(Processing){
            rdr = getRDR();

            if (rdr != null){
                try{
                    processRDR(rdr);
                }catch (Exception e) {
                    logcat.error("start(): exception thrown from processRDR: ", e);
                    Dropped++;
                }
            }
        }

        logcat.debug("==== BaseDBAdapter: stopped with RDR's length="+RDRs.size());
        doAllCommits();
        rateTimer.cancel();
        currentRate = 0;
    }

    /**
     * 
     * Creates the field array from the RDR, maps it to the table's fields
     * (including the SE box IP and the RDR timestamp) and passes the
     * values to insert().
     */
    public void processRDR(EncodedRDR rdr) throws IOException{
        Processed ++;
        Object values [] ;  /* the array that would contain all the field values before insertion*/
        boolean insert = true ;
        Object [] params = rdr.parseFieldArray();
        
        Long tag = new Long(rdr.getTag());
        if(onePPC.containsKey(tag) && rdr.getPpcNum()!=1)
        {
            duplicatedRDRs ++ ;
            Dropped ++;				
            logcat.warn("processRDR: dropping duplicated RDR");
            return; 
        }
        String tableName = (String)tables.get(tag);
        if (tableName != null){
        	Object[][] table = (Object[][])tablesStructure.get(tableName);
        	if (table != null){
        		values = new Object[table.length];
        		for (int  i = 0 ; i < table.length;i++)
        		{
        			int index = ((Integer)(table[i][1])).intValue() ;        			
        			if(index == IP_PARAM){
        				values[i] = new Integer(rdr.getSeBoxIPAsInt()) ;
        			}
        			else if(index == DATE_PARAM){
        				values[i] =  rdr.getTimeStamp() ;
        			}
        			else{
        				values[i] = params[index - 1] ;
        				if(values[i] instanceof Long) // longs are stored as integers
        					values[i] =  new Integer(((Long)values[i])
										.intValue()) ;
        			}
        			if (!(values[i].getClass().getName()).equals(table[i][0]))
        			{
        				if(!(table[i][0] ).equals(temp_Integer.getClass().getName()) || !(values[i].getClass().getName()).equals(temp_Long.getClass().getName()))
        				{
        					Report_Param_Mismatch ++ ;
        					logcat.warn("processRDR: Parameter class mismatch!");
        				}				
        			}
        		}
        		if (insert){
        			insert(tag, values);	
        		}
        		else{
        			Dropped++;
        		}
        	}else{
        		logcat.info("processRDR: table is null");
        		Dropped++;
        	}
        }else{
            logcat.info("processRDR: table_NAME is null, dropping.");
            Unknown_Tag++;
            Dropped++;
            if (unknownTags.add(tag))
			{
				logcat.warn("Unknown tag:" + tag);
			}
        }
    }

    public abstract void insert(Long tag, Object[] values) throws IOException;

    /**
     * This method will return the number of records inserted to all the tables in the DB*/
    public abstract long insertedToAllTables() ;

    /**
     * Do all the left commits in all the tables remained not commited */
    public abstract String doAllCommits() ;

    public final void stop(){
        logcat.debug("=== BaseDBAdapter, stopping " +
        		getDisplayableName());
        Processing = false;
    }

    public Object getProperty(Object propertyId){
        if (propertyId instanceof String){
            if (propertyId.equals("Current_Insertion_Rate")){
                return new Float(currentRate);
            }
            else if (propertyId.equals("Dropped")){
                return new Long(Dropped);
            }
            else if (propertyId.equals("Processed")){
                return new Long(Processed);
            }
            else if (propertyId.equals("Processing")){
                return new Boolean(Processing);
            }
            else if (propertyId.equals("Unknown_Tag")){
                return new Long(Unknown_Tag) ;
            }
            else if (propertyId.equals("Report_Param_Mismatch")){
                return new Long(Report_Param_Mismatch) ;
            }
            else if (propertyId.equals("duplicatedRDRs")){
                return new Long(duplicatedRDRs) ;
            }
            else if (propertyId.equals("baseDBAdapterHeader")){
                return  BASE_DBADAPTER_HEADER ;
            }
            else if (propertyId.equals("baseDBAdapterVersion")){
                return getBaseDBVersion();
            }
        }
        return super.getProperty(propertyId);
    }
    
    public void addAdapterInfo() {
        		
        adapterAttributeInfo.addElement(
        		new AdapterAttributeInfo("Current_Insertion_Rate", "float",
    			"The current rate of insertion into the DB",
    			true, false, false));
        adapterAttributeInfo.addElement(
        		new AdapterAttributeInfo("Dropped","long",
    			"The number of RDRs that processed",
    			true, false, false));
        adapterAttributeInfo.addElement(
        		new AdapterAttributeInfo("Processed","long",
    			"The number of RDRs process failures",
    			true, false, false));
        adapterAttributeInfo.addElement(
        		new AdapterAttributeInfo("Processing","boolean",
    			"Is the adapter process RDRs",
    			true, false, false));
        adapterAttributeInfo.addElement(
        		new AdapterAttributeInfo("Unknown_Tag", "long",
    			"The number of RDRs that their tag isn't declared" 
    			+ " in the INI file",
    			true, false, false));
        adapterAttributeInfo.addElement(
        		new AdapterAttributeInfo("Report_Param_Mismatch", "long",
    			"The number of RDRs that their parameters doesn't match "+
    			"the INI file declaretion for the specific tag.",
    			true, false, false));
        adapterAttributeInfo.addElement(
        		new AdapterAttributeInfo("duplicatedRDRs", "long",
    			"The number of duplicated RDRs",
    			true, false, false));
        adapterAttributeInfo.addElement(
        		new AdapterAttributeInfo("baseDBAdapterHeader", "String",
    			"Header of the Base DataBase adapter",
    			true, false, false));
        adapterAttributeInfo.addElement(
        		new AdapterAttributeInfo("baseDBAdapterVersion", "String",
    			"Version of the Base DataBase adapter",
    			true, false, false));
        super.addAdapterInfo();
    }

    public String getBaseDBVersion(){
        return BASE_DBADAPTER_VERSION;
    }

} // class
