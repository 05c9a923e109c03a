/*
 * Writes one text file per device for an output job, each holding a header followed by one line or
 * XML element per aggregated record. write() walks the job's device-to-buffer map and asks the
 * base class for each file path. It opens a plain or gzip stream and picks the header and record
 * writers from the output format. The csv-only format gives a plain header with delimited rows,
 * mixed gives an XML header with delimited rows, and xml-only gives a full XML document. After a
 * file closes it can be added to the shared files-ready list, and the job's buffer reference can
 * be dropped to free memory as the loop goes.
 */
package com.cisco.nm.decap.nfc.writer;

import com.cisco.nm.decap.nfc.Aggregator;
import com.cisco.nm.decap.nfc.aggbuf.AggBuffer;
import com.cisco.nm.decap.nfc.aggbuf.AggField;
import com.cisco.nm.decap.nfc.aggbuf.AggFieldType;
import com.cisco.nm.decap.nfc.aggbuf.KeyFields;
import com.cisco.nm.decap.nfc.aggbuf.ValueFields;
import com.cisco.nm.decap.nfc.builder.KeyBuilder;
import com.cisco.nm.decap.nfc.builder.ValueBuilder;
import com.cisco.nm.decap.nfc.config.ConfigurationException;
import com.cisco.nm.decap.nfc.logging.NFCLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class AsciiWriter extends DefaultWriterBase implements Writer 
{
  /**
   * Accepted values for setOutputFormat; mixed is the default.
   */
  public static class OutputFormat {
    public static final String CSV_ONLY = "csv-only";
    public static final String MIXED = "mixed";
    public static final String XML_ONLY = "xml-only";
  }
  
  /**
   * Accepted values for setXMLHeaderFormat; single-line puts the whole XML header on one line.
   */
  public static class XMLHeaderFormat {
    public static final String MULTI_LINE = "multi-line";
    public static final String SINGLE_LINE = "single-line";
  }
  
  private final NFCLogger logger_ = (NFCLogger) NFCLogger.getLogger(getClass());
  /**
   * Captured once when the writer is built, so later changes to the logger's level don't switch
   * debug output on or off here.
   */
  private final boolean isDebugEnabled_ = logger_.isDebugEnabled();

  private String format_ = OutputFormat.MIXED;

  /**
   * Appended after each XML header element; it starts as the platform line separator, which is the
   * multi-line setting.
   */
  private String xmlHeaderLineSeparator_ = lineSeparator_;
  
  private boolean updateFilesReadyFile_ = true;
  
  public AsciiWriter() throws ConfigurationException
  {
    super();
  }
  
  public AsciiWriter(String outputDirBase) throws ConfigurationException
  {
    super(outputDirBase);
  }
  
  /**
   * Any string other than the three constants throws IllegalArgumentException and leaves the
   * current format unchanged; a null format throws NullPointerException from equals.
   */
  public void setOutputFormat(String format) {
    if (!(format.equals(OutputFormat.CSV_ONLY) ||
          format.equals(OutputFormat.MIXED) ||
          format.equals(OutputFormat.XML_ONLY)))
    {
      throw new IllegalArgumentException("unexpected format: " + format);
    }
    format_ = format;
  }
  
  public void setXMLHeaderFormat(String format) {
    if (format.equals(XMLHeaderFormat.MULTI_LINE)) {
      xmlHeaderLineSeparator_ = lineSeparator_;
    } else if (format.equals(XMLHeaderFormat.SINGLE_LINE)) {
      // With an empty separator each XML header element follows the previous one on the same line;
      // write() still ends the header with a newline.
      xmlHeaderLineSeparator_ = "";
    } else {
      throw new IllegalArgumentException("unexpected format: " + format);
    }
  }
  
  public void setUpdateFilesReadyFile(boolean update) {
    updateFilesReadyFile_ = update;
  }
  
  /**
   * Failures are handled per device: they are logged and the loop moves on to the next device, so
   * one unwritable file doesn't stop the rest of the job.
   */
  public void write(OutputJob job, boolean releaseMemoryIncrementally)
  {
    Aggregator agg = job.aggregator;
    
    if (isDebugEnabled_) {
      logger_.debug("asciiwriter.write.called",
                    agg.getName());
    }
    
    for (Map.Entry<String,AggBuffer> entry : job.deviceToAggBufMap.entrySet()) {
      String device = (String) entry.getKey();
      AggBuffer aggBuf = (AggBuffer) entry.getValue();
      
      // Skipping here also means no files-ready entry is made for a device without records.
      if (aggBuf.size()==0) {
        // don't write an empty file
        continue;
      }
      
      BufferedWriter out = null;
      File file = null;
      
      try {
        // make the output directory
        file = outputFileFor(job, device);
        File parentDir = file.getParentFile();
        // mkdirs returns false both on failure and when the directory already exists, so the
        // isDirectory check that follows is what decides success.
        parentDir.mkdirs();
        if (! parentDir.isDirectory()) {
          // the above mkdirs failed
          throw new IOException("Can't create directory: "+parentDir);
        }
        
        if (isDebugEnabled_) {
          logger_.debug("asciiwriter.write.file",file);
        }
        
        if (isOutputCompressed_) {
          // Closing the BufferedWriter closes the whole chain, which is when GZIPOutputStream
          // writes its trailer; the file isn't a complete gzip file until then.
          out = new BufferedWriter(new OutputStreamWriter(
                                     new GZIPOutputStream(
                                         new FileOutputStream(file))));
        }
        else {
          out = new BufferedWriter(new FileWriter(file));
        }
        
        String header;
        // Both mixed and xml-only get an XML header; only csv-only uses the plain header from the
        // base class.
        if (! format_.equals(OutputFormat.CSV_ONLY)) {
          header = xmlHeaderFor(job, device, aggBuf);
        }
        else {
          header = asciiHeaderFor(job, device, aggBuf);
        }
        
        out.write(header);
        out.newLine();
        
        // Only xml-only writes records as XML and closes the root element that xmlHeaderFor
        // opened; mixed pairs the XML header with delimited rows.
        if (format_.equals(OutputFormat.XML_ONLY)) {
          writeXMLRecords(out, aggBuf.entrySet(), job.aggregator);
          out.write("</nfc-output>");
          out.newLine();
        }
        else {
          writeCSVRecords(out, aggBuf.entrySet());
        }
        out.flush();
        out.close();
        // Clearing out marks the close as done, so the finally block won't close the stream a
        // second time.
        out = null;
        
        // update files ready file after file is closed
        if (updateFilesReadyFile_) {
          FilesReadyFile.instance().append(file);
        }  
      }
      catch (IOException ex) {
        logger_.error("asciiwriter.write.ioexception",
                      new Object[]{ agg.getName(), 
                                    ex.toString() }, 
                      ex);
      }
      finally {
        if (out != null) {
          try {
            out.close();
          }
          catch (IOException ex) {
            ;;
          }
        }
        // Runs in finally, so the buffer is released even when writing that device's file failed.
        if (releaseMemoryIncrementally) { 
          entry.setValue(null);
        }
      }
    }
    if (isDebugEnabled_) {
      logger_.debug("asciiwriter.write.returning",
                    agg.getName());
    }
  }
  
  /**
   * Builds the XML header as one string. In xml-only mode it opens nfc-output and header elements
   * that later writes close; otherwise it produces a self-contained nfc-output-header element.
   * Each child line is prefixed by indent, so in xml-only mode children sit four spaces deeper.
   */
  protected String xmlHeaderFor(OutputJob job,
                                String ndeSource,
                                AggBuffer aggBuf)
  {
    Aggregator agg  = job.aggregator;
    StringBuffer hdr  = new StringBuffer();
    
    hdr.append("<?xml version=\"1.0\"?>");
    hdr.append(xmlHeaderLineSeparator_);

    String indent;
    
    if (format_.equals(OutputFormat.XML_ONLY)) { 
      indent = "    ";
      hdr.append("<nfc-output xmlns=\"http://www.cisco.com/nfc/output\" version=\"1.0\">");
      hdr.append(xmlHeaderLineSeparator_);
      
      hdr.append(indent);
      hdr.append("<header>");
      hdr.append(xmlHeaderLineSeparator_);
    }
    else {
      indent = "";
      hdr.append("<nfc-output-header xmlns=\"http://www.cisco.com/nfc/output\" version=\"1.0\">");
      hdr.append(xmlHeaderLineSeparator_);
    }
    
    hdr.append(indent);
    hdr.append("    <source>");
    hdr.append(ndeSource);
    hdr.append("</source>");
    hdr.append(xmlHeaderLineSeparator_);
    
    hdr.append(indent);
    hdr.append("    <aggregator>");
    hdr.append(agg.getName());
    hdr.append("</aggregator>");
    hdr.append(xmlHeaderLineSeparator_);

    hdr.append(indent);
    hdr.append("    <aggregation-scheme name=\"");
    hdr.append(agg.getAggregationScheme().getId());
    hdr.append("\">");
    hdr.append(xmlHeaderLineSeparator_);

    // One key element per key builder, in builder order, which is also the order record fields are
    // written in.
    for (int i=0; i < agg.getKeyBuilders().length; i++) {
      hdr.append(indent);
      hdr.append("        <key name=\"");
      hdr.append(agg.getKeyBuilders()[i].getName());
      hdr.append("\" type=\"");
      hdr.append(AggFieldType.toString(agg.getKeyBuilders()[i].getType()));
      hdr.append("\"/>");
      hdr.append(xmlHeaderLineSeparator_);
    }
    
    for (int i=0; i < agg.getValueBuilders().length; i++) {
      hdr.append(indent);
      hdr.append("        <value name=\"");
      hdr.append(agg.getValueBuilders()[i].getName());
      hdr.append("\" type=\"");
      hdr.append(AggFieldType.toString(agg.getValueBuilders()[i].getType()));
      String usage = agg.getValueBuilders()[i].getUsage();
      // The usage attribute is added only when set; the shared closing quote below ends whichever
      // attribute came last.
      if (usage != null) {
        hdr.append("\" usage=\"");
        hdr.append(usage);
      }
      hdr.append("\"/>");
      hdr.append(xmlHeaderLineSeparator_);
    }
    
    hdr.append(indent);
    hdr.append("    </aggregation-scheme>");
    hdr.append(xmlHeaderLineSeparator_);
    
    // The delimiter element is written only when records are delimited rows, that is, in mixed
    // mode.
    if (! format_.equals(OutputFormat.XML_ONLY)) {
      hdr.append(indent);
      hdr.append("    <delimiter>");
      hdr.append(fieldSeparator_);
      hdr.append("</delimiter>");
      hdr.append(xmlHeaderLineSeparator_);
    }
    hdr.append(indent);
    hdr.append("    <period-minutes>");
    // Partial jobs show the word partial instead of a minute count.
    if (job.isPartial) {
      hdr.append("partial");
    }
    else {
      hdr.append(job.aggPeriodMinutes);
    }
    hdr.append("</period-minutes>");
    hdr.append(xmlHeaderLineSeparator_);
    
    hdr.append(indent);
    hdr.append("    <starttime>");
    // Job times are in milliseconds and are written as whole seconds; for example 90500 becomes
    // 90.
    hdr.append(job.startTime / 1000);
    hdr.append("</starttime>");
    hdr.append(xmlHeaderLineSeparator_);
    
    hdr.append(indent);
    hdr.append("    <endtime>");
    hdr.append(job.endTime / 1000);
    hdr.append("</endtime>");
    hdr.append(xmlHeaderLineSeparator_);
    
    hdr.append(indent);
    hdr.append("    <flows>");
    hdr.append(aggBuf.getFlowCount());
    hdr.append("</flows>");
    hdr.append(xmlHeaderLineSeparator_);
    
    hdr.append(indent);
    hdr.append("    <missed>");
    hdr.append(job.missed);
    hdr.append("</missed>");
    hdr.append(xmlHeaderLineSeparator_);
    
    hdr.append(indent);
    hdr.append("    <records>");
    hdr.append(aggBuf.size());
    hdr.append("</records>");
    hdr.append(xmlHeaderLineSeparator_);
    // No separator follows the closing tag; write() adds the newline after the header.
    if (format_.equals(OutputFormat.XML_ONLY)) {
      hdr.append(indent);
      hdr.append("</header>");
    }
    else {
      hdr.append("</nfc-output-header>");
    }
    return hdr.toString();
  }

  /**
   * Holds one buffer per field type code, shared by all fields of that type written by this
   * writer; type codes used as indexes must lie between 0 and 15.
   */
  private char[][] writeBufferForAggFieldType_ = new char[16][];
  
  protected void writeField(BufferedWriter out, AggField field)
  throws IOException
  {
    // Cache the type-specific write buffers here and use those to
    // write the fields.
    char[] writeBuffer = writeBufferForAggFieldType_[field.getType()];
    // The first field of each type supplies the buffer, and later fields of the same type reuse it
    // instead of getting their own.
    if (writeBuffer == null) {
      writeBuffer = field.getWriteBuffer();
      writeBufferForAggFieldType_[field.getType()] = writeBuffer;
    }
    field.write(out, writeBuffer);
  }
  
  /**
   * Writes one line per entry in iteration order: the key fields joined by the separator, then
   * each value field preceded by the separator. With keys a and b, values 1 and 2, and the default
   * '|', the line is a|b|1|2.
   */
  protected void writeCSVRecords(BufferedWriter out, Set sortedEntries)
  throws IOException
  {
    Iterator entries = sortedEntries.iterator();
    while (entries.hasNext()) {
      Map.Entry entry = (Map.Entry)entries.next();
      KeyFields keys = (KeyFields) entry.getKey();
      ValueFields values = (ValueFields) entry.getValue();
      
      for (int i=0; i < keys.size(); i++) {
        if (i > 0) {
          out.write(fieldSeparator_);
        }
        writeField(out, keys.get(i));
      }
    
      for (int i=0; i < values.size(); i++) {
        out.write(fieldSeparator_);
        writeField(out, values.get(i));
      }
      out.newLine();
     }
  }
  
  /**
   * Writes a records element with one record per entry and names each key and value by the builder
   * at the same index, so field i of a record must correspond to builder i of the aggregator.
   */
  protected void writeXMLRecords(BufferedWriter out, Set sortedEntries, Aggregator agg)
  throws IOException
  {
    KeyBuilder[] keyBuilders = agg.getKeyBuilders();
    ValueBuilder[] valueBuilders = agg.getValueBuilders();
    String indent = "    ";

    out.write(indent);
    out.write("<records>");
    out.newLine();

    Iterator entries = sortedEntries.iterator();
    while (entries.hasNext()) {
      Map.Entry entry = (Map.Entry)entries.next();
      KeyFields keys = (KeyFields) entry.getKey();
      ValueFields values = (ValueFields) entry.getValue();

      out.write(indent);
      out.write(indent);
      out.write("<record>");
      out.newLine();

      for (int i=0; i < keys.size(); i++) {
        out.write(indent);
        out.write(indent);
        out.write(indent);
        out.write("<key name=\"");
        out.write(keyBuilders[i].getName());
        out.write("\">");
        writeField(out, keys.get(i));
        out.write("</key>");
        out.newLine();
      }
  
      for (int i=0; i < values.size(); i++) {
        out.write(indent);
        out.write(indent);
        out.write(indent);
        out.write("<value name=\"");
        out.write(valueBuilders[i].getName());
        out.write("\">");
        writeField(out, values.get(i));
        out.write("</value>");
        out.newLine();
      }
      out.write(indent);
      out.write(indent);
      out.write("</record>");
      out.newLine();
    } // while more records

    out.write(indent);
    out.write("</records>");
    out.newLine();
  }
}
