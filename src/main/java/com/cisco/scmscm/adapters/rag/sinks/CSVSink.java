package com.cisco.scmscm.adapters.rag.sinks;

import com.cisco.scmscm.adapters.rag.IBucket;
import com.cisco.scmscm.adapters.rag.ISink;
import com.cisco.scmscm.adapters.rag.config.CFCSVSink;
import com.cisco.scmscm.adapters.rag.config.CFSink;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * class CSVSink - an ISink that keeps ROBs in a csv file<p>
 *
 * meant to be used as a monitoring source. It's a pretty 'primitive' one ...
 */
public class CSVSink implements ISink {
	// config stuff
	String fileNameFormat = "yyyy-MM-dd_HH-mm-ss'.csv'";
	String dirName = "./csvfilez";
	long maxAgeSec = 600;    // start a new file every 10 minutes
	long maxLines = 1000;    // or after 1000 lines are output
	boolean useQuotes = true;

	// for collecting statistical data
	private long savedBuckets = 0;
	private long unSavedBuckets = 0;
	private long counter;
	private int totalFilesSaved;

	// internals
	private FileOutputStream file;
	private String curFileName;
	private String curFileNameFinal;
	private static final String TMP_EXTENSION = ".tmp";
	private long currentFileCreationTime; // in milliseconds
	private SimpleDateFormat csvFilenameFormatter;

	private static final char COMMA = ',';
	private static final char DOUBLE_QUOTE = '"';
	private static final char NEWLINE = '\n';

	private final Object fileManipulationLock = new Object();
	
	private final Logger logcat = Logger.getLogger(getClass().getName());

	/**
	 * handles a bucket - write it as a line into our csv file
	 * @param outtag
	 * @param bucket
	 */
	public void processBucket(long outtag, IBucket bucket) {
		// Writes and file rotation share this lock, so a line is never written while flushOutput,
		// yooHoo or terminate swaps the stream.
		synchronized(fileManipulationLock) {
			try {
				// NOTE: you might want to revise this CSV file format ...
				StringBuilder sb = new StringBuilder();
				// Quoting wraps each field; a double quote inside a value is doubled, and without
				// quoting a value holding a comma, double quote or line break is quoted.
				if(useQuotes) {
					sb.append(DOUBLE_QUOTE).append(String.valueOf(outtag)).append(DOUBLE_QUOTE);
				}
				else {
					sb.append(String.valueOf(outtag));
				}
				sb.append(COMMA);

				if(useQuotes) {
					sb.append(DOUBLE_QUOTE).append(String.valueOf(bucket.getLastTimeStamp())).append(DOUBLE_QUOTE);
				}
				else {
					sb.append(String.valueOf(bucket.getLastTimeStamp()));
				}
				sb.append(COMMA);

				if(useQuotes) {
					sb.append(DOUBLE_QUOTE).append(String.valueOf(bucket.getRecordSource())).append(DOUBLE_QUOTE);
				}
				else {
					sb.append(String.valueOf(bucket.getRecordSource()));
				}
				// Line layout is outtag, last timestamp, record source, then one column per value.
				// With quotes, tag 12, timestamp 1000, source S and values {5, 7}, the line is
				// "12","1000","S","5","7".
				Object vals[] = bucket.getValues();
				for(int i = 0; i < vals.length; i++) {
					sb.append(COMMA);
					if(useQuotes) {
						sb.append(DOUBLE_QUOTE).append(csvValue(vals[i].toString())).append(DOUBLE_QUOTE);
					}
					else {
						sb.append(csvValue(vals[i].toString()));
					}
				}
				sb.append(NEWLINE);
				// getBytes uses the platform default charset.
				file.write(sb.toString().getBytes());
				savedBuckets++;
				counter++;
				// Rotates once maxLines lines are in the file. With 1000, the 1000th line closes
				// the file, and the counter restarts at 0 in the new one.
				if(counter >= maxLines) {
					logcat.debug("processBucket - XXX calling closeCurrentfile due to maxlines");
					closeCurrentFileAndOpenNew();
				}
			}
			catch(IOException e) {
				logcat.error("lost RDR due to exception", e);
				// The bucket is counted as unsaved and dropped, with no retry.
				unSavedBuckets++;
			}
		}
	}

	private void closeCurrentFileAndOpenNew() throws IOException, FileNotFoundException {
		closeCurrentFile();
		// The name comes from the clock in the configured format.
		String previousFileNameFinal = curFileNameFinal;
		curFileNameFinal = newFileName();
		if (curFileNameFinal.equals(previousFileNameFinal)) {
			// Names resolve only to the second, so wait for the next second instead of reusing a finished name.
			try {
				Thread.sleep(1000 - System.currentTimeMillis() % 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			curFileNameFinal = newFileName();
		}
		logcat.debug("closeCurrentFile - XXX curFileNameFinal set to " + curFileNameFinal);
		// Lines go to a .tmp file that is renamed only on close, so a file under its final .csv
		// name is always complete.
		curFileName = curFileNameFinal + TMP_EXTENSION;
		logcat.debug("closeCurrentFile - XXX curFileName set to " + curFileName);
		// If a finished file with the same name exists, reopen it as the .tmp file and append to it.
		File finalFile = new File(dirName, curFileNameFinal);
		boolean reuse = finalFile.exists() && finalFile.renameTo(new File(dirName, curFileName));
		file = new FileOutputStream(new File(dirName, curFileName), reuse);
		currentFileCreationTime = System.currentTimeMillis();
		counter = 0;

	}

	/**
	 * closes output file and renames it from its temporary to its final name
	 * @throws IOException
	 */
	private void closeCurrentFile() throws IOException {
		file.flush();
		file.close();
		totalFilesSaved++;
		// The rename result is only logged. A .tmp left behind by a failed rename is renamed by
		// renameTmpToCsvFile the next time the sink is configured.
		final boolean result = new File(this.dirName, this.curFileName).renameTo(new File(this.dirName, this.curFileNameFinal));

		logcat.debug("closeCurrentFile - XXX renamed from " + this.curFileName + " to " + this.curFileNameFinal + " -> " + result);
	}

	/**
	 * helper return string name for next output file
	 * @return
	 */
	private String newFileName() {
		String name = csvFilenameFormatter.format(new Date());
		return name;
	}

	/**
	 * Doubles embedded double quotes; without useQuotes, a value holding a comma, double quote or
	 * line break is wrapped in double quotes.
	 */
	private String csvValue(String value) {
		return useQuotes ? value.replace("\"", "\"\"") : StringEscapeUtils.escapeCsv(value);
	}

	/**
	 * One file holds all tags, so there is nothing to flush for a single tag.
	 */
	public void flushOutput(long outtag) {
		logcat.debug("flushOutput for outtag " + outtag + " - doing nothing");
	}

	/**
	 * flush output - close last file and open a new one
	 */
	public void flushOutput() {
		logcat.debug("flushOutput() - flushing output due to request");
		synchronized(fileManipulationLock) {
			try {
				// Rotates even when the current file has no lines, which produces an empty csv
				// file.
				closeCurrentFileAndOpenNew();
			}
			catch (IOException e) {
				logcat.error("flushOutput() - when closing current file:", e);
			}
		}
	}

	/**
	 * close current output file
	 */
	public void terminate() {
		logcat.debug("terminate() - closing current output due to request");
		synchronized(fileManipulationLock) {
			try {
				// Closes without reopening, so later writes fail with IOException and are counted
				// as unsaved.
				closeCurrentFile();
			}
			catch (IOException e) {
				logcat.error("terminate() - when closing current file:", e);
			}
		}
	}

	public void initialize() throws Exception {
		synchronized(fileManipulationLock) {
			// Uses whatever format and directory are set at this point, so initializeFromSinkSpec
			// has to run first for configured values to apply.
			csvFilenameFormatter = new SimpleDateFormat(fileNameFormat);
			curFileNameFinal = newFileName();
			curFileName = curFileNameFinal + TMP_EXTENSION;
			file = new FileOutputStream(new File(dirName, curFileName));
			currentFileCreationTime = System.currentTimeMillis();
			counter = 0;
		}
	}

	public void initializeFromSinkSpec(CFSink sinkSpec) throws IllegalArgumentException {
		if(sinkSpec instanceof CFCSVSink) {
			CFCSVSink spec = (CFCSVSink) sinkSpec;
			this.fileNameFormat = spec.getFilenameformat();
			this.dirName = parseHomeEscape(spec.getDirname());
			// mkdirs also returns false when the directory already exists, so nothing is logged
			// then.
			if(new File(this.dirName).mkdirs()) {
				logcat.debug("initializeFromSinkSpec - created directory " + this.dirName);
			}
			this.maxAgeSec = spec.getMaxagesec();
			this.maxLines = spec.getMaxlines();
			this.useQuotes = spec.isUsequotes();

			//rename any pending files to final file name<csv> 
			renameTmpToCsvFile(this.dirName,TMP_EXTENSION);
		}
		else throw new IllegalArgumentException("expected CFCSVSink but got " + sinkSpec.getClass().getName());
	}

	/**
	 * This method will rename any pending .*tmp files to final <dirName>/*.csv file.
	 * @param dir
	 * @param ext
	 */
	private void renameTmpToCsvFile(String dir,String ext){
		String renamedFileName = "";
		File directory = new File(dir);
		File []fileList = directory.listFiles(new FilenameFilter() {
			
			public boolean accept(File dir, String name) {
				// Matches every .tmp file in the directory, not only ones this sink wrote.
				if(name.endsWith(CSVSink.TMP_EXTENSION)){
					return true;
				}
				return false;
			}
		});
		
		for (File file : fileList) {
			// Strips only the last extension, e.g. "x.csv.tmp" becomes "x.csv".
			int index = file.getName().lastIndexOf('.');
			renamedFileName = dir+File.separator+file.getName().substring(0, index).toString();
			file.renameTo(new File(renamedFileName));
			
		}	
		
	}
	public String parseHomeEscape(String dir) {
		if(dir == null) return null;
		String newDir = dir;
		// test whether the value begins with "~/"
		if(dir.startsWith("~" + File.separator) || dir.startsWith("~/")) {
			// yes, so substitute the home directory

			String pcubeHome = System.getProperty("com.cisco.scmscm.home");
			// A property holding the text "null" is treated like a missing one. Example: "~/data"
			// with the home property "/opt/h" becomes "/opt/h/data".
			if( (pcubeHome == null) || (pcubeHome.equals("null")) ){
				pcubeHome = System.getProperty("user.home");
			}

			newDir = pcubeHome + dir.substring(1);
		}
		return newDir;
	}

	/**
	 * if file was created longer ago than maxAgeSec then force it to be closed
	 */
	public void yooHoo() {
		// Integer division truncates to whole seconds. With maxAgeSec 600, the file rotates on the
		// first call after it is more than 600 whole seconds old.
		synchronized(fileManipulationLock) {
			if((System.currentTimeMillis() - currentFileCreationTime)/1000 > maxAgeSec) {
				logcat.debug("closing file due to timeout " + curFileName);
				flushOutput();
			}
		}
	}

	/**
	 * handles a bucket - write it as a line into our csv file
	 */

	public void processBucket(long outtag, IBucket bucket, boolean check) {
		// The check flag is ignored; the line written is the same as in the two-argument form.
		synchronized (fileManipulationLock) {
			try {
				// NOTE: you might want to revise this CSV file format
				StringBuilder sb = new StringBuilder();
				if (useQuotes) {
					sb.append(DOUBLE_QUOTE).append(
							String.valueOf(outtag)).append(DOUBLE_QUOTE);
				} else {
					sb.append(String.valueOf(outtag));
				}
				sb.append(COMMA);

				if (useQuotes) {
					sb.append(DOUBLE_QUOTE).append(
							String.valueOf(bucket.getLastTimeStamp())).append(
							DOUBLE_QUOTE);
				} else {
					sb.append(String.valueOf(bucket.getLastTimeStamp()));
				}
				sb.append(COMMA);

				if (useQuotes) {
					sb.append(DOUBLE_QUOTE).append(
							String.valueOf(bucket.getRecordSource())).append(
							DOUBLE_QUOTE);
				} else {
					sb.append(String.valueOf(bucket.getRecordSource()));
				}
				Object[] vals = bucket.getValues();
				for (int i = 0; i < vals.length; i++) {
					sb.append(COMMA);
					if (useQuotes) {
						sb.append(DOUBLE_QUOTE).append(csvValue(vals[i].toString()))
								.append(DOUBLE_QUOTE);
					} else {
						sb.append(csvValue(vals[i].toString()));
					}
				}
				sb.append(NEWLINE);
				file.write(sb.toString().getBytes());
				savedBuckets++;
				counter++;
				if (counter >= maxLines) {
					logcat
							.debug("processBucket - XXX calling closeCurrentfile due to maxlines");
					closeCurrentFileAndOpenNew();
				}
			} catch (IOException e) {
				logcat.error("lost RDR due to exception", e);
				unSavedBuckets++;
			}
		}
	}

}
