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

/**
 * Writes each record as a CSV line into a ".tmp" file. The file is renamed to its final name when
 * it reaches maxLines or on terminate.
 */
public class CSVSink implements ISink {
  // parameters provided during config time
  String fileNameFormat = "yyyy-MM-dd_HH-mm-ss'.csv'";
  /**
   * Defaults, replaced by initializeFromSinkSpec before initialize runs.
   */
  String dirName = "./csvfilez";
  long maxLines = 1000;
  boolean useQuotes = true;

  private long savedBuckets = 0; // number of buckets saved since startup
  private long unSavedBuckets = 0; // number of buckets lost

  private long counter;
  private int totalFilesSaved;
  private FileOutputStream file;
  private String curFileName;
  private String curFileNameFinal;
  private static final String TMP_EXTENSION = ".tmp";
  private long currentFileCreationTime;
  private SimpleDateFormat csvFilenameFormatter;
  private static final char COMMA = ',';
  private static final char NEWLINE = '\n';

  private final Logger logcat = Logger.getLogger(this.getClass().getName());

  // the following lock should be held for all operation on current file
  // just to make sure they are of the proper timing, count and so on
  private final Object fileManipulationLock = new Object();

  public void processRDROutput(List<Object> outRDRVals, String header,
      int sceIP) {
    synchronized (this.fileManipulationLock) {
      try {
        StringBuilder sb = new StringBuilder();
        // The source IP is the first column when enabled.
        if (CustomAdapter.includeRecordSource)
          sb.append(String.valueOf(sceIP));
        // The header is written once per file, before its first line, exactly as given; no newline
        // is added here.
        if (this.counter == 0) {
          file.write(header.getBytes());
        }
        for (int i = 0; i < outRDRVals.size(); i++) {
          sb.append(COMMA);
          if (outRDRVals.get(i) != null) {
            sb
                .append(StringEscapeUtils.escapeCsv(outRDRVals.get(i)
                    .toString()));
          }
        }
        // Every value is preceded by a comma, so without the source column the leading comma is
        // removed. With an empty value list and no source column the builder is empty, and
        // deleteCharAt throws StringIndexOutOfBoundsException, which the IOException handler does
        // not catch.
        if (!CustomAdapter.includeRecordSource)
          sb.deleteCharAt(0);
        sb.append(NEWLINE);
        // getBytes encodes with the platform default charset.
        file.write(sb.toString().getBytes());
        this.savedBuckets++;
        this.counter++;
        // With maxLines 1000, writing line 1000 rolls over to a new file with counter 0. Each file
        // therefore holds at most 1000 data lines plus the header.
        if (this.counter >= this.maxLines) {
          this.logcat
              .debug("processRDROutput - XXX calling closeCurrentfile due to maxlines");
          this.closeCurrentFileAndOpenNew();
        }
      } catch (IOException e) {
        this.logcat
            .error("lost RDR due to exception", e);
        this.unSavedBuckets++;
      }
    }
  }

  // updates collateral info
  // assumes that caller holds the fileManipulationLock monitor lock
  // may throw exception if cannot open new file
  private void closeCurrentFileAndOpenNew() throws IOException,
  FileNotFoundException {
    // first, close the file and rename it
    this.closeCurrentFile();

    // now open the new one
    this.curFileNameFinal = this.uniqueFileName(this.newFileName());
    this.logcat
        .debug("closeCurrentFile - XXX curFileNameFinal set to "
            + this.curFileNameFinal);
    // Names come from the formatter at the current time. With the default format, two files opened
    // within the same second would get the same name, so a numbered suffix is added when it is taken.
    this.curFileName = this.curFileNameFinal + CSVSink.TMP_EXTENSION;
    this.logcat.debug("closeCurrentFile - XXX curFileName set to "
        + this.curFileName);
    this.file = new FileOutputStream(new File(this.dirName, this.curFileName));
    this.currentFileCreationTime = System.currentTimeMillis();
    this.counter = 0;
  }

  // updates collateral info, does not open another one
  // assumes that caller holds the fileManipulationLock monitor lock
  // this call is used to finalize the current file - from terminate() and used
  // by closeCurrentFileAndOpenNew()
  private void closeCurrentFile() throws IOException {    
    // The stream is closed before the rename so the final file is complete. The renameTo result is
    // only logged.
    this.file.flush();
    this.file.close();
    this.totalFilesSaved++;
    boolean result = new File(this.dirName, this.curFileName)
    .renameTo(new File(this.dirName, this.curFileNameFinal));
    this.logcat.debug("closeCurrentFile - XXX renamed from "
        + this.curFileName + " to " + this.curFileNameFinal + " -> " + result);
  }

  /**
   * SimpleDateFormat is not thread-safe; every caller holds fileManipulationLock.
   */
  private String newFileName() {
    String name = this.csvFilenameFormatter.format(new Date());
    return name;
  }

  // adds a numbered suffix before the extension while a file of that name exists
  private String uniqueFileName(String name) {
    String unique = name;
    int dot = name.lastIndexOf('.');
    for (int i = 1; new File(this.dirName, unique).exists(); i++) {
      unique = dot > 0 ? name.substring(0, dot) + "_" + i + name.substring(dot)
          : name + "_" + i;
    }
    return unique;
  }

  /**
   * Closes without opening a new file. Later writes go to the closed stream and are counted as
   * unsaved.
   */
  @Override
  public void terminate() {
    this.logcat
        .debug("terminate() - closing current output due to request");
    synchronized (this.fileManipulationLock) {
      try {
        closeCurrentFile();
      } catch (IOException e) {
        this.logcat.error("terminate() - when closing current file:", e);
      }
    }
  }

  /**
   * Reads fileNameFormat and dirName, so it must follow initializeFromSinkSpec. The directory has
   * to exist already.
   */
  public void initialize() throws Exception {
    synchronized (this.fileManipulationLock) {
      this.csvFilenameFormatter = new SimpleDateFormat(
          this.fileNameFormat);
      this.curFileNameFinal = newFileName();
      this.curFileName = this.curFileNameFinal + CSVSink.TMP_EXTENSION;
      this.file = new FileOutputStream(new File(this.dirName, this.curFileName));
      this.currentFileCreationTime = System.currentTimeMillis();
      this.counter = 0;
    }
  }

  public void initializeFromSinkSpec(CFSink sinkSpec)
      throws IllegalArgumentException {
    if (sinkSpec instanceof CFCSVSink) {
      CFCSVSink spec = (CFCSVSink) sinkSpec;
      this.fileNameFormat = spec.getFilenameformat();
      this.dirName = parseHomeEscape(spec.getDirname());
      // mkdirs returns false when the directory already exists, so the log line appears only when
      // it is created.
      if (new File(this.dirName).mkdirs()) {
        logcat.debug("initializeFromSinkSpec - created directory "
            + this.dirName);
      }
      this.maxLines = spec.getMaxlines();
    } else {
      throw new IllegalArgumentException("expected CFCSVSink but got "
          + sinkSpec.getClass().getName());
    }
  }

  // not used by this sink - output arrives through processRDROutput
  public void processRdrOutput(Object[] outputVals, long tag) {
  }
  
  /**
   * Only a leading "~" followed by the separator is expanded. A property value of the literal text
   * "null" counts as unset. Example: "~/csv" with home "/opt/x" gives "/opt/x/csv".
   */
  public String parseHomeEscape(String dir) {
    if (dir == null)
      return null;
    String newDir = dir;
  
    if (dir.startsWith("~" + File.separator) || dir.startsWith("~/")) {
      String pcubeHome = System.getProperty("com.cisco.scmscm.home");
      if (pcubeHome == null || pcubeHome.equals("null"))
        pcubeHome = System.getProperty("user.home");
      newDir = pcubeHome + dir.substring(1);
    }
  
    return newDir;
  }
}
