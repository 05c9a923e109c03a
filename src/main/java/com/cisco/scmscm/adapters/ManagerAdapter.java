/*
 * Launches one child JVM per adapter entry in the adapter section of the config, then pairs the
 * two sockets each child opens back to this manager into a ManagerController that carries its
 * commands and queries. Adapters are addressed by an integer handle: adapterIdMap maps the handle
 * to the adapter name, and the name keys the process, stream, directory and controller tables.
 * Those tables are static and are rebuilt by init(), so init() must run before any lookup method.
 * The listener thread feeds sockets into addConnection(), which reruns the pairing pass. reset()
 * is terminate() followed by init(), and an optional daemon timer repeats reset() plus startAll()
 * at a fixed interval.
 */
package com.cisco.scmscm.adapters;

import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.VersionStrings;
import com.cisco.scmscm.adapters.helpers.AdapterAttributeList;
import com.cisco.scmscm.adapters.helpers.AdapterClientInfo;
import com.cisco.scmscm.adapters.helpers.AdapterInfo;
import com.cisco.scmscm.common.AdapterEvent;
import com.cisco.scmscm.common.BufferedObjectInputStream;
import com.cisco.scmscm.common.BufferedObjectOutputStream;
import com.cisco.scmscm.common.CollectorComponent;
import com.cisco.scmscm.common.CollectorComponentType;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.common.UserLog;
import com.cisco.scmscm.mng.StartCM;
import com.cisco.scmscm.util.StreamGobbler;
import com.pcube.management.common.SystemProperties;
import com.pcube.management.framework.jdmk.MBeanSecurityInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;


/**
 * Exposes the adapters to management callers (start, stop, attributes, invoke, statistics) by
 * forwarding each call to the ManagerController registered under the adapter's name.
 */
public class ManagerAdapter extends CollectorComponent {
    
    /**
     * Version text handed out unchanged by getManagerAdapterVersion().
     */
    public final String MANAGER_ADAPTER_VERSION = VersionStrings
            .getString("VERSION.MANAGER_ADAPTER");
    
    public final String MANAGER_ADAPTER_HEADER = "$Workfile:   ManagerAdapter.java  $$Revision: #1 $$Date: 2011/11/18 $$Author: devuser $";
    
    /*
     * Adapter config file constants.
     */
    // Buffer section:
    static final String BUFFER_SECTION = "buffer";

    /**
     * Key in the buffer section. Its value becomes fileLimit, which is passed as the last
     * command-line argument of every adapter process.
     */
    static final String PARAM_MAX_FILES = "file_limit";

    static final String FALSE = "false";

    static final String TRUE = "true";

    static final String PARAM_DEBUG = "debug";
    
    // PAR parameters
    
    static final String PARAM_PARESTART_START = "parestart_start";
    
    /**
     * Restart period in minutes. init() multiplies it by 60 * 1000 for the timer, and a value of 0
     * or less disables periodic restart.
     */
    static final String PARAM_PARESTART_INTERVAL = "parestart_interval";
   
    // Adapter start parameters:
    
    static final String PARAM_AUTOMATIC_START = "automatic_start";
    
    static final String PARAM_PROFILED_ADAPTER = "profiled_adapter";
    
    /**
     * Section whose properties are keyed by full adapter name. Each value is appended to that
     * adapter's JVM arguments in enableAdapter().
     */
    static final String ADAPTER_MEM_SECTION = "adapter_mem";
    
    /**
     * Key whose value, when non-empty, replaces the whole launch command built for every adapter.
     */
    static final String ADAPTER_START_JP = "start_jp";
    
    static final String DEFAULT_MAX_FILES = "";

    // Adapter section:
    static final String ADAPTER_SECTION = "adapter";

    static final String PARAM_ADAPTER_NUMBER = "number";

    /**
     * Directory key used when os.name does not start with Windows; the Windows branch of
     * checkDir() reads pc_directory instead.
     */
    static final String PARAM_ADAPTER_DIRECTORY = "directory";

    /**
     * Key for the port the ManagerListener binds to.
     */
    static final String PARAM_ADAPTER_PORT = "port";

    static final String RDR_DIR_SECTION = "RDR_dir";

    /**
     * Default for java_command; a leading "~/" is replaced by the home property in init().
     */
    static final String JAVA_PROGRAM = "java";

    /**
     * Default for java_options, inserted into each adapter's JVM arguments.
     */
    static final String JAVA_OPTIONS = "-server -Xconcurrentio";

    /**
     * Main class run in each child JVM. Its arguments are the adapter name, its directory,
     * configPath and fileLimit, in that order.
     */
    static final String EXEC = "com.cisco.scmscm.adapters.BaseAdapter";
    
    static final String START = "start";

    static final String STOP = "stop";

    static final String RESET_OUTPUTS = "reset outputs";

    static final String SHUTDOWN_ACTION = "shutdown action";

    static final String SAVE_STATE = "save state";

    /**
     * Key given to ManagerController.getFilesRead() to select the files-read counter.
     */
    static final String FILES_READ = "filesRead";

    /**
     * Key given to the same getFilesRead() method to select the RDR counter instead.
     */
    static final String RDRS_READ = "RDRsRead";
        
    // manager-adapter communication port
    static final int DEFAULT_ADAPTER_PORT = 33001;

    // manager-adapter communication timeout
    static final int DEFAULT_ADAPTER_TIMEOUT = 0;
    
    // adaptert connections waiting to be served
    static final int DEFAULT_ADAPTER_CONNECTIONS = 20;
    
    /**
     * Exclusive upper bound: setAdapterConnections() accepts only 1 to 99.
     */
    static final int MAX_ADAPTER_CONNECTIONS = 100;
    
    /**
     * Zero means init() schedules no periodic restart.
     */
    static final int DEFAULT_PARESTART_INTERVAL = 0;
    
    /**
     * Parsed with pattern "H:m" and applied to today's date to get the first restart time.
     */
    static final String DEFAULT_PARESTART_START = "00:00";
    
    /**
     * Default number of seconds to wait for an adapter to connect
     * to the manager adapter before giving up on it.
     */
    static final int DEFAULT_ADAPTER_START_TIMEOUT = 200; // seconds

    /**
     * Created at most once. reset() calls init() again, and the null check in init() prevents a
     * second timer from being scheduled.
     */
    private TimerTask paRestartTask = null;
    
    /**
     * Daemon timer, so it does not keep the JVM alive.
     */
    private Timer paRestartTimer;
    
    /**
     * List of enabled adapter names
     */
    private static Vector adapters;

    /**
     * Adapter name to directory path, which ends in a separator.
     */
    private static Hashtable adaptersDirectories;

    /**
     * Adapter name to its launched Process. removeAdapter() destroys and removes it.
     */
    private static Hashtable processes;

    /**
     * Adapter name to the input stream of the adapter's rw connection. outputStreams pairs with it
     * on the same socket.
     */
    private static Hashtable inputStreams;

    private static Hashtable outputStreams;
    
    /**
     * Adapter name to the input stream of the qn connection. queryStreams holds the output stream
     * of that same socket.
     */
    private static Hashtable notifyStreams;
    
    private static Hashtable queryStreams;

    /**
     * Adapter name to its running ManagerController. An entry exists only once both the rw and the
     * qn sockets of that adapter have been paired, and startAll() polls this table.
     */
    private static Hashtable managerControllers;

    /**
     * Handles whose launch in enableAll() returned true. This records a successful launch, not an
     * open socket, yet isConnected() and the MBean getters test it.
     */
    private static Vector connected;

    /**
     * Set from adapterIdMap.size() in init() and incremented by addAdapter(). It sizes the array
     * returned by getAdaptersInfo().
     */
    private static int adaptersNumber;

    /**
     * Root under which checkDir() creates one subdirectory per adapter.
     */
    private static String adapterDir;

    /**
     * Collects exceptions thrown while launching adapter processes in enableAdapter().
     */
    private static Vector exceptionBuffer;

    /**
     * Forwarded unchanged as the final argument of each adapter command line.
     */
    private String fileLimit;

    /**
     * Config file object to read universal coll mgr. config
     */
    public static ConfFile config;

    /**
     * String containing complete path to config files.
     */
    public static String configPath; 

    private static String javaProg;
    
    private static String javaOptions;

    /**
     * When non-empty, used as the complete command for every adapter in place of the built one.
     */
    private static String startJP;
    
    /**
     * From automatic_start (default true). When false, startAll() only waits and sends no start
     * commands.
     */
    private boolean startAll;
    
    private String parestartStart; 
    
    private int parestartInterval;
    
    /**
     * When it equals an adapter's name, enableAdapter() launches nothing for it, waits 10 seconds
     * and reports success.
     */
    private String profiledAdapter;
    
    /**
     * May be null; enableAdapter() checks for that before reading flags.
     */
    private Properties adapterMemFlags;
    
   /**
    * Static, so the constructor's file name is what every later init() reads.
    */
   private static String configName = "cm.conf";

    /**
     * Overwritten by each launch in enableAdapter(), so they refer only to the most recently
     * started adapter's stream readers.
     */
    private StreamGobbler errorGobbler, outputGobbler;

    /**
     * Handle to full adapter name, built by checkDir() from entries such as adapter.3.
     */
    private static Hashtable adapterIdMap;
    
    public static final String CONFIG_DIR = "com.cisco.scmscm.configPath";

    /**
     * System property copied into each child's command line as its log path.
     */
    public static final String LOG_PATH_PROP = "com.cisco.scmscm.logPath";
    
    public static final String DEFAULT_CONFIG_DIR = "." + File.separator;
    
    private volatile boolean stop;
    
    private int adapterPort;
    
    private int adapterTimeout;
    
    private int adapterConnections;

    /**
     * Accepts adapter sockets and hands them to addConnection().
     */
    private ManagerListener listener;

    /**
     * Remote port of an accepted socket to the AdapterClientInfo that socket sent first.
     */
    private Hashtable clientPorts;

    /**
     * Remote port to a two-element Vector holding the socket's input stream at index 0 and its
     * output stream at index 1.
     */
    private Hashtable streams;

    /**
     * Accepted adapter sockets, without duplicates. dropConnection() removes the ones whose
     * handshake fails.
     */
    private Vector connections;

    /**
     * Sockets whose AdapterClientInfo has already been read, so later runs of
     * runManagerControllers() do not read from them again.
     */
    private Vector initializedList;
    
    /**
     * Constructor with config file name.
     */
    public ManagerAdapter(String fileName) throws IOException {
        super(CollectorComponentType.ADAPTER_MANAGER);
        
        // Sets the static name that init() opens, for every instance.
        ManagerAdapter.configName = fileName;
        // Registers this object as the shared instance. sendNotification() fires its events
        // through this reference.
        ComponentRepository.managerAdapter = this;
        //read the system properties
        if (System.getProperty(CONFIG_DIR) != null) {
            configPath = System.getProperty(CONFIG_DIR) + File.separator;
        }
    }

    /**
     * The config directory comes from args[0], else from the CONFIG_DIR property, else "./".
     * init() and startAll() then run on the calling thread before the agent is started.
     */
    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            configPath = args[0] + File.separator;
            ManagerAdapter adapter = new ManagerAdapter(configPath + configName);
            adapter.init();
            adapter.startAll();
        } else {
            String configDir = System.getProperty(CONFIG_DIR);
            
            // configPath was not there
            if (configDir == null) {
                configPath = DEFAULT_CONFIG_DIR;
            } else {
                configPath = configDir + File.separator;
            }
            ManagerAdapter adapter = new ManagerAdapter(configPath + configName);
            adapter.init();
            adapter.startAll();
        }

        // The agent takes its settings (its port) from the home's um.ini, as the collector's does.
        try {
            // The ini file is um.ini inside the directory named by the
            // com.pcube.filemanager.defaultPath property. A failure only logs a warning.
            SystemProperties.setDefaultIniFile(new File(System.getProperty("com.pcube.filemanager.defaultPath"), "um.ini"));
        } catch (IOException e) {
            UserLog.warn("Problem setting default ini file: " + e);
        }
        // Starts the agent after every adapter has been waited for and started.
        StartCM.main(new String[0]);
    }
    
    /**
     * Driver method for thread.
     */
    public void run() {
        // init() runs between startInit() and endInit(). An IOException is logged as fatal, and
        // endInit() is still called.
        super.startInit();
        
        try {
            logcat.debug("Running manager adapter");
            init();
        } catch (IOException e) {
            logcat.fatal("I/O error initializing manager adapter", e);
        }

        super.endInit();
    }

    /**
     * creates a server socket, on specific port, that listen for incoming
     * connections from adapters
     * 
     * @param port
     * @throws IOException
     */
    private void startServer(int port, int timeout, int connections) throws IOException {
        // The listener is started before init() launches any adapter, so children can connect back
        // as soon as they start.
        listener = new ManagerListener(port, timeout, connections);
        listener.start();
    }

    /**
     * adds connections to the connection pool, only unique connection are
     * accepted
     * 
     * @param client
     */
    public synchronized void addConnection(Socket client) throws IOException {
        logcat.info("Adding adapter connection to port #" + client.getPort());
        if(!connections.contains(client)) {
            connections.add(client);
            runManagerControllers();
        }
    }

    /**
     * Initialization method, to be called at startup.
     * 
     * @throws IOException
     */
    public void init() throws IOException {
        // Order matters here. The tables are recreated before the config is read, the server
        // starts before adapters launch, and checkDir() fills adapterIdMap before adaptersNumber
        // and enableAll() use it.
        logcat.debug("Initializing Adapter Manager from " + configName);

        managerControllers = new Hashtable();
        adapters = new Vector();
        adaptersDirectories = new Hashtable();
        processes = new Hashtable();
        inputStreams = new Hashtable();
        outputStreams = new Hashtable();
        notifyStreams = new Hashtable();
        queryStreams = new Hashtable();
        exceptionBuffer = new Vector();
        stop = false;
        clientPorts = new Hashtable();
        streams = new Hashtable();
        connections = new Vector();
        initializedList = new Vector();

        config = new ConfFile(configName);
        config.readConfFile();

        // start listening for adapters connecting
        setAdapterPort(config.getIntParam(ADAPTER_SECTION, PARAM_ADAPTER_PORT,
                DEFAULT_ADAPTER_PORT));
        setAdapterTimeout(config.getIntParam(ADAPTER_SECTION,
                "timeout", DEFAULT_ADAPTER_TIMEOUT));
        setAdapterConnections(config.getIntParam(ADAPTER_SECTION,
                "connections", DEFAULT_ADAPTER_CONNECTIONS));
        
        startServer(adapterPort, adapterTimeout, adapterConnections);

        fileLimit = config.getStringParam(BUFFER_SECTION, PARAM_MAX_FILES,
                DEFAULT_MAX_FILES);

        // init
        startAll = config.getBooleanParam(ADAPTER_SECTION, PARAM_AUTOMATIC_START, true);
        javaProg = config.getStringParam(ADAPTER_SECTION, "java_command", JAVA_PROGRAM);
        javaOptions = config.getStringParam(ADAPTER_SECTION, "java_options", JAVA_OPTIONS);
        startJP = config.getStringParam(ADAPTER_SECTION, ADAPTER_START_JP, null);
        // Expands a leading "~/" against the home property: "~/jre/bin/java" becomes home +
        // "/jre/bin/java".
        if (javaProg.startsWith("~" + File.separator)) {
            javaProg = System.getProperty("com.cisco.scmscm.home") + javaProg.substring(1);
        }
        adapterMemFlags = config.getSection(ADAPTER_MEM_SECTION);
        logcat.debug("Profiled Adapter is " + profiledAdapter);
        logcat.debug("Adapter memory settings: " + adapterMemFlags);
        
        adapterIdMap = new Hashtable();

        checkDir();

        adaptersNumber = adapterIdMap.size();

        // Only an initial capacity; the vector starts empty and enableAll() fills it.
        connected = new Vector(adaptersNumber);

        enableAll();
        
        // start periodic adapter restart, if properly configured
        parestartStart = config.getStringParam(ADAPTER_SECTION, PARAM_PARESTART_START, DEFAULT_PARESTART_START); 
        parestartInterval = config.getIntParam(ADAPTER_SECTION, PARAM_PARESTART_INTERVAL, DEFAULT_PARESTART_INTERVAL);
        
        // Restart scheduling happens only for a positive interval, and only once per object
        // because of the task check below.
        if ( parestartInterval > 0) {
            if ( paRestartTask == null) {           
                Date parStart = null;
                try {
                    // Parsing "H:m" gives a time on the epoch date. The calendar is then moved to
                    // today's day, month and year, taken before setTime overwrote them.
                    Date when = new SimpleDateFormat("H:m").parse(parestartStart);
                    Calendar c = Calendar.getInstance();
                    int d = c.get(Calendar.DATE);// skip to today instead of 1/1/1970:
                    int m = c.get(Calendar.MONTH);
                    int y = c.get(Calendar.YEAR);
                    c.setTime(when);
                    c.set(Calendar.DATE, d);
                    c.set(Calendar.MONTH, m);
                    c.set(Calendar.YEAR, y);
                    logcat.info("periodic adapter restart REQUESTED begin date: " + c.getTime());
                    // now go back up to the future!
                    while ( c.before(Calendar.getInstance()) ) {
                        c.add(Calendar.MINUTE, parestartInterval);
                    }
                    parStart = c.getTime();                   
                    logcat.info("periodic adapter restart begin date: " + parStart);
                } catch(Exception e) {
                    logcat.error(e);
                    parStart = null;
                }

                if ( parStart == null ) {
                    logcat.warn("problem with PAR start time, skipping task creation");
                } else {
                    // Runs on the timer thread. reset() tears everything down and re-reads the
                    // config, and startAll() then waits for and starts the relaunched adapters.
                    paRestartTask = new TimerTask() {
                        public void run() {
                            logcat.info("periodic adapter restart begin");
                            try {
                                reset();
                                startAll();
                            } catch(IOException ioe) {
                                logcat.warn("in PAR timer task:", ioe);
                            }
                            logcat.info("periodic adapter restart end");
                        }
                    };
                    paRestartTimer = new Timer(true);
                    // The period is in milliseconds: an interval of 60 minutes gives 3,600,000 ms.
                    // With a fixed rate, late runs are followed by catch-up runs.
                    paRestartTimer.scheduleAtFixedRate(paRestartTask, parStart, parestartInterval * 60 * 1000);
                }
            }
        }
    }
    
    public void resetAndStartAdapters() {
        // Runs reset() and startAll() on a daemon thread so the caller, such as
        // query("resetAndStartAdapters"), returns at once. Any exception is only logged.
        Runnable r = new Runnable() {
            public void run() {
                logcat.info("got request to resetAndStartAdapters");
                try {
                    reset();
                    startAll();
                } catch (Exception e) {
                    logcat.warn("in resetAndStartAdapters:", e);
                }
                logcat.info("resetAndStartAdapters end");
            }
        };
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /**
     * To be called for graceful shutdown, does all sorts of allocated resources
     * clean up, including stopping all adapters gracefully.
     * 
     * @throws IOException
     */
    public void terminate() throws IOException {

        // Stops accepting sockets first, so no new adapter connects during teardown.
        listener.stopRequest();

        connected.clear();

        Integer key;
        String name;
        // For each handle, the adapter is first asked to save state. An exception, including the
        // NullPointerException thrown when no controller exists, is logged and the loop continues.
        // The process is then removed without a stop command.
        Iterator it = adapterIdMap.keySet().iterator();
        while (it.hasNext()) {
            key = (Integer) it.next();
            name = (String) adapterIdMap.get(key);

            logcat.debug("Calling state-save for adapter process " + name);
            try {
                shutdownAdapter(key.intValue());
            } catch (Exception e) {
                logcat
                        .warn("terminate(): caught Exception from adapter saveState"
                                + e);
            }

            logcat.warn("Removing adapter process " + name);
            // removeAdapter() sleeps 1.5 seconds per adapter, so terminate() lasts at least that
            // long times the number of adapters.
            removeAdapter(key, false);
            adapters.remove(name);
        }

        // Holds the same lock as addConnection() while the tables are cleared.
        synchronized (this) {
            managerControllers.clear();
            adapters.clear();
            adaptersDirectories.clear();
            processes.clear();
            inputStreams.clear();
            outputStreams.clear();
            notifyStreams.clear();
            queryStreams.clear();
            exceptionBuffer.clear();
            clientPorts.clear();
            streams.clear();
            connections.clear();
            initializedList.clear();
            // Dropped here; init() creates and reads a new ConfFile.
            config = null;
        }

        // Cleared last, because the loop above iterates over its keys.
        adapterIdMap.clear();
    }

    /**
     * Resets the state to initialization, reloading the configuration file
     * entries.
     * 
     * @throws IOException
     */
    public void reset() throws IOException {
        // init() reloads the config and relaunches the adapters, but does not send start commands;
        // callers follow it with startAll().
        terminate();
        init();
    }

    /**
     * Reads from config file: filename of adapter directories, constructs
     * directories if needed and fills adapters Vector.
     * 
     * @throws IOException
     */
    public void checkDir() throws IOException {
        // Resolves the adapter root directory, creates it if needed, and then turns each adapter.N
        // entry into a handle, a name and a per-adapter directory.
        String adapterName, adapterStr = "";
        File adapterRoot;
        int i;
        String homePrefix="~"+File.separator;
        // A Windows host reads pc_directory, while other hosts read directory. Both default to
        // "./".
        if (System.getProperty("os.name").startsWith("Windows")) {
            adapterDir = config.getStringParam(ADAPTER_SECTION,
                "pc_directory", "."+File.separator);
            
        } else {
            adapterDir = config.getStringParam(ADAPTER_SECTION,
            PARAM_ADAPTER_DIRECTORY, "."+File.separator);
        }
        // A leading "~/" is expanded against the home property, as is done for java_command.
        if (adapterDir.startsWith(homePrefix)) {
            adapterDir = System.getProperty("com.cisco.scmscm.home")+adapterDir.substring(1);
        } 
        File adapterTestRoot = new File(adapterDir);
        if (!adapterTestRoot.exists()) {
            logcat.warn("Making adapter root directory " + adapterDir);
            // If the root cannot be created, the adapters are placed under "./" instead.
            if (!adapterTestRoot.mkdirs()) {
                logcat.error("Could not make directory " + adapterDir + ", using current directory.");
                adapterDir = "."+File.separator;
            }
        }

        Integer adapterNumber;

        adapterStr = ADAPTER_SECTION;

        // Entry keys of the adapter section. This local shadows the static adapters field.
        Set adapters = config.getSectionSet(ADAPTER_SECTION);
        Iterator it = adapters.iterator();
        while (it.hasNext()) {
            String entry = (String) it.next();
            // Only keys whose part before the first dot equals "adapter", ignoring case, are
            // adapter entries. The text after the last dot must be an integer; otherwise new
            // Integer throws NumberFormatException out of checkDir().
            if ((i = entry.indexOf('.')) > -1) {
                String propertyName = entry.substring(0, i);
                if (propertyName.equalsIgnoreCase(adapterStr)) {
                    adapterNumber = new Integer(entry.substring(entry
                            .lastIndexOf('.') + 1));
                    // For "adapter.3 = pkg.FooAdapter", the handle is 3, the name is
                    // "pkg.FooAdapter", and the directory is adapterDir + separator +
                    // "FooAdapter".
                    adapterName = config.getProperty(ADAPTER_SECTION, entry);
                    i = adapterName.lastIndexOf('.');
                    String lastName = null;
                    if (i > -1) {
                        lastName = adapterName.substring(i + 1);
                    } else {
                        lastName = adapterName;
                    }

                    // A repeated adapter name aborts init() with an IOException.
                    if (adapterIdMap.containsValue(adapterName)) {
                        throw new IOException(
                                "duplicated Adapter name in config file");
                    }

                    adapterRoot = new File(adapterDir + File.separator + lastName);

                    if (!adapterRoot.exists()) {
                        logcat.warn("Making directory " + adapterDir + File.separator
                                + lastName);
                        // Only the last directory level is created; the root was ensured above.
                        adapterRoot.mkdir();
                    }

                    adapterIdMap.put(adapterNumber, adapterName);
                    // adapterDir may already end in a separator, so the stored path can contain a
                    // doubled one, for example ".//FooAdapter/".
                    adaptersDirectories.put(adapterName, adapterDir
                            + File.separator + lastName + File.separator);
                }
            }
        }
    }

    /**
     * enables and registers the adapter with the given name
     * 
     * @return id of the adapter added.
     */
    public int addAdapter(String name, String args) {
        // Launches the named adapter and appends it to the adapters list, with args stored as its
        // directory. It does not touch adapterIdMap. It returns the list index, not a handle, and
        // it also returns 0 when any exception is thrown.
        try {
            enableAdapter(name, args);
            adaptersNumber++;
            adapters.addElement(name);
            adaptersDirectories.put(name, args);
            return adapters.size() - 1;
        } catch (Exception e) {
            logcat.fatal("add adapter failure " + e);
            return 0;
        }
    }

    /**
     * kills the adapter, makes sure to not hang
     * 
     * @param handle
     * @return true if successful
     */
    public boolean removeAdapter(Integer handle, boolean toStop) {
        // A null handle or an unknown handle gives a null name; the lookups below then find
        // nothing, and the method returns false.
        String adapter = (String) adapterIdMap.get(handle);
      
        if (toStop) {
            logcat.debug("stopping activity of adapter " + adapter);
           
            // try gracefully first
            stop(handle);
        }
        // give the adapter a moment to stop
        try { Thread.sleep(1500); } catch (InterruptedException ie) {}
        
        logcat.debug("destroying process " + adapter + ": id #" + handle);
        Process process = (Process) processes.get(adapter);
        if (process != null) {
            process.destroy();
        }

        // Streams and the controller exist only for adapters whose sockets were paired. The
        // processes entry is removed only in this branch.
        if (managerControllers.containsKey(adapter)) {
            try {
                logcat.debug("Closing streams for " + adapter);

                ((BufferedObjectInputStream) inputStreams.get(adapter)).close();
                ((BufferedObjectOutputStream) outputStreams.get(adapter))
                        .close();
                ((BufferedObjectInputStream) notifyStreams.get(adapter))
                        .close();
                ((BufferedObjectOutputStream) queryStreams.get(adapter))
                        .close();
            } catch (IOException e) {
                // A failure on one close skips the remaining closes, but the table entries below
                // are still removed.
                logcat.error("Failed to close adapter client streams: " + e);
            }

            logcat.debug("Removing " + adapter);

            processes.remove(adapter);
            inputStreams.remove(adapter);
            outputStreams.remove(adapter);
            notifyStreams.remove(adapter);
            queryStreams.remove(adapter);
            
            // controller could be down, maybe even exited due to crash
            // threads will exit when streams above are closed)
            ((ManagerController) managerControllers.get(adapter)).stopManagerController();
            managerControllers.remove(adapter);

            return true;
        }
        // Returned when no controller existed, even though the process above may have been
        // destroyed.
        return false;
    }

    /**
     * 
     * @return the number of currently known adapters (enabled and disabled)
     */
    public int getAdaptersNumber() {
        return adaptersNumber;
    }

    /**
     * 
     * @return the current CM directory name for the adapters
     */
    public String getAdaptersDir() {
        // Returns a copy of the root directory set by checkDir().
        return new String(adapterDir);
    }

    /**
     * 
     * @param handle
     * @return true if adapter of the given handle is connected and operational
     */
    public boolean isConnected(int handle) {

        // True only for handles that enableAll() recorded as launched.
        Integer key = new Integer(handle);
        if (connected.contains(key))
            return true;
        else
            return false;

    }

    /**
     * Activates the adapter with the given name.
     * 
     * @param String
     *            name
     * @return boolean True is successful, false if otherwise.
     */
    public boolean enableAdapter(String name, String dir) {
        String command;
        String homeArg;
        String cfgArg;

        if (System.getProperty("com.cisco.scmscm.home") != null) {
            homeArg = " -Dcom.cisco.scmscm.home=" + 
                            System.getProperty("com.cisco.scmscm.home") + 
                            " ";
        } else {
            homeArg = "";
        }

        // ADAPTER receives the simple name after the last dot. A missing configFile property is
        // concatenated as the text "null".
        cfgArg = (" -DADAPTER="+name.substring(name.lastIndexOf('.')+1)+" ") + 
                 " -DconfigFile="+System.getProperty("configFile")+" " +
                 javaOptions + " " +
                 "-DAPP=" + name + 
                 " -Dcom.cisco.scmscm.configPath=" + configPath + homeArg +
                 " -Dcom.cisco.scmscm.logPath=" + System.getProperty(LOG_PATH_PROP);
        
        // Extra JVM flags are looked up by the full adapter name and placed after the other JVM
        // arguments.
        if (adapterMemFlags != null && adapterMemFlags.containsKey(name)) {
            cfgArg += " " + adapterMemFlags.getProperty(name);
            logcat.info("Adapter " + name + " gets high max memory with flag " + adapterMemFlags.getProperty(name));
        }
        
        // The result has the form: java, the JVM arguments, the main class, the name, the
        // directory, configPath and fileLimit.
        command = javaProg + " " + cfgArg + " " + EXEC + " " + 
                    name + " " + dir + " " + configPath + " " + fileLimit;
        if (startJP != null && startJP.length() > 0) {
            command = startJP;
            logcat.warn("PROFILING... Adapter process " + name + " with command: " + startJP);
        }
        
        if (logcat.isDebugEnabled()) {
            logcat.debug("command: " + command);
        }
        Process adapterProcess = null;

        try {
            
            // The profiled adapter is not launched. The 10-second wait happens on the caller's
            // thread, and true is returned, so enableAll() marks it as launched.
            if ( profiledAdapter != null && name.equals(profiledAdapter)) {
                logcat.warn("PROFILING... Adapter process " + name + " NOT started, waiting 10sec");
                Thread.sleep(10 * 1000);
                return true;
            }
            
            // On a Windows host nothing is launched and false is returned, so the handle never
            // enters connected.
            if (System.getProperty("os.name").startsWith("Windows")) {
                logcat
                        .warn("Running on Windows - not activating adapter");
                return false;
            }

            logcat.debug("Starting adapter: " + command);
            adapterProcess = Runtime.getRuntime().exec(command);
            if (adapterProcess == null) {
                logcat.error("Failed " + command + ", adapter process "
                        + name + " failed to start.");
                return false;
            } else {
                // Both output pipes of the child are drained on their own threads; an unread pipe
                // can fill and block the child process.
                errorGobbler = new StreamGobbler(adapterProcess
                        .getErrorStream(), name + " :STDERR");
                outputGobbler = new StreamGobbler(adapterProcess
                        .getInputStream(), name + " :STDOUT");
                errorGobbler.start();
                outputGobbler.start();

                processes.put(name, adapterProcess);
                logcat.debug("Started " + command + ", adapter process "
                        + name + " started.");
            }

        } catch (Exception e) {
            // A process that started before the exception is destroyed, and the exception is kept
            // in exceptionBuffer.
            if(adapterProcess != null){
                adapterProcess.destroy();
            }
            logcat.error("Failed to enable " + name);
            logcat.warn("Adding Exception ", e);
            exceptionBuffer.addElement(e);
            return false;
        }

        return true;
    }
    
    /**
     * consume process streams, send them to Manager's log.
     * @param process instance (local to enableAdapter)
     * @param processName name of the process, used for logging. 
     */
    private void consumeProcessStreams(Process process, final String processName) {
        // Starts two reader threads that log the child's stdout and stderr, with ".out" and ".err"
        // added to the name.
        logInTheBackground(processName+".out", process.getInputStream());
        logInTheBackground(processName+".err", process.getErrorStream());
    }

    /**
     * Each line read is logged at warn level with the prefix. The thread ends at end of stream,
     * when the process closes its pipe, or on an IOException.
     */
    private void logInTheBackground(final String msgPrefix, final InputStream inputStream) {
        Thread consumerThread = new Thread(msgPrefix) {
            public void run() {
                logcat.debug("consuming " + msgPrefix);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    String line;
                    while( (line = bufferedReader.readLine()) != null ) {
                        logcat.warn(msgPrefix + ": " + line);
                    }
                    bufferedReader.close();
                } catch (IOException e) {
                    logcat.error("error while consuming " + msgPrefix, e);
                }
            }
        };
        // we don't mind losing those messages, as much as the process itself
        consumerThread.setDaemon(true);
        consumerThread.start();

    }

    /**
     * Activates all the adapters of the enabled kind in the adapters Vector.
     */
    public void enableAll() throws IOException {
        String name, dir;
        Integer num;

        // Every configured name is added to adapters whether or not its launch succeeds; connected
        // gets the handle only on success.
        Iterator it = adapterIdMap.keySet().iterator();
        while (it.hasNext()) {
            num = (Integer) it.next();
            name = (String) adapterIdMap.get(num);
            dir = (String) adaptersDirectories.get(name);

            adapters.addElement(name);
            if (enableAdapter(name, dir)) {
                connected.add(num);
            }
        }
    }

    private void dropConnection(Socket client) {
        // The socket is removed from the vector before it is closed. Callers inside an index loop
        // must decrement their index, because later elements shift down by one.
        connections.remove(client);
        try {
            client.close();
        } catch (IOException e) {
            logcat.debug("Failed to close adapter socket: " + e);
        }
    }

    /**
     * Works in two passes over all accepted sockets. The first reads the AdapterClientInfo sent
     * first on each new socket and files it, with the socket's streams, under the socket's remote
     * port. The second pairs the rw socket and the qn socket named in that info. For example, with
     * sockets from ports 40001 (rw) and 40002 (qn), nothing is paired after the first socket
     * arrives; after the second, a controller is built.
     */
    public void runManagerControllers() {
        Socket client;
        Integer port;
        Vector streamsList;
        String name;
        Integer qnPort;
        
        BufferedObjectInputStream adapterInputStream, adapterNotifyStream;
        BufferedObjectOutputStream adapterOutputStream, adapterQueryStream;
        
        AdapterClientInfo info;
        BufferedObjectOutputStream output = null;
        BufferedObjectInputStream input = null;
        ManagerController mc = null;

        logcat.debug("Manager adapter connections = " + connections.size());
        
        // add client ports to client info table to check if
        // enough clients have connected to create manager controllers.
        for(int i = 0; i < connections.size(); i++) {
            client = (Socket) connections.elementAt(i);
            
            // only get streams from newly connected adapters.
            if(!initializedList.contains(client)) {
                        
                try {
                    // Both directions are wrapped with 8192-byte buffers. The output wrapper is
                    // created before the input one.
                    output = new BufferedObjectOutputStream(client
                                    .getOutputStream(), 8192);
                    input = new BufferedObjectInputStream(client
                                    .getInputStream(), 8192);
                    
                    try {  
                        logcat.debug("Manager adapter reading adapter connection info.");
                        // first arriving object is adapter client info
                        info = (AdapterClientInfo)input.readObject();
                        logcat.debug("Manager adapter read adapter connection info for " +
                                    info.getName());
                             
                    } catch (ClassNotFoundException cnfe) {
                        logcat.error("Adapter failed to provide valid client info: ",cnfe);
                        dropConnection(client);
                        // The drop removed the element at i, so i is decremented to avoid skipping
                        // the next socket.
                        i--;
                        continue;
                    }
                } catch (IOException ioe) {
                    logcat.error("Adapter failed to open socket streams: ", ioe);
                    dropConnection(client);
                    i--;
                    continue;
                }

                clientPorts.put(new Integer(client.getPort()), info);
                streamsList = new Vector();
                streamsList.add(input);
                streamsList.add(output);
                
                streams.put(new Integer(client.getPort()), streamsList);
                // Marks the socket so its info is never read twice.
                initializedList.add(client);
            }
        }
        
        for(int i = 0; i < connections.size(); i++) {
            client = (Socket) connections.elementAt(i);
            
            port = new Integer(client.getPort());
            // Every socket still in connections has an entry, because sockets that failed the
            // first pass were dropped.
            info = (AdapterClientInfo)clientPorts.get(port);
            streamsList = (Vector)streams.get(port);

            // Only the socket whose remote port equals the reported rw port drives pairing; the qn
            // socket is reached through its own port entry.
            if(info.getRwPort() == port.intValue()) {
                logcat.debug("Found matching rw port");
                
                name = info.getName();
                qnPort = new Integer(info.getQnPort());
                
                Vector qnStreamsList = (Vector)streams.get(qnPort);
        
                // Waits until the qn socket has done its handshake. Skips names that already have
                // a controller, so later passes do not start a second one.
                if(qnStreamsList != null && !managerControllers.containsKey(name)) {
                    logcat.debug("Found matching qn port");
                    
                    adapterInputStream = 
                        (BufferedObjectInputStream)streamsList.elementAt(0);
                    adapterOutputStream = 
                        (BufferedObjectOutputStream)streamsList.elementAt(1);
                    adapterNotifyStream = 
                        (BufferedObjectInputStream)qnStreamsList.elementAt(0);
                    adapterQueryStream = 
                        (BufferedObjectOutputStream)qnStreamsList.elementAt(1);
                    
                    inputStreams.put(name, adapterInputStream);
            
                    outputStreams.put(name, adapterOutputStream);
                    
                    notifyStreams.put(name, adapterNotifyStream);
                    
                    queryStreams.put(name, adapterQueryStream);

                    try {
                        logcat.debug("Starting manager controller " + name);
                        mc = new ManagerController(name,
                                adapterInputStream,
                                adapterOutputStream,
                                adapterNotifyStream,
                                adapterQueryStream);
                    } catch (IOException e) {
                        logcat.error("Adapter manager controller" + name
                                + " failed.");
                        continue;
                    } catch (ClassNotFoundException ce) {
                        logcat.error("Adapter manager controller" + name
                                + " failed.");
                        continue;
                    }

                    // Registered before start(); startAll() polls this table to detect that the
                    // adapter is online.
                    managerControllers.put(name, mc);                  

                    mc.start();
                    logcat.info("Adapter " + name + " enabled.");
                }
            }
        }
    }
                    

    /**
     * Calls adapters one by one and start them
     */
    public void startAll() {
        // Waits 2 seconds, then for each handle polls every 2 seconds until a controller appears
        // or the timeout passes, and then sends the start command anyway.
        final int SLEEP_PERIOD = 2000; // milliseconds
        if (System.getProperty("os.name").startsWith("Windows")) {
            logcat.warn("startAll: Running on Windows - not activating adapters");
            return;
        } else {
            // give the adapters time to set up before starting them
            try { Thread.sleep(SLEEP_PERIOD); } catch (Exception e) { };
        }
        
        if ( startAll) {            
            logcat.debug("Adapter manager starting all adapters.");

            Integer key;
            String adapter;
            int count;
            int numIterations;
            Iterator it = adapterIdMap.keySet().iterator();
            while (it.hasNext()) {
                key = (Integer) it.next();
                adapter = (String) adapterIdMap.get(key);
                
                // Per-adapter timeout in seconds, read from the section adapter_start_timeout
                // under the adapter's full name, with a default of 200.
                int adapterStartTimeout = config
                .getIntParam("adapter_start_timeout",
                        adapter,
                        DEFAULT_ADAPTER_START_TIMEOUT);
               
                // SLEEP_PERIOD is the constant 2000, so the first branch applies: 200 seconds
                // gives 1000 * 200 / 2000 = 100 polls.
                numIterations = (SLEEP_PERIOD > 0) ?
                        (1000 * adapterStartTimeout) / SLEEP_PERIOD :
                        10;

                count = 0;
                while (managerControllers.get(adapter) == null) {
                    try {
                        count++;
                        logcat
                                .warn("Adapter manager waiting for adapter "
                                        + adapter + " to come online.");
                        Thread.sleep(SLEEP_PERIOD);
                    } catch (InterruptedException e) {
                    }
                    if (count >= numIterations) {
                        logcat.fatal("Adapter " + adapter
                                + " failed to connect to Adapter Manager.");
                        break;
                    }
                }
                
                try {
                    // Called even after a timeout; start() then returns a no-match message instead
                    // of throwing.
                    start(key.intValue());
                } catch (Exception e) {
                    logcat.fatal("Exception in ManagerAdapter.StartAll: ", e);
                }
            }
        }
    }

    /**
     * sends a command to Adapter to start listening for RDRs.
     */
    public String start(int handle) {
        // Returns the controller's reply to startAdapter(), or a no-match message when the handle
        // or its controller is unknown.
        String adapterName = (String) adapterIdMap.get(new Integer(handle));

        if (adapterName != null) {

            ManagerController mc = (ManagerController) managerControllers
                    .get(adapterName);

            if (mc != null) {                
                logcat.debug("Starting handle #" + handle + " for adapter "
                        + adapterName);
                return mc.startAdapter();
            }
        }
        return "No matching adapter for handle #" + handle;
    }

    /**
     * sends a stop command to the adapter with ID = id returns a string saying
     * if the stop command succeeded or not if the adapter isn't connected to
     * Collection Manager, returns "Error"
     */
    public String stop(int handle) {
        String result;
        // Returns "Error" when no controller is registered for the handle's name.
        ManagerController mc = (ManagerController) managerControllers
                .get(adapterIdMap.get(new Integer(handle)));
        if (mc == null) {
            logcat
                    .error("tried to stop an adapter with no Controller present.  id="
                            + handle);
            return "Error";
        }
        result = mc.stopAdapter();
        return result;
    }

    /**
     * Empties local persistent buffer output.
     */
    public String resetOutputs(int handle) throws Exception {
        logcat.debug("Got request to reset outputs of adapter #" + handle);
        // No null check: an unknown handle or a missing controller ends in a NullPointerException
        // for the caller.
        return ((ManagerController) managerControllers.get(adapterIdMap
                .get(new Integer(handle)))).resetAdapterOutputs();
    }

    /**
     * Saves adapter state to file.
     */
    public String shutdownAdapter(int handle) throws Exception {
        logcat.debug("Got request to save state of adapter #" + handle);
        // Used by terminate() before each process is destroyed. The missing-controller case
        // throws, and terminate() catches it.
        return ((ManagerController) managerControllers.get(adapterIdMap
                .get(new Integer(handle)))).shutdownAdapter();
    }

    /**
     * gets a list of adapters <id, name> pairs
     * 
     * @return array of adapter info.
     */
    public Object[] getAdaptersInfo() {
        // Each element is a two-element array of handle and name, in Hashtable enumeration order,
        // which is unspecified. If adaptersNumber exceeds the map size after addAdapter(), the
        // trailing elements stay null.
        Enumeration num = adapterIdMap.keys();

        Object[] obj = new Object[adaptersNumber];

        for (int i = 0; num.hasMoreElements(); i++) {
            Object[] temp = new Object[2];
            Object key = num.nextElement();
            temp[0] = new Integer(((Integer) key).intValue());
            temp[1] = adapterIdMap.get(key);
            obj[i] = temp;
        }
        return obj;
    }

    /**
     * Implements MBeanable.getMBeanInfo().
     */
    public AdapterInfo getAdapterMBeanInfo(int handle) {
        // Returns null for handles not in connected; otherwise the controller's info is fetched.
        if (connected.contains(new Integer(handle))) {
            return ((ManagerController) managerControllers.get(adapterIdMap.get(new Integer(
                    handle)))).getMBeanInfo();
        } else {
            return null;
        }
    }

    /**
     * Implements MBeanable.getMBeanSecurityInfo().
     */
    public MBeanSecurityInfo getAdapterMBeanSecurityInfo(int handle) {
        // Returns null for every handle.
        return null;
    }

    /**
     * Implements MBeanable.invoke().
     */
    public Object invoke(int handle, String funcName, String[] signature,
            Object[] params) {
        // The signature array is logged through its default toString, not element by element.
        logcat.debug("entered invoke (" + signature + ")" + funcName
                + " with #args=" + params.length);

        ManagerController m = (ManagerController) managerControllers.get(adapterIdMap.get(new Integer(handle)));
        return m.invoke(funcName, signature, params);
    }

    /**
     * Implements Mbeanable.getAttributes().
     */
    public AdapterAttributeList getAttributes(int handle, String[] attName) {
        // Null unless the handle is in connected.
        AdapterAttributeList arr = null;
        if (isConnected(handle)) {
            arr = ((ManagerController) managerControllers.get(adapterIdMap
                    .get(new Integer(handle)))).getAttributes(attName);
        }

        return arr;
    }

    /**
     * Implements Mbeanable.setAttributes().
     */
    public AdapterAttributeList setAttributes(int handle,
            AdapterAttributeList list) {
        // The list is forwarded with no connected check, unlike getAttributes().
        AdapterAttributeList arr = ((ManagerController) managerControllers
                .get(adapterIdMap.get(new Integer(handle)))).setAttributes(list);
        return arr;
    }

    /**
     * Used to send on the JMX relay any notifications received from an adapter
     * through its Manager Controller.
     * 
     * @param String adapterName
     * @param AdapterNotification message
     *  
     */
    public void sendNotification(String adapterName,
            AdapterNotification message) {
        try {
            // The event carries the handle found for the name, which is null when the name is
            // unknown. Any Throwable is logged and not rethrown.
            AdapterEvent event = new AdapterEvent(getAdapterId(adapterName), message.getType(),
                    ComponentRepository.managerAdapter);
            event.setMessage(message.toString());
            ComponentRepository.managerAdapter.fireNotification(event);
            logcat.debug("sendNotification: sent message: " + message);
        } catch (Throwable t) {
            logcat.error("sendNotification: ", t);
        }
        return;
    }

    /**
     * Linear scan of adapterIdMap for the first handle whose name equals the argument; a null name
     * always gives null.
     */
    private Integer getAdapterId(String name) {
        Iterator it = adapterIdMap.keySet().iterator();
        while (it.hasNext()) {
            Integer key = (Integer) it.next();
            if (name != null && name.equals(adapterIdMap.get(key))) {
                return key;
            }
        }
        return null;
    }

    /**
     * getAdapterName 
     * @param Integer handle
     * @return String 
     */
    public String getAdapterName(Integer handle) {
        return (String)adapterIdMap.get(handle);
    }
    
    /**
     * Returns true when adapter is valid adapter name and currently connected.
     */
    public boolean isValidAdapter(Integer handle) {
        // True for handles whose process launch succeeded, whatever the socket state.
        return connected.contains(handle);
    }

    /**
     * Returns list of available adapters on system.
     */
    public Vector getAvailableAdapters() {
        // Hands out the live static Vector, so callers see names added or cleared later.
        Vector availableAdapters = adapters;
        return availableAdapters;
    }

    /**
     * Returns the directory managed by the given handle
     * 
     * @param handle -
     *            adapter handle
     * @return - the adapter directory
     */
    public String getAdapterDir(Integer handle) {
        // Two lookups, handle to name and name to directory; either miss gives null.
        return (String) adaptersDirectories.get(adapterIdMap.get(handle));
    }

    /**
     * Returns the directory managed by the given adapter name
     * 
     * @param name -
     *            adapter name
     * @return - the adapter directory
     */
    public String getAdapterDir(String name) {
        return (String) adaptersDirectories.get(name);
    }

    /**
     * Perform a query on the Manager adapter with the given name.
     * 
     * @param String
     *            adapterName
     */
    public Query query(String adapterName, String queryId) {
        // "currentFile" returns the persistent buffer's current written file for the adapter.
        // "resetAndStartAdapters" starts the background restart and returns an empty Query at
        // once. Any other id returns an empty Query.
        if (queryId.equals("currentFile")) {
            return new Query(queryId, new Integer(
                    ComponentRepository.persistentBuffer
                            .getCurrentWrittenFile(adapterName)));
        } else if (queryId.equals("resetAndStartAdapters")) {
            resetAndStartAdapters();
            return new Query("", null);
        }
        return new Query("", null);
    }

    /**
     * @param String adapterName will contain the name of the adapter that the
     *            statistic refers to
     * @return number of processed CDR/RDR files by Control Agent.
     */
    public long getFilesRead(String adapterName) {
        // Zero when the adapter has no controller, for example before its sockets have been
        // paired.
        ManagerController mc = (ManagerController) managerControllers.get(adapterName);
        if (mc != null) {
            return mc.getFilesRead(FILES_READ);
        } else {
            return 0;
        }
    }

    /**
     * 
     * @param String adapterName will contain the name of the adapter that the
     *            statistic refers to
     * @return number of RDRs read by the adapter.
     */
    public long getRDRsRead(String adapterName) {
        ManagerController mc = (ManagerController) managerControllers
                .get(adapterName);
        if (mc != null) {
            // Same controller method as getFilesRead(), selecting the RDR counter with the
            // RDRS_READ key.
            return mc.getFilesRead(RDRS_READ);
        } else {
            return 0;
        }
    }
    
    public int getAdapterPort() {
        return adapterPort;
    }

    public void setAdapterPort(int port) {
        // Accepts 1025 to 65534; 1024 and 65535 are rejected.
        if ( port > 1024 && port < 65535) {
            adapterPort = port;
        }
    }
    
    public int getAdapterTimeout() {
        return adapterTimeout;
    }

    public void setAdapterTimeout(int time) {
        // Zero is accepted; negative values are ignored.
        if ( time >= 0 ) {
            adapterTimeout = time;
        }
    }
    
    public int getAdapterConnections() {
        return adapterConnections;
    }

    public void setAdapterConnections(int con) {
        // Accepts 1 to 99; other values leave the previous setting.
        if ( con > 0 && con < MAX_ADAPTER_CONNECTIONS) {
            adapterConnections = con;
        }
    }

    /**
     * Version Management: get Manager Adapter Versions.
     * 
     * @return String
     */
    public String getManagerAdapterVersion() {
        return MANAGER_ADAPTER_VERSION;
    }

}
