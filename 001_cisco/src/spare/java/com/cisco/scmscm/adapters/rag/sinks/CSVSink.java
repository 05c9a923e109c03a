/*
 * Writes each bucket as one CSV row to a time-stamped file and rotates files by line count, by age
 * or on request. processBucket builds the row from the tag, timestamp, record source and escaped
 * values, then appends it to the open stream. Rows go to a name ending in .tmp, and
 * closeCurrentFile renames it to the final name only after flushing and closing it. The sink must
 * be configured by initializeFromSinkSpec and then opened by initialize before any other call. A
 * single lock serializes writing, rotation and shutdown.
 */
package com.cisco.scmscm.adapters.rag.sinks;

import com.cisco.scmscm.adapters.rag.IBucket;
import com.cisco.scmscm.adapters.rag.ISink;
import com.cisco.scmscm.adapters.rag.config.CFCSVSink;
import com.cisco.scmscm.adapters.rag.config.CFSink;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class CSVSink implements ISink {		
	
    /**
     * SimpleDateFormat pattern with a quoted literal suffix, so names look like
     * year-month-day_hour-minute-second.csv and resolve to whole seconds.
     */
    String fileNameFormat = "yyyy-MM-dd_HH-mm-ss'.csv'";
	String dirName = "./csvfilez";
    /**
     * Age limit checked by yooHoo, in seconds.
     */
    long maxAgeSec = 600;
    /**
     * Rows per file before processBucket rotates to a new file.
     */
    long maxLines = 1000;
    /**
     * When true, every field is wrapped in double quotes; when false, csvValue quotes only values
     * that need it.
     */
    boolean useQuotes = true;
    private long savedBuckets=0;
    private long unSavedBuckets=0; 
    /**
     * Rows written to the current file; reset to zero on each rotation.
     */
    private long counter;
    private int totalFilesSaved;
    private FileOutputStream file;
    private String curFileName;
    private String curFileNameFinal;
    private final static String TMP_EXTENSION=".tmp";
    private long currentFileCreationTime;
    private SimpleDateFormat csvFilenameFormatter;	
    private final static char COMMA = ',';
    private final static char DOUBLE_QUOTE = '"';
    private final static char NEWLINE = '\n';
    /**
     * Guards the stream and the name fields so a row is never written to a stream that is being
     * closed or replaced.
     */
    private final Object fileManipulationLock = new Object();
    private final Logger logcat = Logger.getLogger(this.getClass().getName());

    @Override
    public void processBucket(long outtag, IBucket bucket){

        // Held through both the write and any rotation, so concurrent callers can't interleave
        // partial rows.
        synchronized (fileManipulationLock) {
		try {				
			StringBuilder sb = new StringBuilder();
			if (useQuotes) {
				sb.append(DOUBLE_QUOTE);
				sb.append(String.valueOf(outtag));		            
				sb.append(DOUBLE_QUOTE);
			} else {
				sb.append(String.valueOf(outtag));		            
			}

			sb.append(COMMA);
			if (useQuotes) {
				sb.append(DOUBLE_QUOTE);
				sb.append(String.valueOf(bucket.getLastTimeStamp()));		            
				sb.append(DOUBLE_QUOTE);
			} else {
				sb.append(String.valueOf(bucket.getLastTimeStamp()));		            
			}

			sb.append(COMMA);
			if (useQuotes) {
				sb.append(DOUBLE_QUOTE);
				sb.append(String.valueOf(bucket.getRecordSource()));		            
				sb.append(DOUBLE_QUOTE);
			} else {
				sb.append(String.valueOf(bucket.getRecordSource()));		            
			}

			Object [] vals = bucket.getValues();
			for (int i=0;i<vals.length;i++) {
		            sb.append(COMMA);
		            if (useQuotes) {
		    			sb.append(DOUBLE_QUOTE);
		    			sb.append(csvValue(vals[i].toString()));
		    			sb.append(DOUBLE_QUOTE);
		            } else {
		    			sb.append(csvValue(vals[i].toString()));
		            }
			}

			sb.append(NEWLINE);
			// Encodes with the platform default charset; an IOException here or in rotation drops
			// the row and counts it as unsaved.
			file.write(sb.toString().getBytes());									
			savedBuckets++;
			counter++;
			// With maxLines 1000, the 1000th row brings counter to 1000 and triggers rotation
			// right after it is written.
			if (counter >= maxLines) {
				logcat.debug("processBucket - XXX calling closeCurrentfile due to maxlines");	
				closeCurrentFileAndOpenNew();
			}
		} catch (IOException e) {
			logcat.error("lost RDR due to exception", e);		
			unSavedBuckets++;
		}			
        }				
	}

    private void closeCurrentFileAndOpenNew() throws IOException, FileNotFoundException {						
        closeCurrentFile();
        // Keep the old name so a collision can be detected; two rotations within one second would
        // otherwise produce the same name.
        String previousFileNameFinal = curFileNameFinal;
        curFileNameFinal = newFileName();
        if (curFileNameFinal.equals(previousFileNameFinal)) {
            // Names resolve only to the second, so wait for the next second instead of reusing a finished name.
            try {
                // Sleeps to the next second boundary: if the clock reads 300 ms past a second, it
                // sleeps 700 ms.
                Thread.sleep(1000 - System.currentTimeMillis() % 1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt();
            }
            curFileNameFinal = newFileName();
        }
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
        totalFilesSaved++;
        // Moving from .tmp to the final name makes a .csv file appear only once it is complete;
        // the rename result is only logged.
        boolean result = new File(dirName, curFileName).renameTo(new File(dirName, curFileNameFinal));
        logcat.debug("closeCurrentFile - XXX renamed from " + curFileName + " to " + curFileNameFinal  + " -> " + result);
	}

    private String newFileName() {
		String name = csvFilenameFormatter.format(new Date());
		return name;
	}

    /**
     * Doubles embedded double quotes; without useQuotes, a value holding a comma, double quote or
     * line break is wrapped in double quotes.
     */
    private String csvValue(String value) {
        // Doubles each embedded double quote, e.g. a"b becomes a""b; with useQuotes the caller
        // adds the outer quotes, giving "a""b".
        String escaped = value.replace("\"", "\"\"");
        if (useQuotes) {
            return escaped;
        }
        // Without useQuotes, quoting is applied only when a comma, double quote, LF or CR would
        // otherwise break the row.
        if (value.indexOf(COMMA) >= 0 || value.indexOf(DOUBLE_QUOTE) >= 0 || value.indexOf(NEWLINE) >= 0 || value.indexOf('\r') >= 0) {
            return DOUBLE_QUOTE + escaped + DOUBLE_QUOTE;
        }
        return value;
    }


	@Override
	public void flushOutput(long outtag) {
        logcat.debug("flushOutput for outtag "+outtag+" - doing nothing");
	}

	@Override
	public void flushOutput() {
        logcat.debug("flushOutput() - flushing output due to request");
        synchronized (fileManipulationLock) {
    		try {
				// Closes the current file even if it has fewer than maxLines rows, so its rows
				// become visible under the final name.
				closeCurrentFileAndOpenNew();
			} catch (IOException e) {
				logcat.error("flushOutput() - when closing current file:", e);				
			}
        }
	}

	@Override
	public void terminate() {	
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
        	curFileNameFinal= newFileName();
        	curFileName = curFileNameFinal+TMP_EXTENSION;
        	file = new FileOutputStream(new File(dirName,curFileName));	
        	currentFileCreationTime = System.currentTimeMillis();
			counter = 0;
        }
	}

	@Override
	public void initializeFromSinkSpec(CFSink sinkSpec)
			throws IllegalArgumentException {
		if (sinkSpec instanceof CFCSVSink) {
			CFCSVSink spec = (CFCSVSink)sinkSpec;
			// The configured pattern replaces the default; initialize builds the formatter from
			// it.
			fileNameFormat = spec.getFilenameformat();
			dirName  = parseHomeEscape(spec.getDirname());

			// mkdirs returns false when the directory already exists, so the message is logged
			// only when it is created.
			if ((new File(dirName)).mkdirs()) {
	            logcat.debug("initializeFromSinkSpec - created directory "+dirName);
			}

			maxAgeSec = spec.getMaxagesec();
			maxLines = spec.getMaxlines();		
			useQuotes=spec.isUsequotes();
		} else {
			throw new IllegalArgumentException("expected CFCSVSink but got " + sinkSpec.getClass().getName());
		}
	}

	/**
	 * Expands a leading ~ plus separator to a home directory: ~/out becomes home + /out. Other
	 * paths are returned unchanged, and null stays null.
	 */
	public String parseHomeEscape(String dir) {
		if (dir == null) {
			return null;
		}

		String newDir = dir;
		if (dir.startsWith("~"+File.separator)) {
			String pcubeHome = System.getProperty("com.cisco.scmscm.home");
			// The home system property falls back to user.home when it is unset or holds the
			// literal text null.
			if ((pcubeHome==null) || (pcubeHome.equals("null"))) {
				pcubeHome=System.getProperty("user.home");
			}
			newDir = pcubeHome + dir.substring(1);
		}
		return newDir;
	}


	@Override
	public void yooHoo() {
		// Integer division truncates to whole seconds, so with maxAgeSec 600 a file 600999 ms old
		// is kept and one 601000 ms old is rotated.
		if (((System.currentTimeMillis() - currentFileCreationTime)/1000) > maxAgeSec) {
			logcat.debug("closing file due to timeout "+curFileName);	
			flushOutput();
		}		
	}


	@Override
	public void processBucket(long outtag, IBucket bucket, boolean check) {

        // Builds and writes the same row as the two-argument overload.
        synchronized (fileManipulationLock) {
		try {				
			StringBuilder sb = new StringBuilder();
			if (useQuotes) {
				sb.append(DOUBLE_QUOTE);
				sb.append(String.valueOf(outtag));		            
				sb.append(DOUBLE_QUOTE);
			} else {
				sb.append(String.valueOf(outtag));		            
			}

			sb.append(COMMA);
			if (useQuotes) {
				sb.append(DOUBLE_QUOTE);
				sb.append(String.valueOf(bucket.getLastTimeStamp()));		            
				sb.append(DOUBLE_QUOTE);
			} else {
				sb.append(String.valueOf(bucket.getLastTimeStamp()));		            
			}

			sb.append(COMMA);
			if (useQuotes) {
				sb.append(DOUBLE_QUOTE);
				sb.append(String.valueOf(bucket.getRecordSource()));		            
				sb.append(DOUBLE_QUOTE);
			} else {
				sb.append(String.valueOf(bucket.getRecordSource()));		            
			}

			Object [] vals = bucket.getValues();
			for (int i=0;i<vals.length;i++) {
		            sb.append(COMMA);
		            if (useQuotes) {
		    			sb.append(DOUBLE_QUOTE);
		    			sb.append(csvValue(vals[i].toString()));
		    			sb.append(DOUBLE_QUOTE);
		            } else {
		    			sb.append(csvValue(vals[i].toString()));
		            }
			}

			sb.append(NEWLINE);
			file.write(sb.toString().getBytes());									
			savedBuckets++;
			counter++;
			if (counter >= maxLines) {
				logcat.debug("processBucket - XXX calling closeCurrentfile due to maxlines");	
				closeCurrentFileAndOpenNew();
			}
		} catch (IOException e) {
			logcat.error("lost RDR due to exception", e);		
			unSavedBuckets++;
		}			
        }				

	}

} // CSVSink
