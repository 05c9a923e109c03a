/*
 * Writes each incoming RDR as one comma-separated line into rotating numbered files, with one
 * subdirectory per RDR tag. The adapter's init() reads csvadapter.conf settings, then
 * prepareSubdirMap() reads cm.conf and queue.conf to find the tags routed to this adapter and
 * builds a CSVSubDir for each. start() loops taking RDRs and hands each to the CSVSubDir of its
 * tag until stop() clears processing, then closes every subdirectory's open file. Each CSVSubDir
 * writes into a .tmp file and renames it to its .csv name only once the file is closed, after
 * rdrLimit lines or on shutdown. Counters shared by all subdirectories feed getProperty() and the
 * rate timer.
 */
package com.cisco.scmscm.adapters;

import com.cisco.scmscm.VersionStrings;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeInfo;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.common.OsUtil;
import com.cisco.scmscm.common.UserLog;
import com.cisco.scmscm.rdr.EncodedRDR;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Save RDRs into CSV file
 */

public class CSVAdapter extends BaseAdapter {

    public static String   CSV_ADAPTER_VERSION = VersionStrings.getString("VERSION.CSV_ADAPTER");
    public static String   CSV_ADAPTER_HEADER  = "$File: //depot/App/DC/V3.7.5/Src/com/cisco/scmscm/adapters/CSVAdapter.java $$Revision: #1 $$DateTime: 2011/11/18 09:36:02 $$Author: jsmith $";
	/**
	 * Last RDR taken by start(); replaced on every loop pass.
	 */
	private EncodedRDR rdr;
	
	/**
	 * Summed over all subdirectories: savedRDRs counts lines written, unsavedRDRs counts lines
	 * lost to an IOException; both are reset by init().
	 */
	private long savedRDRs;
	private long unsavedRDRs;
        
        /**
         * Counts every RDR start() takes, including those whose tag has no subdirectory, so it can
         * exceed savedRDRs plus unsavedRDRs.
         */
        private long totalInRDRCounter = 0;
        /**
         * Incremented only when saveRDR rotates a full file, not when closeLastFile closes a
         * partly filled one.
         */
        private long totalFilesSaved = 0;
        /**
         * Set by start() and cleared by stop(); volatile so a change made from another thread is
         * seen by the loop and by the subdirectories' resetOutputs checks.
         */
        private volatile boolean processing;
        
        /**
         * Base directory under which each tag gets its own subdirectory; set once in the
         * constructor from findSaveToDir().
         */
        private String saveTo;

	/**
	 * Directory holding cm.conf, queue.conf and csvadapter.conf, after parseHomeEscape processes
	 * the home-relative path.
	 */
	private String scmscmConfDir = parseHomeEscape("~/cm/config");
	private static final String SAVETO_SUBDIR = "csvfiles";

	private static final String EXTENSION = ".csv";
	private static final String TMP_EXTENSION = ".tmp";

        // returned by getDisplayableName()
	private static final String CSV_ADAPTER_DISPLAYABLE_NAME = "CSV Adapter";

	//
	// configuration section
	//
	private static final String CM_CONF_FILE_NAME = "cm.conf";
	/**
	 * Read by prepareSubdirMap to find which RDR tags belong to this adapter.
	 */
	private static final String QUEUE_CONF_FILE_NAME = "queue.conf";
	private static final String CMCONF_ADAPTER_SECTION = "adapter";

	private static final String CONF_FILE_NAME = "csvadapter.conf";

	protected ConfFile confFile;
        
        /**
         * Filled by prepareSubdirMap; a tag whose subdirectory failed to open is kept with a null
         * value, which start() treats like an unknown tag.
         */
        private HashMap<Long,CSVSubDir> subDirsMap; // key is the RDR tag

	/**
	 * Codes for the escape method; init() maps the escapeMethod string onto one of them and
	 * escapeCommas() switches on the result.
	 */
	private final int ESCAPE_QUOTE = 1;
	private final int ESCAPE_URL = 2;
	private final int ESCAPE_BACKSLASH = 3;
	private final int ESCAPE_DOUBLEQUOTE = 4;
	private int escapeMethodFlag;
	private static final boolean ESCAPE_NON_PRINTABLES = false;
	private boolean escapeNonPrintables;
	private static final boolean INCLUDE_RECORD_SOURCE = false;
	private boolean includeRecordSource;
	/**
	 * Fields written in capitals are the defaults init() uses when csvadapter.conf is missing or
	 * lacks a key; the lower-case fields beside them hold the values in force.
	 */
	private final long RDR_LIMIT = 1000;
	private long rdrLimit;
	public static final int DFLT_RATE_PERIOD_MSEC = 5000;
	private final long MAX_CSV_FILES = 9999;
	private long maxCSVFiles;
	private final boolean BACKUP_PREVIOUS_FILES = false;
	private boolean backupPreviousFiles;
	private final String ESCAPE_METHOD = "quote";
	private String escapeMethod;
	/**
	 * Written only by the rate timer task through setRate and read by getProperty("currentRate").
	 */
	private float currentRate = 0;
	Timer rateTimer;
	TimerTask calcRateTask;
	/**
	 * Stays 0 when csvadapter.conf is missing, because only the config branch of init() sets it,
	 * so the rate timer is then not started.
	 */
	private int ratePeriodMsec = 0;

    /**
     * Owns the output of one RDR tag: a directory named after the tag, a counter of lines in the
     * current file, and the rotating file number that newFileName() advances.
     */
    class CSVSubDir {
        private String saveTo;
        private FileOutputStream file;
        
	/**
	 * counter is the number of lines in the current file; closed is true only while no file is
	 * open for writing.
	 */
	private long counter;
	private long currentFileNumber;
	private boolean closed;
	/**
	 * curFileName is the .tmp path being written, curFileNameFinal the .csv path it is renamed to
	 * when done.
	 */
	String curFileName = null;
	String curFileNameFinal = null;
	/**
	 * Scratch values reused by saveRDR for each record.
	 */
	Object[] parameters;
	String elementAsString;

        /**
         * A freshly created directory starts numbering at 0, so the first file is 1.csv; an
         * existing one first renames leftover .tmp files, then resumes after the youngest .csv
         * file so new data does not go into the newest existing file.
         */
        public CSVSubDir(String ancestorDirName, String subDirName) {
            logcat.info("CSVSubDir called with ancestor="+ ancestorDirName+ ", subDirname="+subDirName);
            // A null base directory falls back to the current directory.
            if(ancestorDirName==null) ancestorDirName = ".";
            saveTo = ancestorDirName + File.separator + subDirName + File.separator;
            File d = new File(saveTo);
            if (d.mkdir()) {
                currentFileNumber = 0;
                logcat.info("created directory " + saveTo);
            } else {
                salvageOldTmpFiles();
                currentFileNumber = findCSVSlot();
            }
        }
        
	/**
	 * Must be called before saveRDR, since saveRDR writes to the stream opened here; a false
	 * result means nothing can be written for this tag.
	 */
	public boolean init() {
		// create an empty file upon call, to make sure we can create it at all
		curFileNameFinal = newFileName();
		// The .tmp suffix marks the file as unfinished until it is closed and renamed.
		curFileName = curFileNameFinal + TMP_EXTENSION;
		try {
			file = new FileOutputStream(curFileName);
		} catch (FileNotFoundException e) {
			logcat.error("CSVSubDir init(): ", e);
			return false;
		}
		counter = 0;
		closed = false;
		return true;
	}

	/**
	 * Saves RDR to csv files creates new CSV file after each batch of
	 * rdrLimit
	 * 
	 * @return true if save was successful, false otherwise
	 */
	public boolean saveRDR(EncodedRDR rdr) {
		// Line layout is timestamp,tag[,source IP],field1,field2,... ended by a newline; for
		// example a record with two fields and no source gives "1700000000,42,a,b".
		boolean result = false;
                StringBuilder sb = null;
		try {
			sb = new StringBuilder();
			sb.append(rdr.getTimeStampAsLong());
			sb.append(',');
			sb.append(rdr.getTag());
                        if (includeRecordSource) {
				sb.append(',');
                                sb.append(rdr.getSeBoxIPAsString());
                        }
                        // Each field is turned into text with toString(), so a null field would
                        // throw outside the IOException handler.
                        parameters = rdr.parseFieldArray();
			for (int i = 0; i < parameters.length; i++) {
				sb.append(',');
				//Object is converted into String using toString() method
                                elementAsString = parameters[i].toString();
				// Non-printable escaping runs first, so the comma test below sees the already
				// escaped text.
				if (escapeNonPrintables) {
					elementAsString = StringEscapeUtils
							.escapeJava(elementAsString);
				}
				// Only fields containing a comma go through escapeCommas; all others are written
				// as they are.
				if (-1 == elementAsString.indexOf(',')) {
					sb.append(elementAsString);
				} else {
					sb.append(escapeCommas(elementAsString));
				}
			}
			sb.append('\n');
			// getBytes() uses the platform default charset.
			file.write(sb.toString().getBytes());
			result = true;
			savedRDRs++;
			counter++;
			// Rotation: with rdrLimit 1000, the 1000th line brings counter to 1000, so the file is
			// flushed, closed, renamed from .tmp to .csv, and the next numbered .tmp file is
			// opened with counter back at 0.
			if (counter >= rdrLimit) { 
				file.flush();
				file.close();
				totalFilesSaved++;
				new File(curFileName).renameTo(new File(curFileNameFinal));
				// closed is true only between closing the full file and opening the next, which is
				// what resetOutputs inspects.
				closed = true;
				curFileNameFinal = newFileName();
				curFileName = curFileNameFinal + TMP_EXTENSION;
				file = new FileOutputStream(curFileName);
				closed = false;
				counter = 0;
			}
		} catch (IOException e) {
			// A failed write is logged with the built line and counted in unsavedRDRs; the caller
			// receives false and reports the disk state.
			result = false;
			logcat.error("lost RDR due to exception in main loop when saving "
					+ sb + " in file " + curFileName, e);
			unsavedRDRs++;
		}
		return result;
	}
        /**
         * Resets the adapter out put
         */
        public boolean resetOutputs() {
            // Deletes only while the adapter is idle: processing must be false and the last file
            // closed, checked once more after a five second wait, otherwise nothing is deleted.
            logcat.debug("Got request to reset outputs in CSVAdapter");
            if(processing || !closed) {
                logcat.debug("Waiting 5 sec for last file to be closed");
                try { Thread.sleep(5000);
                } catch (InterruptedException e) {}
                if(processing || !closed) {
                    logcat.error("Given up, not resetting output");
                    return false;
                }
            }
            // Accepts names made of leading digits followed by ".csv" at that point with anything
            // after it, so "12.csv", "12.csv.tmp" and "12.csv.sav.1" all match and are deleted.
            FilenameFilter fileFilter = new FilenameFilter() {
                public boolean accept(File dir, String n) {
                    String f = new File(n).getName();
                    int i; for (i=0; i < f.length() && Character.isDigit(f.charAt(i)); i++);
                    return f.indexOf(EXTENSION, i) == i;
                }
            };
            File  path= new File(saveTo);
            File[] list = path.listFiles(fileFilter);
            boolean allOK = true;
            for (int i = 0; i < list.length; i++) {
                // allOK stays true only if every delete succeeds; a failure does not stop the
                // remaining deletes.
                allOK &= list[i].delete();
            }
            // Numbering restarts, and init() opens 1.csv.tmp, so after a reset the subdirectory is
            // open for writing again and closed is false.
            currentFileNumber = 0;
            init();
            return allOK;            
        }
	/**
	 * Renames leftover files named digits plus ".csv.tmp" to their .csv name, for example
	 * "7.csv.tmp" to "7.csv"; when "7.csv" already exists the .tmp file is left in place and a
	 * warning is logged.
	 */
	public void salvageOldTmpFiles() {
            FilenameFilter tmpFileFilter = new FilenameFilter() {
                public boolean accept(File dir, String n) {
                    String f = new File(n).getName();
                    int i; for (i=0; i < f.length() && Character.isDigit(f.charAt(i)); i++) ;
                    return f.indexOf(EXTENSION + TMP_EXTENSION, i) == i;
                }
            };
            File  path= new File(saveTo);
            File[] list = path.listFiles(tmpFileFilter);
                if (list == null) {
                    logcat.error("trouble reading directory " + saveTo);
                } else {
                    for (int i = 0; i < list.length; i++) {
                        String nam = list[i].getName();
                        // Cuts the name at the first ".tmp", keeping the digits and ".csv".
                        String finalNam = nam.substring(0, nam.indexOf(TMP_EXTENSION));
                        logcat.debug("salvageOldTmpFiles: salvaging " + nam + " into " + finalNam);
                        File finalHandle = new File(saveTo, finalNam);
                        if (finalHandle.exists()) {
                            logcat.warn("salvageOldTmpFiles: " + finalNam + " exists!  not renaming");
                        } else {
                            list[i].renameTo(finalHandle);
                        }
                    }
                }
        }
        /**
         * Writes a closing newline, closes and renames the current .tmp file; does nothing and
         * returns true when the file is already closed, so repeated calls are harmless.
         */
        public boolean closeLastFile() {
            boolean result = true;
            if (!closed) {
                try {
                    file.write('\n');
                    file.flush();
                    file.close();
                    new File(curFileName).renameTo(new File(curFileNameFinal));
                    closed = true;
                } catch (IOException e) {
                    logcat.error(e);
                    result = false;
                }
            }
            return result;
        }
	/**
	 * Finds youngest (by modification time) CSV file. When the adapter
	 * starts, new records go to the file after the youngest one
	 * 
	 * @return number of the youngest CSV file
	 */
	private int findCSVSlot() {
            // Uses the static csvFileFilter, which accepts only digits followed by exactly ".csv",
            // so .tmp and .sav files are ignored.
            File dirF = new File(saveTo);
            File[] list = dirF.listFiles(csvFileFilter);
            if (list.length == 0) {
                    return 0; // no CSV files yet
            } else if (list.length > 1) {
                    // After sorting with fileModTimeComparator the last entry is taken as the
                    // youngest; the returned number is incremented by newFileName(), so writing
                    // continues in the following file.
                    Arrays.sort(list, fileModTimeComparator);
            }
            String fn = list[list.length - 1].getName(); // youngest
            // Strips ".csv" and parses the digits, for example "37.csv" gives 37.
            int x = new Integer(fn.substring(0, fn.length() - EXTENSION.length()))
                    .intValue();
            logcat.debug("youngest csvfile is number " + x + ", list length "
                            + list.length);
            return x;
        }
        
        /**
         * Creates a new filename
         * 
         * @return filename for the new CSV file
         */
        private String newFileName() {
                // Wraps around: with maxCSVFiles 9999, after 9999.csv the number becomes 10000,
                // which exceeds the limit, so it restarts at 1.csv and old files are reused.
                if (++currentFileNumber > maxCSVFiles) {
                        currentFileNumber = 1;
                }
                // saveTo already ends with a separator, so the result is like "<saveTo>12.csv".
                String name = "" + saveTo + currentFileNumber + EXTENSION;
                if (!backupPreviousFiles) {
                        return name;
                }
                File file = new File(name);
                // With backups on, an existing non-empty file is moved aside; a missing or empty
                // one is simply reused.
                if ((!file.exists()) || (file.length() == 0)) {
                        return name;
                }
                File backupFile;
                int backupNumber = 1;
                // Tries name.sav.1, name.sav.2 and so on, stopping at the first that is missing or
                // empty, and moves the old file there.
                do {
                        backupFile = new File(name + ".sav." + backupNumber++);
                } while (backupFile.exists() && backupFile.length() > 0);
                file.renameTo(backupFile);
                return name;
        }
    }
	/**
	 * Accepts names that are digits followed by exactly ".csv", for example "15.csv" but not
	 * "15.csv.tmp".
	 */
	static FilenameFilter csvFileFilter = new FilenameFilter() {
		public boolean accept(File dir, String n) {
			int i;
			for (i = 0; i < n.length() && Character.isDigit(n.charAt(i)); i++) ;
			return n.substring(i).equals(EXTENSION);
		}
	};



	/**
	 * Creates the save directory tree if needed; exceptions from init() are logged rather than
	 * thrown, so the object is built even when configuration fails.
	 */
	public CSVAdapter(String dir) throws IOException {
		super(dir);
		// now let's define where we save the files...
		saveTo = findSaveToDir(dir + SAVETO_SUBDIR);
		logcat.debug("dir=" + dir + " saveTo=" + saveTo);

		// make sure the save directory exists
		if (new File(saveTo).mkdirs()) {
			logcat.info("CSVAdapter() - created dirs: " + saveTo);
		} 
                try {
                    init();
                } catch (Exception e) {
                    logcat.error("Exception in constructor CSVAdapter", e);
                }

	}

	/**
	 * Reads the settings, maps the escape method, resets the counters and the subdirectory map,
	 * builds the subdirectories, and restarts the rate timer; an IOException from prepareSubdirMap
	 * leaves the timer and super.init() unreached.
	 */
	public  void init() throws IOException {

		boolean haveConfFile = false;
		try {
			// A missing csvadapter.conf is expected and only logged at info level; any other read
			// error is logged as an error, and both leave the defaults in place.
			confFile = new ConfFile(scmscmConfDir + File.separator + CONF_FILE_NAME);
			confFile.readConfFile();
			haveConfFile = true;
		} catch (FileNotFoundException e) {
			logcat.info("Cannot open config file " + CONF_FILE_NAME + " (this is ok)" + e);
		} catch (IOException e) {
			logcat.error("Cannot open config file " + CONF_FILE_NAME, e);
		}

		if (haveConfFile) {
			rdrLimit = confFile.getLongParam("csvadapter",
					"rdrLimit", RDR_LIMIT);
			maxCSVFiles = confFile.getLongParam("csvadapter",
					"maxCSVFiles", MAX_CSV_FILES);
			backupPreviousFiles = confFile.getBooleanParam(
					"csvadapter", "backupPreviousFiles",
					BACKUP_PREVIOUS_FILES);
			escapeMethod = confFile.getStringParam("csvadapter",
					"escapeMethod", ESCAPE_METHOD);
			includeRecordSource = confFile.getBooleanParam(
					"csvadapter", "includeRecordSource",
					INCLUDE_RECORD_SOURCE);
			escapeNonPrintables = confFile.getBooleanParam(
					"csvadapter", "escapeNonPrintables",
					ESCAPE_NON_PRINTABLES);
			// The rate period is read from the "bench" section, not "csvadapter".
			ratePeriodMsec = confFile.getIntParam("bench", "rate_period_msec", DFLT_RATE_PERIOD_MSEC);
		} else {
			rdrLimit = RDR_LIMIT;
			maxCSVFiles = MAX_CSV_FILES;
			backupPreviousFiles = BACKUP_PREVIOUS_FILES;
			escapeMethod = ESCAPE_METHOD;
			includeRecordSource = INCLUDE_RECORD_SOURCE;
			escapeNonPrintables = ESCAPE_NON_PRINTABLES;
		}
		// Names match case-insensitively; any unknown name falls back to quote escaping with an
		// error logged.
		if (escapeMethod.equalsIgnoreCase("quote"))
			escapeMethodFlag = ESCAPE_QUOTE;
		else if (escapeMethod.equalsIgnoreCase("url"))
			escapeMethodFlag = ESCAPE_URL;
		else if (escapeMethod.equalsIgnoreCase("backslash"))
			escapeMethodFlag = ESCAPE_BACKSLASH;
		else if (escapeMethod.equalsIgnoreCase("doublequote"))
			escapeMethodFlag = ESCAPE_DOUBLEQUOTE;
		else {
			logcat.error("bogus escape method " + escapeMethod
					+ ", setting to ESCAPE_QUOTE");
			escapeMethodFlag = ESCAPE_QUOTE;
		}

                // Builds a fresh map each time, so calling init() again replaces every existing
                // CSVSubDir.
                subDirsMap = new HashMap<Long,CSVSubDir>();
                savedRDRs = 0;
                unsavedRDRs = 0;
                processing = false;
		prepareSubdirMap();
		// Cancels any earlier timer so that repeated init() calls never leave two timers running.
		if (rateTimer != null) {
			rateTimer.cancel();
			rateTimer = null;
		}
	if (ratePeriodMsec > 0) { // when it's <=0, rate measurement is disabled
            startRateTimer();
            logcat.debug("init() - started rate timer with period " + ratePeriodMsec + "msec");
        } else {
            logcat.debug("init() - rate timer period is non positive, disabling rate measurement");
        }
	super.init();
	}
	
	/**
	 * Overrides the base class policy value with 0.
	 */
	protected void setDeletePolicy() {
		deletePolicy = 0;
	}
		//
        // resetOutputs
        //
        // just delete the saved files
        //
        public String resetOutputs() {
            // Asks every subdirectory to delete its files; returns a message on full success and
            // null if any subdirectory refused or any delete failed.
            boolean allOK = true;
            Iterator<CSVSubDir> iter = subDirsMap.values().iterator();
            while (iter.hasNext()) {
                CSVSubDir subDir = iter.next();
                if (subDir != null) {
                    allOK  &= subDir.resetOutputs();
                }
            }
            if(allOK) {
                return "All files deleted successfully";
            } else {
                return null;
            }
        }
	/**
	 * Runs on the calling thread until stop() clears processing; when getRDR returns null the loop
	 * simply tries again.
	 */
	public void start() {
		processing = true;
		while (processing) {
			rdr = getRDR();
			if (rdr != null) {
				totalInRDRCounter++;
                                CSVSubDir subDir = subDirsMap.get(rdr.getTag());
                                if (subDir != null) {
					// A failed save raises a notification and a user log entry that include the
					// free disk space for the save directory.
					if (!subDir.saveRDR(rdr)) {
						String dfill = "disk fill=" + getDiskFree();
						logcat.error("problem in saveRDR()," + dfill);
						notification(5000, "CSV adapter I/O error: " + dfill);
						UserLog.error("Problem writing CSV file; "+ dfill);
					}
                                } else {
                                    logcat.warn("start(): no subDir for tag "+ rdr.getTag());
                                }
			}
		}
		// While leaving make sure the last saving session is properly closed
                boolean allCloseOK = true;
                // Runs once the loop ends, so each subdirectory's partly filled .tmp file is
                // closed and renamed to .csv.
                Iterator<CSVSubDir> iter = subDirsMap.values().iterator();
                while (iter.hasNext()) {
                    CSVSubDir closingSubDir = iter.next();
                    if (closingSubDir != null) {
                        allCloseOK  &= closingSubDir.closeLastFile();
                    }
                }
                if(allCloseOK) {
                    logcat.info("All subDir's last files closed successfully");
                } else {
                    logcat.error("Some subDir's last files was not closed successfully");
                }
	}

	// the rateTimer periodically computes the rate of saved RDRs
	private void startRateTimer() {
		// The task reads savedRDRs and stores its result in currentRate through the two overrides;
		// Timer(true) makes a daemon thread so the timer does not keep the process alive.
		try {
			calcRateTask = new RdrRateTimerTask() {
				protected long getNumProcessedRdrs() {
					return savedRDRs;
				}
	
				protected void setRate(float rate) {
					currentRate = rate;
				}
			};
	
			rateTimer = new Timer(true);
			// The first run happens after one full period, then repeats every ratePeriodMsec.
			rateTimer.schedule(calcRateTask, ratePeriodMsec, ratePeriodMsec);
		} catch (Exception t) {
			logcat.error("startRateTimer(): when creating timer:", t);
		}
	}

	//
	// escapeCommas()
	// different ways to escape ','
	//
	protected String escapeCommas(String str) {
		StringBuffer result = new StringBuffer("");

		switch (escapeMethodFlag) {
		case ESCAPE_QUOTE:
			return "'" + str + "'";
		case ESCAPE_URL:
		case ESCAPE_BACKSLASH:
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				if (c == ',') {
					result.append((escapeMethodFlag == ESCAPE_URL) ? "%2C"
							: "\\,");
				} else {
					result.append(c);
				}
			}
			// Only the url and backslash cases reach the buffered result; the others return
			// directly.
			break;
		case ESCAPE_DOUBLEQUOTE:
			return StringEscapeUtils.escapeCsv(str);
		default:
			logcat
					.error("escapeCommas - internal error escapeMethodFlag="
							+ escapeMethodFlag + ", not converting");
			return str;
		}
		return result.toString();
	}
	/**
	 * Finds this adapter's ID as N in a key "adapter.N" of cm.conf's adapter section whose value
	 * is this class's full name, then collects the tags of every queue.conf section whose
	 * adapter_id equals N and builds one CSVSubDir per tag.
	 */
	protected void prepareSubdirMap()
	     throws IOException  {
	  final String adapterPrefix = "adapter.";
	  final String adapterIDField = "adapter_id";
	  final String tagsField = "tags";
		
	  ConfFile scmscmConfFile = new ConfFile(scmscmConfDir + File.separator + CM_CONF_FILE_NAME);
	  scmscmConfFile.readConfFile();
	  ConfFile queueConfFile = new ConfFile(scmscmConfDir + File.separator + QUEUE_CONF_FILE_NAME);
	  queueConfFile.readConfFile();

	   Properties adapterSectionProps = scmscmConfFile.getSection(CMCONF_ADAPTER_SECTION);

	  if (adapterSectionProps == null) {
	   // Throws when the adapter section or this class's entry is missing, so no subdirectories
	   // are created.
	   throw new IOException("cannot find section \"" + CMCONF_ADAPTER_SECTION
	     + "\" in " + scmscmConfDir + File.separator + CM_CONF_FILE_NAME);
	  }
	  // need to find my adapter ID

	  Iterator i = adapterSectionProps.keySet().iterator();
	  int myID = -1;
	  while (i.hasNext()) {
	   String key = (String) i.next();
	   String val = (String) adapterSectionProps.get(key);
	   if (key.startsWith(adapterPrefix)
	     && val.equals(this.getClass().getName())) {
	    // A key "adapter.3" gives ID 3; the first matching key wins.
	    myID = new Integer(key.substring(adapterPrefix.length()))
	      .intValue();
	    break;
	   }
	  }
	  if (myID == -1) {
	   throw new IOException("my class name "
	     + this.getClass().getName()
	     + " not found in scmscm.conf adapters section");
	  }
	  logcat.debug("prepareSubdirMap: my ID is " + myID);
	  Enumeration queues = queueConfFile.getSectionEnumeration();

	  while (queues.hasMoreElements()) {
	   String thisSection = (String) queues.nextElement();
	   // Sections without adapter_id read as -1 and are skipped, since a found ID is never -1.
	   int adapterID = queueConfFile.getIntParam(thisSection,
	     adapterIDField, -1);
	   if (adapterID == myID) {
	    // found our queues
	    Vector tags = queueConfFile.getPropertyList(thisSection,
	      tagsField);
	    Iterator i1 = tags.iterator();
	    while (i1.hasNext()) {
                try {
                    // Tags must be decimal numbers; a tag that is not is logged and skipped.
                    Long thisTag = new Long((String)i1.next());
                    CSVSubDir subdir = new CSVSubDir(saveTo, thisTag.toString());
                    if(subdir.init()) {
                        subDirsMap.put(thisTag,subdir);
                        logcat.debug("CSVAdapter init(): created subdir for tag " + thisTag);
                    } else {
                        logcat.error("CSVAdapter init(): the subdir for " + thisTag + " failed");
                        // The null entry records the tag as known but unusable.
                        subDirsMap.put(thisTag,null);
                    }
                } catch(NumberFormatException e) {
                    logcat.error("RDR invalid...!!!");
                    e.printStackTrace();
                }
	    }
       }
	  }    
	}
	/**
	 * findSaveToDir()
	 * 
	 * Finds the directory for the CSV files, as defined in cm.conf:csv_adapter::csvdir
	 * @return the configured directory, or defaultSaveTo if none is configured
	 * 
	 */

	protected String findSaveToDir(String defaultSaveTo) {
		// Looks up csvdir in cm.conf's csv_adapter section; an unreadable cm.conf falls back to
		// the default, and either result passes through parseHomeEscape.
		String configuredDir;

		try {
			ConfFile scmscmConfFile = new ConfFile(scmscmConfDir + File.separator + CM_CONF_FILE_NAME);
			scmscmConfFile.readConfFile();
			logcat.debug("findSaveToDir() - opened " + scmscmConfDir + File.separator + CM_CONF_FILE_NAME);
			configuredDir = scmscmConfFile.getStringParam("csv_adapter", "csvdir", defaultSaveTo);
		} catch (IOException e) {
			// we are inside a constructor, and need to act sane anyway
			logcat.error("findSaveToDir() - could not get csvdir from "
					+ scmscmConfDir + File.separator + CM_CONF_FILE_NAME, e);
			configuredDir = defaultSaveTo;
		}
		
		return parseHomeEscape(configuredDir);
	}

	/**
	 * Only clears the flag; start() finishes its current pass and then closes the files.
	 */
	public void stop() {
		processing = false;
	}

	/**
	 * Used to set the adapter's properties at runtime, like rdrLimit
	 * and maxCSVFiles
	 */
	public Object setProperty(Object propertyId, Object value) {
		try {
			if (propertyId instanceof String) {
				if (propertyId.equals("rdrLimit")) {
					// A new rdrLimit applies from the next line written, including to files
					// already open.
					rdrLimit = ((Long) value).longValue();
					confFile.setProperty("csvadapter", "rdrLimit",
							value.toString());
					confFile.writeConfFile();
					return value;
				} else if (propertyId.equals("maxCSVFiles")) {
					maxCSVFiles = ((Long) value).longValue();
					confFile.setProperty("csvadapter",
							"maxCSVFiles", value.toString());
					confFile.writeConfFile();
					return value;
				} else if (propertyId.equals("backupPreviousFiles")) {
					backupPreviousFiles = ((Boolean) value).booleanValue();
					confFile.setProperty("csvadapter",
							"backupPreviousFiles", value.toString());
					confFile.writeConfFile();
					return value;
				}
				
				else if (propertyId.equals("includeRecordSource")) {
					includeRecordSource = ((Boolean) value).booleanValue();
					confFile.setProperty("csvadapter",
							"includeRecordSource", value.toString());
					confFile.writeConfFile();
					return value;
				} else if (propertyId.equals("escapeNonPrintables")) {
					escapeNonPrintables = ((Boolean) value).booleanValue();
					confFile.setProperty("csvadapter",
							"escapeNonPrintables", value.toString());
					confFile.writeConfFile();
					return value;
				}

			}
			// other properties are handled by the base class
			return super.setProperty(propertyId, value);
		} catch (Exception e) {
			logcat.error("caught exception in setProperty", e);
			return null;
		}
	}

	/**
	 * Reports counters and settings by name; names not listed here go to the base class.
	 */
	public Object getProperty(Object propertyId) {
		if (propertyId instanceof String) {
			if (propertyId.equals("savedRDRs")) {
				return new Long(savedRDRs);
			} else if (propertyId.equals("unsavedRDRs")) {
				return new Long(unsavedRDRs);
			} else if (propertyId.equals("Counter")) {
				return new Long(totalInRDRCounter);
			} else if (propertyId.equals("processing")) {
				return new Boolean(processing);
			} else if (propertyId.equals("rdrLimit")) {
				return new Long(rdrLimit);
			} else if (propertyId.equals("currentRate")) {
				return new Float(currentRate);
			} else if (propertyId.equals("maxCSVFiles")) {
				return new Long(maxCSVFiles);
			} else if (propertyId.equals("backupPreviousFiles")) {
				return new Boolean(backupPreviousFiles);
			} else if (propertyId.equals("TotalFilesSaved")) {
				return new Long(totalFilesSaved);
			} else if (propertyId.equals("Header")) {
				return CSV_ADAPTER_HEADER;
			} else if (propertyId.equals("Version")) {
				return getVersion();
			} else if (propertyId.equals("diskFree")) {
				return new String(getDiskFree());
			} else if (propertyId.equals("escapeMethod")) {
				return new String(escapeMethod);
			} else if (propertyId.equals("includeRecordSource")) {
				return new Boolean(includeRecordSource);
			} else if (propertyId.equals("escapeNonPrintables")) {
				return new Boolean(escapeNonPrintables);
			}
		}
		return super.getProperty(propertyId);
	}

	/**
	 * The attributes whose second flag is true are exactly the five that setProperty handles
	 * itself.
	 */
	public void addAdapterInfo() {
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("savedRDRs",
				"long", "The number of RDRs that processed", true, false,
				false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("unsavedRDRs",
				"long", "The number of RDRs process failures", true, false,false));
                adapterAttributeInfo.addElement(new AdapterAttributeInfo("Counter", "long",
				"The total number of input RDRs", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("processing",
				"boolean", "Does the adapter process RDRs", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("rdrLimit",
				"long", "number of RDRs in the each CSV file", true, true,
				false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
				"maxCSVFiles", "long", "maximum number of a CSV file", true,
				true, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
				"backupPreviousFiles", "boolean",
				"Whether to back-up previous CSV files", true, true, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
				"escapeMethod", "String",
				"Comma-escape method in use", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
				"TotalFilesSaved", "long",
				"the total amount of files saved in this session", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
				"Version", "String",
                                "Version of the CSV Adapter", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
				"Header", "String",
                                "Header of the CSV Adapter", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
				"diskFree", "String",
                                "Free disk space info", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
				"includeRecordSource", "boolean",
                                "Whether to include record source information in each CSV line", true, true, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
				"escapeNonPrintables", "boolean",
                                "Whether to escape non-printable chars in each CSV line", true, true, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("currentRate",
				"float", "The current rate of rdrs write to CSV File", true,
				false, false));

		// Sets the name and description before the base class adds its own entries.
		adapterName = this.getClass().getName();
		adapterDescription = "CSV Adapter of the CM";
		super.addAdapterInfo();
	}
	
	
	/**
	 * getDiskFree() returns free disk space info for the save directory
	 * @return free space info, or an empty string if not available
	 */
    protected String getDiskFree() {

        // Never returns null: a missing value or any exception yields an empty string.
        String s;
        try {
            s = OsUtil.getFreeSpaceString(saveTo);
            if (s == null) {
                s = "";
            } 
        } catch (Exception e) {
            logcat.warn("getDiskFree - got exception", e);
            s = "";
        }

        return s;

    }
	/**
	 * Gets version.
	 * 
	 * @return CSV Adapter version.
	 */
	public String getVersion() {

		return CSV_ADAPTER_VERSION;
	}

	/**
	 * Gets adapter name as string.
	 * 
	 * @return String description of the adapter.
	 */
	public String toString() {
		return " CSV adapter ";
	}

	protected String getDisplayableName() {
		return CSV_ADAPTER_DISPLAYABLE_NAME;
	}
	/**
	 * Returns a fixed message and performs no action.
	 */
	public String shutdownAction() {
		return "shutdownAction not implemented for CSV Adapter";
	}

}
