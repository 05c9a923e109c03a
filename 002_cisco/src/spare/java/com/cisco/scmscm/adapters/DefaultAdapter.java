package com.cisco.scmscm.adapters;

import com.cisco.scmscm.VersionStrings;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeInfo;
import com.cisco.scmscm.rdr.EncodedRDR;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The default adapter for SCM CM. This adapter stores rdrs in a 
 * CSV file with a \n delimiter (same order of attributes as returned
 * by the EncodedRDR field array) 
 */

public class DefaultAdapter extends BaseAdapter {


	/**
	 * The header of the default adapter
	 */
	public static String DEFAULT_ADAPTER_HEADER = "$Workfile:   DefaultAdapter.java  $"
			+ "$Revision: #2 $" + "$Date: 2009/06/14 $"
			+ "$Author: builder $";

	/**
	 * Default Adapter version
	 */
	public static String DEFAULT_ADAPTER_VERSION = VersionStrings.getString("VERSION.DEFAULT_ADAPTER");

	/**
	 * the current RDR
	 */
	private EncodedRDR rdr;

	/**
	 * number of RDRs saved in CSV files
	 */
	private long savedRDRs;

	/**
	 * number of RDRs that tried to convert but throw Exception
	 */
	private long unsavedRDRs;

	/**
	 * RDR Counter, counts the number of RDRs in a CSV file
	 */
	private long counter;

	/**
	 * the current CSV file number, used for the file name of the CSV files
	 */
	private long currentFileNumber;

	/**
	 * is the adapter processing RDRs ?
	 */
	private volatile boolean processing;

	/**
	 * is the current CSV file closed ?
	 */
	private boolean closed;

	/**
	 * a pointer to the current CSV file
	 */
	private BufferedOutputStream file;

	/**
	 * the directory of the CSV files
	 */
	private String saveTo;

	/**
	 * extension of the CSV files
	 */
	private final String EXTENSION = ".csv";

	/**
	 * Default max # RDR
	 */
	private final long RDR_LIMIT = 10000;

	private final int DEFAULT_WRITE_BUFSIZ = 64*1024;

	/****
	 * the adapter's displayable name
	 */
	private final String DEFAULT_ADAPTER_DISPLAYABLE_NAME = "Default Adapter";

	private int writeBufferSize;

	/**
	 * max RDRs in a CSV file
	 */
	private long rdrLimit;

	/**
	 * Constructor, get the CSV directory from the developer
	 * 
	 * @param dir
	 * @throws IOException
	 */
	public DefaultAdapter(String dir) throws IOException {

		super(dir);
		writeBufferSize = DEFAULT_WRITE_BUFSIZ; // default can change, as long as it is changed before the adapter starts
		try {
			init();
		} catch (Exception e) {
			logcat.error("Exception in constructor DefaultAdapter", e);
		}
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

	public String resetOutputs() {
		logcat.warn("Got request to reset outputs of Default Adapter - ignoring");
		return "Default adapter does not support output reset";
	}

	/**
	 * Running the adapter, takes one RDR out of the queue, convert it to
	 * String, and writes it to the current CSV file
	 */
	public void start() {
		String temp = null;
		StringBuilder curLine = new StringBuilder(256); // will be reused
		try {
			processing = true;
			temp = saveTo + new Long(currentFileNumber).toString() + EXTENSION;
			file = new BufferedOutputStream(new FileOutputStream(temp), writeBufferSize);
			closed = false;
			while (processing) {
				rdr = getRDR();
				if (rdr != null) {
					try {
						Object[] parameters = rdr.parseFieldArray();
						curLine.delete(0, 1 + curLine.length());
						for (int i = 0; i < parameters.length; i++) {
							curLine.append(parameters[i]).append(',');
						}
						curLine.append("\n");
						file.write(curLine.toString().getBytes());
						savedRDRs++;
						counter++;

						if (counter >= rdrLimit) {
							file.close();
							closed = true;
							currentFileNumber++;
							file = new BufferedOutputStream(new FileOutputStream(
									saveTo + new Long(currentFileNumber).toString() + EXTENSION), writeBufferSize);
							closed = false;
							counter = 0;
						}

					} catch (Exception e) {
						unsavedRDRs++;

					}

				}
			}
			if (closed == false) {
				try {
					file.write('\n');
					temp = new String("STOP PROCESS WAS CALLED,");
					file.write(temp.getBytes());
					file.flush();
					temp = new Long(currentFileNumber).toString();
					file.write(temp.getBytes());
					file.flush();
				} finally {
					file.close();
					closed = true;
				}
				currentFileNumber++;
				counter = 0;
			}
		} catch (IOException e) {
			logcat.error("IOException in DefaultAdapter start", e);
			processing = false;
		}
	}

	public void stop() {
		processing = false;
	}

	/**
	 * Change default adapter properties (rdrLimit, writeBufferSize)
	 */
	public Object setProperty(Object propertyId, Object value) {
		try {
			if (propertyId instanceof String) {


				if (propertyId.equals("rdrLimit")) {
					long tmp = ((Long) value).longValue();
					if ((tmp > 0) && (tmp <= RDR_LIMIT)) {
						rdrLimit = tmp;
						return value;
					} else {
						logcat.error("rdrLimit should be between 1 and " + RDR_LIMIT);
						return null;
					}
				}
				if (propertyId.equals("writeBufferSize")) {
					int tmp = ((Integer) value).intValue();
					if ((tmp > 0) && (tmp <= DEFAULT_WRITE_BUFSIZ)) {
						writeBufferSize = tmp;
						return value;
					} else {
						logcat.error("writeBufferSize should be between 1 and " + DEFAULT_WRITE_BUFSIZ);
						return null;
					}
				}
			}
			return super.setProperty(propertyId, value);

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * get the default adapter properties (savedRDRs, unsavedRDRs, Counter,
	 * processing, rdrLimit, CurrentFileNumber, header, defaultVersion, writeBufferSize)
	 */
	public Object getProperty(Object propertyId) {
		if (propertyId instanceof String) {
			if (propertyId.equals("savedRDRs")) {
				return new Long(savedRDRs);
			} else if (propertyId.equals("unsavedRDRs")) {
				return new Long(unsavedRDRs);
			} else if (propertyId.equals("Counter")) {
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
		return super.getProperty(propertyId);
	}

	/**
	 * Registers the default adapter attributes
	 */
	public void addAdapterInfo() {
		adapterAttributeInfo
				.addElement(new AdapterAttributeInfo("savedRDRs", "long",
						"The number of RDRs that processed", true, false, false));
		adapterAttributeInfo
		.addElement(new AdapterAttributeInfo("unsavedRDRs", "long",
				"The number of RDRs process failures", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("Counter",
				"long", "The total number of input RDRs", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("processing",
				"boolean", "Is the adapter process RDRs", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("rdrLimit",
				"long", "number of RDRs in the each file", true, true, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("CurrentFileNumber",
				"long", "the amount of files saved by the adapter", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("writeBufferSize",
				"int", "the buffer size when writing CSV files", true, true, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo(
				"defaultVersion", "String",
				"Version of the Default Adapter", true, false, false));
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("header",
				"String", "Header of the Default Adapter", true, false, false));

		adapterName = this.getClass().getName();
		adapterDescription = "The Default Adapter of the CM";

		super.addAdapterInfo();
	}

	/**
	 * get the default adapter version
	 * 
	 * @return default adapter version
	 */
	public String getDefaultVersion() {
		return DEFAULT_ADAPTER_VERSION;
	}

	public String toString() {
		return " default adapter ";
	}

	/**
	 * the adapter's displayable name
	 * 
	 * @return displayable name.
	 */

	protected String getDisplayableName() {
		return DEFAULT_ADAPTER_DISPLAYABLE_NAME;
	}
	
	/**
	 * Perform any cleanup action when the CM is shutting down.
	 *
	 * @return a string describing the action made
	 */
	public String shutdownAction() {
		return("shutdownAction not implemented for CSV Adapter");
	}

}
