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

/**
 * Class for writing aggregation output to local files in ASCII format.
 * (Also see {@link FilesReadyFile}.)
 * 
 */

public class AsciiWriter extends DefaultWriterBase implements Writer {

    //----------------------- Constants --------------------------

    /**
     * This class contains the string constants which may
     * be used to specify the output format to use,
     * via a call to
     * {@link AsciiWriter#setOutputFormat(String)}.
     */
    public static class OutputFormat {
        /** The header and the records are written as plain
            delimiter-separated text. */
        public static final String CSV_ONLY = "csv-only";
        /** Output is partly XML and partly CSV (comma separated values).
            The header is XML, as is the section listing the key and value
            names. The section listing the key and value values uses
            one line per set of key and value values, using the 
            delimiter character to 
            separate the fields. This is the default setting.
         */
        public static final String MIXED = "mixed";
        /** The header and the records are both written as XML. */
        public static final String XML_ONLY = "xml-only";
    }

    /**
     * This class contains the string constants which may
     * be used to specify how the generated XML header should format
     * itself, via a call to
     * {@link AsciiWriter#setXMLHeaderFormat(String)}.
     * The default is
     * {@link #MULTI_LINE}.
     */
    public static class XMLHeaderFormat {
        /** Use a single line to make the header easier to process programmatically. */
        public static final String SINGLE_LINE = "single-line";
        /** Use multiple lines to make the header human-friendly. */
        public static final String MULTI_LINE = "multi-line";
    }


    //----------------------- Logger --------------------------

    /**
     * The logger for this NFC engine class.
     */
    private final NFCLogger logger_ = (NFCLogger)NFCLogger.getLogger(getClass());

    /**
     * In order to avoid the overhead of calling
     * {@link #logger_#isDebugEnabled()}
     * all the time, calling
     * {@link #isDebugEnabled_} instead.
     */
    private final boolean isDebugEnabled_ = logger_.isDebugEnabled();


    //----------------------- Public Instance Methods --------------------------

    /**
     * To specify the XML header formatting to use, pass
     * one of the XMLHeaderFormat.* constants as 'format'.
     * The default is
     * {@link XMLHeaderFormat#MULTI_LINE}.
     * 
     * @param format  one of the XMLHeaderFormat.* constants
     *
     * @throws IllegalArgumentException if an unexpected format is passed
     */
    public void setXMLHeaderFormat(String format)
    {
        // A null format throws NullPointerException here. SINGLE_LINE only drops the line breaks;
        // the indentation spaces are still written, so the header becomes one long line.
        if (format.equals(XMLHeaderFormat.MULTI_LINE))
            xmlHeaderLineSeparator_ = lineSeparator_;
        else if (format.equals(XMLHeaderFormat.SINGLE_LINE))
            xmlHeaderLineSeparator_ = "";
        else
            throw new IllegalArgumentException("unexpected format: "+format);
    }

    /**
     * This value indicates whether or not the file named
     * like the output file (except with
     * {@link FilesReadyFile#EXTENSION}
     * added), should be appended to when
     * a writer instance writes to the output file.
     * Default is true.
     */
    public void setUpdateFilesReadyFile(boolean update)
    { updateFilesReadyFile_ = update; }


    //----------------------- Methods of Interface Writer --------------------------

    /**
     * Writes one output file per device.
     * <p>
     * If 'isOutputCompressed' has been set to true, then the
     * file will be compressed using GZIP.
     * @see #setOutputCompressed(boolean)
     * 
     * @see #setOutputFormat(String)
     * @see #setXMLHeaderFormat(String)
     * @see com.cisco.nm.decap.nfc.Engine
     */
    public void write(OutputJob job,
                boolean releaseMemoryIncrementally)
    {
        final Aggregator agg = job.aggregator;
        if (isDebugEnabled_)
            logger_.debug("asciiwriter.write.called",agg.getName());
        // Each device gets its own file, and a failure on one device is logged without stopping
        // the others.
        for ( Map.Entry<String, AggBuffer> entry : job.deviceToAggBufMap.entrySet()){
            String device = entry.getKey();
            AggBuffer aggBuf = entry.getValue();

            // An empty buffer gets no file and no files-ready entry. It is also left in the map
            // even when releaseMemoryIncrementally is true, because this skips the finally block.
            if (aggBuf.size() == 0) continue;

            BufferedWriter f = null;
            File file = null;
            try {
                    file = outputFileFor(job, device);
                    File parentDir = file.getParentFile();
                    // mkdirs() also returns false when the directory already exists, so success is
                    // judged by isDirectory() rather than by its result.
                    parentDir.mkdirs();
                    if (!parentDir.isDirectory())
                        throw new IOException("Can't create directory: "+parentDir);
                    if (isDebugEnabled_)
                        logger_.debug("asciiwriter.write.file",file);
                    // GZIP output is only complete once the writer is closed, because closing
                    // writes the trailer. The OutputStreamWriter uses the platform default
                    // charset.
                    if (isOutputCompressed_)
                        f = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file))));
                    else
                        f = new BufferedWriter(new FileWriter(file));

                    String header;
                    // Only CSV_ONLY gets the plain header. MIXED and XML_ONLY both get an XML
                    // header, which xmlHeaderFor shapes by format_.
                    if (format_.equals(OutputFormat.CSV_ONLY)) {
                        header = asciiHeaderFor(job, device, aggBuf);
                    }
                    else
                        header = xmlHeaderFor(job, device, aggBuf);
                    // The header carries no trailing line break, so the newLine() below ends it.
                    f.write(header);
                    f.newLine();
    
                    // In XML_ONLY the header leaves the <nfc-output> root open after </header>, so
                    // the records and the closing root tag must follow here. In MIXED the header
                    // is a complete element and the records are delimited lines.
                    if (format_.equals(OutputFormat.XML_ONLY)) {
                        writeXMLRecords(f, aggBuf.entrySet(), job.aggregator);
                        f.write("</nfc-output>");
                        f.newLine();
                    }
                    else {
                        writeCSVRecords(f, aggBuf.entrySet());
                    }

                    // The file is closed before it is listed in the files-ready file, so a listed
                    // file is always complete. An IOException before this point means no entry is
                    // appended.
                    f.flush();
                    // Nulling f stops the finally block from closing the writer a second time.
                    f.close(); f = null;

                    if (updateFilesReadyFile_)
                        FilesReadyFile.instance().append(file);
            }
            catch(IOException ex) {
                // Logged per device, and the loop continues with the next device.
                logger_.error("asciiwriter.write.ioexception",
                        new Object[]{agg.getName(),ex.toString()},
                        ex);
            }
            finally {
                if (f != null) {
                    try {
                        // Errors from this close are ignored so the error already logged stays the
                        // one reported.
                        f.close();
                    }
                    catch (IOException ex) {}
                }
                // The buffer is released whether or not the write succeeded, so callers must not
                // read these map values afterwards.
                if (releaseMemoryIncrementally)
                    entry.setValue(null);
            }
        }
        if (isDebugEnabled_)
            logger_.debug("asciiwriter.write.returning",agg.getName());
    }


    //----------------------- configuration parms --------------------------

    private String format_ = OutputFormat.MIXED;
    /**
     * Field initializers run after the superclass constructor, so the default takes lineSeparator_
     * as the base class left it.
     */
    private String xmlHeaderLineSeparator_ = lineSeparator_;
    private boolean updateFilesReadyFile_ = true;


    //----------------------- Instance Methods --------------------------

    /**
     * Create AsciiWriter using the default directory.
     */
    public AsciiWriter() throws ConfigurationException {
    }

    /**
     * Create AsciiWriter using the specified directory.
     * 
     * @param outputDirBase  the base directory for output
     *
     * @throws ConfigurationException if the specified directory
     *      cannot be used
     */
    public AsciiWriter(String outputDirBase) throws ConfigurationException {
        super(outputDirBase);
    }

    /**
     * To select the output format, pass one of the OutputFormat.*
     * constants as the 'format' parameter.
     * The default is
     * {@link OutputFormat#MIXED}.
     * 
     * @param format  one of the OutputFormat.* constants
     *
     * @throws IllegalArgumentException if an unexpected format is passed
     */
    public void setOutputFormat(String format)
    {
        // A null format throws NullPointerException. An unknown format leaves format_ unchanged.
        if (   format.equals(OutputFormat.CSV_ONLY)
            || format.equals(OutputFormat.MIXED)
            || format.equals(OutputFormat.XML_ONLY))
        {
            format_ = format;
        }
        else
            throw new IllegalArgumentException("unexpected format: "+format);
    }


    /**
     * Accepts the key fields of a key in
     * the argument aggBuf's map and
     * writes them to f. The value fields of
     * the key's associated value are then
     * written, separated by the delimiter.
     */
    protected void writeCSVRecords(BufferedWriter f, Set sortedEntries) throws IOException {
        // One line per entry, in the set's iteration order. Key fields are joined by the
        // separator, and every value field is preceded by one. For example, keys a,b and values
        // 3,4 with ',' give "a,b,3,4".
        Iterator entries = sortedEntries.iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry)entries.next();
            KeyFields keys= (KeyFields)entry.getKey();
            ValueFields values = (ValueFields)entry.getValue();
            for (int i=0; i<keys.size(); i++) {
                if (i > 0)
                    f.write(fieldSeparator_);
                writeField(f, keys.get(i));
            }
            for (int i=0; i<values.size(); i++) {
                f.write(fieldSeparator_);
                writeField(f, values.get(i));
            }
            f.newLine();
        }
    }

    // One reusable write buffer per field type, created on first use.
    private char[][] writeBufferForAggFieldType_ = new char[16][];

    protected void writeField(BufferedWriter w, AggField f) throws IOException
    {
        // The field type indexes a 16-slot array, so types must lie in 0..15. The buffer from the
        // first field of a type is reused for every later field of that type in this instance, so
        // calls through one instance must not overlap.
        char[] writeBuffer = writeBufferForAggFieldType_[f.getType()];
        if (writeBuffer == null) {
            writeBuffer = f.getWriteBuffer();
            writeBufferForAggFieldType_[f.getType()] = writeBuffer;
        }
        f.write(w, writeBuffer);
    }

    /**
     * Writes each entry of sortedEntries to f as an XML
     * record element, with one key element per key field
     * and one value element per value field, named after
     * the aggregator's key and value builders.
     */
    protected void writeXMLRecords(BufferedWriter f, Set sortedEntries,
            Aggregator agg)
    throws IOException
    {
        // Key field i is named by keyBuilders[i], and value field i by valueBuilders[i], so each
        // record needs no more fields than there are builders.
        KeyBuilder keyBuilders[] = agg.getKeyBuilders();
        ValueBuilder valueBuilders[] = agg.getValueBuilders();
        final String indent = "    ";
        // The records sit one indent inside the <nfc-output> root opened by the header. Each
        // record is at two indents and its fields at three.
        f.write(indent); f.write("<records>"); f.newLine();
        Iterator entries = sortedEntries.iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry)entries.next();
            KeyFields keys= (KeyFields)entry.getKey();
            ValueFields values = (ValueFields)entry.getValue();
            f.write(indent);
            f.write(indent);
            f.write("<record>"); f.newLine();
            for (int i=0; i<keys.size(); i++) {
                f.write(indent);
                f.write(indent);
                f.write(indent);
                f.write("<key name=\""); f.write(keyBuilders[i].getName()); f.write("\">");
                writeField(f, keys.get(i));
                f.write("</key>"); f.newLine();
            }
            for (int i=0; i<values.size(); i++) {
                f.write(indent);
                f.write(indent);
                f.write(indent);
                f.write("<value name=\""); f.write(valueBuilders[i].getName()); f.write("\">");
                writeField(f, values.get(i));
                f.write("</value>"); f.newLine();
            }
            f.write(indent);
            f.write(indent);
            f.write("</record>"); f.newLine();
        }
        f.write(indent); f.write("</records>"); f.newLine();
    }


    /**
     * In XML_ONLY this opens <nfc-output> and <header> but closes only <header>, and write()
     * closes the root. Otherwise it returns a complete <nfc-output-header> element. The extra
     * indent in XML_ONLY reflects the deeper nesting under <header>.
     */
    protected String xmlHeaderFor(OutputJob job, String ndeSource, AggBuffer aggBuf)
    {
        Aggregator agg = job.aggregator;
        StringBuffer hdr = new StringBuffer();
        hdr.append("<?xml version=\"1.0\"?>");
        hdr.append(xmlHeaderLineSeparator_);
        String indent;
        if (format_.equals(OutputFormat.XML_ONLY)) {
            indent = "    ";
            hdr.append("<nfc-output xmlns=\"http://www.cisco.com/nfc/output\" version=\"1.0\">");
            hdr.append(xmlHeaderLineSeparator_);
            hdr.append(indent); hdr.append("<header>");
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
        for (int i=0; i<agg.getKeyBuilders().length; i++) {
            hdr.append(indent);
            hdr.append("        <key name=\"");
            hdr.append(agg.getKeyBuilders()[i].getName());
            hdr.append("\" type=\"");
            hdr.append(AggFieldType.toString(agg.getKeyBuilders()[i].getType()));
            hdr.append("\"/>");
            hdr.append(xmlHeaderLineSeparator_);
        }
        for (int i=0; i<agg.getValueBuilders().length; i++) {
            hdr.append(indent);
            hdr.append("        <value name=\"");
            hdr.append(agg.getValueBuilders()[i].getName());
            hdr.append("\" type=\"");
            hdr.append(AggFieldType.toString(agg.getValueBuilders()[i].getType()));
            // The usage attribute appears only when it is non-null. It closes the type's quote and
            // opens its own, giving type="x" usage="y"/>.
            String usage = agg.getValueBuilders()[i].getUsage();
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
        // The delimiter is listed only when records are delimited lines, since XML records do not
        // use it.
        if (!format_.equals(OutputFormat.XML_ONLY)) {
            hdr.append(indent);
            hdr.append("    <delimiter>");
            hdr.append(fieldSeparator_);
            hdr.append("</delimiter>");
            hdr.append(xmlHeaderLineSeparator_);
        }
        hdr.append(indent);
        hdr.append("    <period-minutes>");
        // A partial job writes the word "partial" in place of a minute count.
        if (job.isPartial) hdr.append("partial");
        else hdr.append(job.aggPeriodMinutes);
        hdr.append("</period-minutes>");
        hdr.append(xmlHeaderLineSeparator_);
        hdr.append(indent);
        hdr.append("    <starttime>");
        // Integer division truncates, so for example 90999 is written as 90.
        hdr.append(job.startTime / 1000L);
        hdr.append("</starttime>");
        hdr.append(xmlHeaderLineSeparator_);
        hdr.append(indent);
        hdr.append("    <endtime>");
        hdr.append(job.endTime / 1000L);
        hdr.append("</endtime>");
        hdr.append(xmlHeaderLineSeparator_);
        hdr.append(indent);
        hdr.append("    <flows>");
        // The flow count can differ from <records>, which is the number of entries and therefore
        // of record lines or elements written.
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
        if (format_.equals(OutputFormat.XML_ONLY)) {
            hdr.append(indent);
            hdr.append("</header>");
        }
        else
            hdr.append("</nfc-output-header>");
        return hdr.toString();
    }

}
