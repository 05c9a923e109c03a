/*
 * Reads NetFlow packets in a loop, decodes their flow sets and writes each data flow as one CSV
 * line into a subdirectory chosen by the flow's type, moving to a new numbered file every nfLimit
 * lines. start() pulls packets until stop() clears the processing flag and hands each packet to
 * packetProcessors. That method stores templates or passes data flow sets to processDataFlowSet,
 * which picks a type tag by matching the template's field IDs, places values into columns using
 * the loaded field maps, and calls CSVSubDir.saveNetFlow. init() must run first: it reads the
 * settings, loads the three field maps, builds subDirsMap from nf.conf and nf-queue.conf, and
 * restarts the rate timer. Each file is written under a .tmp name and renamed when it is full or
 * when start() ends.
 */
package com.cisco.scmscm.netflow.adapters;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.InterpreterFactory;
import com.cisco.nm.decap.nfc.Packet;
import com.cisco.nm.decap.nfc.Template;
import com.cisco.nm.decap.nfc.TemplateManager;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.util.HexString;
import com.cisco.scmscm.VersionStrings;
import com.cisco.scmscm.adapters.BaseAdapter;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeInfo;
import com.cisco.scmscm.adapters.helpers.AdapterOperationInfo;
import com.cisco.scmscm.adapters.helpers.AdapterParameterInfo;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.common.OsUtil;
import com.cisco.scmscm.common.UserLog;
import com.cisco.scmscm.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Adapter to process NetFlows and save the results to CSV files
 */
public class CSVAdapter extends BaseAdapter
{
    
    /**
     * Read once when the class loads; returned by getVersion() and the "Version" property.
     */
    public static String CSV_ADAPTER_VERSION = VersionStrings.getString("VERSION.CSV_ADAPTER");

    /**
     * Last packet taken by start(); it is used only inside that loop.
     */
    private Packet packet;
    /**
     * Counts packets, not flows: one packet can carry many data flows, or none.
     */
    private long totalInNFCounter = 0;
    /**
     * Grows only when saveNetFlow rolls a full file over; the partial file closed when start()
     * ends is not counted.
     */
    private long totalFilesSaved = 0;

    /**
     * Volatile so that a stop() called from another thread is seen by the loop in start(), which
     * runs until this becomes false.
     */
    private volatile boolean processing;
    /**
     * savedNFs counts lines written across all subdirectories and is what the rate timer samples;
     * unsavedNFs counts lines lost to write errors.
     */
    private long savedNFs, unsavedNFs;
    /**
     * Root output directory as resolved by findSaveToDir; every CSVSubDir creates its folder
     * directly below it.
     */
    private String saveTo;
    /**
     * Directory holding nf.conf, nf-queue.conf and nf-csvadapter.conf; it goes through
     * parseHomeEscape just like the configured csvdir.
     */
    private String scmscmConfDir = parseHomeEscape("~/cm/config");
    
    private static final String SAVETO_SUBDIR = "csvfiles"; // default subdir under the adapter dir
    private static final String EXTENSION = ".csv";
    /**
     * A file being filled is named N.csv.tmp and becomes N.csv only after it is closed, so a
     * finished .csv file never appears half written.
     */
    private static final String TMP_EXTENSION = ".tmp"; 
    private static final String CSV_ADAPTER_DISPLAYABLE_NAME = "CSV Adapter" ;//Adapter Name to be displayed
    private static final String NF_CONF_FILENAME = "nf.conf";
    private static final String QUEUE_CONF_FILE_NAME = "nf-queue.conf";
    private static final String NFCONF_ADAPTER_SECTION = "adapter";
    private static final String CONF_FILE_NAME = "nf-csvadapter.conf";         

	protected ConfFile confFile;  //to setup and get properties like nfLimit,maxCSVFiles,backupPreviousFiles,includeRecordSource
	
    /**
     * Receives the field property resources that init loads before each map is built.
     */
    private Properties nfFieldProperties;    	

    /**
     * Rebuilt for every packet in packetProcessors; it is not kept between packets.
     */
    Interpreter interp=null;
    /**
     * Row buffer shared by every data flow: cleared, refilled and handed to saveNetFlow for each
     * flow in turn.
     */
    ArrayList<Object> nfValues = new ArrayList<Object>();
    /**
     * Points at whichever of the three static field maps fits the flow set being processed;
     * parseFields reads it, so processDataFlowSet must set it before calling parseFields.
     */
    HashMap<Integer,Integer> netflowFields = new HashMap<Integer,Integer>();
    InterpreterFactory interpreterFactory = null;

    /**
     * Each maps a NetFlow field ID to its 1-based CSV column. They are static, so running init on
     * any instance replaces them for all instances.
     */
    public static HashMap<Integer,Integer> usageFields;
    public static HashMap<Integer,Integer> transactionFields;
    public static HashMap<Integer,Integer> globalUsageFields;

    /**
     * Keys come from the nf-type section of nf.conf and each value is passed to getNFTagName
     * together with a template's field IDs. Being a TreeMap, keys are tried in sorted order and
     * the first match wins.
     */
    private TreeMap<String, String> nfTypes = new TreeMap<String, String>();
    /**
     * Taken from the unknown_type key of nf.conf; used as the tag when no entry of nfTypes matches
     * a template.
     */
    private String unknown_nf_tag_name=null;

    // nf type tag -> subdir
    private HashMap<String,CSVSubDir> subDirsMap;  
    
	/**
	 * Default for whether each row carries the exporting device's address as a second column.
	 */
	private static final boolean INCLUDE_RECORD_SOURCE = false;
	private boolean includeRecordSource;
    //The number of NetFlows in each file 
    private final long  NF_LIMIT = 1000;
    /**
     * Effective lines-per-file limit, taken from the conf file or NF_LIMIT and changeable through
     * setProperty.
     */
    private long nfLimit;
    
    /** 
     * default period for rate meassurement, in msec. 
     * set 0 or lower to disable rate measurement.
     */
    public static final int DFLT_RATE_PERIOD_MSEC = 5000;

    /**
     * File numbers run from 1 up to the limit and then wrap back to 1, so with the default of 9999
     * a subdirectory holds at most 9999 numbered files plus any backups.
     */
    private final long MAX_CSV_FILES = 9999;
    private long maxCSVFiles;
    /**
     * With backups off, wrapping around reuses a number and the old file of that name is
     * overwritten.
     */
    private final boolean  BACKUP_PREVIOUS_FILES = false;
    private boolean backupPreviousFiles;
    /**
     * Written by the rate timer thread through setRate and read by getProperty("currentRate").
     */
    private float currentRate = 0;

    //a timer to calculate data rate
    Timer rateTimer;
    TimerTask calcRateTask;
     
    /**
     * Stays 0 unless a conf file supplies a value; 0 or less means no timer is started.
     */
    private int ratePeriodMsec = 0;


    /**
	 * this class manges the subdirectory that all CSV file of a given NetFlow type
	 * will be saved in.
	 *
	 */
    class CSVSubDir
    {
        /**
         * Ends with a separator so newFileName can append "N.csv" directly.
         */
        private String saveTo;
        private FileOutputStream file;
        /**
         * Lines written to the current file; compared with nfLimit after each write.
         */
        private long counter;
        /**
         * True once the current file has been closed and renamed, and before the next one is
         * opened; also read by resetOutputs and closeLastFile.
         */
        private boolean closed;
        /**
         * Number of the last file name handed out. newFileName increments it before use, so 0
         * means the next file is 1.csv.
         */
        private long currentFileNumber;
        /**
         * curFileName is the .tmp path being written; curFileNameFinal is the name it is renamed
         * to.
         */
        String curFileName = null;
        String curFileNameFinal = null;
        Object[] parameters;
        String elementAsString;
        
        /**
         * If mkdir succeeds, the directory is new and numbering starts from scratch. Otherwise the
         * directory already exists, so leftover temporary files are recovered first and numbering
         * resumes after the newest CSV file.
         */
        public CSVSubDir(String ancestorDirName, String subDirName)
        {
    		logcat.info("CSVSubDir called with ancestor="+ancestorDirName+", subDirname="+subDirName);
            // A null root puts the subdirectory under the current working directory.
            if (ancestorDirName == null) { ancestorDirName = "."; }
            // For example, root "/data/csvfiles" and tag "Usage" give "/data/csvfiles/Usage/".
            saveTo = ancestorDirName + File.separator + subDirName + File.separator;
            if (new File(saveTo).mkdir())
            {
                // dir did not exist, so we're starting fresh
                currentFileNumber = 0;
                logcat.info("created directory " + saveTo);
            }
            else
            {
                // This must come before findCSVSlot so the recovered .csv files are counted when
                // the next number is chosen.
                salvageOldTmpFiles();
                // If the newest file is 57.csv, currentFileNumber becomes 57 and the first file
                // opened by init is 58.csv.
                currentFileNumber = findCSVSlot();
            }
        }

        /**
    	 * initializes this subDir by setting it up with all the appropriate values
    	 */
        public boolean init()
        {
            curFileNameFinal = newFileName();
            curFileName = curFileNameFinal + TMP_EXTENSION;
            try
            {
                // Opening the stream truncates any file already at this path.
                file = new FileOutputStream(curFileName);
            }
            catch (FileNotFoundException e)
            {
                logcat.error("CSVSubDir init(): ",e);
                return false;
            }
            counter = 0;
            closed = false;
            return true;
        }
        /**
       	 * Deletes the all the partially CSV files created and starts a new
       	 * @return true if successful otherwise false
       	 */
        public boolean resetOutputs()
        {
        	logcat.debug("Got request to reset outputs in CSVAdapter");
        	
        	// check to see if a file is in the process of creating
        	if(processing || !closed)
        	{
        		logcat.debug("Waiting 5 sec for last file to be closed");
        		//Allow sometime to Close the file currently creating
        		try{Thread.sleep(5000);}catch(InterruptedException e){};

        		if(processing || !closed)
        		{
        			logcat.error("Given up, not resetting output");
        			return false;
        		}
        	}
        	// The filter accepts any name whose run of leading digits is followed directly by
        	// ".csv". That means "12.csv", "12.csv.tmp" and "12.csv.sav.1" are all deleted.
        	File path = new File(saveTo);
    	    //Get all the csv files to delete
            File[] list = path.listFiles(
                new FilenameFilter()
                {
                    public boolean accept(File dir, String n)
                    {
                        String f = new File(n).getName();
                        int i;
                        // When the loop stops, i is the number of leading digits, e.g. 2 for
                        // "12.csv".
                        for (i = 0; i < f.length() && Character.isDigit(f.charAt(i)); i++);
                        return f.indexOf(EXTENSION, i) == i;
                    }
                }
            );
            boolean allOK = true;
            // The &= still attempts every remaining file after a failed delete; the result is
            // false if any delete failed.
            for(int i =0;i<list.length;i++)
            	allOK &= list[i].delete();

            //resetting the currentfile counter
            currentFileNumber = 0;
            //Start from begining
            init();
            
    		// The value reflects only the deletions, not whether the new file opened.
    		return allOK;
        }
        /**
         * Renames each N.csv.tmp left over from an earlier run to N.csv. The name must be digits
         * followed directly by ".csv.tmp", so "7.csv.tmp" matches but "7.csv" does not.
         */
        public void salvageOldTmpFiles()
        {
            File path = new File(saveTo);
            File[] list = path.listFiles(
                new FilenameFilter()
                {
                    public boolean accept(File dir, String n)
                    {
                        String f = new File(n).getName();
                        int i;
                        for (i = 0; i < f.length() && Character.isDigit(f.charAt(i)); i++);
                        return f.indexOf(EXTENSION + TMP_EXTENSION, i) == i;
                    }
                }
            );
            if (list == null)
                logcat.error("trouble reading directory " + saveTo);
            else
                for (int i=0; i<list.length; i++)
                {
                    String nam = list[i].getName();
                    // Cuts at the first ".tmp", so "7.csv.tmp" becomes "7.csv".
                    String finalNam = nam.substring(0, nam.indexOf(TMP_EXTENSION));
                    logcat.debug("salvageOldTmpFiles: salvaging " + nam + " into " + finalNam);
                    File finalHandle = new File(saveTo, finalNam);
                    // An existing final file is kept as it is and the .tmp file stays where it is.
                    if (finalHandle.exists())
                        logcat.warn("salvageOldTmpFiles: " + finalNam + " exists!  not renaming");
                    else
                        list[i].renameTo(finalHandle);
                }
        }
        
        /**
         * Close the current CSV file and rename it to its final name before closing
         *
         * @return true for success and false otherwise
         */
        public boolean closeLastFile() 
        {
        	boolean result = true;
        	// only if file has not been closed
        	if(!closed) {
        		try{
        			file.write('\n');     
        			file.flush();
        			file.close();
        			new File(curFileName).renameTo(new File(curFileNameFinal));
        			closed = true;
        		}catch(IOException e){
        			logcat.error(e);
        			result= false;
        		}
        	} 
        	
    		return result;
        }
        /**
         * finds the number of the most recently modified CSV file.
         *
         * @returns the number of that file, or 0
         * if there are no CSV files in the directory
         */
        private int findCSVSlot()
        {
            
            // csvFileFilter wants exactly digits plus ".csv", so .tmp and .sav files are ignored
            // here.
            File[] list = new File(saveTo).listFiles(csvFileFilter);
            if (list.length == 0)
            {
                return 0;
            }
            else
            {
                if (list.length > 1)
                    Arrays.sort(list,fileModTimeComparator);
                String fn = list[list.length - 1].getName();
                int x;
                // Parses the digit prefix: "57.csv" minus its four-character extension gives 57.
                x = new Integer(fn.substring(0,fn.length() - EXTENSION.length()));
                logcat.debug("youngest csvfile is number " + x + ", list length " + list.length);
                return x;
            }
        }
        
        /**
         * returns the name of the next CSV file, consecutive to the previous one.
         *
         * @return a new unique file name
         */
        private String newFileName()
        {
            if (++currentFileNumber > maxCSVFiles)
            {
                currentFileNumber = 1;
            }
            String name = saveTo + currentFileNumber + EXTENSION;

            // Without backups, the name is returned even if that file exists; opening it later
            // truncates it.
            if (!backupPreviousFiles) return name;
            
            File file = new File(name);
            
            // if there is no such file or the file size is empty (which is not
            // likely to happen) do nothing and return the name of the file
            if (!file.exists()||file.length()==0) {
                return name;
            }
            int backupNumber = 1;
            File backupFile;
            // if backup is enabled, save the previous file using the given number
            do
            {
                // Post-increment, so .sav.1 is tried first, then .sav.2, and so on.
                backupFile = new File(name + ".sav." + backupNumber++);
            }   
            while(backupFile.exists() && backupFile.length() > 0); 
            
            // renames the file to the back up file, name including the given number
            file.renameTo(backupFile);
            return name;
        }
        
        /**
         * saves the NetFlows into a file
         *
         */
        public boolean saveNetFlow(ArrayList values)
        {
            boolean result = false;
            StringBuilder sb = null;
            try
            {
                // After a stop closed the file, the first flow of a new start opens the next one.
                if (closed) init();
            	sb = new StringBuilder();
                for (int i = 0 ; i < values.size() ; i++)
                {
                    // Values are written with their toString and joined by commas. A value holding a
                    // comma or line break is quoted, with inner quotes doubled.
                    if (i > 0) sb.append(',');
                    sb.append(csvValue(values.get(i)));
                }

                sb.append('\n');
                // getBytes uses the platform's default charset.
                file.write(sb.toString().getBytes());
                result = true;
                savedNFs ++;
                counter++;  

                // Using >= means a limit lowered through setProperty below the current counter
                // takes effect on the very next line.
                if (counter >= nfLimit)
                {

                    file.flush();
                    file.close();
                    totalFilesSaved++;
                    new File(curFileName).renameTo(new File(curFileNameFinal));
                    // If opening the next stream below throws, closed stays true, so the next
                    // call's init opens a file under the following number.
                    closed = true;
                    curFileNameFinal = newFileName();
                    curFileName = curFileNameFinal + TMP_EXTENSION;
                    file = new FileOutputStream(curFileName);
                    closed = false;
                    counter = 0;
                }
            }
            catch (IOException e)
            {
                result = false;
                logcat.error("lost NetFlow due to exception in main loop when saving " +
                             sb + " in file " + curFileName, e);
                unsavedNFs++;
            }
            return result;
        }
    }
    /**
     * Accepts a name only if its leading digits are followed by exactly ".csv": "12.csv" passes,
     * "12.csv.tmp" and "12.csv.sav.1" do not.
     */
    static FilenameFilter csvFileFilter = new FilenameFilter()
        {
            public boolean accept(File dir, String n)
            {
                // only number-named CSV files are accepted
                int i;
                for (i = 0; i < n.length() && Character.isDigit(n.charAt(i)); i++);
                return n.substring(i).equals(EXTENSION);
            }
        };

    /**
     * A construnctor that sets the location of the files to save.
     * @param dir
     * @throws java.io.IOException
     */
    public CSVAdapter(String dir) throws IOException 
    {
    	// Instance field initializers such as scmscmConfDir run after this call returns, so they
    	// are already set when findSaveToDir runs.
    	super(dir);
        saveTo = findSaveToDir(dir + SAVETO_SUBDIR);
        logcat.debug("dir=" +  dir + " saveTo=" + saveTo);
    	
        // mkdirs also creates missing parents; it returns false when the directory already exists.
        if (new File(saveTo).mkdirs()) 
            logcat.info("CSVAdapter() - created dirs: " + saveTo);
    	try{
            logcat.info("before init");
            init();
    	}
    	catch(Exception e)
    	{
            logcat.error("Exception in constructor CSVAdapter", e);
    	}
    }

	/**
	 * Initializes various NetFlow field properties, Netflow Data Elements 
	 */
	public void init() throws IOException
    {
    	// A missing conf file is expected and logged at info level; other read errors are logged
    	// as errors. Either way the defaults below apply.
    	boolean haveConfFile = false;
        try
        {
            logcat.info("Inside INIT Method "); 
            confFile = new ConfFile(scmscmConfDir + File.separator + CONF_FILE_NAME) ;
            confFile.readConfFile();
            haveConfFile = true;
        }
        catch (FileNotFoundException e)
        {
        	logcat.info("Cannot open config file " + CONF_FILE_NAME + " (this is ok)" + e);
        }
        catch (IOException e)
        {
            logcat.error("Cannot open config file " + CONF_FILE_NAME, e);
        }
        
        
       /**
        * Load up the various configurable parameters that
        * affect the behavior of this adapter.
        */
        if (haveConfFile) 
        {
            // Keys are read from the "csvadapter" section; each missing key falls back to its
            // constant.
            nfLimit = confFile.getLongParam("csvadapter", "nfLimit", NF_LIMIT);
            maxCSVFiles = confFile.getLongParam("csvadapter", "maxCSVFiles", MAX_CSV_FILES);
            backupPreviousFiles = confFile.getBooleanParam("csvadapter", "backupPreviousFiles", 
			                                                  BACKUP_PREVIOUS_FILES);
            includeRecordSource = confFile.getBooleanParam("csvadapter", "includeRecordSource", INCLUDE_RECORD_SOURCE);
            // The rate period is read only from the conf file. Without one, ratePeriodMsec stays 0
            // and no rate timer is started.
            ratePeriodMsec = confFile.getIntParam("bench", "rate_period_msec", DFLT_RATE_PERIOD_MSEC);
        }            
        else
        //set up default settings
        {
	        nfLimit = NF_LIMIT;
	        maxCSVFiles = MAX_CSV_FILES;
	        backupPreviousFiles = BACKUP_PREVIOUS_FILES;
	        includeRecordSource = INCLUDE_RECORD_SOURCE;
        }

         // Load the NetFlow property files into the field maps
        nfFieldProperties = new Properties();
        InputStream in = getClass().getResourceAsStream("usageNF.properties");
        nfFieldProperties.load(in);
        in.close();
        // See loadNFFields for how "column=fieldID" entries are turned into a map from field ID to
        // column.
        usageFields = loadNFFields(nfFieldProperties);

        in = getClass().getResourceAsStream("globalUsageNF.properties");
        nfFieldProperties.load(in);
        in.close();
        globalUsageFields = loadNFFields(nfFieldProperties);

        in = getClass().getResourceAsStream("transactionNF.properties");
        nfFieldProperties.load(in);
        in.close();
        transactionFields = loadNFFields(nfFieldProperties);

        logcat.info("------------Transaction Size -- " +transactionFields.size());
        logcat.info("------------Usage Size -------- " +usageFields.size());
        logcat.info("Global Usage size:" + globalUsageFields.size());

        // A new, empty map; prepareSubdirMap fills it a few lines below.
        subDirsMap = new HashMap<String,CSVSubDir>();
        savedNFs = 0;
        unsavedNFs = 0;
        processing = false;

        // Called before the subdirectories are set up; its return value is not kept.
        Configuration.getInstance();
        logcat.info("Loaded the configurations related to NetFlow");  
    	
        // set up a subdir for each tag of this adapter's queues in nf-queue.conf
         prepareSubdirMap();
        
        // Cancelling first keeps a second init from leaving two timers that both write
        // currentRate.
        if (rateTimer != null) {
            rateTimer.cancel();
            rateTimer = null;
        }
        if (ratePeriodMsec > 0)
        {
            startRateTimer();
            logcat.debug("init() - started rate timer with period " + ratePeriodMsec + "msec");
        }
        else
            logcat.debug("init() - rate timer period is non positive, disabling rate measurement");

        super.init();
        
    }
	


	/**
	 * Inverts each entry, so the property key is the column and the value is the field ID. The
	 * line "3=8" gives the entry 8 -> 3, putting field 8 in the third field column. A null
	 * argument returns null; a non-numeric entry throws NumberFormatException out of init.
	 */
	private HashMap<Integer,Integer> loadNFFields(Properties nfFields)
	{
		  HashMap <Integer,Integer> fields = null;
   		if (nfFields!=null)
       		{
           		fields = new HashMap<Integer,Integer>();
           		Enumeration e = nfFields.propertyNames();
           		while(e.hasMoreElements())
           		{
               			String key = (String)e.nextElement();
               			// If two keys name the same field ID, only one of them survives, depending
               			// on enumeration order.
               			fields.put(Integer.parseInt(nfFields.getProperty(key)), Integer.parseInt(key));
           		}
       		}
        	return fields;
	}

    /**
     * Sets the inherited deletePolicy to 0 for this adapter.
     */
    protected void setDeletePolicy()
    {
        deletePolicy = 0;
    }
    /**
     * Resets the output directories
     * 
     * @return a success message, or null if not all files were deleted
     */
	public String resetOutputs()
    {
    	boolean allOK = true;

    	// loop through each subDir's and stop and reset things
    	for(Iterator<CSVSubDir> iter = subDirsMap.values().iterator(); iter.hasNext();)
    	{
    		allOK &= iter.next().resetOutputs();
    	}
    	if(allOK){
    		return "All files deleted successfully";
    	}else{
    		return null;
    	}
    }
   /**
	 * The Main method that starts the Adapter
	 */
    public void start()
    {
		processing = true;
        logcat.info("Inside Start");
        while (processing) 
        {
            // A null result just repeats the loop, which checks processing again.
            packet = getNFPacket();
            if (packet != null) 
            {
                totalInNFCounter++;
                packetProcessors(packet);
            }
        }

        // Close the last file
        boolean allCloseOK = true;
    	for(Iterator<CSVSubDir> iter = subDirsMap.values().iterator(); iter.hasNext();)
    	{
    		allCloseOK &= iter.next().closeLastFile();
    	}
        if (allCloseOK){
    		logcat.info("All subDir's last files closed successfully");
    	}else{
    		logcat.error("Some subDir's last files was not closed successfully");
    	}
    }
        
    /**
     * This methods processes the packet and interprets the 
     * values into NetFlows
     * @param pkt
     */	
    private void packetProcessors(Packet pkt) 
    {
        try {
            interpreterFactory = InterpreterFactory.newInterpreterFactory();
            // A null interpreter means the packet is skipped without output.
            interp = interpreterFactory.getInterpreter(pkt);
            if (interp != null) 
            {
                Interpreter.FlowSetIterator iter = interp.flowSetIterator();
                while (iter.hasNext())
                {
                    Interpreter.FlowSet flowSet = iter.next();
                    switch (flowSet.type()) 
                    {
                        case 0:
                            logcat.debug("<<<<<<<<<<INSIDE DataFlowset>>>>>>>>");
                            processDataFlowSet(flowSet,pkt);
                            break;
                        case 1:
                            logcat.debug("<<<<<<<<<<INSIDE Template Flowset>>>>>>>>"+flowSet.id());
                            TemplateManager.instance().updateDataTemplates(flowSet.templateFlowIterator());
                            break;
                        case 2:
                              logcat.debug("<<<<<<<<<<INSIDE Option Template Flowset>>>>>>>>"+flowSet.id());
                              break;
                        case 3:
                              logcat.debug("<<<<<<<<<<INSIDE Option DataFlowset>>>>>>>>"+flowSet.id());
                              break;
                        default:
                            logcat.info("unrecognized flow set type=" + flowSet.type() + " ,id = " + flowSet.id()); 
                            break;
                    }
                }
            }
        }catch (Exception ex)
        {
            logcat.error("Exception ", ex);
        }
    }

    /**
     * process the flowsets for data and save them to nfValues
     * @param flowSet
     * @param pkt
     */
    private void processDataFlowSet(Interpreter.FlowSet flowSet, Packet pkt)
    {
        try {
            HashMap<Integer,Object> nfFields = new HashMap<Integer,Object>();
            int fieldCount = 0;
            List<Integer> fieldIDs = new ArrayList<Integer>();
            Interpreter.DataFlowIterator flowIter = flowSet.dataFlowIterator();
            CSVSubDir subDir = null;
            String tagType = null;
            final String NF_TRANSACTION_TAG = "Transaction";
            final String NF_USAGE_TAG = "Usage";
            final String NF_GLB_USG_TAG = "GlobalUsage";
            // The template is null when no template flow set for this ID has been seen yet; the
            // data is then dropped.
            if (flowIter.getTemplate()!=null)
            {
                Template.Field[] fields = flowIter.getTemplate().getFields();
                FieldInfo []fieldInfo = new FieldInfo[fields.length];
                if(logcat.isDebugEnabled())
                    logcat.debug("FieldLen " + fields.length);

                for (int i = 0 ; i < fields.length ; i++)
                {
                    // The lookup uses both the field ID and the enterprise number; parseFields
                    // skips fields whose FieldInfo is null.
                    fieldInfo[i] = FieldInfoMap.instance().get(fields[i].id, fields[i].enterpriseNum);
                    if (logcat.isDebugEnabled())
                        logcat.debug("FIELD ID "+fields[i].id+" FieldName "+fieldInfo[i].getName());
                    fieldIDs.add(fields[i].id);
                }

                // Stops at the first tag, in sorted key order, whose value matches the template's
                // field IDs.
                Iterator<String> ite = nfTypes.keySet().iterator();
                while(ite.hasNext())
                {
                    String tag = ite.next();
                    if (getNFTagName(nfTypes.get(tag), fieldIDs))
                    {
                        tagType = tag;
                        break;
                    }
                }
                if (tagType==null)
                {
                    logcat.warn("Unknow NetFlow type, considering as " + unknown_nf_tag_name);
                    tagType = unknown_nf_tag_name;
                }
                // strip everything up to the first '.' to get the plain type name
                tagType = tagType.substring(tagType.indexOf(".")+1,tagType.length());
                if (logcat.isDebugEnabled()) {
                    logcat.debug("Received Dataflowset type:" + tagType);
                }

                // Names are compared exactly after the strip above: "x.Usage" and plain "Usage"
                // both choose this branch, while a name with no '.' is kept whole because indexOf
                // returns -1. Any other name leaves subDir null and fieldCount 0, so its flows are
                // only logged.
                if(tagType.equals(NF_USAGE_TAG))
                {
                    fieldCount = usageFields.size();
                    netflowFields = usageFields;
                    // The lookup uses the stripped name, so a flow reaches a file only if
                    // nf-queue.conf lists exactly that name as a tag.
                    subDir = subDirsMap.get(tagType);
                }
                else if (tagType.equals(NF_TRANSACTION_TAG))
                {
                   fieldCount = transactionFields.size();
                   netflowFields = transactionFields;
                   subDir = subDirsMap.get(tagType);
                }
                else if (tagType.equals(NF_GLB_USG_TAG))
                {
                    fieldCount = globalUsageFields.size();
                    netflowFields = globalUsageFields; 
                    subDir = subDirsMap.get(tagType);
                }

                while (flowIter.hasNext())
                {
                    // Cleared for each flow because the same buffer is reused; saveNetFlow only
                    // reads it during the call.
                    nfValues.clear();
                    Interpreter.DataFlow flow = flowIter.next();
                    // Returns a map from column number to value, built using the netflowFields
                    // chosen above.
                    nfFields = parseFields(fields, fieldInfo, flow);

                    StringBuilder sb = new StringBuilder();

                    // The timestamp always comes first and the source address second when it is
                    // enabled; both are added to an empty or one-element list, so they go at the
                    // end.
                    nfValues.add(0, pkt.getTimestamp());
                    if (includeRecordSource)
                        nfValues.add(1, pkt.getDeviceAddress().getHostAddress());
                
                    // Columns run from 1 to fieldCount and a missing column becomes an empty
                    // value. With fieldCount 3 and values only for columns 1 and 3, the line is
                    // "ts,v1,,v3".
                    for (int i = 1 ; i <= fieldCount ; i++)
                    {
                        sb.append(',');

                        if (nfFields.get(i) != null)
                        {
                            nfValues.add(nfFields.get(i));
                        }
                        else 
                        {
                        	nfValues.add("");
                        }
                    }
                    
                    logcat.debug("Subdir "+subDir);
                    if (subDir != null)
                    {
                        // A failed write is logged, sent as a notification and written to the user
                        // log together with the free-space text; the flow itself is lost.
                        if (!subDir.saveNetFlow(nfValues))
                        {
                            String dfill = "disk fill=" +  getDiskFree();
                            logcat.error("problem in saveNetflow()," + dfill);
                            notification(5000, "CSV adapter I/O error: " + dfill);
                            UserLog.error("Problem writing CSV file; " + dfill);
                        }
					}
					else
					{
						logcat.warn("start(): no subDir for tag ");
					}

                }
            }
            else
            {
            	// Reported both on standard output and in the log.
            	System.out.println("(no template for this flowset yet)");
                logcat.error("NO template for this flowset");
            }
        }
        catch (Exception e)
        {
            logcat.error("Exception while processing DataFlowSet values " + nfValues.toString(), e);
        }
    }

    /**
     * process the flowsets for data and save them to nfFields
     * @param fields
     * @param fieldInfo
     * @param flow
     */
    private HashMap<Integer,Object> parseFields(Template.Field[] fields, FieldInfo []fieldInfo, Interpreter.DataFlow flow)
                        throws Interpreter.FieldNotFoundException 
    {
        HashMap<Integer,Object> nfFields = new HashMap<Integer,Object>();
        for (int i = 0 ; i < fields.length ; i++)
        {
            if (fieldInfo[i] != null)
            {
                switch(fieldInfo[i].getType())
                {
                    case 1:
                        nfFields.put(netflowFields.get(fields[i].id), Util.converttoUnsignedLong(Long.toString(flow.getLongValue(fields[i].id,fields[i].enterpriseNum))));   // value is treated as unsigned
                        break;
                    case 2:
                        nfFields.put(netflowFields.get(fields[i].id), flow.getAddrValue(fields[i].id, fields[i].enterpriseNum).toString());
                        break;
                    case 3:
                        nfFields.put(netflowFields.get(fields[i].id), flow.getUTF8StringValue(fields[i].id, fields[i].enterpriseNum,false,false));
                        break;
                    case 4:
                        // byteArrayToHex returns anything that is not a byte[] unchanged.
                        nfFields.put(netflowFields.get(fields[i].id), byteArrayToHex(flow.getByteArrayValue(fields[i].id, fields[i].enterpriseNum,true)));
                        break;
                    case 5:
                        nfFields.put(netflowFields.get(fields[i].id), flow.getFloatValue(fields[i].id,fields[i].enterpriseNum,true, new Interpreter.ResultHolder()));
                        break;
                    case 6:
                        nfFields.put(netflowFields.get(fields[i].id), byteArrayToHex(flow.getByteArrayValue(fields[i].id, fields[i].enterpriseNum,true)));
                        break;
                    default:
                }
            }
        }
        return nfFields;
    }

    /**
     * Start a NetFlow rate timer to calculate th rate of NetFlows being processed.
     */
    private void startRateTimer()
    {
        try{
            calcRateTask = new NFRateTimerTask()
            {
                protected long getNumProcessedNFs()
                {
                    return savedNFs;
                }
                protected void setRate(float rate)
                {
                    currentRate = rate;
                }
            };
            rateTimer = new Timer(true);
            rateTimer.schedule(calcRateTask, ratePeriodMsec,
                                             ratePeriodMsec);
        }
        catch(Exception t)
        {
            logcat.error("startRateTimer(): when creating timer:", t);
        }
    }

    /**
	 * Find my adapter ID in the nf.conf configuration.
	 * Find my tags in my queue in the nf-queue.conf configuration.
	 * For each tag, create a CSVSubDir object in the dir csvfiles/<the tag name>.
	 * Put each CSVSubDir object, indexed by its tag, into the map subDirsMap,
	 * in order to easily convert a NetFlow's type to the proper CSVSubDir.
	 */
    protected void prepareSubdirMap() throws IOException
    {
    	String adapterPrefix = "adapter.";    // in nf.conf
    	String adapterIDField = "adapter_id";      // in nf-queue.conf
    	String tagsField = "tags";                 // in nf-queue.conf
    	
    	String NFCONF_TYPE_SECTION = "nf-type";// in nf.conf
    	String UNKNOWN_NF_TYPE_PROP = "unknown_type";  // in nf.conf
    	
    	ConfFile scmscmConfFile = new ConfFile(scmscmConfDir + File.separator +NF_CONF_FILENAME );
    	scmscmConfFile.readConfFile(); // nf.conf
    	ConfFile queueConfFile = new ConfFile(scmscmConfDir + File.separator + QUEUE_CONF_FILE_NAME);
    	queueConfFile.readConfFile();  // nf-queue.conf
    	
    	/**
    	 * Get the mapping between the NetFlow types and Types expressed as numbers.
    	 * Loop finding the type string for a given numeric type.
    	 * A missing nf type section is reported by throwing an IOException.
    	 */
    	Properties nfTypeSectionProps = scmscmConfFile.getSection(NFCONF_TYPE_SECTION);
    	if (nfTypeSectionProps == null) 
    		throw new IOException("cannot find section \"" + NFCONF_TYPE_SECTION + "\" in " 
    				+ scmscmConfDir + File.separator + NF_CONF_FILENAME);
    	for (Iterator typeIter = nfTypeSectionProps.keySet().iterator(); typeIter.hasNext();)
    	{
    		String key = (String) typeIter.next();
    		String value = (String) nfTypeSectionProps.get(key);
    		// The unknown_type key is matched regardless of case and kept apart from the types
    		// tried against templates.
    		if (key.equalsIgnoreCase(UNKNOWN_NF_TYPE_PROP))
    			unknown_nf_tag_name = value; 
    		else
    			nfTypes.put(key, value);
    	}
    	
    	// Start looking for my ID in nf.conf.
    	Properties adapterSectionProps = scmscmConfFile.getSection(NFCONF_ADAPTER_SECTION);
    	if (adapterSectionProps == null) 
    		throw new IOException("cannot find section \"" + NFCONF_ADAPTER_SECTION + "\" in " + scmscmConfDir + File.separator + NF_CONF_FILENAME);
    	int myID = -1;
    	
    	// find the adapter whose class name is my class name, and get the adapter ID
    	
    	for (Iterator adapterIter = adapterSectionProps.keySet().iterator(); adapterIter.hasNext();)
    	{
    		String key = (String) adapterIter.next();
    		String val = (String) adapterSectionProps.get(key);
    		            
    		// A key such as "adapter.3" whose value equals this class's full name gives ID 3.
    		if (key.startsWith(adapterPrefix) && val.equals(getClass().getName()))
    		{
    			// A suffix that is not a number throws NumberFormatException out of init.
    			myID = new Integer(key.substring(adapterPrefix.length()));
    			break;
    		}
    	}
    	if (myID == -1)
    		throw new IOException("my class name " + getClass().getName() 
    				+ " not found in scmscm.conf adapters section");
    	logcat.debug("prepareSubdirMap: my ID is " + myID);

    	int adapterID;
    	/**
    	 * Now find the queues of that adapter using the adapter ID and set the tag prefixes listed. 
    	 * We loop over the section of the nf-queue.conf file (instead of looping over
    	 * the Properties object) because the sections have the tag info.
    	 */
    	Enumeration queues = queueConfFile.getSectionEnumeration();
    	while (queues.hasMoreElements())
    	{
    		String thisSection = (String) queues.nextElement();
    		// Sections without adapter_id read as -1; myID cannot be -1 here, so they are skipped.
    		adapterID = queueConfFile.getIntParam(thisSection, adapterIDField, -1);
    		if (adapterID == myID)
    		{
    			// found one of my queues, so create the subdirs
    			Vector tags = queueConfFile.getPropertyList(thisSection, tagsField);
    			for(Iterator tagIter = tags.iterator(); tagIter.hasNext();)
    			{
    				String thisTag = (String) tagIter.next();
    				// The constructor may recover .tmp files and resume numbering; init then opens
    				// the first .tmp file.
    				CSVSubDir subdir = new CSVSubDir(saveTo, thisTag.toString());
    				if (subdir.init()) {
    					subDirsMap.put(thisTag, subdir);
    					logcat.debug("CSVAdapter init(): created subdir for tag " + thisTag);
    				} else {
    					logcat.error("CSVAdapter init(): the subdir for " + thisTag + " failed");
    					// The tag stays in the map with a null value, so processDataFlowSet logs a
    					// warning and writes nothing for that tag.
    					subDirsMap.put(thisTag, null); // report error when obtaining from the map
    				}
    			}
    		}
    	}
    }
    
    /**
     * configures and returns the dir path to save
     * @param defaultSaveTo
     * @return path of the directory
     */
    protected String findSaveToDir(String defaultSaveTo)
    {
        String configuredDir;
        try {
            ConfFile scmscmConfFile = new ConfFile(scmscmConfDir + File.separator + NF_CONF_FILENAME);
            scmscmConfFile.readConfFile();
            
            logcat.debug("findSaveToDir() - opened " + scmscmConfDir + File.separator + NF_CONF_FILENAME);
            configuredDir = scmscmConfFile.getStringParam("csv_adapter", "csvdir", defaultSaveTo); 
        } catch (IOException e) {
        	logcat.info("config file name" + NF_CONF_FILENAME);
            logcat.error("findSaveToDir() - could not get csvdir from " + scmscmConfDir + File.separator + NF_CONF_FILENAME, e);
            configuredDir = defaultSaveTo;
        }
        return parseHomeEscape(configuredDir);
    }
    /**
     * Stop processing the NetFlows for this adapter.
     */
    public void stop() { processing = false; }

    /**
     * @param propertyId 
     * the method call by the SCM-SM to set the properties
     * @param value
     * @return
     */
    public Object setProperty(Object propertyId, Object value)
    {
    	try{
    		if (propertyId instanceof String)
    		{
    			if (propertyId.equals("nfLimit")) 
    			{
    				// Applies from the next line written, since saveNetFlow compares with >= after
    				// each line.
    				nfLimit = ((Long) value).longValue();
    				confFile.setProperty("csvadapter", "nfLimit", value.toString());
        			confFile.writeConfFile();
        			return value;
        		}
    			else if (propertyId.equals("maxCSVFiles")) 
    			{
    				// Applies the next time newFileName picks a number.
    				maxCSVFiles = ((Long) value).longValue();
    				confFile.setProperty("csvadapter", "maxCSVFiles", value.toString());
        			confFile.writeConfFile();
        			return value;
        		}
    			else if (propertyId.equals("backupPreviousFiles")) 
    			{
    				backupPreviousFiles = ((Boolean) value).booleanValue();
    				confFile.setProperty("csvadapter", "backupPreviousFiles", value.toString());
        			confFile.writeConfFile();
        			return value;
        		}
    			else if (propertyId.equals("includeRecordSource")) 
    			{
    				includeRecordSource = ((Boolean) value).booleanValue();
    				confFile.setProperty("csvadapter", "includeRecordSource", value.toString());
        			confFile.writeConfFile();
        			return value;
        		}
    		}
    		return super.setProperty(propertyId,value);
    	}catch(Exception e){
    		//Error in setting the Property 
    		logcat.error("caught exception in setProperty",e);
    	}
    		return null;
    }
    /**
     * returns the value of the given property
     * @param propertyId
     * @return
     */
    public Object getProperty(Object propertyId)
    {
        if (propertyId instanceof String) 
        {
            if (propertyId.equals("NFsRead"))
                return new Long(NFsRead);
            if (propertyId.equals("TotalFilesSaved"))
                return new Long(totalFilesSaved);
            if (propertyId.equals("Version"))
                return getVersion();
            if (propertyId.equals("backupPreviousFiles"))
                return new Boolean(backupPreviousFiles);
            if(propertyId.equals("currentRate"))
                return new Float(currentRate);
            if (propertyId.equals("displayableName"))
                return getDisplayableName(); 
            if (propertyId.equals("nfLimit")) 
                return new Long(nfLimit);
            if (propertyId.equals("fileLimit")) 
                return new Long(fileLimit);
            if (propertyId.equals("filesRead"))
                return new Long(filesRead);
            if (propertyId.equals("nextFile")) 
                return new Integer(nextFile);
            if (propertyId.equals("freeMemory"))
                return new Long(getFreeMemory());
            if (propertyId.equals("includeRecordSource"))
                return new Boolean(includeRecordSource);
            if (propertyId.equals("maxCSVFiles")) 
                return new Long(maxCSVFiles);
            if (propertyId.equals("maxMemory"))
                return new Long(getMaxMemory());
            if (propertyId.equals("processing")) 
                return new Boolean(processing);
            if (propertyId.equals("savedNFs"))
                return new Long(savedNFs);
            if (propertyId.equals("unsavedNFs"))
                return new Long(unsavedNFs);
            if (propertyId.equals("totalMemory"))
                return new Long(getTotalMemory());

            if (propertyId.equals("diskFree"))
                return new String(getDiskFree());
        }
        return super.getProperty(propertyId);
    }

    /**
     * These are the collection of AdapterAttributeInfo objects, each describing
     * one property that this adapter makes available to the SCM-SM. 
     */
    public void addAdapterInfo() 
	{       
        adapterAttributeInfo.addElement(
                          new AdapterAttributeInfo("displayableName",
                                                   "String",
                                                   "Displayable name of adapter",
                                                    true, false, false));
        adapterAttributeInfo.addElement(
                          new AdapterAttributeInfo("fileLimit",
                                                   "long",
                                                   "The last NetFlow file number to read.",
                                                   true, false, false ));
        adapterAttributeInfo.addElement(
                          new AdapterAttributeInfo("nextFile",
                                                   "int",
                                                    "The index of the next NetFlow file to be read",
                                                    true, false, false));                                             
        adapterAttributeInfo.addElement(
                          new AdapterAttributeInfo("nfLimit",
                                                   "long",
                                                   "number of NetFlows in the each CSV file",
                                                   true, true, false));
        adapterAttributeInfo.addElement(
                          new AdapterAttributeInfo("NFsRead",
                                                   "long",
                                                   "The number of processed NetFlows.",
                                                   true, false, false));
        adapterAttributeInfo.addElement(
				     new AdapterAttributeInfo("totalMemory",
							      "long",
							      "Total memory",
							      true, false, false));

        adapterAttributeInfo.addElement(
				     new AdapterAttributeInfo("freeMemory",
							      "long",
							      "Free memory",
							      true, false, false));

        adapterAttributeInfo.addElement(
				     new AdapterAttributeInfo("maxMemory",
							      "long",
							      "Max memory",
							      true, false, false));

        adapterOperationInfo.addElement(new AdapterOperationInfo("askForResetAndStartAdapters",
             "ask the manaegr adapter to reset and start all adapters", 
             new AdapterParameterInfo [0], "void", 1));
        adapterAttributeInfo.addElement(
                          new AdapterAttributeInfo("savedNFs",
                                                   "long",
                                                   "The number of NetFlows that processed",
                                                   true,false,false));
        adapterAttributeInfo.addElement(
                          new AdapterAttributeInfo("unsavedNFs",
                                                   "long",
                                                   "The number of NetFlows process failures",
                                                   true,false,false));
        adapterAttributeInfo.addElement(
                          new AdapterAttributeInfo("processing",
                                                   "boolean",
                                                   "Does the adapter process NetFlows",
                                                    true, false, false));
        adapterAttributeInfo.addElement(
                          new AdapterAttributeInfo("maxCSVFiles",
                                                   "long",
                                                   "maximum number of a CSV file",
                                                   true, true, false));
        adapterAttributeInfo.addElement(
                          new AdapterAttributeInfo("backupPreviousFiles",
                                                   "boolean",
                                                   "Whether to back-up previous CSV files",
                                                   true, true, false));
        adapterAttributeInfo.addElement(
                          new AdapterAttributeInfo("TotalFilesSaved",
                                                   "long",
                                                   "the total amount of files saved in this session",
                                                   true, false, false));
        adapterAttributeInfo.addElement(
                          new AdapterAttributeInfo("Version",
                                                   "String",
                                                   "Version of the CSV Adapter",
                                                   true, false, false));
        adapterAttributeInfo.addElement(
                          new AdapterAttributeInfo("includeRecordSource",
                                                   "boolean",
                                                   "Whether to include record source information in each CSV line",
                                                   true, true, false));
    	
        adapterAttributeInfo.addElement(
                          new AdapterAttributeInfo("currentRate",
                                                   "float",
                                                   "The current rate of NFs write to CSV File",
                                                   true, false, false));

        adapterAttributeInfo.addElement(
                          new AdapterAttributeInfo("diskFree",
                                                   "String",
                                                   "Free disk space info",
                                                   true,false, false));
        // The full class name, which is also what prepareSubdirMap looks for in nf.conf.
        adapterName = getClass().getName();
        adapterDescription = "CSV Adapter of the NetFlow";
      
    }

    /**
     * Never returns null: a null result or an exception from OsUtil both give an empty string.
     */
    protected String getDiskFree()
    {
	String s;
	try {
	    s = OsUtil.getFreeSpaceString(saveTo);
	    if (s == null)
		s = "";
	} catch (Exception e) {
	    logcat.warn("getDiskFree - got exception", e);
	    s = "";
	}
	return s;
    }

    /**
     * String.valueOf turns null into "null". For example, the value a,"b" becomes "a,""b""", while
     * a"b with no comma or line break is written as it is.
     */
    private static String csvValue(Object v)
    {
        String s = String.valueOf(v);
        if (s.indexOf(',') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0)
            return s;
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /**
     * Byte arrays become the text of a HexString; any other object is returned unchanged.
     */
    private static Object byteArrayToHex(Object v)
    {
        if (!(v instanceof byte[]))
            return v;
        return new HexString((byte[]) v).toString();
    }

    public String getVersion()
    {
        return CSV_ADAPTER_VERSION;
    }
	
    public String toString() { return " CSV Adapter "; }

    protected String getDisplayableName()
    {
        return CSV_ADAPTER_DISPLAYABLE_NAME;
    }
 
    /**
     * Does no work and only returns this message.
     */
    @Override
    public String shutdownAction()
    {
     	return "shutdownAction not implemented for CSV Adapter";
    }

    /**
     * Sorts oldest first, so findCSVSlot reads the newest file from the end of the array. It uses
     * comparisons instead of subtracting the longs, so large time differences cannot overflow an
     * int.
     */
    static Comparator<File> fileModTimeComparator = new Comparator<File>()
        {
            public int compare(File f1, File f2)
            {
                long t1 = f1.lastModified();
                long t2 = f2.lastModified();
                return (t1 < t2 ? -1 : (t1 == t2 ? 0 : 1));
            }
        };
}
