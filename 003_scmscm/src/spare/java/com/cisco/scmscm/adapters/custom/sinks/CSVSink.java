/*
 * Writes each processed record as one comma-separated line to a timestamp-named file, rotating to
 * a new file once a line limit is reached. initializeFromSinkSpec takes the directory, name
 * pattern and limit from a CFCSVSink spec, initialize opens the first file, processRDROutput
 * appends lines, and terminate closes the last one. Each file is written under a .tmp suffix and
 * renamed to its final name only when closed. Writing, rotation, opening and closing are
 * serialized on one lock object.
 */
package com.cisco.scmscm.adapters.custom.sinks;

import com.cisco.scmscm.adapters.custom.CustomAdapter;
import com.cisco.scmscm.adapters.custom.ISink;
import com.cisco.scmscm.adapters.custom.config.CFCSVSink;
import com.cisco.scmscm.adapters.custom.config.CFSink;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class CSVSink implements ISink {

    /**
     * fileNameFormat - a format accepted by SimpleDateFormat
     */
    String fileNameFormat = "yyyy-MM-dd_HH-mm-ss'.csv'";

    /**
     * Relative to the working directory unless replaced by the spec's dirname.
     */
    String dirName = "./csvfilez";

    /**
     * maxLines in each csv file
     */
    long maxLines = 1000;
    
    boolean useQuotes = true;

    /**
     * Counts records written over the sink's lifetime; unSavedBuckets counts records dropped after
     * an IOException.
     */
    private long savedBuckets = 0;

    private long unSavedBuckets = 0;

    /**
     * Lines written to the current file; zero means the next record also writes the header, and it
     * is reset whenever a new file opens.
     */
    private long counter;

    private int totalFilesSaved;

    private FileOutputStream file;

    /**
     * The .tmp name being written; curFileNameFinal is the name the file gets when it is closed.
     */
    private String curFileName;

    private String curFileNameFinal;
    private static final String TMP_EXTENSION = ".tmp";
    private long currentFileCreationTime;
    private SimpleDateFormat csvFilenameFormatter;

    private static final char COMMA = ',';

    private static final char NEWLINE = '\n';

    private final Logger logcat = Logger.getLogger(getClass().getName());

    private final Object fileManipulationLock = new Object();

    
    /**
     * With source IP 10 and values a, null and x,y the line is 10,a,,"x,y" because each value is
     * preceded by a comma, a null leaves its slot empty, and escapeCsv quotes values holding a
     * comma, quote or line break.
     */
    public void processRDROutput(List<Object> outRDRVals, String header, int sceIP) {
        synchronized (fileManipulationLock) {
            try {
                StringBuilder sb = new StringBuilder();
                if (CustomAdapter.includeRecordSource) {
                	sb.append(String.valueOf(sceIP));
                }
                // The header is written verbatim at the start of each file, so it has to carry its
                // own line ending.
                if (counter == 0) {
                    file.write(header.getBytes());
                }
                for (int i = 0; i < outRDRVals.size(); i++) {
                    sb.append(  COMMA );
                    if (outRDRVals.get(i) != null) {
                    	sb.append(StringEscapeUtils.escapeCsv(outRDRVals.get(i).toString()));
                    }
                }
                // without a source column the line must not start with a comma
                if (!CustomAdapter.includeRecordSource ) {
                	sb.deleteCharAt(0);
                }
                sb.append(NEWLINE);
                // getBytes encodes with the platform default charset.
                file.write(sb.toString().getBytes());
                savedBuckets++;
                counter++;
                if (counter >= maxLines) {
                	logcat.debug("processRDROutput - XXX calling closeCurrentfile due to maxlines");
                    closeCurrentFileAndOpenNew();
                }
            } catch (IOException e) {
                // A failed write drops this record and counts it, but is not rethrown to the
                // caller.
                logcat.error("lost RDR due to exception", e);
                unSavedBuckets++;
            }
        }
    }

    private void closeCurrentFileAndOpenNew() throws IOException, FileNotFoundException {
        String nextFileNameFinal = newFileName();
        // With the default second-resolution pattern, reaching maxLines within the same second as
        // the current name yields an equal name; counter stays at or above maxLines, so every
        // later record retries rotation until the name changes.
        if (nextFileNameFinal.equals(curFileNameFinal)) {
            // same timestamp name as the current file; keep writing and rotate on a later record
            return;
        }
        closeCurrentFile();
        curFileNameFinal = nextFileNameFinal;
        logcat.debug("closeCurrentFile - XXX curFileNameFinal set to " + curFileNameFinal);
        curFileName = curFileNameFinal + TMP_EXTENSION;
        logcat.debug("closeCurrentFile - XXX curFileName set to " + curFileName);
        file = new FileOutputStream(new File(dirName, curFileName));
        currentFileCreationTime = System.currentTimeMillis();
        counter = 0;
    }

    private void closeCurrentFile() throws IOException {
        file.flush();
        file.close();
        totalFilesSaved ++; 

        // The rename result is only logged; if the rename fails, the data stays in the .tmp file.
        boolean result = new File(dirName, curFileName).renameTo(new File(dirName, curFileNameFinal));
        
        logcat.debug("closeCurrentFile - XXX renamed from " + curFileName + " to " + curFileNameFinal + " -> " + result);
    }

    private String newFileName() {
        String name  = csvFilenameFormatter.format(new Date());
        return name;
        
    }

    public void terminate()  {
    	logcat.debug("terminate() - closing current output due to request");
        synchronized (fileManipulationLock) {
            try {
                closeCurrentFile();
            } catch (IOException e) {
            	logcat.error("terminate() - when closing current file:", e);
            }
        }
    }
    
    
		@Override
		public void initialize() throws Exception {
			synchronized (fileManipulationLock) {
	            csvFilenameFormatter = new SimpleDateFormat(fileNameFormat);
	            curFileNameFinal = newFileName();
	            curFileName = curFileNameFinal + TMP_EXTENSION;
	            file = new FileOutputStream(new File(dirName, curFileName));
	            currentFileCreationTime = System.currentTimeMillis();
	            counter = 0;
	        }
	        
		}

		@Override
		public void initializeFromSinkSpec(CFSink sinkSpec) throws IllegalArgumentException {
			if (sinkSpec instanceof CFCSVSink) {
				final CFCSVSink spec = (CFCSVSink) sinkSpec;
				fileNameFormat = spec.getFilenameformat();
				dirName = parseHomeEscape(spec.getDirname());
				if (new File(dirName).mkdirs()) {
					logcat.debug("initializeFromSinkSpec - created directory " + dirName);
				}
				maxLines = spec.getMaxlines();
			} else {
				throw new IllegalArgumentException("expected CFCSVSink but got " + sinkSpec.getClass().getName());
			}
			
		}

		/**
		 * Only a leading tilde plus the platform separator is expanded: with home /opt/scm, ~/csv
		 * becomes /opt/scm/csv, while ~user/csv or an absolute path is returned unchanged. The
		 * home comes from com.cisco.scmscm.home, falling back to user.home when that property is
		 * missing or is the literal string null.
		 */
		public String parseHomeEscape(String dir) {
	        if (dir == null) {
	            return null;
	        }
	        String newDir = dir;
	        if (dir.startsWith("~" + File.separator)) {
	            String pcubeHome = System.getProperty("com.cisco.scmscm.home");
	            if (pcubeHome == null || pcubeHome.equals("null")) {
	                pcubeHome = System.getProperty("user.home");
	            }
	            newDir = pcubeHome + dir.substring(1);
	        }
	        return newDir;
		}


}
