package com.cisco.scmscm;

import com.cisco.scmscm.adapters.ManagerAdapter;
import com.cisco.scmscm.buffer.PersistentBuffer;
import com.cisco.scmscm.categorizer.Categorizer;
import com.cisco.scmscm.common.CMEvent;
import com.cisco.scmscm.common.CMEventType;
import com.cisco.scmscm.common.CollectorComponent;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.common.PlatformInfo;
import com.cisco.scmscm.common.UserLog;
import com.cisco.scmscm.netflow.server.NFServer;
import com.cisco.scmscm.queue.PriorityQueue;
import com.cisco.scmscm.server.RDRServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.TTCCLayout;
import org.apache.log4j.WriterAppender;

/**
 * This thread contains a RDRServer, a Manager Adapter, a Priority Queue, a
 * Persistent Buffer and a Categorizer within a JVM to handle data collection
 * and data storage.
 * 
 */
public class Collector extends Thread {
    public final String COLLECTOR_VERSION;

    {
        // This instance initializer runs before the constructor body, so the version is set for
        // every instance.
        COLLECTOR_VERSION = VersionStrings.getString("VERSION.DC.FULL");
    }

    /** ConfFile for DataCollector. */
    public ConfFile confFile;

    /** true if shutdown is being performed. */
    protected volatile boolean shutdownPerformed = false;

    /** RDRServer to receive Flows. */
    private RDRServer rdrServer;

    /** NF Server to receive NetFlow. */
    private NFServer nfServer;

    /** Categorizer. */
    private Categorizer categorizer;

    /** Priority Queue. */
    private PriorityQueue priorityQueue;

    /** Persistent Buffer. */
    private PersistentBuffer persistentBuffer;

    /** Manager Adapter. */
    private ManagerAdapter managerAdapter;

    /**
     * Configuration file name for SCMSCM.
     */
    private String scmscmConfigFileName;

    /**
     * Directory of SCMSCM; default log directory and location of the log
     * configuration file.
     */
    private String cmDir;

    /** Configuration file name for RDRServer. */
    private String rdrServerConfigFileName;

    /** Configuration file name for Categorizer. */
    private String categorizerConfigFileName;

    /** Configuration file name for Priority Queue. */
    private String priorityQueueConfigFileName;

    /** Configuration file name for Persistent Buffer. */
    private String persistentBufferConfigFileName;

    /** Configuration file name for Manager Adapter. */
    private String adapterConfigFileName;

    /** Log4J default config file name. */
    public static String logConfFile = "cmlog.conf";

    /**
     * Construct a Collector
     * 
     * @param name the name of configuration file.
     * 
     * @param dir the configuration directory.
     * 
     * @param defProps defaults for log4j properties
     */
    public Collector(String name, String dir, Properties defProps) {
        super();
        // The collector registers itself before any component starts; a later instance replaces
        // it.
        ComponentRepository.collector = this;
        scmscmConfigFileName = name;
        cmDir = dir;
        // defLogProp is static, so each new Collector replaces the defaults used by initLogging.
        defLogProp = defProps;
    } // End of constructor for Collector

    /** Default log4j properties */
    private static Properties defLogProp = null;

    /**
     * Starts all sub-components in the SCMSCM, or the NetFlow components
     * when the configuration file is not "cm.conf".
     */
    public void run() {
        // Only a configFile system property equal to "cm.conf" (case ignored) starts the RDR
        // pipeline; any other value starts the NetFlow collector. The decision reads the system
        // property, not scmscmConfigFileName.
        if (System.getProperty("configFile").equalsIgnoreCase("cm.conf")) {
            // standard cm:

            setName("Collector");

            // init must run first: it reads the collector file, picks each sub-component's file
            // name and creates logcat, which every later init method logs through.
            init(scmscmConfigFileName);

            initManagerAdapter(adapterConfigFileName);

            initPriorityQueue(priorityQueueConfigFileName);

            initPersistentBuffer(persistentBufferConfigFileName);

            initCategorizer(categorizerConfigFileName);

            initRDRServer(rdrServerConfigFileName);

            // startAll runs only after every component has been created and started.
            managerAdapter.startAll();

            CMEvent event = new CMEvent(6000, CMEventType.NOTE,
                    this);
            event.setMessage("Data Collector started");
            // Event 6000 announces the start; shutdownCollector sends 6001 for the stop.
            ComponentRepository.rdrServer.fireNotification(event);

            // The hook is registered only after every component has started; an earlier
            // System.exit, such as in initRDRServer, runs no shutdownCollector.
            addShutdownHook();

        } else {
            // use nf cm:
            initNF();
        }

    }

    /** set up netflow cm components. */
    public void initNF() {

        setName("Netflow Collector");
        // This has to change before init, because init calls initLogging, which looks for cmDir +
        // logConfFile; after this the RDR and NetFlow collectors read different log
        // configurations.
        logConfFile = "nf-log.conf";

        init(scmscmConfigFileName);

        initManagerAdapter(adapterConfigFileName);
        initPriorityQueue(priorityQueueConfigFileName);
        initPersistentBuffer(persistentBufferConfigFileName);

        // The NetFlow server reads the collector's own file rather than a per-component file, and
        // this path creates no categorizer or RDR server.
        initNFServer(scmscmConfigFileName);

        managerAdapter.startAll();

        CMEvent event = new CMEvent(6000, CMEventType.NOTE,
                this);
        event.setMessage("NetFlow Collector started");
        ComponentRepository.nfServer.fireNotification(event);

        addShutdownHook();

    }

    /**
     * Reads the collector configuration file, determines the configuration
     * file of each sub-component (falling back to the collector's own file),
     * sets the notification level and log directory and initializes logging.
     * 
     * @param confFilename the name of DataCollector configuration file
     */
    private void init(String confFilename) {
        // A missing file cannot be logged yet because logcat is created later in initLogging; the
        // warning is issued at the end of this method.
        boolean noConfFile = false;

        /*
         * try and read the config file; a missing file is reported once
         * logging is set up.
         */
        try {
            confFile = new ConfFile(confFilename);
            confFile.readConfFile();
        } catch (IOException ioe) {
            noConfFile = true;
        }
        try {
            // Each lookup defaults to the collector's own file, and any exception during the
            // lookup also falls back to it, so every sub-component always gets a file name.
            String fileName = confFile.getStringParam("adapter", "configfile",
                    confFilename);
            adapterConfigFileName = fileName;
        } catch (Exception e) {
            adapterConfigFileName = confFilename;
        }
        try {
            String fileName = confFile.getStringParam("buffer", "configfile",
                    confFilename);
            persistentBufferConfigFileName = fileName;
        } catch (Exception e) {
            persistentBufferConfigFileName = confFilename;
        }
        try {
            String fileName = confFile.getStringParam("queue", "configfile",
                    confFilename);
            priorityQueueConfigFileName = fileName;
        } catch (Exception e) {
            priorityQueueConfigFileName = confFilename;
        }
        try {
            String fileName = confFile.getStringParam("categorizer",
                    "configfile", confFilename);
            categorizerConfigFileName = fileName;
        } catch (Exception e) {
            categorizerConfigFileName = confFilename;
        }

        try {
            String fileName = confFile.getStringParam("server", "configfile",
                    confFilename);
            rdrServerConfigFileName = fileName;
        } catch (Exception e) {
            rdrServerConfigFileName = confFilename;
        }

        String lastResortLogFile = confFile.getStringParam("collector",
                "log_output", "System.out");
        // The level defaults to 1 and is stored through a static setter on CollectorComponent, so
        // it applies to every component at once.
        setNotificationLevel(confFile.getIntParam("collector",
                "notification_level", 1));
        // com.cisco.scmscm.home takes precedence; user.home is used only when it is not set.
        String pcubeHome = System.getProperty("com.cisco.scmscm.home",
                System.getProperty("user.home"));

        String logDir;
        if (System.getProperty("os.name").startsWith("Windows")) {
            logDir = confFile.getStringParam("collector", "pc_log_directory",
                    cmDir);
        } else {
            logDir = confFile.getStringParam("collector", "log_directory",
                    cmDir);
            // On non-Windows systems a leading "~/" is replaced by pcubeHome; with pcubeHome
            // "/opt/cm", "~/logs" becomes "/opt/cm/logs", since substring(1) keeps the separator.
            // The Windows branch does no such expansion.
            if (logDir.startsWith("~" + File.separator)) {
                logDir = pcubeHome + logDir.substring(1);
            }
        }

        // A logPath already set, for example on the command line, is kept; logDir is still the
        // directory checked and created below.
        setCollectorSystemProperty("com.cisco.scmscm.logPath", logDir);
        File logDirHandle = new File(logDir);
        // mkdir creates only the last path element, so a missing parent makes it fail; the failure
        // is only printed and start-up continues.
        if (!logDirHandle.isDirectory() && !logDirHandle.mkdir()) {
            System.err.println("ERROR - log directory " + logDir
                    + " nonexistent and can't be created");
        }

        // cmDir is joined to logConfFile with no separator, so it must end with one; for example
        // "/opt/cm/" + "cmlog.conf" gives "/opt/cm/cmlog.conf".
        initLogging(Collector.class.getName(), lastResortLogFile, cmDir);

        logcat.info("Starting Cisco SCMS CM Version " + getCollectorVersion());
        if (noConfFile) {
            logcat.warn("Could not open config file " + confFilename);
        }

    }

    /** Logging category. */
    protected static Category logcat;

    /**
     * Initializes logging; works with log4j's PropertyConfigurator-compatible
     * config file named by logConfFile in the given directory.
     * 
     * @param className name of the calling object, used as root of the category
     * 
     * @param logFileName name of the last-resort log file, used if the log
     *            configuration file cannot be read; System.err is used if
     *            this file cannot be opened
     * 
     * @param dataDir name of the directory in which to try to find the log
     *            configuration file
     */
    protected static void initLogging(String className, String logFileName,
            String dataDir) {
        OutputStream logOutputStream = null;
        // The layout is used only by the fallback appender below.
        TTCCLayout layout = new TTCCLayout("ABSOLUTE");

        try {
            // The lookup only normalizes the name; on success it is unchanged, on failure the
            // given name is used as is.
            String fullName = Class.forName(className).getName();
            className = fullName;
        } catch (ClassNotFoundException classNotFound) {
            // won't happen
        }
        logcat = Category.getInstance(className);
        /*
         * configure with the default log properties that were passed to us.
         */
        PropertyConfigurator.configure(defLogProp);

        /*
         * and now try and read in our normal config file and set
         * to read it every 10 seconds.
         */
        if (new File(dataDir + logConfFile).canRead()) {
            // The file is checked every 10000 ms, so edits to the log configuration take effect
            // within about ten seconds without a restart.
            PropertyConfigurator.configureAndWatch(dataDir + logConfFile,
                    10000L);
        } else {
            System.err.println("============= Can't read from " + dataDir
                    + logConfFile);
            try {
                // The stream is opened without the append flag, so an existing last-resort file is
                // overwritten.
                logOutputStream = new FileOutputStream(logFileName);
            } catch (FileNotFoundException fileNotFound) {
                System.err.println("Can't open " + logFileName
                        + " for log appending; using System.err");
                logOutputStream = System.err;
            } finally {
                // Being in finally, this runs whether the file or System.err was chosen, so the
                // fallback branch always ends with an appender.
                BasicConfigurator.configure(new WriterAppender(layout,
                        logOutputStream));
            }
        }

        logcat.info("logging started " + new Date());

    } // End of initLogging method

    /**
     * Initializes Manager Adapter.
     * 
     * @param confFilename the ManagerAdapter configuration file name
     */
    private void initManagerAdapter(String confFilename) {

        try {
            managerAdapter = new ManagerAdapter(confFilename);
            // An IOException here is only logged; start-up continues.
            managerAdapter.startComponent();
        } catch (IOException ioException) {
            logcat.error("Failed to initialize Manager Adapter",
                    ioException);
        }

    } // End of initManagerAdapter() method

    /**
     * Initializes PersistentBuffer
     * 
     * @param confFilename the Buffer configuration filename
     */
    private void initPersistentBuffer(String confFilename) {

        persistentBuffer = new PersistentBuffer(confFilename);
        persistentBuffer.startComponent();

    } // End of initPersistentBuffer() method

    /**
     * Initializes PriorityQueue
     * 
     * @param confFilename the PriorityQueue configuration file name
     */
    private void initPriorityQueue(String confFilename) {

        priorityQueue = new PriorityQueue(confFilename, cmDir);
        priorityQueue.startComponent();

    } // End of initPriorityQueue() method

    /**
     * Initializes Categorizer.
     * 
     * @param confFilename the Categorizer configuration file name
     */
    private void initCategorizer(String confFilename) {

        categorizer = new Categorizer(confFilename);
        categorizer.startComponent();

    } // End of initCategorizer() method

    /**
     * Initializes RDR Server.
     * 
     * @param confFilename the RDR server configuration file name
     */
    private void initRDRServer(String confFilename) {

        try {
            // This replaces the confFile field with the server's file, so later readers of
            // confFile see the server's settings, not the collector's.
            confFile = new ConfFile(confFilename);
            confFile.readConfFile();
        } catch (IOException ioe) {
            logcat.warn("Cannot open config file " + confFilename);
        }

        // Create a new RDRServer
        try {
            rdrServer = new RDRServer();
            rdrServer.setConfigFileName(confFilename);
            rdrServer.startComponent();
        } catch (IOException ioe) {
            logcat.fatal("IO error starting the RDR Server. Exiting... ", ioe);
            // A server that cannot start ends the JVM with status 1.
            System.exit(1);
        }

    } // End of initRDRServer() method

    /**
     * Initializes NetFlow Server.
     * 
     * @param confFilename the NetFlow server configuration file name
     */
    private void initNFServer(String confFilename) {
        try {
            confFile = new ConfFile(confFilename);
            confFile.readConfFile();
        } catch (IOException ioe) {
            logcat.warn("Cannot open config file " + confFilename);
        }

        // Create a new NetFlow Server
        try {
            nfServer = new NFServer();
            nfServer.setConfigFileName(confFilename);
            nfServer.startComponent();
        } catch (IOException ioe) {
            logcat.fatal("IO error starting the RDR Server. Exiting... ", ioe);
            System.exit(1);
        }

    }

    /**
     * Provide a simple interactive control interface
     * of the RDR Server, reading commands from standard input.
     */
    private void interactiveControl() {
        System.out.println("Collector thread, waiting for commands:");
        String inputLine;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        try {
            Thread.sleep(1000);
        } catch (InterruptedException intex) {
        }

        System.out.print("[RDRSERVER]> ");
        try {
            while ((inputLine = in.readLine()) != null) {
                // Commands are case-insensitive and empty lines are ignored; "quit" stops the
                // server before returning, while end of input returns without stopping it.
                inputLine = inputLine.toLowerCase();
                if (inputLine.equals("quit") || inputLine.equals("q")) {
                    rdrServer.stopServer();
                    return;
                } else if (inputLine.equals("stop") || inputLine.equals("s")) {
                    rdrServer.stopServer();
                } else if (inputLine.equals("start") || inputLine.equals("t")) {
                    rdrServer.startServer();
                } else if (inputLine.equals("reset") || inputLine.equals("r")) {
                    rdrServer.resetServer();
                } else if (inputLine.equals("break") || inputLine.equals("b")) {
                    rdrServer.closeAllConnections();
                } else if (inputLine.equals("display") || inputLine.equals("d")) {
                    rdrServer.displayStatus(new PrintWriter(System.out));
                } else if (inputLine.equals("sys")) {
                    getPlatformInfo();
                } else if (inputLine.equals("priority") || inputLine.equals("p")) {
                    priorityQueue.displayStatus(new PrintWriter(System.out));
                } else if (inputLine.equals("help") || inputLine.equals("h")
                        || inputLine.equals("?")) {
                    System.out
                            .println("Commands: (q)uit | (b)reak | (s)top/s(t)art | (r)eset | (d)isplay | (h)elp");
                } else if (!inputLine.equals(""))
                    System.out
                            .println("[RDRSERVER]> ??? ("
                                    + inputLine
                                    + ") Commands: (q)uit | (b)reak | (s)top/s(t)art | (r)eset | (d)isplay | (h)elp");

                System.out.print("[RDRSERVER]> ");
            }
        } catch (IOException ioe) {

        }
    }

    /**
     * Returns the values of Notification Level.
     * 
     * @return notification level
     */
    public int getNotificationLevel() {

        return CollectorComponent.getNotificationLevel();

    } // End of getNotificationLevel() method

    /**
     * Sets notification level.
     * 
     * @param newValue new notification level
     */
    public void setNotificationLevel(int newValue) {

        CollectorComponent.setNotificationLevel(newValue);

    } // End of setNotificationLevel() method

    /**
     * Terminate the collector: stop the rdr server and flush the queues.
     * 
     * @return true if shutdown is performed
     */
    public boolean terminate() {
        // The server is stopped before the queues are flushed; the result is always true.
        rdrServer.stopServer();
        priorityQueue.flushAllQueues();
        return true;
    }

    /**
     * Stops the RDR server.
     * @return Response
     */
    public boolean stopRequest() {
        return rdrServer.stopServer();
    }

    /**
     * Start the flow of data from Managers to the SCMSsCM
     * 
     * @return Response
     */
    public boolean startRequest() {
        return rdrServer.startServer();
    }

    /**
     * Reset the collector back to its initial boot state
     * Cold Start
     * 
     * @return Response
     */
    public boolean reset() {
        // Input is stopped first; the other components are reset before the server, and the
        // managers are restarted last. When the adapter fails to reset, the managers are not
        // restarted and the method returns false.
        rdrServer.stopServer();
        boolean adapterReset = true;
        try {
            managerAdapter.reset();
        } catch (IOException ioException) {
            logcat.error("Failed to reset Manager Adapter", ioException);
            adapterReset = false;
        }
        priorityQueue.reset();
        persistentBuffer.reset();
        categorizer.reset();
        rdrServer.resetServer();
        if (adapterReset) {
            managerAdapter.startAll();
        }
        return adapterReset;
    }

    /**
     * Reset the collector counters and statistics to zero
     * Warm Start
     */
    public void resetCounters() {
        persistentBuffer.resetCounters();
        priorityQueue.resetCounters();
        categorizer.resetCounters();
        rdrServer.resetCounters();
    }

    /**
     * Returns the current status of the Collector. Options include:
     * A. "Up" The system is running and processing data flows.
     * B. "Down" The system has stopped processing data.
     * 
     * @return Status
     */
    public String getStatus() {
        if (isStopped()) {
            return "Down";
        } else {
            return "Up";
        }
    }

    /**
     * Returns whether the Collector is in Stopped state.
     * 
     * @return true if stopped
     */
    public boolean isStopped() {
        // Up or down state is taken from the RDR server alone.
        return rdrServer.isServerStopped();
    }

    /**
     * is the server started.
     * @return true if started.
     */
    public boolean isStarted() {
        return !this.isStopped();
    }

    /**
     * shut down the collector, generating a notification. Upon completion of
     * the shutdown, the Collector instance will only terminate if terminate()
     * is specifically called.
     */
    public synchronized void shutdownCollector() {
        CMEvent event = new CMEvent(6001, CMEventType.NOTE,
                this);
        event.setMessage("Data Collector stopped");
        (rdrServer != null ? (CollectorComponent) rdrServer : nfServer).fireNotification(event);
        UserLog.info("Data Collector stopped");

        // stop the rdrserver (the NetFlow server in a NetFlow collector) from taking new records.
        if (rdrServer != null) rdrServer.stopServer(); else nfServer.stopServer();
        // stop the persistent buffer writes
        persistentBuffer.stopRequest();

        try {
            managerAdapter.terminate();
        } catch (IOException ioexc) {
            logcat.error("shutdownCollector - got exception", ioexc);
        }

        // The flag is set last, even when the adapter failed to terminate.
        shutdownPerformed = true;
    }

    /**
     * Adds a system shutdown hook. Can't always be guaranteed to succeed.
     * Thread shDown shall perform the shutdown.
     */
    private void addShutdownHook() {
        Thread shDown = new Thread() {
            public void run() {
                setName("shutdownHook");
                // The flag makes the hook skip the work when shutdownCollector has already
                // finished.
                if (!shutdownPerformed) {
                    shutdownCollector();
                    logcat.info("Collector Shutdown");
                }
            }
        };
        try {
            Method m;
            // The method is looked up by reflection; when it does not exist only a warning is
            // logged and the collector runs without a shutdown hook.
            m = Runtime.class.getMethod("addShutdownHook",
                    new Class[] { Thread.class });
            if (m != null) {
                try {
                    m.invoke(Runtime.getRuntime(), new Object[] { shDown });
                    logcat.debug("Shutdown hook added.");
                } catch (Exception e) {
                    // A failed registration is logged and start-up goes on.
                    logcat.error("Could not add a shutdown hook ", e);
                }
            }
        } catch (NoSuchMethodException nsm) {
            logcat.warn("No addShutdownHook method, running on 1.1.8");
        }
    }

    /**
     * get some information about this platform and VM
     * 
     * @return String[] in "name = value" format
     */
    public synchronized String[] getPlatformInfoStrings() {
        // The array always has these four entries in this order.
        String[] systemProperties = new String[4];
        PlatformInfo info = new PlatformInfo();

        systemProperties[0] = "Operating System = " + info.getOsType()
                + " Version " + info.getOsVersion();
        systemProperties[1] = "CPU Arch = " + info.getcpuArch() + " type "
                + info.getcpuType();
        systemProperties[2] = "JVM free memory = " + info.getVmFreeMemory();
        systemProperties[3] = "JVM total memory = " + info.getVmTotalMemory();
        return systemProperties;
    }

    /**
     * get some information about this platform and VM
     * 
     * @return the platform info object.
     */
    public synchronized PlatformInfo getPlatformInfo() {
        return new PlatformInfo();
    }

    /**
     * get the version of the cm.
     * @return VERSION
     */
    public String getCollectorVersion() {
        return COLLECTOR_VERSION;
    }

    /**
     * Sets a system property unless it already has a value.
     * 
     * @param property the name of the system property
     * 
     * @param value the value of the property
     */
    static void setCollectorSystemProperty(String property, String value) {
        Properties properties = System.getProperties();
        // Only an unset property is written, so a value present earlier always wins.
        if (properties.getProperty(property) == null) {
            properties.put(property, value);
        }
    }

    /**
     * Test method for sending out a hardcoded set of notifications
     * through the RDR server.
     */
    public void sendTestNotifications() {

        // 36 codes times 3 event types give 108 notifications; with a 500 ms pause after each, the
        // call blocks for about 54 seconds.
        int[] types = { 1000, 1001, 1100, 1101, 1102, 1103, 1200, 1201, 2000,
                2100, 2200, 2201, 3000, 3001, 3002, 3100, 3101, 3200, 4000,
                4001, 4002, 4003, 4100, 4200, 5000, 5001, 5002, 5003, 5099,
                5101, 5102, 5200, 5201, 6000, 6001, 6002 };

        CMEventType[] baasas = { CMEventType.NOTE, CMEventType.WARNING,
                CMEventType.ERROR };

        // send each notification type with each event type
        for (int t = 0; t < types.length; t++) {
            for (int b = 0; b < baasas.length; b++) {

                CMEvent event = new CMEvent(types[t], baasas[b], this);
                // The message carries the array indices t and b, not the notification code.
                event.setMessage("new notification with t=" + t + " and b=" + b);
                ComponentRepository.rdrServer.fireNotification(event);

                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
        }
    }

}
