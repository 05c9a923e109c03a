/*
 * Writes each bucket as one comma-separated line into a file in dirName. It rolls over to a new
 * file after maxLines lines, after maxAgeSec seconds when yooHoo is called, or on flushOutput().
 * Each file is written under its final name plus a .tmp suffix and renamed to the final name when
 * it is closed. initializeFromSinkSpec may set the options, and then initialize must run before
 * any bucket arrives, because it builds the name formatter and opens the first stream. File work
 * in processBucket, flushOutput(), terminate and initialize runs under fileManipulationLock, so
 * writes and rollovers from different threads do not interleave.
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
    // config params    
    String fileNameFormat="yyyy-MM-dd_HH-mm-ss'.csv'";
    String dirName="./csvfilez";
    /**
     * Age limit in whole seconds; it is checked only when yooHoo is called.
     */
    long maxAgeSec=600;
    long maxLines=1000;
    boolean useQuotes=true;
    
    /**
     * Count buckets written and buckets lost to an IOException; the shown code only increments
     * them.
     */
    private long savedBuckets=0;
    private long unSavedBuckets=0;
    // working variables
    private long counter;
    private int totalFilesSaved;
    private FileOutputStream file;

    /**
     * curFileName is the .tmp name being written, and curFileNameFinal is the name that file gets
     * when it is closed.
     */
    private String curFileName,curFileNameFinal;
    private final static String TMP_EXTENSION=".tmp";
    private long currentFileCreationTime;
    private SimpleDateFormat csvFilenameFormatter;
    private final static char COMMA=',';
    private final static char DOUBLE_QUOTE='"';
    private final static char NEWLINE='\n';
    
    private final Object fileManipulationLock = new Object();
    private final Logger logcat = Logger.getLogger(this.getClass().getName());
    
    public void processBucket(long outtag, IBucket bucket) {
        synchronized(fileManipulationLock) {
            try {
                // write outtag first
                StringBuilder sb= new StringBuilder();
                
                // With quotes on, outtag 7, timestamp 1000, source s and values a and b give the
                // line "7","1000","s","a","b"; with quotes off the same bucket gives 7,1000,s,a,b.
                // Quote characters or commas inside a value are written as they are.
                if (useQuotes) {
                    sb.append(DOUBLE_QUOTE);
                    sb.append(String.valueOf(outtag));
                    sb.append(DOUBLE_QUOTE);
                } else {
                    sb.append(String.valueOf(outtag));
                }
                sb.append(COMMA);
                
                // and now timestamp
                if (useQuotes) {
                    sb.append(DOUBLE_QUOTE);
                    sb.append(String.valueOf(bucket.getLastTimeStamp()));
                    sb.append(DOUBLE_QUOTE);
                } else {
                    sb.append(String.valueOf(bucket.getLastTimeStamp()));
                }
                sb.append(COMMA);
                 
                // and now recordsource
                if (useQuotes) {
                    sb.append(DOUBLE_QUOTE);
                    sb.append(String.valueOf(bucket.getRecordSource()));
                    sb.append(DOUBLE_QUOTE);
                } else {
                    sb.append(String.valueOf(bucket.getRecordSource()));
                }
                // now the elements
                Object[] vals=bucket.getValues();
                // Each value is preceded by its comma, so the line gets no trailing comma;
                // toString is called on every value.
                for (int i=0; i<vals.length; i++) {
                    sb.append(COMMA);
                    if (useQuotes) {
                        sb.append(DOUBLE_QUOTE);
                        sb.append(vals[i].toString());
                        sb.append(DOUBLE_QUOTE);
                    } else {
                        sb.append(vals[i].toString());
                    }
                }
                sb.append(NEWLINE);
                // getBytes encodes the line with the platform default charset.
                file.write(sb.toString().getBytes());
                savedBuckets++;
                counter++;
                // The check follows the write, so with maxLines 1000 the 1000th line closes the
                // file and the next bucket goes into a new one.
                if (counter>=maxLines) {
                    logcat.debug("processBucket - XXX calling closeCurrentfile due to maxlines");
                    closeCurrentFileAndOpenNew();
                }
            } catch (IOException e) {
                logcat.error("lost RDR due to exception",e);
                unSavedBuckets++;
            }
        }
    }

    /**
     * Closes and renames the current file, then opens a fresh .tmp file whose name comes from the
     * current time.
     */
    private void closeCurrentFileAndOpenNew() throws IOException, FileNotFoundException {
        closeCurrentFile();
        String baseName = newFileName();
        curFileNameFinal = baseName;
        // Several rollovers within one second give the same name, so a counter keeps names distinct.
        for (int n = 1; new File(dirName, curFileNameFinal).exists()
                || new File(dirName, curFileNameFinal+TMP_EXTENSION).exists(); n++) {
            // Each pass rebuilds the name from baseName and puts -n before the last dot: x.csv
            // becomes x-1.csv, then x-2.csv, for as long as either that name or its .tmp form
            // exists.
            int dot = baseName.lastIndexOf('.');
            curFileNameFinal = dot < 0 ? baseName + "-" + n
                    : baseName.substring(0, dot) + "-" + n + baseName.substring(dot);
        }
        logcat.debug("closeCurrentFile - XXX curFileNameFinal set to "+curFileNameFinal);
        curFileName = curFileNameFinal+TMP_EXTENSION;
        logcat.debug("closeCurrentFile - XXX curFileName set to "+curFileName);
        file = new FileOutputStream(new File(dirName,curFileName));
        // The creation time and the line counter are reset together with the new stream, so the
        // age and line limits start over.
        currentFileCreationTime = System.currentTimeMillis();
        counter=0;
    }

    private void closeCurrentFile() throws IOException {
        file.flush();
        file.close();
        totalFilesSaved++;
        // The rename result is only logged; if the rename fails, the data stays under the .tmp
        // name, and totalFilesSaved has already been counted.
        boolean result = new File(dirName,curFileName).renameTo(new File(dirName,curFileNameFinal));
        logcat.debug("closeCurrentFile - XXX renamed from "+curFileName+" to "+curFileNameFinal+" -> "+result);
    }
    
    private String newFileName() {
        // The date pattern supplies the whole name, extension included, so files created in the
        // same second share this base name.
        String name = csvFilenameFormatter.format(new Date());
        return name;
    }
    
    public void flushOutput(long outtag) {
        logcat.debug("flushOutput for outtag "+outtag+" - doing nothing");
    }
    public void flushOutput() {
        logcat.debug("flushOutput() - flushing output due to request");
        synchronized (fileManipulationLock) {
            try {
                // Rolls over even when the current file has no lines, which produces an empty
                // finished file.
                closeCurrentFileAndOpenNew();
            } catch (IOException e) {
                logcat.error("flushOutput() - when closing current file:", e);
            }
        }
    }
    
    public void terminate() {
        logcat.debug("terminate() - closing current output due to request");
        synchronized (fileManipulationLock) {
            try {
                // Closes and renames without opening a new stream, so buckets that arrive after
                // this fail to write and are counted as unsaved.
                closeCurrentFile();
            } catch (IOException e) {
                logcat.error("terminate() - when closing current file:", e);
            }
        }
    }

    public void initialize() throws Exception {
        synchronized (fileManipulationLock) {
            // The formatter is built here, so any filename format from initializeFromSinkSpec must
            // be set before this call.
            csvFilenameFormatter = new SimpleDateFormat(fileNameFormat);
            curFileNameFinal = newFileName();
            curFileName = curFileNameFinal+TMP_EXTENSION;
            // Unlike later rollovers, the first file gets no collision suffix.
            file = new FileOutputStream(new File(dirName,curFileName));
            currentFileCreationTime = System.currentTimeMillis();
            counter=0;
        }
    }

    public void initializeFromSinkSpec(CFSink sinkSpec)
            throws IllegalArgumentException {
        if (sinkSpec instanceof CFCSVSink) {
            CFCSVSink spec = (CFCSVSink) sinkSpec;
            fileNameFormat = spec.getFilenameformat();
            dirName = parseHomeEscape(spec.getDirname());
            File dir = new File(dirName);
            // mkdirs returns false both when the directory already exists and when it cannot be
            // made; only a successful creation is logged.
            if (dir.mkdirs())
                logcat.debug("initializeFromSinkSpec - created directory "+dirName);
            maxAgeSec = spec.getMaxagesec();
            maxLines = spec.getMaxlines();
            useQuotes = spec.isUsequotes();
        } else {
            throw new IllegalArgumentException("expected CFCSVSink but got "+(sinkSpec.getClass().getName()));
        }
    }

    public String parseHomeEscape (String dir) {
        if (null==dir)
            return null;
        String newDir=dir;
        // Only a leading ~ followed by the separator is expanded: with home /opt/x, ~/csv becomes
        // /opt/x/csv, while ~csv or a bare ~ is left unchanged.
        if (dir.startsWith("~"+File.separator)) {
            String pcubeHome = System.getProperty("com.cisco.scmscm.home");
            // The literal text null counts as unset, and then user.home is used.
            if (pcubeHome==null || pcubeHome.equals("null"))
                pcubeHome = System.getProperty("user.home");
            newDir = pcubeHome+dir.substring(1);
        }
        return newDir;
    }
    
    public void yooHoo() {
        // Integer division truncates the age: with maxAgeSec 600, an age of 600.9 s gives 600,
        // which is not greater than 600, so rollover waits until 601 s. The creation time is read
        // outside the lock.
        if (((System.currentTimeMillis()-currentFileCreationTime)/1000)>maxAgeSec) {
            logcat.debug("closing file due to timeout "+curFileName);
            flushOutput();
        }
    }
    
}
