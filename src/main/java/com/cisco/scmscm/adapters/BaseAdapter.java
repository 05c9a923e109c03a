package com.cisco.scmscm.adapters;

import com.cisco.nm.decap.nfc.Packet;
import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.VersionStrings;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeInfo;
import com.cisco.scmscm.adapters.helpers.AdapterClientInfo;
import com.cisco.scmscm.adapters.helpers.AdapterInfo;
import com.cisco.scmscm.adapters.helpers.AdapterNotificationInfo;
import com.cisco.scmscm.adapters.helpers.AdapterOperationInfo;
import com.cisco.scmscm.adapters.helpers.AdapterParameterInfo;
import com.cisco.scmscm.common.BufferedObjectInputStream;
import com.cisco.scmscm.common.BufferedObjectOutputStream;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.common.UserLog;
import com.cisco.scmscm.netflow.server.ArrayListOfNFS;
import com.cisco.scmscm.rdr.ArrayListOfRDRS;
import com.cisco.scmscm.rdr.EncodedRDR;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.TTCCLayout;
import org.apache.log4j.WriterAppender;

/**
 * Base adapter is an abstract class. It defines the methods that concrete adapters use, and contains the communication methods that adapters need for
 * communicating with the manager: reading RDR and NF files, reporting adapter info and sending notifications.
 */
public abstract class BaseAdapter implements Serializable {

	public static String BASE_ADAPTER_VERSION = VersionStrings.getString("VERSION.BASE_ADAPTER");

	public static String BASE_ADAPTER_HEADER = "$Workfile:   BaseAdapter.java  $" + "$Revision: #1 $" + "$Date: 2011/11/18 $" + "$Author: devuser $";

	// Types of notifications that the
	// Notification class can send.

	// A warning message.
	public static final String TYPE_WARNING = "Warning";

	// An error message.
	public static final String TYPE_EROOR = "Error";

	// A general message.
	public static final String TYPE_MESSAGE = "Message";

	// Strings for getPropery and setProperty

	public static final String GET_RDRS_READ = "getRDRsRead";

	public static final String GET_FILES_READ = "getFilesRead";

	public static final String CURRENT_FILE = "currentFile";

	public static final String SET_PROPERTY = "setProperty";

	public static final String GET_PROPERTY = "getProperty";

	public static final String RESET_AND_START_ADAPTERS = "resetAndStartAdapters";

	public static final String NULL = "null";

	// Deletion policy for RDR files.
	protected int deletePolicy;

	/**
	 * Values for deletePolicy; only AUTOMATIC is acted on in this class.
	 */
	public static final int AUTOMATIC = 0;

	public static final int BY_TIME = 1;

	public static final int BY_NOTIFICATION = 2;

	/**
	 * This Comparator is used to compare two files based on their lastModTime values.
	 */
	static Comparator<File> fileModTimeComparator = new Comparator<File>() {
		public int compare(File f1, File f2) {
			long t1 = f1.lastModified();
			long t2 = f2.lastModified();
			// Compares explicitly instead of returning the difference, which as an int would
			// overflow for times far apart.
			return (t1 < t2) ? -1 : ((t1 == t2) ? 0 : 1);
		}
	};

	// Accepts file names made of digits followed by ".rdr"
	public static FilenameFilter rdrFileFilter = new FilenameFilter() {
		public boolean accept(File dir, String n) {
			int i = 0;
			// Skips leading digits, then requires the rest of the name to be exactly the
			// extension: "42.rdr" passes, while "42a.rdr" and "42.rdr.tmp" do not.
			for (; (i < n.length()) && Character.isDigit(n.charAt(i)); i++) {
			}
			return (n.substring(i).equals(".rdr"));
		}
	};

	// Accepts file names made of digits followed by ".nfr"
	public static FilenameFilter nfFileFilter = new FilenameFilter() {
		public boolean accept(File dir, String n) {
			int i = 0;
			for (; (i < n.length()) && Character.isDigit(n.charAt(i)); i++) {
			}
			return (n.substring(i).equals(".nfr"));
		}
	};

	// private attributes
	private File fHandle; /* Handle of file to be processed */

	private FileInputStream istream; /* Input stream for receiving EncodedRDR */

	private BufferedInputStream bis;

	private ObjectInputStream p;

	private boolean needToFindEarliest = true;

	/**
	 * Retry defaults: 10 tries of 100 ms, about 1 s of waiting per phase.
	 */
	private int RdrFileRetrySleepPeriod = 100;

	private int nfFileRetrySleepPeriod = 100;

	private int RdrFileRetries = 10;

	private int nfFileRetries = 10;

	// Next RDR file number to read
	public int nextFile;

	private boolean runGC = false;

	public long filesRead;

	public long RDRsRead;

	public long NFsRead;

	// Directory of files to process
	private String filesDir;

	// Directory handle for scanning
	private File filesDirHandle;

	private static final String EXTENSION = ".rdr";

	private static final String NF_EXTENSION = ".nfr";

	public ArrayListOfRDRS RDRs; /* List to read into from file */

	public ArrayListOfNFS NFs; /* List to read into from file */

	/*
	 * index inside RDRs. incremented in getRDR when returns an RDR so that next time it will return another one. reset to 0 when RDRs gets a new vector
	 */
	private int rdrIndex = 0;

	/*
	 * index inside NFs. incremented in getNFPacket when returns an Packet so that next time it will return another one. reset to 0 when NFs gets a new vector
	 */
	private int nfIndex = 0;

	// initial size
	private static final int INITIAL_SIZE = 20;

	// used when the file limit argument is not a number
	private static final int DEFAULT_FILE_LIMIT = 999;

	// class variables but want access via GUIs
	public static int fileLimit;

	// MANAGER-ADAPTERS INTERFACE
	private Socket rwSocket; // reader-writer socket

	private Socket qnSocket; // response-notifier socket

	private static final String cofigFile = "configFile";

	private static final String confDir = "com.cisco.scmscm.configPath";

	private ConfFile confFile;

	/**
	 * Stream for sending notifications to the manager
	 */
	protected static BufferedObjectOutputStream notify;

	/**
	 * Stream for reading queries from the manager
	 */
	protected static BufferedObjectInputStream query;

	/**
	 * Stream for writing data to the manager
	 */
	protected static BufferedObjectOutputStream writer;

	/**
	 * Stream for reading messages from the manager
	 */
	protected static BufferedObjectInputStream reader;

	/**
	 * This is the vector of AdapterAttributeInfo objects which holds all of the attribute information that an adapter has. This is used by the adapter to register
	 * the information of all possible attributes with the manager.
	 */
	protected Vector adapterAttributeInfo;

	/**
	 * This is the vector of AdapterOperationInfo objects which holds all of the operation information that an adapter has. This is used by the adapter to register
	 * the information of all possible operations with the manager.
	 */
	protected Vector adapterOperationInfo;

	/**
	 * This is the vector of AdapterNofiticationInfo objects which holds all of the notification information that an adapter has. This is used by the adapter to
	 * register the information of all possible notifications with the manager.
	 */
	protected Vector adapterNotificationInfo;

	/**
	 * This is an AdapterInfo object which contains all of the information specific to an adapter. This information includes its name, description, attributes,
	 * operations, and notifications.
	 */
	protected AdapterInfo adapterInfo;

	// private attributes

	// control flow for tasks assigned to worker
	private Controller controller;

	/** Directory of configuration files */
	public static String configDir;

	public static final String CONFIG_DIR = "com.cisco.scmscm.configPath";

	/** name of log configurator file - global */
	public static String LOGCONF_FILE = "adapterslog.conf";

	public static PrintStream printStack;

	public static String adapterName;

	public static String adapterDescription;

	protected static Logger logcat;

	/**
	 * Requires the configFile system property; without it equalsIgnoreCase is called on null and
	 * throws. The nf.conf case also switches LOGCONF_FILE, which initLogging reads afterwards.
	 */
	private static Properties getLogDefaultProp() {
		String logFilePrefix = "adapter";
		if (System.getProperty(cofigFile).equalsIgnoreCase("nf.conf")) {
			logFilePrefix = "nf";
			LOGCONF_FILE = "nf-adapterslog.conf";
		}

		Properties prop = new Properties();
		prop.setProperty("log4j.rootLogger", "WARN, LogFile");
		prop.setProperty("log4j.appender.LogFile", "org.apache.log4j.RollingFileAppender");
		// log4j fills ${...} from system properties, so com.cisco.scmscm.logPath and ADAPTER
		// decide the directory and file name.
		prop.setProperty("log4j.appender.LogFile.File", "${com.cisco.scmscm.logPath}/" + logFilePrefix + "-${ADAPTER}.log");
		prop.setProperty("log4j.appender.LogFile.ImmediateFlush", "true");
		// 2048000 bytes per file and 9 backups keep at most 10 files, about 20 MB of log.
		prop.setProperty("log4j.appender.LogFile.MaxFileSize", "2048000");
		prop.setProperty("log4j.appender.LogFile.MaxBackupIndex", "9");
		prop.setProperty("log4j.appender.LogFile.layout", "org.apache.log4j.TTCCLayout");
		prop.setProperty("log4j.appender.LogFile.layout.DateFormat", "ISO8601");
		return prop;
	}

	/**
	 * initialize logging as follows: If the log configurator file can be found in confDir, configure and watch. Else, output messages go to logFileName, or to
	 * standard error if that can't be opened.
	 * 
	 * @param className
	 *            name of the caller, could be full class specifier, or just class name
	 * @param logFileName
	 *            name of log file, used if we can't read log configurator file, should include the directory
	 * @param confDir
	 *            - directory where log4j conf file resides.
	 */
	protected static void initLogging(String className, String logFileName, String confDir) {
		OutputStream logOutputStream = null;
		Layout myLayout = new TTCCLayout("ABSOLUTE");

		try {
			String fullName = Class.forName(className).getName();
			className = fullName;
		} catch (ClassNotFoundException e) {
		}

		logcat = Logger.getLogger(className);
		// Use the default properties. This is to set up some initial logging.
		PropertyConfigurator.configure(getLogDefaultProp());

		// try to configure with configuration file
		// the configuration file is "adapterslog.conf" or nf-"adapterslog.conf"
		if ((new File(confDir + LOGCONF_FILE)).canRead()) {
			// The file is rechecked every 10000 ms, so changes take effect within 10 s without a
			// restart.
			PropertyConfigurator.configureAndWatch(confDir + LOGCONF_FILE, 10000);
		} else { // output to the log file, or to stderr if it can't be opened
			System.err.println("============= Can't read from " + confDir + LOGCONF_FILE);
			try {
				logOutputStream = new FileOutputStream(logFileName);
			} catch (FileNotFoundException e) {
				System.err.println("Can't open " + logFileName + " for log appending; using System.err");
				logOutputStream = System.err;
			} finally {
				// In finally so an appender is attached in both cases, either to the log file or
				// to System.err.
				BasicConfigurator.configure(new WriterAppender(myLayout, logOutputStream));
			}
		}
		logcat.info("logging started " + new Date());
	}

	public BaseAdapter(String dir) throws IOException {
		filesDir = dir;
		filesDirHandle = new File(filesDir);
	}

	/**
	 * main method of the BaseAdapter
	 * 
	 * @param args
	 *            contains the following: args[0] is the class name of the adapter being instantiated, args[1] is the directory of the files to process, args[2]
	 *            is the directory containing the config files, args[3] is the file limit
	 */
	public static void main(String[] args) throws Exception {
		try {
			// Logging is set up first so the warning below has a logger. args[1] is joined without
			// a separator. Fewer than four arguments throw ArrayIndexOutOfBoundsException, which
			// the catch below does not handle.
			initLogging(args[0], args[1] + "adapters.log", args[2]);
			logcat.debug("BaseAdapter main");
			configDir = args[2];
			// A non-numeric limit falls back to DEFAULT_FILE_LIMIT, 999.
			fileLimit = Integer.parseInt(args[3]);
		} catch (NumberFormatException n) {
			logcat.warn("bad file_limit argument");
			fileLimit = DEFAULT_FILE_LIMIT;
		}
		try {
			// The adapter class must have a public constructor taking one String, the files
			// directory. The created instance is not kept here.
			Class c = Class.forName(args[0]);
			// Create  an instance of the object
			Class[] ctorParamTypes = new Class[1];
			// Equivalent to String.class.
			ctorParamTypes[0] = new String().getClass();
			Object[] ctorParams = new Object[1];
			ctorParams[0] = args[1];
			Constructor ctor = c.getConstructor(ctorParamTypes);
			ctor.newInstance(ctorParams);
			logcat.info("adapter " + args[0] + " instantiated successfully");
		} catch (Exception e) {
			// Only the manager's own JVM holds the manager; an adapter JVM logs the failure alone.
			if (ComponentRepository.managerAdapter != null)
			ComponentRepository.managerAdapter.sendNotification(args[0], new AdapterNotification(5000,
					"Failed to instantiate " + args[0]));
			UserLog.error("adapter " + args[0] + " failed to instantiate");
			logcat.error("adapter " + args[0] + " FAILED instantiation", e);
			// Only the cause's text is carried; the full stack trace is in the log entry above.
			throw new Exception(e.toString());
		}
	}

	/**
	 * The init() method initializes variables, connects to the manager and starts the worker thread through the controller.
	 */
	public void init() throws IOException {
		// Order matters. The conf file supplies the port; connect opens the streams that
		// getAdapterInfo writes to and the Controller reads; addAdapterInfo must fill the vectors
		// before getAdapterInfo sends them. Any failure is logged and passed to the caller as the
		// declared IOException.
		try {
			adapterName = getClass().getName();
			// adapterName is static, so it is shared by every adapter in the JVM and the last init
			// wins.
			adapterDescription = null;
			adapterAttributeInfo = new Vector();
			adapterOperationInfo = new Vector();
			adapterNotificationInfo = new Vector();
			// The configuration file is created according to the type of the adapter
			confFile = new ConfFile(System.getProperty(confDir) + System.getProperty(cofigFile));
			confFile.readConfFile();
			if (logcat.isDebugEnabled()) {
				logcat.debug("Config file: " + System.getProperty(confDir) + System.getProperty(cofigFile));
			}
			// Port 0 is used when the adapter section has no port entry.
			connect(confFile.getIntParam("adapter", "port", 0));
			nextFile = 1;
			filesRead = 0;
			RDRsRead = 0;
			// The policy for deleting files according to the adapter's config
			setDeletePolicy();
			// Adding all the attributes, operations and notifications to the ArrayList so they can be sent to the manager.
			addAdapterInfo();
			// Sending all the attributes, operations and notifications to the manager.
			getAdapterInfo();
			RDRs = new ArrayListOfRDRS(INITIAL_SIZE);
			NFs = new ArrayListOfNFS(INITIAL_SIZE);

			// This is the main worker thread to read the messages from the
			// input stream data, and creates an instance of the controller
			// class to deal with this task accordingly.
			Worker worker = new Worker(this);
			controller = new Controller(worker, reader, writer);
			controller.start();

		} catch (Exception e) {
			logcat.error("Exception in init()", e);
			IOException ioe = new IOException("Exception in init(): " + e);
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * the connection between adapter and manager use 2 sockets to ease the communication. 1 of the socket to read and WRITE data and the second to read messages
	 * (notification in real time and queries) send an indication message to the manager
	 * 
	 */
	private void connect(int adapterPort) throws IOException {
		if (logcat.isInfoEnabled()) {
			logcat.info("Adapter port no: " + adapterPort);
		}

		// Both sockets go to the same local port. The same record, holding both local ports, is
		// then written on each, which lets the receiving side match the two connections.
		rwSocket = new Socket("localhost", adapterPort);
		// The writer buffered writer is initialized.
		writer = new BufferedObjectOutputStream(rwSocket.getOutputStream());
		// The reader buffered reader is initialized.
		reader = new BufferedObjectInputStream(rwSocket.getInputStream());

		qnSocket = new Socket("localhost", adapterPort);
		// The notify buffered writer is initialized.
		notify = new BufferedObjectOutputStream(qnSocket.getOutputStream());
		// The querynreceive buffered reader is initialized.
		query = new BufferedObjectInputStream(qnSocket.getInputStream());

		AdapterClientInfo ac = new AdapterClientInfo(adapterName, rwSocket.getLocalPort(), qnSocket.getLocalPort());
		writer.writeObject(ac);
		logcat.debug("The rw socket is " + rwSocket.toString());
		notify.writeObject(ac);
		logcat.debug("The qn socket is " + qnSocket.toString());
	}

	/*
	 * This method stops the worker.
	 */
	protected void stopAdapter() {
		// Requires a successful init; before it, or if init failed before creating the controller,
		// controller is null.
		controller.stopWorker();
	}

	/**
	 * defines the deletion policy for adapters The delete policy can be set according to the adapter's config
	 */
	protected abstract void setDeletePolicy();

	/**
	 * Abstract method to start adapters.
	 */
	public abstract void start();

	/**
	 * Abstract method to stop adapters.
	 */
	public abstract void stop();

	/**
	 * Action taken by the adapter on shutdown.
	 * 
	 * @return the result of the operation
	 */
	public abstract String shutdownAction();

	/**
	 * Abstract method for adapters to reset their outputs.
	 */
	public abstract String resetOutputs();

	/**
	 * displayable name of adapter
	 */
	protected abstract String getDisplayableName();

	// returns 0 if task completes before msecTimeout passes
	// return -1 if timeout is reached
	protected int execCodeWithTimeout(Runnable r, int msecTimeout) {
		// Daemon so a stuck task cannot keep the JVM alive.
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.setName(getDisplayableName() + ":execCodeWithTimeout");
		t.start();
		try {
			t.join(msecTimeout); // throws InterruptedException
		} catch (InterruptedException ie) {
			logcat.warn("execCodeWithTimeout: got interrupt", ie);
		}

		// A result of -1 only means the task outlived the wait. Interrupt is a request, and a task
		// that ignores it keeps running. An interrupt of the caller ends the wait early and takes
		// the same path.
		if (!t.isAlive()) {
			return 0;
		} else {
			logcat.warn(getDisplayableName() + ":execCodeWithTimeout: timeout elapsed - interrupting");
			t.interrupt();
			return -1;
		}
	}

	// runs in its own Thread but doesn't give a return value
	protected void execAsyncCodeWithTimeout(Runnable r, final int msecTimeout) {
		final Runnable localR = r;
		new Thread() {
			@Override
			public void run() {
				// The caller returns at once; the timeout outcome is only logged.
				int i = execCodeWithTimeout(localR, msecTimeout);
				if (i != 0) {
					logcat.warn(getDisplayableName() + ":execAsyncCodeWithTimeout: timeout elapsed - interrupting");
				}
			}
		}.start();
	}

	/**
	 * Set a property of the adapter.
	 * 
	 * @param propertyId -
	 *            a string indicating the property to be changes
	 * @param value -
	 *            a value indicating the new value for the property.
	 */
	public Object setProperty(Object propertyId, Object value) {

		// Only runGC is settable, matching the one attribute registered with its second flag true
		// in addAdapterInfo. The value must be a Boolean or the cast throws.
		if (propertyId.equals("runGC")) {
			setRunGC(((Boolean) value).booleanValue());
			return value;
		}

		logcat.error("set property to: " + propertyId + " with: " + value + " failed.");
		return null;
	}

	/**
	 * Get a property of the adapter.
	 * 
	 * @param propertyId -
	 *            a string indicating the property to be retrieved
	 */
	public Object getProperty(Object propertyId) {

		// Keys must match the attribute names registered in addAdapterInfo. An unknown String key
		// returns null without logging; only a non-String key is logged.
		if (propertyId instanceof String) {
			if (propertyId.equals("filesRead"))
				return new Long(filesRead);
			else if (propertyId.equals("nextFile"))
				return new Integer(nextFile);
			else if (propertyId.equals("displayableName"))
				return getDisplayableName();
			else if (propertyId.equals("RDRsRead"))
				return new Long(RDRsRead);
			else if (propertyId.equals("fileLimit"))
				return new Long(fileLimit);
			else if (propertyId.equals("baseHeader"))
				return BASE_ADAPTER_HEADER;
			else if (propertyId.equals("baseVersion"))
				return getBaseVersion();
			else if (propertyId.equals("totalMemory"))
				return new Long(getTotalMemory());
			else if (propertyId.equals("freeMemory"))
				return new Long(getFreeMemory());
			else if (propertyId.equals("maxMemory"))
				return new Long(getMaxMemory());
			else if (propertyId.equals("runGC"))
				return new Boolean(getRunGC());
		} else {
			logcat.error("setProprty: There is no propertyId named:" + propertyId);
		}

		return null;
	}

	/**
	 * Retrieve the next encoded RDR to process. If more than one RDR are present, the method will retrieve it from a buffer. If not, it will read the next RDR
	 * file listed by nextFile.
	 * 
	 * @return an EncodedRDR
	 */
	public final EncodedRDR getRDR() {
		try {
			// RDRs is treated as a batch. It is refilled only when empty and cleared as soon as
			// its last record is handed out, so the next call loads the next file. With a file of
			// 3 records, calls return indexes 0, 1 and 2, and the third call sees rdrIndex == 3 ==
			// size and clears the list.
			if (RDRs.isEmpty()) {
				rdrIndex = 0;
				createVector();
			}
			// Still empty means no readable file turned up within the retries, or the file held no
			// records. Null therefore means nothing is available yet, and a later call may
			// succeed.
			if (RDRs.isEmpty()) {
				return null;
			} else {
				EncodedRDR ret = RDRs.get(rdrIndex++);
				// Counts records handed out, not records loaded.
				RDRsRead++;

				if (rdrIndex == RDRs.size()) {
					rdrIndex = 0;
					RDRs.clear();
				}

				return ret;
			}
		} catch (Exception e) {
			logcat.error("getRDR", e);
			return null;
		}
	} // public final EncodedRDR getRDR()

	/**
	 * Same batch handling as getRDR, over .nfr files and the NFs list.
	 */
	public final Packet getNFPacket() {
		try {
			if (NFs.isEmpty()) {
				nfIndex = 0;
				createNFVector();
			}

			if (NFs.isEmpty()) {
				return null;
			} else {
				Packet ret = NFs.get(nfIndex++);
				NFsRead++;

				if (nfIndex == NFs.size()) {
					nfIndex = 0;
					NFs.clear();
				}

				return ret;
			}
		} catch (Exception e) {
			logcat.error("getNFPacket:", e);
			return null;
		}
	} // public final Packet getNFPacket()

	// note: these are a lot like the methods for rdr files
	// but I think it would get unrecognizable if we try to incorporate them
	// together..
	private void createNFVector() {

		// Mirrors createVector for .nfr files, with the same retry, rescan and deletion rules.
		if (needToFindEarliest) {
			nextFile = earliestIndexInFilesDirNF();
			if (nextFile == -1) {
				for (int i = 0; i < nfFileRetries; i++) {
					try {
						Thread.sleep(nfFileRetrySleepPeriod);
					} catch (InterruptedException ie) {
						logcat.warn("** createVector: sleep interrupted");
					}
					nextFile = earliestIndexInFilesDirNF();
					if (nextFile != -1)
						break;
				}
				if (nextFile == -1) // we never found anything
					return;
			}
		}
		fHandle = new File(filesDir, nextFile + NF_EXTENSION);
		if (!fHandle.canRead()) {
			for (int i = 0; i < nfFileRetries; i++) {
				try {
					Thread.sleep(nfFileRetrySleepPeriod);
				} catch (InterruptedException ie) {
					logcat.warn("** createVector: sleep interrupted");
				}
				if (fHandle.canRead())
					break;
			}
			if (!fHandle.canRead()) { // couldn't read it after second try.
				needToFindEarliest = true;
				return;
			}
		}
		needToFindEarliest = false;
		istream = null;
		p = null;
		try {
			istream = new FileInputStream(fHandle);
			bis = new BufferedInputStream(istream, 32768);
			p = new ObjectInputStream(bis);
			NFs = new ArrayListOfNFS(INITIAL_SIZE);
			NFs.readExternal(p);
			nfIndex = 0;
			filesRead++;
		} catch (Exception e) {
			logcat.error("** createVector: caught when reading " + fHandle.getPath() + ", will remove it.", e);
			NFs.clear();
		}

		if (istream != null) { // closing file.
			try {
				if (p != null)
					p.close();
				bis.close();
				istream.close();
			} catch (IOException ioe) {
				logcat.error("** createVector: caught when closing streams of " + fHandle.getPath(), ioe);
			} // try
		} // if

		if (deletePolicy == AUTOMATIC && !fHandle.delete())
			logcat.error("file " + fHandle.getPath() + " could not be deleted");

		nextFile++;
		if (nextFile > fileLimit)
			logcat
					.debug("** createVector: NOT setting nextFile to 1, proceeding beyond fileLimit");

	} // private void createNFVector()

	/**
	 * Same selection as earliestIndexInFilesDir, breaking ties with the timestamp read by
	 * findTimeStampForALONF.
	 */
	private int earliestIndexInFilesDirNF() {
		File[] list = filesDirHandle.listFiles(nfFileFilter);
		if (list.length == 0)
			return -1;
		long currentCandidateModTime = list[0].lastModified();
		int currentCandidateIndex = 0;
		long currentCandidateTimeStamp = -1;
		for (int i = 1; i < list.length; i++) {
			long lastMod = list[i].lastModified();
			if (lastMod <= currentCandidateModTime) {
				if (lastMod < currentCandidateModTime) {
					currentCandidateIndex = i;
					currentCandidateModTime = lastMod;
					currentCandidateTimeStamp = -1; // indicates no matching
				} else { // == ; we need to break tie by timestamp in files
					// cache
					if (currentCandidateTimeStamp == -1)
						currentCandidateTimeStamp = findTimeStampForALONF(list[currentCandidateIndex]);
					long newTimeStamp = findTimeStampForALONF(list[i]);
					if (newTimeStamp < currentCandidateTimeStamp) {
						currentCandidateIndex = i;
						currentCandidateTimeStamp = newTimeStamp;
					} else if (newTimeStamp == currentCandidateTimeStamp)
						logcat.warn("found 2 nfr files with same mod time and same timestamp (" + newTimeStamp
								+ ")");
				} // else
			} // if (lastMod <= currentCandidateModTime)
		} // for i

		String fn = list[currentCandidateIndex].getName();
		int x = new Integer(fn.substring(0, fn.length() - NF_EXTENSION.length())).intValue();
		logcat.debug("lowest NF is number " + x + ", list length " + list.length);
		return x;
	} // private int earliestIndexInFilesDirNF()

	/**
	 * Retransmission is not supported; always returns null.
	 */
	public final EncodedRDR retransmit() {
		return null;
	}

	/**
	 * The notification method is used to report back to the Manager.
	 * 
	 * @param type
	 *            the notification type
	 * @param message
	 *            The output message.
	 */
	public final static void notification(int type, Object message) {
		// Only IOException is caught. A null message, or a call before connect has opened the
		// shared notify stream, throws out of the method.
		try {
			logcat.debug("Notification: " + message + " type: " + type);
			String theMessage;
			if (message instanceof String)
				theMessage = (String) message;
			else
				theMessage = message.toString();
			AdapterNotification aNotification = new AdapterNotification(type, theMessage);
			notify.writeObject(aNotification);
			// Flushed after each message so nothing waits in the buffer.
			notify.flush();
			logcat.debug("wrote notification");
		} catch (IOException e) {
			logcat.error("can't send notification" + message);
		}
	} // public static final void notification(int type, Object message)

	/**
	 * @return the string "Base adapter"; subclasses may override it
	 */
	@Override
	public java.lang.String toString() {
		return "Base adapter";
	}

	/**
	 * Build a vector of RDRs from the next RDR file, listed by nextFile, and reset rdrIndex to its start.
	 */
	public final void createVector() {

		// needToFindEarliest starts true and is set again whenever the expected file cannot be
		// read. So the first call, and every call after a gap, rescans the directory for the
		// oldest file; otherwise the next file is taken by number. The nextFile set in init is
		// overwritten on the first call.
		if (needToFindEarliest) {
			nextFile = earliestIndexInFilesDir();
			if (nextFile == -1) {
				for (int i = 0; i < RdrFileRetries; i++) {
					try {
						Thread.sleep(RdrFileRetrySleepPeriod);
					} catch (InterruptedException ie) {
						logcat.warn("** createVector: sleep interrupted");
					} // try
					nextFile = earliestIndexInFilesDir();
					if (nextFile != -1)
						break;
				} // for i
				if (nextFile == -1) // we never found anything
					return;
			} // if
		} // if
		fHandle = new File(filesDir, nextFile + EXTENSION);
		// Waits up to RdrFileRetries × RdrFileRetrySleepPeriod for the file to become readable: 10
		// × 100 ms = about 1 s with the defaults. Together with the scan above, one call can block
		// for about 2 s before returning with an empty list.
		if (!fHandle.canRead()) {
			for (int i = 0; i < RdrFileRetries; i++) {
				try {
					Thread.sleep(RdrFileRetrySleepPeriod);
				} catch (InterruptedException ie) {
					logcat.warn("** createVector: sleep interrupted");
				}
				if (fHandle.canRead())
					break;
			}
			if (!fHandle.canRead()) { // couldn't read it after second try.

				// Forces a rescan on the next call instead of waiting again on the same number.
				needToFindEarliest = true;
				return;
			} // if
		}
		needToFindEarliest = false;
		istream = null;
		p = null;
		try {
			istream = new FileInputStream(fHandle);

			bis = new BufferedInputStream(istream, 32768);

			p = new ObjectInputStream(bis);

			// The field is replaced before reading, so on a read failure the catch below empties
			// the new list and any partial contents are dropped. The file still counts as
			// consumed: it is deleted under AUTOMATIC and nextFile moves past it, so one bad file
			// does not stop the sequence. filesRead is not incremented for it.
			RDRs = new ArrayListOfRDRS(INITIAL_SIZE);

			RDRs.readExternal(p);
			rdrIndex = 0;
			filesRead++;
		} // try
		catch (Exception e) {
			logcat.error("** createVector: caught when reading " + fHandle.getPath() + ", will remove it.", e);
			RDRs.clear();
		} // catch

		if (istream != null) { // closing file.
			try {
				if (p != null)
					p.close();
				bis.close();
				istream.close();
			} // try
			catch (IOException ioe) {
				logcat.error("** createVector: caught when closing streams of " + fHandle.getPath(),
						ioe);
			} // try
		} // if

		// This class deletes files only under AUTOMATIC; with BY_TIME or BY_NOTIFICATION the file
		// is left in filesDir.
		if (deletePolicy == AUTOMATIC && !fHandle.delete())
			logcat.error("file " + fHandle.getPath() + " could not be deleted");

		// Numbering never wraps back to 1; passing fileLimit is only logged at debug level.
		nextFile++;
		if (nextFile > fileLimit)
			logcat
					.debug("** createVector: NOT setting nextFile to 1, proceeding beyond fileLimit");

	} // public final void createVector()

	/*
	 * Returns -1 if no files in directory spec'ed by filesDir
	 */
	private int earliestIndexInFilesDir() {
		// If filesDir is not a readable directory, listFiles returns null and the length check
		// throws. From getRDR this surfaces as a logged error and a null result.
		File[] list = filesDirHandle.listFiles(rdrFileFilter);
		if (list.length == 0)
			return -1;
		long currentCandidateModTime = list[0].lastModified();
		int currentCandidateIndex = 0;
		long currentCandidateTimeStamp = -1;
		for (int i = 1; i < list.length; i++) {
			long lastMod = list[i].lastModified();
			// Picks the file with the oldest modification time. Only on an exact tie are the two
			// files opened to compare the timestamp stored inside them. The current candidate's
			// stamp is read at most once and kept in currentCandidateTimeStamp; -1 marks it as not
			// yet read, which is why it is reset whenever a strictly older file takes over.
			if (lastMod <= currentCandidateModTime) {
				if (lastMod < currentCandidateModTime) {
					currentCandidateIndex = i;
					currentCandidateModTime = lastMod;
					currentCandidateTimeStamp = -1; // indicates no matching
				} else { // == ; we need to break tie by timestamp in files
					// cache
					if (currentCandidateTimeStamp == -1)
						currentCandidateTimeStamp = findTimeStampForALOR(list[currentCandidateIndex]);
					long newTimeStamp = findTimeStampForALOR(list[i]);
					if (newTimeStamp < currentCandidateTimeStamp) {
						currentCandidateIndex = i;
						currentCandidateTimeStamp = newTimeStamp;
					} else if (newTimeStamp == currentCandidateTimeStamp)
						logcat.warn("found 2 rdr files with same mod time and same timestamp (" + newTimeStamp + ")");
				} // else
			} // if (lastMod <= currentCandidateModTime)
		} // for i

		String fn = list[currentCandidateIndex].getName();
		// The result is the number in the file name, not a position in list: "17.rdr" yields 17.
		int x = new Integer(fn.substring(0, fn.length() - EXTENSION.length())).intValue();
		logcat.debug("lowest rdr is number " + x + ", list length " + list.length);
		return x;
	} // private int earliestIndexInFilesDir()

	/**
	 * Returns 0 on any failure to open or parse the file, so in a tie-break an unreadable file
	 * sorts before any file whose stored timestamp is positive.
	 */
	private long findTimeStampForALOR(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis);
			long result = ArrayListOfRDRS.findTimeStampFromObjectInput(ois);
			ois.close();
			fis.close();
			return result;
		} catch (Exception e) {
			logcat.error("findTimeStampForALOR", e);
			return 0;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ioe) {
				}
			}
		}
	} // private long findTimeStampForALOR(File file)

	private long findTimeStampForALONF(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis);
			long result = ArrayListOfNFS.findTimeStampFromObjectInput(ois);
			ois.close();
			fis.close();
			return result;
		} catch (Exception e) {
			logcat.error("findTimeStampForALOR", e);
			return 0;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ioe) {
				}
			}
		}
	} // private long findTimeStampForALONF(File file)

	// here we send the adapter's info to the manager
	/**
	 * getAdapterInfo is used to report back to the Manager main adapter attributes that are available to be read or written using the set and get property
	 * methods. These attributes must have been previously added to the adapterAttributeInfo vector in the addAdapterInfo(). Refer to the {@link
	 * AdapterAttributeInfo} class for more information on the data the object holds.
	 */
	private final void getAdapterInfo() throws IOException {

		AdapterAttributeInfo[] att = null;
		AdapterOperationInfo[] op = null;
		AdapterNotificationInfo[] not = null;

		// Every element must be of the matching info type. A wrong type throws ClassCastException,
		// which is logged and reported to the manager with a placeholder AdapterInfo.
		try {
			// make an array out of all the attributes.
			att = new AdapterAttributeInfo[adapterAttributeInfo.size()];
			// make an array out of all the operations.
			op = new AdapterOperationInfo[adapterOperationInfo.size()];
			// make an array out of all the notifications.
			not = new AdapterNotificationInfo[adapterNotificationInfo.size()];

			int i;
			// filling the arrays
			for (i = 0; i < att.length; i++)
				att[i] = (AdapterAttributeInfo) adapterAttributeInfo.elementAt(i);
			for (i = 0; i < op.length; i++)
				op[i] = (AdapterOperationInfo) adapterOperationInfo.elementAt(i);
			for (i = 0; i < not.length; i++)
				not[i] = (AdapterNotificationInfo) adapterNotificationInfo.elementAt(i);

		} catch (Exception e) {
			logcat.error("getAdapterInfo", e);
			notify.writeObject(new AdapterInfo(adapterName, "No Adapter Info Exception was thrown", null,
					null, null));
			notify.flush();
			return;
		}
		// Creating the single AdapterInfo object with all the information
		AdapterInfo info = new AdapterInfo(adapterName, adapterDescription, att, op, not);
		notify.writeObject(info);
		notify.flush();
	}

	/**
	 * addAdapterInfo is used to register and report back to the Manager all of the attribute, opeation, and notification information that an adapter has. This
	 * method is very important to the adapter because of this reporting. If a new attribute is added or removed from the adapter then it must be addeed or removed
	 * to the vector so it can be correctly reported to the manager.
	 */
	public void addAdapterInfo() {

		// Names here must match the keys in getProperty and setProperty. A subclass override that
		// wants these base entries must call super.addAdapterInfo().
		adapterAttributeInfo.addElement(new AdapterAttributeInfo("filesRead", "long",
				"The number of RDRs files that processed.", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("displayableName", "String",
				"Displayable name of adapter", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("RDRsRead", "long",
				"The number of processed RDRs.", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("fileLimit", "long",
				"The last RDR file number to read.", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("baseHeader", "String",
				"Header of the Base Adapter.", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("baseVersion", "String",
				"Version of the Base Adapter.", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("nextFile", "int",
				"The index of the next RDR file to be read", true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("runGC", "boolean",
				"The flag whether to run GC before getting memory counters", true, true, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("totalMemory", "long", "Total memory",
				true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("freeMemory", "long", "Free memory",
				true, false, false));

		adapterAttributeInfo.addElement(new AdapterAttributeInfo("maxMemory", "long", "Max memory", true,
				false, false));

		// Operation names match public methods of this class, askForResetAndStartAdapters and
		// runGC.
		adapterOperationInfo.addElement(new AdapterOperationInfo("askForResetAndStartAdapters",
				"ask the manaegr adapter to reset and start all adapters", new AdapterParameterInfo[0],
				"void", 1));

		adapterOperationInfo.addElement(new AdapterOperationInfo("runGC",
				"run adapter's garbage collector", new AdapterParameterInfo[0], "void", 1));
	}

	public boolean getRunGC() {
		return runGC;
	}

	public void setRunGC(boolean runGC) {
		if (runGC)
			logcat.warn("runGC activated during stats");
		this.runGC = runGC;
	}

	public final void runGC() {
		logcat.debug("runGC: started");
		System.gc();
		logcat.debug("runGC: finished");
	}

	/**
	 * askForResetAndStartAdapters is used to tell manager adapter to start the processing of the adapters by calling all of their start methods.
	 */
	public void askForResetAndStartAdapters() {
		try {
			// Sent as the bare RESET_AND_START_ADAPTERS string on the notification stream, not as
			// an AdapterNotification.
			notify.writeObject(RESET_AND_START_ADAPTERS);
			notify.flush();
		} catch (IOException ioe) {
			logcat.error("askForResetAndStartAdapters: ", ioe);
		}
	}

	public int getNextFile() {
		return nextFile;
	}

	public void setCurrentWrittenFile(int fileIndex) {
	}

	public long getRDRsRead() {
		return RDRsRead;
	}

	public long getFilesRead() {
		return filesRead;
	}

	public String getBaseVersion() {
		return BASE_ADAPTER_VERSION;
	}

	public final long getTotalMemory() {
		return Runtime.getRuntime().totalMemory();
	}

	public final long getFreeMemory() {
		// With runGC on, reading free memory requests a collection first, so polling freeMemory
		// through getProperty can trigger GC each time.
		if (runGC)
			runGC();
		return Runtime.getRuntime().freeMemory();
	}

	public final long getMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	/**
	 * modify the directory name if it starts with '~/' if it does then replace the '~' with the value of com.cisco.scmscm.home if that is null, use user home
	 */
	public String parseHomeEscape(String dir) {
		if (dir == null) {
			return null;
		}

		String newDir = dir;

		// Only "~" followed by "/" or the separator is expanded; "~" alone or "~user/x" is returned
		// unchanged. With com.cisco.scmscm.home set to /opt/h, "~/data" becomes "/opt/h/data",
		// because substring(1) keeps the separator. The literal "null" counts as unset.
		if (dir.startsWith("~" + File.separator) || dir.startsWith("~/")) {
			String pcubeHome = System.getProperty("com.cisco.scmscm.home");
			if ((pcubeHome != null) && !pcubeHome.equals("null")) {
				newDir = pcubeHome + dir.substring(1);
			} else {
				newDir = System.getProperty("user.home") + dir.substring(1);
			}
		}

		return newDir;
	}

	protected boolean getNFTagName(String fields, List<Integer> list) {

		// Returns true only if every comma-separated id is in list; "1,2" against [1, 2, 3] gives
		// true. Entries are not trimmed, so " 2" or an empty fields string makes parseInt throw.
		String[] fieldIDs = fields.split(",");

		for (int id = 0; id < fieldIDs.length; id++) {

			if (!list.contains(Integer.parseInt(fieldIDs[id]))) {
				return false;
			}
		}

		return true;
	}

}
