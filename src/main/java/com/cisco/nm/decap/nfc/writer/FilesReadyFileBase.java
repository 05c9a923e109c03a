/*
 * Keeps per-date list files that name output files once they are complete. append chooses the list
 * from the date directory a fixed number of levels above the given file. It creates the list with
 * a header line if the list is new, then adds the file's canonical path. The method is
 * synchronized, so appends from several writer threads on one instance don't interleave.
 */
package com.cisco.nm.decap.nfc.writer;

import com.cisco.nm.decap.nfc.logging.NFCLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilesReadyFileBase {
  
  private final String fileNameBase_;
  private final String header_;
  /**
   * Number of parent steps from an output file to its date directory; for example, 3 reaches the
   * yyyy_MM_dd directory from a file made by outputFileFor.
   */
  private final int datePositionFromEndOfPath_;
  
  private String dirName_ = ".";
  
  private final NFCLogger logger_ = (NFCLogger) NFCLogger.getLogger(getClass());
  private final boolean isDebugEnabled_ = logger_.isDebugEnabled();
  
  protected FilesReadyFileBase(String fileNameBase, String header, int datePositionFromEndOfPath) {
    this.fileNameBase_ = fileNameBase;
    this.header_ = header;
    this.datePositionFromEndOfPath_ = datePositionFromEndOfPath;
  }
  
  /**
   * Set the root directory for the filesReady lists.
   */
  public void setDirectory(String dirName) {
    // Later appends use the new directory; lists already written stay where they are.
    dirName_ = dirName;
  }
  
  /**
   * Append the specified file to the filesReady list.
   */
  public synchronized String append(File file)
  {
    // Stays null when writing fails, so callers get null instead of a path.
    String result = null;
    
    if (isDebugEnabled_) {
      logger_.debug("filesreadyfilebase.append", file);
    }
    
    // An IllegalArgumentException for a path without a valid date directory is thrown here,
    // outside the try, so it reaches the caller.
    String filesReadyFileName = filesReadyFileFor(file);
    
    BufferedWriter writer = null;
    try {
      File filesReadyFile = new File(filesReadyFileName);
      // Checked before opening, because opening in append mode creates the file, and this flag
      // decides whether the header is written.
      boolean filesReadyFileExists = filesReadyFile.exists();
      if (! filesReadyFileExists) {
        File dir = filesReadyFile.getParentFile();
        if (! dir.isDirectory()) {
          // A false mkdirs can also mean another process made the directory in the meantime, so
          // only a directory that is still missing counts as an error.
          if (! dir.mkdirs() && ! dir.isDirectory()) {
            throw new IOException("can't create directory: " + dir);
          }
        }
      }
      writer = new BufferedWriter(
          new OutputStreamWriter(
              new FileOutputStream(filesReadyFile,
                                   true /*append*/)));
    
      if (! filesReadyFileExists && header_ != null) {
        writer.write(header_);
        writer.newLine();
      }

      // The canonical path makes each entry absolute and resolved, however the output path was
      // written.
      String canonicalPath = file.getCanonicalPath();
      writer.write(canonicalPath);
      writer.newLine();
      writer.flush();
      writer.close();
      writer = null;
      result = canonicalPath;
      if (isDebugEnabled_) {
        logger_.debug("filesreadyfilebase.append.returning",
                      new Object[] { filesReadyFileName, canonicalPath });
      }
    }
    catch (IOException ex) {
      logger_.error("filesreadyfilebase.append.ioexception",
                    new Object[]{ filesReadyFileName,
                                  ex.toString() },
                    ex);
    }
    finally {
      if (writer != null) {
        try {
          writer.close();
        }
        catch (IOException ex) {
          ;;
        }
      }
    }
    return result;
  }
  
  /**
   * Gives dirName_/fileNameBase_.<date>, so all output files under the same date directory share
   * one list.
   */
  private String filesReadyFileFor(File outputFile)
  {
    StringBuffer buf = new StringBuffer();
    
    // filesreadyfile
    // dirName_
    // /
    // fileNameBase_
    // .
    // outputFile date, from date directory name
    
    buf.append(dirName_).append("/");
    buf.append(fileNameBase_).append(".");
    
    buf.append(getDateString(outputFile));
    
    return buf.toString();
  }
  
  /**
   * Requires the whole directory name to be a four-digit year starting with 2, a two-digit month
   * starting with 0 or 1 and a two-digit day starting with 0 to 3, joined by underscores.
   */
  private final Pattern dateInFileNamePattern_ 
    = Pattern.compile("(2[0-9][0-9][0-9])_([0-1][0-9])_([0-3][0-9])$");
  
  private String getDateString(File file)
  {
    // The ancestor directory datePositionFromEndOfPath_ levels above
    // the output file is named after the date of the file's data.
    //
    // Return that date name.
    
    File parent = file;
    // All the work happens in the condition: the loop stops after the given number of steps, or
    // earlier when the path runs out of parents, which leaves parent null.
    for (int i = 0;
        i < datePositionFromEndOfPath_ && (parent = parent.getParentFile()) != null;
        i++) {
      ;;
    }
    if (parent == null) {
      throw new IllegalArgumentException("date not found in path: "+file);
    }
    
    // parent is now the date directory, and its name is the date string.
    
    String dateStr = parent.getName();
    Matcher matcher = dateInFileNamePattern_.matcher(dateStr);
    if (! matcher.matches()) {
      throw new IllegalArgumentException("invalid date in path: "+file);
    }
    
    return dateStr;
  }
  
}
