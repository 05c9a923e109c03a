/*
 * Holds the output settings shared by writers and works out where each output file goes and what
 * its plain-text header says. The constructor checks the base directory once. outputFileFor builds
 * a path from the aggregator name, a date directory, the device and the aggregation scheme, and
 * gives the file a name with a time suffix plus optional partial and gzip suffixes. asciiHeaderFor
 * renders a two-line delimited header, and ByteToCharMap stops field bytes from producing the
 * current field separator.
 */
package com.cisco.nm.decap.nfc.writer;

import com.cisco.nm.decap.nfc.Aggregator;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.aggbuf.AggBuffer;
import com.cisco.nm.decap.nfc.config.ConfigurationException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class DefaultWriterBase {

  /**
   * Read once per JVM from the system property, so headers use the platform's line ending.
   */
  protected static final String lineSeparator_ 
    = System.getProperty ("line.separator");
  
  public static final String GZIP_FILE_SUFFIX = ".gz";

  public static final String PARTIAL_FILE_SUFFIX = ".partial";
  
  protected final String outputDirBase_;
  
  protected char fieldSeparator_ = '|';
  
  protected boolean isOutputCompressed_ = false;

  /**
   * Formats the end time into the file-name suffix using the default time zone;
   * setFileSuffixDateFormat replaces it.
   */
  protected SimpleDateFormat fileSuffixDateFormat_ = new SimpleDateFormat(".HHmmssZ");

  public DefaultWriterBase()
  throws ConfigurationException
  {
    // With no base given, output goes under the current working directory.
    this(".");
  }
  
  public DefaultWriterBase(String outputDirBase)
  throws ConfigurationException
  {
    // trim any trailing and leading whitespace
    this.outputDirBase_ = (outputDirBase == null ? null : outputDirBase.trim());
    
    if (this.outputDirBase_==null ||
        this.outputDirBase_.length()==0)
    {
      throw new ConfigurationException("outputDirBase empty or not specified");
    }

    // A missing directory is created, but the result of mkdirs isn't checked directly; the
    // isDirectory test below catches both a failed mkdirs and a path that names an ordinary file.
    File outputDir = new File(this.outputDirBase_);
    if (! outputDir.exists())
    {
      // make the directory
      outputDir.mkdirs();
    }
    if (! outputDir.isDirectory()) {
      throw new ConfigurationException("outputDirBase isn't a directory: "+
                                       this.outputDirBase_);
    }
    if (! outputDir.canWrite()) {
      throw new ConfigurationException("outputDirBase write access not allowed: "+
                                       this.outputDirBase_);
    }
  }

  /** Set the separator to use between fields in exported records.
   */
  public void setFieldSeparator(char fieldSeparator)
  {
    this.fieldSeparator_ = fieldSeparator;
  }

  /** Set the date format to use for date suffixes for output files
   */
  public void setFileSuffixDateFormat(String pattern)
  {
    this.fileSuffixDateFormat_ = new SimpleDateFormat(pattern);
  }

  /** Set whether the output files should be compressed in gzip format
   */
  public void setOutputCompressed(boolean isOutputCompressed)
  {
    this.isOutputCompressed_ = isOutputCompressed;
  }

  /**
   * For device r1, aggregator A and scheme S, the result is base/A/<yyyy_MM_dd>/r1/S/r1<time
   * suffix>, plus .partial-<endTime> for partial jobs and .gz when compressed. The date directory
   * sits three levels above the file, which is the depth FilesReadyFile passes to
   * FilesReadyFileBase to find it again.
   */
  protected File outputFileFor(OutputJob job, String device)
  {
    // %OUTPUT_BASE%
    // /%AGGREGATOR_NAME%
    // /%FILENAME_DATE%
    // /%FILENAME_HOST%
    // /%AGGREGATION_SCHEME%
    // /%FILENAME_HOST%%FILE_SUFFIX_DATE%
    
    FilenameDateAndTime dateAndTime = new FilenameDateAndTime(job.endTime);
    StringBuffer dirname = new StringBuffer();
    dirname.append(job.aggregator.getName());
    dirname.append("/");
    // %FILENAME_DATE%
    dirname.append(dateSubdirName(dateAndTime));
    dirname.append("/");
    // %FILENAME_HOST%
    dirname.append(device);
    dirname.append("/");
    // %AGGREGATION_SCHEME%
    dirname.append(job.aggregator.getAggregationScheme().getId());
 
    File dir = new File(outputDirBase_, dirname.toString());
    
    StringBuffer filename = new StringBuffer();
    // %FILENAME_HOST%
    filename.append(device);
    filename.append(fileSuffixDateFormat_.format(new Date(job.endTime)));
    if (job.isPartial) {
      // append .partial-endTime
      filename.append(partialFileSuffixWithTimestamp(job.endTime));
    }
    if (isOutputCompressed_) {
      filename.append(GZIP_FILE_SUFFIX);
    }
    
    File file = new File(dir, filename.toString());
    return file;
  }
  
  /**
   * Produces a line of labelled fields joined by the separator, a line break, then
   * AGGREGATION_DEFINITION followed by the key names and value names joined the same way; the
   * caller ends that second line. With '|' the first line starts SOURCE r1|FORMAT 2|AGGREGATION
   * S|PERIOD 5.
   */
  protected String asciiHeaderFor(OutputJob job,
                                  String ndeSource,
                                  AggBuffer aggBuf)
  {
    Aggregator agg  = job.aggregator;
    StringBuffer hdr  = new StringBuffer();
    
    hdr.append("SOURCE ");
    hdr.append(ndeSource);
    hdr.append(fieldSeparator_);
    hdr.append("FORMAT 2");
    hdr.append(fieldSeparator_);
    hdr.append("AGGREGATION ");
    hdr.append(agg.getAggregationScheme().getId());
    hdr.append(fieldSeparator_);
    hdr.append("PERIOD ");
    if (job.isPartial) {
      hdr.append("PARTIAL");
    }
    else {
      hdr.append(job.aggPeriodMinutes);
    }
    hdr.append(fieldSeparator_);
    hdr.append("STARTTIME ");
    hdr.append(job.startTime / 1000);
    hdr.append(fieldSeparator_);
    hdr.append("ENDTIME ");
    hdr.append(job.endTime / 1000);
    hdr.append(fieldSeparator_);
    hdr.append("FLOWS ");
    hdr.append(aggBuf.getFlowCount());
    hdr.append(fieldSeparator_);
    hdr.append("MISSED ");
    hdr.append(job.missed);
    hdr.append(fieldSeparator_);
    hdr.append("RECORDS ");
    hdr.append(aggBuf.size());
    hdr.append(lineSeparator_);
    hdr.append("AGGREGATION_DEFINITION ");
    
    for (int i=0; i < agg.getKeyBuilders().length; i++) {
      if (i > 0) {
        hdr.append(fieldSeparator_);
      }
      hdr.append(agg.getKeyBuilders()[i].getName());
    }
    for (int i=0; i < agg.getValueBuilders().length; i++) {
      hdr.append(fieldSeparator_);
      hdr.append(agg.getValueBuilders()[i].getName());
    }
    return hdr.toString();
  }

  public static String dateSubdirName(FilenameDateAndTime dateAndTime)
  {
    return dateAndTime.dateStr;
  }

  /**
   * For 1500 ms the result is .partial-1500, so partial files with different end times get
   * different names.
   */
  public static String partialFileSuffixWithTimestamp(long timeMillis)
  {
    StringBuffer buf = new StringBuffer(PARTIAL_FILE_SUFFIX);
    buf.append("-");
    buf.append(timeMillis);
    return buf.toString();
  }
  
  public static class FilenameDateAndTime {
    
    /**
     * SimpleDateFormat isn't thread-safe, so this shared instance is used only inside the
     * synchronized block below.
     */
    private static final SimpleDateFormat dateFormat_ = new SimpleDateFormat("yyyy_MM_dd");
  
    public final String dateStr;
  
    public FilenameDateAndTime(long timeMillis)
    {
      Date date = new Date(timeMillis);
      synchronized (dateFormat_) {
        this.dateStr = dateFormat_.format(date);
      }
    }
  }

  /**
   * Being an inner class, it reads the enclosing writer's current separator on each call, so a
   * separator changed later also applies to maps already handed out.
   */
  public class ByteToCharMap extends Interpreter.DefaultByteToCharMap {
    @Override
    public char getChar(byte ch) {
      char putChar = super.getChar(ch);
      if (putChar==fieldSeparator_) {
        // Change characters that match the field delimiter to '.',
        // or to a space if the delimiter itself is '.'
         putChar = (putChar=='.' ? ' ' : '.');
      }
      return putChar;
    }
  }
  
  /**
   * Returns a new map tied to this writer's field separator.
   */
  public Interpreter.ByteToCharMap getByteToCharMap() {
    return new ByteToCharMap();
  }
  
}
