/*
 * Writes each incoming RDR as one comma-separated line into numbered .csv files, starting a new
 * file after rdrLimit lines. The constructor runs init(), which resets the counters and the file
 * number, then records the path prefix. start() owns the output stream until stop() clears the
 * processing flag, then appends a stop trailer to the open file. setProperty changes rdrLimit and
 * writeBufferSize within fixed ranges, and getProperty exposes the counters.
 */
package com.cisco.scmscm.adapters;

import com.cisco.scmscm.VersionStrings;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeInfo;
import com.cisco.scmscm.rdr.EncodedRDR;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The Default Adapter - writes the fields of each RDR as a line into numbered CSV files
 */
public class DefaultAdapter  extends BaseAdapter {

	public static String DEFAULT_ADAPTER_VERSION = VersionStrings.getString("VERSION.DEFAULT_ADAPTER");

	/**
	 * Version-control header of this adapter
	 */
	public static String DEFAULT_ADAPTER_HEADER = "$Workfile:   DefaultAdapter.java"
		+ "  $" + "$" + "Revision: #1 $"
		+ "$" + "Date: 2011/11/18 $"
		+ "$" + "Author: devuser $";

	private EncodedRDR rdr;
	private long savedRDRs;
	private long unsavedRDRs;
	/**
	 * Lines written to the current file since it was opened; reset to 0 whenever a new file
	 * starts.
	 */
	private long counter;
	private long currentFileNumber;
	/**
	 * Volatile because stop() clears it from another thread while start() loops.
	 */
	private volatile boolean processing;

	/**
	 * True whenever no output stream is open; it guards the stop trailer and the final close.
	 */
	private boolean closed;
	private BufferedOutputStream file;
	private String saveTo;

	private final String EXTENSION = ".csv";
	private final long RDR_LIMIT = 10000;
	private final int DEFAULT_WRITE_BUFSIZ = 65536;
	private final String DEFAULT_ADAPTER_DISPLAYABLE_NAME = "Default Adapter";

	private int writeBufferSize = DEFAULT_WRITE_BUFSIZ;

	private long rdrLimit;

	public DefaultAdapter(String dir)throws IOException {
		super(dir);

		// Failures in init() are only logged, so construction still succeeds.
		try {
			init();
		} catch (Exception e) {
			logcat.error("Exception in constructor DefaultAdapter", e);
		}

		// File names are this string followed directly by the number and ".csv", so "out/" yields
		// "out/1.csv"; no separator is added.
		saveTo = dir;

	}

	public void init() throws IOException {
		savedRDRs = 0;
		unsavedRDRs = 0;
		counter = 0;
		processing = false;
		closed = true;

		rdrLimit = RDR_LIMIT;
		currentFileNumber = 1;
		super.init();
	}

	protected void setDeletePolicy() {
		deletePolicy = 0;
	}

	/**
	 * Makes no change; the returned text reports that reset is unsupported.
	 */
	public String resetOutputs() {
		logcat.warn("Got request to reset outputs of Default Adapter - ignoring");
		return "Default adapter does not support output reset";
	}

	public void start() {
		Object[] parameters;
		String fileName = null;
		StringBuilder curLine = new StringBuilder(256);

		try {
			processing = true;
			fileName = saveTo+(new Long(currentFileNumber).toString())+EXTENSION;
			// The buffer size is fixed when a stream is opened, so a new writeBufferSize takes
			// effect with the next file.
			file = new BufferedOutputStream(new FileOutputStream(fileName), writeBufferSize);

			closed = false;
			while (processing) {
				rdr = getRDR();
				if (rdr != null) {
					try {
						parameters = rdr.parseFieldArray();
						// StringBuilder clamps an end past the length, so this empties the line
						// for reuse.
						curLine.delete(0, 1 + curLine.length());
						for (int i = 0; i < parameters.length; i++) {
							// Every field, the last one included, is followed by a comma, so
							// fields 7 and "abc" give "7,abc,"; getBytes uses the platform default
							// charset.
							curLine.append(parameters[i]).append(',');
						}
						curLine.append("\n");
						file.write(curLine.toString().getBytes());
						savedRDRs++;
						counter++;
						// Start a new file once the current one holds rdrLimit RDRs
						if (counter >= rdrLimit) {
							// With rdrLimit 3, the third line is written to 1.csv, then 1.csv is
							// closed and 2.csv is opened for the fourth.
							file.close();
							closed = true;
							currentFileNumber++;
							file = new BufferedOutputStream(new FileOutputStream(saveTo+(new Long(currentFileNumber).toString())+EXTENSION), writeBufferSize);
							closed = false;
							counter = 0;
						}
					}catch (Exception e) {
						// A failure on one RDR, including a write error, is counted here and the
						// loop continues.
						unsavedRDRs++;
					}
				}
			}
			if (!closed) {
				// On stop, the open file gets a newline, "STOP PROCESS WAS CALLED," and its own
				// number. The number then advances, so a later start() opens a fresh file.
				file.write('\n');
				file.write(new String("STOP PROCESS WAS CALLED,").getBytes());
				file.flush();
				file.write((new Long(currentFileNumber).toString()).getBytes());
				file.flush();
				file.close();
				currentFileNumber ++;
				counter = 0;
				closed = true;
			}
		} catch (IOException e) {
			// An error opening the first file ends start() at once.
			logcat.error("IOException in DefaultAdapter start", e);
			processing = false;
		} finally {
			// Closes the stream if an exception left it open.
			if (!closed) {
				try {
					file.close();
				} catch (IOException e) {
					logcat.error("Failed to close file in DefaultAdapter", e);
				}
				closed = true;
			}
		}
	}

	public void stop() {
		processing = false;
	}

	public Object setProperty(Object propertyId, Object value) {
		try {
			if(propertyId instanceof String) {
				if (propertyId.equals("rdrLimit")) {
					// The value must be a Long here and an Integer for writeBufferSize; any other
					// type throws ClassCastException, caught below, and null is returned, as it is
					// for an out-of-range value.
					long limit = (Long)value;
					if (limit > 0 &&
						limit <= 10000) {
						rdrLimit = limit;
						return value;
					}
					else {
						logcat.error("rdrLimit should be between 1 and 10000");
						return null;
					}
				}
				else if (propertyId.equals("writeBufferSize")) {
					int bufferSize = (Integer)value;
					if (bufferSize > 0 &&
						bufferSize <= 65536) {
						writeBufferSize = bufferSize;
						return value;
					}
					else {
						logcat.error("writeBufferSize should be between 1 and 65536");
						return null;
					}
				}
			}
			return super.setProperty(propertyId, value);
		}
		catch(Exception e) {
			return null;
		}
	}


	/*
		Returns the value of the adapter attribute with the given name
	*/
	public Object getProperty(Object propertyId) {
		if(propertyId instanceof String) {
			if (propertyId.equals("savedRDRs")) {
				return new Long(savedRDRs);
			} else if (propertyId.equals("unsavedRDRs")) {
				return new Long(unsavedRDRs);
			} else if (propertyId.equals("Counter")) {
				// Reports the lines in the current file since the last rotation, not a running
				// total.
				return new Long(counter);
			} else if (propertyId.equals("processing")) {
				return new Boolean(processing);
			} else if (propertyId.equals("rdrLimit")) {
				return new Long(rdrLimit);
			} else if (propertyId.equals("CurrentFileNumber")) {
				return new Long(currentFileNumber);
			} else if (propertyId.equals("header")) {
				return DEFAULT_ADAPTER_HEADER;
			} else if (propertyId.equals("defaultVersion")) {
				return getDefaultVersion();
			} else if (propertyId.equals("writeBufferSize")) {
				return new Integer(writeBufferSize);
			}
		}
		// Ids not handled here fall through to the superclass.
		return super.getProperty(propertyId);
	}


	public void addAdapterInfo() {

		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"savedRDRs",
			"long",
			"The number of RDRs that processed",
			true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"unsavedRDRs",
			"long",
			"The number of RDRs process failures",
			true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"Counter",
			"long",
			"The total number of input RDRs",
			true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"processing",
			"boolean",
			"Is the adapter process RDRs",
			true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"rdrLimit",
			"long",
			"number of RDRs in the each file",
			true, true, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"CurrentFileNumber",
			"long",
			"the amount of files saved by the adapter",
			true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"writeBufferSize",
			"int",
			"the buffer size when writing CSV files",
			true, true, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"defaultVersion",
			"String",
			"Version of the Default Adapter",
			true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
			"header",
			"String",
			"Header of the Default Adapter",
			true, false, false));
		
		// Set before the superclass registers its own attributes.
		adapterName = getClass().getName();
		adapterDescription = "The Default Adapter of the CM";

		super.addAdapterInfo();
	}

	public String getDefaultVersion() {
		return DEFAULT_ADAPTER_VERSION;
	}

	public String toString() {
		return " default adapter ";
	}


	/**
	 * The name of the adapter as displayed to the user
	 */
	protected String getDisplayableName() {
		return DEFAULT_ADAPTER_DISPLAYABLE_NAME;
	}

	public String shutdownAction() {
		return "shutdownAction not implemented for CSV Adapter";
	}


}
// Eof DefaultAdapter.java
