/*
 * Writes incoming RDRs as comma-separated lines into numbered files, with one subdirectory for
 * each RDR tag, and wraps the file numbers back to 1 after a configured maximum. The constructor
 * resolves the output root and calls init(). init() reads csvadapter.conf or falls back to
 * built-in defaults, turns the escape method name into a flag, optionally loads per-tag header
 * lines, and builds one CSVSubDir for each tag listed in the queue.conf sections whose adapter_id
 * matches this class's id in cm.conf. start() then loops on getRDR() and routes each record by tag
 * to its CSVSubDir, which appends to a .tmp file and renames it to .csv once rdrLimit records are
 * written. stop() clears the shared volatile processing flag, so the loop ends and every
 * subdirectory closes its last file, while a daemon timer samples savedRDRs to publish
 * currentRate.
 */
package com.cisco.scmscm.adapters;

import com.cisco.scmscm.VersionStrings;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeInfo;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.common.OsUtil;
import com.cisco.scmscm.common.UserLog;
import com.cisco.scmscm.rdr.EncodedRDR;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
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
 * CSVAdapter class
 * <p/>
 * <p/>
 * Receives RDRs and saves them as CSV files, one subdirectory per RDR tag.
 * File numbers rotate up to a configurable maximum.
 * Escaping of the commas(',') in a field can be done in following modes:
 * "backslash" == put a backslash ('\') in front of each comma
 * "url" == convert each comma (',') into "%2C"
 * "quote" == put single quotes('\'') around the entire field text (default).
 * "doublequote" == escape the field as a standard CSV value
 * <pre>
 * Configuration parameters are in the CM configuration file (cm.conf) and the configuration
 * file specific for this adapter (csvadapter.conf). In the configuration file look up section "csvadapter",
 * parameters "rdrLimit", "maxCSVFiles", "escapeMethod", "backupPreviousFiles", "escapeNonPrintables",
 * "includeRecordSource", "write_headers".
 * CSV adapter keeps files in the directory given by "csvdir" in section "csv_adapter" of cm.conf.
 * </pre>
 */
public class CSVAdapter extends BaseAdapter {

    public static String CSV_ADAPTER_VERSION = VersionStrings.getString("VERSION.CSV_ADAPTER");
    /**
     * Returned unchanged for the "Header" property in getProperty.
     */
    public static String CSV_ADAPTER_HEADER = "$File: //depot/App/DC/V5.2.0/Src/com/cisco/scmscm/adapters/CSVAdapter.java $" +
            "$Revision: #1 $$DateTime: 2015/02/13 12:39:22 $$Author: devuser $";
    /**
     * The record most recently taken from getRDR() in start(); it is overwritten on every pass of
     * the loop.
     */
    private EncodedRDR rdr;
    /**
     * Incremented by every CSVSubDir after a successful write, so it totals records saved across
     * all tags; the rate timer also reads it.
     */
    private long savedRDRs;
    /**
     * Incremented only when saveRDR catches an IOException, so the record was lost.
     */
    private long unsavedRDRs;
    /**
     * Counts every non-null RDR taken in start(), including records later dropped because their
     * tag has no usable subdirectory; init() does not reset it.
     */
    private long totalInRDRCounter = 0;
    /**
     * Incremented only on rotation inside saveRDR; files closed by closeLastFile at shutdown are
     * not counted.
     */
    private long totalFilesSaved = 0;
    /**
     * Volatile because stop() clears it from another thread while start() loops on it;
     * CSVSubDir.resetOutputs also reads it to refuse deleting while records are still flowing.
     */
    private volatile boolean processing;
    /**
     * Root output directory resolved in the constructor; each CSVSubDir appends its tag name and a
     * separator to it.
     */
    private String saveTo;
    /**
     * Directory holding csvadapter.conf, cm.conf, queue.conf and rdr_headers.properties, with a
     * leading '~' expanded once at construction.
     */
    private String scmscmConfDir = parseHomeEscape("~/cm/config");
    private static final String SAVETO_SUBDIR = "csvfiles";
    private static final String EXTENSION = ".csv";
    private static final String TMP_EXTENSION = ".tmp";
    private static final String CSV_ADAPTER_DISPLAYABLE_NAME = "CSV Adapter";
    private static final String CM_CONF_FILE_NAME = "cm.conf";
    private static final String QUEUE_CONF_FILE_NAME = "queue.conf";
    private static final String RDR_HEADER_FILE_NAME = "rdr_headers.properties";
    private static final String CMCONF_ADAPTER_SECTION = "adapter";
    private static final String CONF_FILE_NAME = "csvadapter.conf";
    protected ConfFile confFile;
    /**
     * Maps each configured tag to its CSVSubDir; a null value marks a tag whose first file could
     * not be opened, and every loop over the values skips nulls.
     */
    private HashMap<Long, CSVSubDir> subDirsMap;

    /**
     * init() picks one of these from escapeMethod, and escapeCommas switches on the result.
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
     * Records per file used when csvadapter.conf is missing or has no rdrLimit.
     */
    private final long RDR_LIMIT = 1000;
    private long rdrLimit;
    
    public static final int DFLT_RATE_PERIOD_MSEC = 5000;

    /**
     * Highest file number used before numbering wraps back to 1, unless configured otherwise.
     */
    private final long MAX_CSV_FILES = 9999;
    private long maxCSVFiles;

    private final boolean BACKUP_PREVIOUS_FILES = false;
    private boolean backupPreviousFiles;

    private final String ESCAPE_METHOD = "quote";
    private String escapeMethod;

    private static final boolean WRITE_HEADERS = false;
    private boolean writeHeaders;
    /**
     * Per-tag header text keyed by the tag as a string; loaded only when writeHeaders is on, and
     * left unused otherwise.
     */
    private Properties rdrHeaders ;
    
    /**
     * Written by the rate timer's thread through setRate and read through
     * getProperty("currentRate").
     */
    private float currentRate = 0;
    Timer rateTimer;
    TimerTask calcRateTask;
    /**
     * Set only from a present config file, so with no csvadapter.conf it keeps its prior value (0
     * on the first init) and no rate timer is started.
     */
    private int ratePeriodMsec = 0;

    /**
     * Owns the output of one RDR tag: a directory named after the tag, the open .tmp stream, the
     * record count of the current file and the current file number. It reads the outer adapter's
     * settings (rdrLimit, maxCSVFiles, backupPreviousFiles, escaping, headers) and updates the
     * adapter's saved and unsaved counters.
     */
    class CSVSubDir {
        private String saveTo;
        private FileOutputStream file;
        /**
         * Records written to the current file; init() resets it, the header line does not count,
         * and saveRDR compares it with rdrLimit.
         */
        private long counter;
        /**
         * True once the current file has been renamed to its final .csv name and false again after
         * init() opens the next one; resetOutputs refuses to delete while it is false.
         */
        private boolean closed;
        /**
         * Number of the file last used; newFileName pre-increments it, so 0 means the next file is
         * 1.csv.
         */
        private long currentFileNumber;
        private String rdrTag;
        /**
         * curFileName is the .tmp path being written, and curFileNameFinal is the .csv name it
         * receives when closed.
         */
        String curFileName = null;
        String curFileNameFinal = null;
        /**
         * Scratch fields reused for every record in saveRDR.
         */
        Object[] parameters;
        String elementAsString;
        FileDescriptor fd = null;

        /**
         * Builds the path ancestor/tag/. If mkdir succeeds the directory is new and numbering
         * starts so the first file is 1.csv; otherwise leftover .tmp files are promoted and
         * numbering resumes after the existing file that findCSVSlot picks.
         */
        public CSVSubDir(String ancestorDirName, String subDirName) {
            logcat.info("CSVSubDir called with ancestor="+ancestorDirName+", subDirname="+subDirName);
            rdrTag = subDirName;
            // A null ancestor puts the tag directory under the current working directory.
            if (ancestorDirName == null) {
                ancestorDirName = ".";
            }
            saveTo = ancestorDirName + File.separator + subDirName + File.separator;
            if (new File(saveTo).mkdir()) {
                currentFileNumber = 0;
                logcat.info("created directory " + saveTo);
            } else {
                // if there are old tmp files lying around, they might be named
                // 1.csv.tmp, etc.  they don't get overwritten in the init().
                // I think the best solution is to move them up to their csv
                // files and then let normal processing proceed.
                salvageOldTmpFiles();
                // findCSVSlot returns the number of the .csv file it picks, and init()'s
                // newFileName adds one, so a directory whose youngest file is 42.csv continues
                // with 43.csv.tmp.
                currentFileNumber = findCSVSlot();
            }
        }

        /**
         * Opens the next numbered file as name.csv.tmp; for example, with currentFileNumber 7 the
         * file is saveTo + "8.csv.tmp". It returns false only if the stream cannot be opened, and
         * a failure to write the header is just logged.
         */
        public boolean init() {
            curFileNameFinal = newFileName();
            curFileName = curFileNameFinal + TMP_EXTENSION;
            try {
                file = new FileOutputStream(curFileName);
            } catch (FileNotFoundException e) {
                logcat.error("CSVSubDir init(): ", e);
                return false;
            }
            
            // The header columns TIME_STAMP,RDR_TAG[,RECORD_SOURCE] match the fixed leading
            // columns saveRDR writes, followed by the tag's own column list from
            // rdr_headers.properties; if the tag has no entry there, the file is written without a
            // header.
            if(writeHeaders) {
                StringBuilder header = new StringBuilder();
                header.append("TIME_STAMP");
                header.append(",");
                header.append("RDR_TAG");
                header.append(",");
                if (includeRecordSource) {
                    header.append("RECORD_SOURCE");
                    header.append(",");
                }
                
                String stdHeader = null ;
                stdHeader = rdrHeaders.getProperty(rdrTag) ;
                if(stdHeader != null) {
                    header.append(stdHeader);
                    header.append(System.lineSeparator());
                    try {
                    file.write(header.toString().getBytes()) ;
                        logcat.debug("Wrote header information to " + curFileName);
                    } catch (IOException e) {
                        logcat.error("Unable to write header information to CSV file " + curFileName,e) ;
                    }
                } else {
                    logcat.warn("Header information for "+ rdrTag +" is not found in " + RDR_HEADER_FILE_NAME 
                            + ". 'write_headers' ignored") ;
                }
            }
            
            // Reset after the header so that only records count toward rdrLimit.
            counter = 0;
            closed = false;
            return true;
        }

        /**
         * Builds one line of the form timestamp,tag[,source],field1,...,fieldN, escapes only the
         * fields that contain a comma, and appends the line to the open .tmp file. After rdrLimit
         * lines it closes, renames and reopens. On an IOException it returns false and counts the
         * record as unsaved, and start() then reports the free disk space.
         */
        public boolean saveRDR(EncodedRDR rdr) {
            boolean result = false;
            StringBuilder sb = null;
            try {
                fd = file.getFD();
                // When the descriptor is no longer valid, numbering is taken again from the
                // directory and a fresh file is opened before this record is written.
                if (!fd.valid()) {   // problem with stream, file deleted or something
                    currentFileNumber = findCSVSlot();
                    init();
                }

                sb = new StringBuilder();
                sb.append(rdr.getTimeStampAsLong());
                sb.append(',');
                sb.append(rdr.getTag());
                if (includeRecordSource) {
                    sb.append(',');
                    sb.append(rdr.getSeBoxIPAsString());
                }
                parameters = rdr.parseFieldArray();
                for (int i = 0; i < parameters.length; i++) {
                    sb.append(',');
                    elementAsString = parameters[i].toString();
                    // escapeJava runs before the comma test, so the test sees the escaped text.
                    if (escapeNonPrintables) {
                        elementAsString = StringEscapeUtils.escapeJava(elementAsString);
                    }
                    // For example, with quote escaping the field a,b is written as 'a,b', while
                    // abc is written unchanged.
                    if (-1 == elementAsString.indexOf(',')) {
                        sb.append(elementAsString);
                    } else {
                        sb.append(escapeCommas(elementAsString));
                    }
                }
                // Records end with '\n', while the header line uses System.lineSeparator().
                sb.append('\n');
                file.write(sb.toString().getBytes());
                result = true;
                savedRDRs++;
                counter++;
                // With rdrLimit 1000, the 1000th record closes 5.csv.tmp, renames it to 5.csv and
                // opens 6.csv.tmp, so a finished .csv name only ever appears for a complete file.
                if (counter >= rdrLimit) {
                    file.flush();
                    file.close();
                    totalFilesSaved++;
                    //temp to final rename
                    new File(curFileName).renameTo(new File(curFileNameFinal));
                    closed = true;
                    init();
                }
            } catch (IOException e) { // closed file, file.write fails...
                result = false;
                logcat.error("lost RDR due to exception in main loop when saving " + sb + " in file " + curFileName, e);
                unsavedRDRs++;
            }
            return result;
        }

        /**
         * Deletes this tag's numbered files and restarts at 1.csv. If records are still being
         * processed or the current file is open, it waits once for 5 seconds and then gives up
         * with false. It returns true only if every delete succeeded, and it reopens a new file
         * afterwards, so closed is false again.
         */
        public boolean resetOutputs() {
            logcat.debug("Got request to reset outputs in CSVAdapter");
            if (processing || !closed) {
                logcat.debug("Waiting 5 sec for last file to be closed");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ei) {
                }
                if (processing || !closed) {
                    logcat.error("Given up, not resetting output");
                    return false;
                }
            }
            // find csv files in output directory
            File path = new File(saveTo);
            // Accepts any name made of a run of digits followed directly by .csv, whatever comes
            // after, so 3.csv, 3.csv.tmp and 3.csv.sav.1 are all removed.
            File[] list = path.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String n) {
                    String f = new File(n).getName();
                    int i = 0;
                    while (i < f.length() && Character.isDigit(f.charAt(i)))
                        i++;
                    return (f.indexOf(EXTENSION, i) == i);
                }
            });
            boolean allOK = true;
            // The non-short-circuit &= attempts every delete even after one fails.
            for (int i = 0; i < list.length; i++) {
                allOK &= list[i].delete();
            }
            // Reset to 0 so that init()'s newFileName yields 1.csv.
            currentFileNumber = 0;
            init();
            return allOK;
        }

        /**
         * Renames each N.csv.tmp left behind in an existing directory to N.csv, unless N.csv
         * already exists, in which case the .tmp file is left in place with a warning.
         */
        public void salvageOldTmpFiles() {
            File path = new File(saveTo);
            File[] list = path.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String n) {
                    String f = new File(n).getName();
                    int i = 0;
                    while (i < f.length() && Character.isDigit(f.charAt(i)))
                        i++;
                    return (f.indexOf(EXTENSION + TMP_EXTENSION, i) == i);
                }
            });
            if (list == null) { // something very bad has happened!
                logcat.error("trouble reading directory " + saveTo);
            } else {
                for (int i = 0; i < list.length; i++) {
                    String nam = list[i].getName();
                    // Cuts the name at the first ".tmp", so 12.csv.tmp becomes 12.csv.
                    String finalNam = nam.substring(0, nam.indexOf(TMP_EXTENSION));
                    logcat.debug("salvageOldTmpFiles: salvaging " + nam + " into " + finalNam);
                    File finalHandle = new File(saveTo, finalNam);
                    if (finalHandle.exists())
                        logcat.warn("salvageOldTmpFiles: " + finalNam + " exists!  not renaming");
                    else
                        list[i].renameTo(finalHandle);
                }
            }
        }

        /**
         * Called once per subdirectory at the end of start() to finish the open .tmp file and give
         * it its .csv name; it does nothing if the file is already closed and returns false if
         * closing fails.
         */
        public boolean closeLastFile() {
            boolean result = true;
            if (!closed) {
                try {
                    file.write('\n');
                    file.flush();
                    file.close();
                    // temp to final rename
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
         * Lists only strict N.csv files, sorts them with fileModTimeComparator, and returns the
         * number of the last one, or 0 when there are none.
         */
        private int findCSVSlot() {
            String fn;
            int x;
            File[] list = new File(saveTo).listFiles(csvFileFilter);
            if (list.length == 0) {
                return 0;
            } else {
                if (list.length > 1)
                    Arrays.sort(list, fileModTimeComparator);
                fn = list[list.length - 1].getName();
                // Drops the ".csv" suffix and parses the digits, so 17.csv gives 17.
                x = new Integer(fn.substring(0, fn.length() - EXTENSION.length()));
                logcat.debug("youngest csvfile is number " + x + ", list length " + list.length);
            }
            return x;
        }

        /**
         * Advances the number and wraps after maxCSVFiles: with a maximum of 9999 and a current
         * number of 9999 the next file is 1.csv. With backupPreviousFiles on, an existing
         * non-empty target is first moved to the first name.sav.K (K from 1) that is missing or
         * empty. For example, if 3.csv.sav.1 is non-empty and 3.csv.sav.2 is absent, 3.csv becomes
         * 3.csv.sav.2. The caller adds .tmp to the returned .csv name.
         */
        private String newFileName() {
            // check the number of the current file and increase by one
            if (++currentFileNumber > maxCSVFiles)
                currentFileNumber = 1;
            String name = "" + saveTo + currentFileNumber + EXTENSION;
            if (!backupPreviousFiles)
                return name;
            // if requested, backup old files instead of overwriting
            File file = new File(name);
            // if the file doesn't exist or it's length is 0 then we do nothing
            if ((!file.exists()) || (file.length() == 0)) {
                return name;
            } else {
                int backupNumber = 1;
                File backupFile;
                // find backup file's number
                do {
                    backupFile = new File(name + ".sav." + (backupNumber++));
                } while (backupFile.exists() && (backupFile.length() > 0));
                // rename the old file to backup one
                file.renameTo(backupFile);
            }
            return name;
        }
    }

    /**
     * Stricter than the filters inside CSVSubDir: the name must be digits followed by exactly
     * .csv, so 12.csv matches and 12.csv.tmp or 12.csv.sav.1 do not.
     */
    static FilenameFilter csvFileFilter = new FilenameFilter() {
        public boolean accept(File dir, String n) {
            int i = 0;
            while (i < n.length() && Character.isDigit(n.charAt(i)))
                i++;
            return (n.substring(i).equals(EXTENSION));
        }
    };

    /**
     * standard adapter constructor
     *
     * @param dir Base directory; the default CSV output directory lies under it
     * @throws IOException If input/output operation fails
     */
    public CSVAdapter(String dir) throws IOException {
        // The default output root is dir joined to csvfiles without a separator, so dir is
        // expected to end with one; csvdir in cm.conf overrides this default.
        super(dir);
        // find name of top CSV dir
        saveTo = findSaveToDir(dir + SAVETO_SUBDIR);
        logcat.debug("dir=" + dir + " saveTo=" + saveTo);
        // create directories if not existed already
        if (new File(saveTo).mkdirs()) {
            logcat.info("CSVAdapter() - created dirs: " + saveTo);
        }
        // initialize the adapter
        try {
            // Failures in init() are logged, not thrown, so a constructed adapter can have a
            // partial tag map, no rate timer and no base initialization if prepareSubdirMap
            // failed.
            init();
        } catch (Exception e) {
            logcat.error("Exception in constructor CSVAdapter" , e);
        }
    }

    /**
     * Initialize the adapter
     *
     * @throws IOException If input/output operation fails
     */
    @Override
    public void init() throws IOException {
        // Can run again after construction: it rebuilds the tag map and the saved and unsaved
        // counters, and it cancels any previous rate timer before starting a new one.
        boolean haveConfFile = false;

        try {
            confFile = new ConfFile(scmscmConfDir + File.separator + CONF_FILE_NAME);
            confFile.readConfFile();
            haveConfFile = true;
        } catch (FileNotFoundException e) {
            // A missing csvadapter.conf is expected, and the built-in defaults below apply.
            logcat.info("Cannot open config file " + CONF_FILE_NAME + " (this is ok)" + e);
        } catch (IOException e) {
            logcat.error("Cannot open config file " + CONF_FILE_NAME, e);
        }
        if (haveConfFile) {
            rdrLimit = confFile.getLongParam("csvadapter", "rdrLimit", RDR_LIMIT);
            maxCSVFiles = confFile.getLongParam("csvadapter", "maxCSVFiles", MAX_CSV_FILES);
            backupPreviousFiles = confFile.getBooleanParam("csvadapter", "backupPreviousFiles", BACKUP_PREVIOUS_FILES);
            escapeMethod = confFile.getStringParam("csvadapter", "escapeMethod", ESCAPE_METHOD);
            includeRecordSource = confFile.getBooleanParam("csvadapter", "includeRecordSource", INCLUDE_RECORD_SOURCE);
            escapeNonPrintables = confFile.getBooleanParam("csvadapter", "escapeNonPrintables", ESCAPE_NON_PRINTABLES);
            // The rate period is read from section "bench", not "csvadapter".
            ratePeriodMsec = confFile.getIntParam("bench", "rate_period_msec", DFLT_RATE_PERIOD_MSEC);
            writeHeaders = 	confFile.getBooleanParam("csvadapter", "write_headers", WRITE_HEADERS);
        } else {
            // ratePeriodMsec is deliberately left as it is on this path.
            rdrLimit = RDR_LIMIT;
            maxCSVFiles = MAX_CSV_FILES;
            backupPreviousFiles = BACKUP_PREVIOUS_FILES;
            escapeMethod = ESCAPE_METHOD;
            includeRecordSource = INCLUDE_RECORD_SOURCE;
            escapeNonPrintables = ESCAPE_NON_PRINTABLES;
            writeHeaders = WRITE_HEADERS;
        }

        // The name is matched case-insensitively, and any unknown value falls back to quote
        // escaping.
        if (escapeMethod.equalsIgnoreCase("quote")) {
            escapeMethodFlag = ESCAPE_QUOTE;
        } else if (escapeMethod.equalsIgnoreCase("url")) {
            escapeMethodFlag = ESCAPE_URL;
        } else if (escapeMethod.equalsIgnoreCase("backslash")) {
            escapeMethodFlag = ESCAPE_BACKSLASH;
        } else if (escapeMethod.equalsIgnoreCase("doublequote")) {
            escapeMethodFlag = ESCAPE_DOUBLEQUOTE;
        } else {
            logcat.error("bogus escape method " + escapeMethod + ", setting to ESCAPE_QUOTE");
            escapeMethodFlag = ESCAPE_QUOTE;
        }

        // totalInRDRCounter and totalFilesSaved are not reset here and keep accumulating.
        subDirsMap = new HashMap<Long, CSVSubDir>();
        savedRDRs = 0;
        unsavedRDRs = 0;
        processing = false;
        
        // A missing or unreadable header file switches writeHeaders off, so CSVSubDir.init never
        // reads an unloaded rdrHeaders.
        if(writeHeaders) {
            FileInputStream fis = null ;
            rdrHeaders = new Properties();
            try {
                fis = new FileInputStream(scmscmConfDir + File.separator + RDR_HEADER_FILE_NAME) ;
                rdrHeaders.load(fis)  ;
            } catch (FileNotFoundException e) {
                writeHeaders = false ;
                logcat.error("Unable to find the required file " + RDR_HEADER_FILE_NAME + ". headers cannot be written",e) ;
            } catch (IOException e1) {
                writeHeaders = false ;
                logcat.error("Unable to load the properties file " + RDR_HEADER_FILE_NAME, e1) ;
            } finally {
                try {
                    if (fis != null ) {
                        fis.close();
                    }
                } catch (IOException e) {
                    logcat.error("Error while closing the input stream ", e) ;
                }
                
            }
        }
        // Runs after the headers are loaded because each new CSVSubDir.init writes the header into
        // its first file.
        prepareSubdirMap();
        // Cancelling first keeps a repeated init from leaving two timers writing currentRate.
        if (rateTimer != null) {
            rateTimer.cancel();
            rateTimer = null;
        }
        if (ratePeriodMsec > 0) {
			startRateTimer();
			logcat.debug("init() - started rate timer with period " + ratePeriodMsec + "msec");
		} else {
			logcat.debug("init() - rate timer period is non positive, disabling rate measurement");
		}
        // Reached only if prepareSubdirMap did not throw.
        super.init();
    }

    protected void setDeletePolicy() {
        deletePolicy = 0;
    }

    /**
     * Returns a success message only if every non-null subdirectory reset succeeded, and null
     * otherwise; the &= still tries every subdirectory after a failure.
     */
    @Override
    public String resetOutputs() {
        boolean allOK = true;
        Iterator<CSVSubDir> iter = subDirsMap.values().iterator();
        while (iter.hasNext()) {
            CSVSubDir subDir = iter.next();
            if (subDir != null)
                allOK &= subDir.resetOutputs();
        }
        if (allOK)
            return "All files deleted successfully";
        return null;
    }


    /**
     * Runs on the calling thread until stop() clears processing; a null from getRDR just repeats
     * the loop. Records whose tag is unmapped, or mapped to null because init failed, are counted
     * in totalInRDRCounter but dropped with a warning.
     */
    public void start() {
        processing = true;
        while (processing) {
            rdr = getRDR();
            if (rdr != null) {
                totalInRDRCounter++;
                CSVSubDir subDir = subDirsMap.get(rdr.getTag());
                if (subDir != null) {
                    // A failed write is reported three ways, to the log, by notification code 5000
                    // and in the user log, each with the current free-space text.
                    if (!subDir.saveRDR(rdr)) {
                        String dfill = "disk fill=" + getDiskFree();
                        logcat.error("problem in saveRDR()," + dfill);
                        notification(5000, "CSV adapter I/O error: " + dfill);
                        UserLog.error("Problem writing CSV file; " + dfill);
                    }
                } else {
                    logcat.warn("start(): no subDir for tag " + rdr.getTag());
                }
            }
        }
        //last step: tell all subDirs to close their current files
        boolean allCloseOK = true;
        // Every subdirectory is asked to close even after one fails, because &= does not
        // short-circuit.
        Iterator<CSVSubDir> iter = subDirsMap.values().iterator();
        while (iter.hasNext()) {
            CSVSubDir subDir = iter.next();
            if (subDir != null)
                allCloseOK &= subDir.closeLastFile();
        }
        if (allCloseOK)
            logcat.info("All subDir's last files closed successfully");
        else
            logcat.error("Some subDir's last files was not closed successfully");
    }

	/**
	 * The timer thread is a daemon, so it does not keep the JVM alive; its first run comes one
	 * period after start. The task reads savedRDRs and hands its result back through setRate into
	 * currentRate.
	 */
	private void startRateTimer() {
		try{
			calcRateTask = new RdrRateTimerTask(){
				protected long getNumProcessedRdrs() {
					return savedRDRs;
				}
				protected void setRate(float rate){
					currentRate = rate;
				}
			};
			rateTimer = new Timer(true);
			rateTimer.schedule(calcRateTask, ratePeriodMsec, ratePeriodMsec);
		}catch (Exception t){
			logcat.error("startRateTimer(): when creating timer:", t);
		}
	}
	
    /**
     * escape commas(',') -- generic method call to whatever style was defined during init()
     *
     * @param str String to be escaped (if necessary)
     * @return String after the conversion
     */
    protected String escapeCommas(String str) {
        // For the field a,b: quote gives 'a,b', url gives a%2Cb, backslash gives a\,b, and
        // doublequote gives "a,b" through escapeCsv, which also doubles any embedded double
        // quotes.
        StringBuffer result = new StringBuffer("");
        switch (escapeMethodFlag) {
            case ESCAPE_QUOTE:
                return "\'" + str + "\'";
            case ESCAPE_URL:
            case ESCAPE_BACKSLASH:
                for (int i = 0; i < str.length(); i++) {
                    char c = str.charAt(i);
                    if (c == ',')
                        result.append(escapeMethodFlag == ESCAPE_URL ? "%2C" : "\\,");
                    else
                        result.append(c);
                }
                return result.toString();
            case ESCAPE_DOUBLEQUOTE:
                return StringEscapeUtils.escapeCsv(str);
            default:
                logcat.error("escapeCommas - internal error escapeMethodFlag=" + escapeMethodFlag + ", not converting");
                return str;
        }
    }

    /**
     * Takes this adapter's id from the first cm.conf key adapter.<n> whose value equals the
     * runtime class name. It then creates a CSVSubDir for every tag in every queue.conf section
     * whose adapter_id equals that id. For example, adapter.3 naming this class selects sections
     * with adapter_id=3, and their tags 4042,4043 give the directories saveTo/4042/ and
     * saveTo/4043/. It throws IOException if the section or the id is missing.
     */
    protected void prepareSubdirMap() throws IOException {
        String adapterPrefix = "adapter.";
        //the key value is "adapter.<id>=<adapter class name>"
        String adapterIDField = "adapter_id";
        String tagsField = "tags";
        ConfFile scmscmConfFile = new ConfFile(scmscmConfDir + File.separator + CM_CONF_FILE_NAME);
        scmscmConfFile.readConfFile();
        ConfFile queueConfFile = new ConfFile(scmscmConfDir + File.separator + QUEUE_CONF_FILE_NAME);
        queueConfFile.readConfFile();

        Properties adapterSectionProps = scmscmConfFile.getSection(CMCONF_ADAPTER_SECTION);
        if (adapterSectionProps == null) {
            throw new IOException("cannot find section \"" + CMCONF_ADAPTER_SECTION + "\" in "
                    + scmscmConfDir + File.separator + CM_CONF_FILE_NAME);
        }
        int myID = -1;
        for (Iterator i = adapterSectionProps.keySet().iterator(); i.hasNext(); ) {
            String key = (String) i.next();
            String val = (String) adapterSectionProps.get(key);
            if (key.startsWith(adapterPrefix) && val.equals(this.getClass().getName())) {
                // The part after the prefix is parsed, so the key adapter.3 gives 3.
                myID = new Integer(key.substring(adapterPrefix.length())).intValue();
                break;
            }
        }
        if (myID == -1)
            throw new IOException("my class name " + this.getClass().getName() + " not found in scmscm.conf adapters section");
        logcat.debug("prepareSubdirMap: my ID is " + myID);

        for (Enumeration queues = queueConfFile.getSectionEnumeration(); queues.hasMoreElements(); ) {
            String thisSection = (String) queues.nextElement();
            // Sections without adapter_id get -1; because myID is already known to be an id found
            // in cm.conf, they are skipped.
            int adapterID = queueConfFile.getIntParam(thisSection, adapterIDField, -1);
            if (adapterID == myID) { // we found a queue section with
                // entries for our rdrQueueDB.
                // create a subDir for each of the entries there, and store tag number in the map.
                Vector tags = queueConfFile.getPropertyList(thisSection, tagsField);
                for (Iterator i = tags.iterator(); i.hasNext(); ) {
                    try {
                        // A tag listed more than once gets a new CSVSubDir, which replaces the
                        // earlier map entry; non-numeric tags are logged and skipped.
                        Long thisTag = new Long((String) i.next());
                        CSVSubDir subdir = new CSVSubDir(saveTo, thisTag.toString());
                        if (subdir.init()) {
                            subDirsMap.put(thisTag, subdir);
                            logcat.debug("CSVAdapter init(): created subdir for tag " + thisTag);
                        } else {
                            logcat.error("CSVAdapter init(): the subdir for " + thisTag + " failed");
                            // Storing null keeps the tag known, so start() warns about and drops
                            // its records instead of writing them.
                            subDirsMap.put(thisTag, null);
                        }
                    } catch (NumberFormatException e) {
                        logcat.error("RDR invalid...!!!");
                        e.printStackTrace();
                    }
                } // for remaining tags
            } // if section for this adapter
        } // for remaining sections
    }

    // reads "csvdir" from section "csv_adapter" of cm.conf, falling back to the given default,
    // and expands a leading '~' in the result
    protected String findSaveToDir(String defaultSaveTo) {
        // If cm.conf cannot be read the default is used; the '~' expansion applies in either case.
        String configuredDir;
        try {
            ConfFile scmscmConfFile = new ConfFile(scmscmConfDir + File.separator + CM_CONF_FILE_NAME);
            scmscmConfFile.readConfFile();
            logcat.debug("findSaveToDir() - opened " + scmscmConfDir + File.separator + CM_CONF_FILE_NAME);
            configuredDir = scmscmConfFile.getStringParam("csv_adapter", "csvdir", defaultSaveTo);
        } catch (IOException e) {
            logcat.error("findSaveToDir() - could not get csvdir from " + scmscmConfDir +
                    File.separator + CM_CONF_FILE_NAME, e);
            configuredDir = defaultSaveTo;
        }
        return parseHomeEscape(configuredDir);
    }

    /**
     * stop the thread processing RDRs
     */
    public void stop() {
        // Only lowers the flag; start() sees it at its next loop check and then closes every open
        // file.
        processing = false;
    }

    /**
     * Each recognized key updates the live field and immediately rewrites csvadapter.conf. Numeric
     * keys need a Long value and flags need a Boolean; a wrong type raises an exception that is
     * caught, and null is returned. rdrLimit takes effect at the next count check and maxCSVFiles
     * at the next file name, and other keys go to the base class.
     */
    public Object setProperty(Object propertyId, Object value){
        try {
            if(propertyId instanceof String){
                if(propertyId.equals("rdrLimit")){
                    rdrLimit = ( (Long) value ).longValue();
                    confFile.setProperty("csvadapter","rdrLimit",value.toString());
                    confFile.writeConfFile();
                    return value;
                }
                else if(propertyId.equals("maxCSVFiles")){
                    maxCSVFiles = ( (Long) value ).longValue();
                    confFile.setProperty("csvadapter","maxCSVFiles",value.toString());
                    confFile.writeConfFile();
                    return value;                	
                }
                else if(propertyId.equals("backupPreviousFiles")){
                    backupPreviousFiles = ( (Boolean) value ).booleanValue();
                    confFile.setProperty("csvadapter","backupPreviousFiles",value.toString());
                    confFile.writeConfFile();
                    return value;                	
                }
                else if(propertyId.equals("includeRecordSource")){
                    includeRecordSource = ( (Boolean) value ).booleanValue();
                    confFile.setProperty("csvadapter","includeRecordSource",value.toString());
                    confFile.writeConfFile();
                    return value;                	
                }
                else if(propertyId.equals("escapeNonPrintables")){
                    escapeNonPrintables = ( (Boolean) value ).booleanValue();
                    confFile.setProperty("csvadapter","escapeNonPrintables",value.toString());
                    confFile.writeConfFile();
                    return value;                	
                }
            }
            return super.setProperty(propertyId, value);
        }
        catch (Exception e) {
            logcat.error("caught exception in setProperty", e);
            return null;
        }
    }

    /**
     * Returns live counters and settings boxed on each call; "Counter" is totalInRDRCounter, which
     * includes dropped records, and unmatched names go to the base class.
     */
    public Object getProperty(Object propertyId){
        if(propertyId instanceof String){
            if(propertyId.equals("savedRDRs")){
                return new Long(savedRDRs);
            }
            else if(propertyId.equals("unsavedRDRs")){
                return new Long(unsavedRDRs);
            }
            else if(propertyId.equals("Counter")){
                return new Long(totalInRDRCounter);
            }
            else if(propertyId.equals("processing")){
                return new Boolean(processing);
            }
            else if(propertyId.equals("rdrLimit")){
                return new Long(rdrLimit);
            }
            else if(propertyId.equals("currentRate")){
                return new Float(currentRate);
            }
            else if(propertyId.equals("maxCSVFiles")){
                return new Long(maxCSVFiles);
            }
            else if(propertyId.equals("backupPreviousFiles")){
                return new Boolean(backupPreviousFiles);
            }
            else if(propertyId.equals("TotalFilesSaved")){
                return new Long(totalFilesSaved);
            }
            else if(propertyId.equals("Header")){
                return CSV_ADAPTER_HEADER;
            }
            else if(propertyId.equals("Version")){
                return getVersion();
            }
            else if(propertyId.equals("diskFree")){
                return new String(getDiskFree());
            }
            else if(propertyId.equals("escapeMethod")){
                return new String(escapeMethod);
            }
            else if(propertyId.equals("includeRecordSource")){
            	return new Boolean(includeRecordSource);
            }
            else if(propertyId.equals("escapeNonPrintables")){
            	return new Boolean(escapeNonPrintables);
            }
        }
        return super.getProperty(propertyId);
    }

    /**
     * The five entries whose second flag is true are exactly the five names setProperty accepts.
     */
    public void addAdapterInfo(){
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("savedRDRs", "long", "The number of RDRs that processed", true,false,false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("unsavedRDRs", "long", "The number of RDRs process failures", true,false,false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("Counter", "long", "The total number of input RDRs", true,false,false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("processing", "boolean", "Does the adapter process RDRs", true,false,false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("rdrLimit", "long", "number of RDRs in the each CSV file", true,true,false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("maxCSVFiles", "long", "maximum number of a CSV file",true,true,false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("backupPreviousFiles", "boolean", "Whether to back-up previous CSV files",true,true,false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("escapeMethod", "String", "Comma-escape method in use",true,false,false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("TotalFilesSaved", "long", "the total amount of files saved in this session",true,false,false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("Version", "String", "Version of the CSV Adapter",true,false,false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("Header", "String", "Header of the CSV Adapter",true,false,false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("diskFree", "String", "Free disk space info",true,false,false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("includeRecordSource", "boolean", "Whether to include record source information in each CSV line",true,true,false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("escapeNonPrintables", "boolean", "Whether to escape non-printable chars in each CSV line",true,true,false));
        adapterAttributeInfo.addElement(new AdapterAttributeInfo("currentRate", "float", "The current rate of rdrs write to CSV File", true,false,false));
        adapterName = this.getClass().getName();
        adapterDescription = "CSV Adapter of the CM";
        super.addAdapterInfo();
    }

    /**
     * Never returns null: both a null result and an exception become an empty string, which
     * start() then puts into its error messages.
     */
    protected String getDiskFree() {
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

    public String getVersion() {
        return CSV_ADAPTER_VERSION;
    }

    public String toString() {
        return " CSV adapter ";
    }

    protected String getDisplayableName() {
        return CSV_ADAPTER_DISPLAYABLE_NAME;
    }
    public String shutdownAction(){
        return "shutdownAction not implemented for CSV Adapter";
    }
}
