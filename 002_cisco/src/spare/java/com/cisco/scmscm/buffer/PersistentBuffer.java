/*
 * Moves records from named priority queues onto disk through per-adapter writers. run reads a
 * configuration file for write size, write time and file limit. It then starts one QueueReader
 * thread per queue, with one BufferWriter per adapter name shared by all queues of that adapter.
 * Readers call back getRdrsFromQueue, which passes the current size and time limits to the
 * priority queue, so setter changes reach readers on their next fetch. reset stops and discards
 * every reader and writer and rebuilds them from the same file. The statistics methods walk the
 * writer map and return one entry per adapter.
 */
package com.cisco.scmscm.buffer;

import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.VersionStrings;
import com.cisco.scmscm.adapters.ManagerAdapter;
import com.cisco.scmscm.common.BufferInfo;
import com.cisco.scmscm.common.CollectorComponent;
import com.cisco.scmscm.common.CollectorComponentType;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.common.OsUtil;
import com.cisco.scmscm.queue.PriorityQueue;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/*
 * PersistentBuffer is a component that takes RDRs from the priority queues
 * and writes them to disk. One QueueReader runs per queue, and one
 * BufferWriter is kept per adapter.
 */
public class PersistentBuffer extends CollectorComponent {
    // version
    public final String PERSISTENT_BUFFER_VERSION =
            VersionStrings
                    .getString("VERSION.PERSISTENT_BUFFER");

    // data fields for the persistent buffer
    public static final int MAX_ADAPTERS = 10;
    /**
     * Write size limits: setBufferWriteSize accepts 0 through 262144 inclusive and ignores
     * anything else, keeping the previous value.
     */
    public static final int DEFAULT_BUFFER_SIZE = 8192;
    public static final int MAX_BUFFER_SIZE = 256 * 1024;
    public static final int MIN_BUFFER_SIZE = 0;
    /**
     * Write time limits, accepted inclusive from 0 to 10000 by setBufferWriteTime.
     */
    public static final int DEFAULT_BUFFER_TIME = 200;
    public static final int MAX_BUFFER_DELAY = 10000;
    public static final int MIN_BUFFER_DELAY = 0;
    /**
     * File limit: setMaximumNumberOfFiles takes only values strictly between MIN_MAX_FILES and
     * MAX_MAX_FILES, so 2 through 49999.
     */
    public static final int DEFAULT_FILE_LIMIT = 9999;
    public static final int MAX_MAX_FILES = 50000;
    public static final int MIN_MAX_FILES = 1;

    // references to other components
    private PriorityQueue priorityQueue;
    private ManagerAdapter managerAdapter;

    // file holding buffer settings
    private String confFilename;

    /**
     * Queue name to its running QueueReader; emptied by reset and refilled on each init.
     */
    private Hashtable queueReaders;
    // number of threads writing is unrelated to queues
    private Map bufferWriters; // synchronized
    /**
     * Current limits; they start at the defaults and are overwritten from the configuration file
     * in initPersistentBuffer.
     */
    private int bufferWriteSize;
    private int bufferWriteTime;
    private int maximumFiles;

    public PersistentBuffer(String persistentConfFile) {
        super(CollectorComponentType.PERSISTENT_BUFFER);

        // Registered before any reader exists because each QueueReader constructor looks this
        // component up through ComponentRepository.persistentBuffer.
        ComponentRepository.persistentBuffer = this;

        confFilename = persistentConfFile;

        queueReaders = new Hashtable();
        bufferWriters = Collections.synchronizedMap(new HashMap());

        bufferWriteSize = DEFAULT_BUFFER_SIZE;
        bufferWriteTime = DEFAULT_BUFFER_TIME;
        maximumFiles = DEFAULT_FILE_LIMIT;

        // The queue and manager adapter are read from the repository once here, so they must
        // already be registered when this constructor runs; later changes to the repository are
        // not seen.
        priorityQueue = ComponentRepository.priorityQueue;
        managerAdapter = ComponentRepository.managerAdapter;
    }

    public void run() {
    	/*
    	 * Please refer to CollectorComponent
    	 * */
        super.startInit();
        logcat.debug("Starting persistent buffer [Ver " + PERSISTENT_BUFFER_VERSION + "]");        
        // Readers are started inside the init window, so they are already running when endInit is
        // reached.
        initPersistentBuffer(confFilename);
        super.endInit();
    }

    /**
     * Sets each reader's stop flag and interrupts it; the writer map is left untouched.
     */
    public synchronized void stopRequest() {
        logcat.debug("Closing persistent buffer files.");
        Iterator iter = queueReaders.keySet().iterator();
        while (iter.hasNext()) {
            String queueName = (String) iter.next();
            QueueReader qr = (QueueReader) queueReaders.get(queueName);
            qr.stopRequest();
        }
    }

    public synchronized void reset() {
        bufferWriteSize = DEFAULT_BUFFER_SIZE;
        bufferWriteTime = DEFAULT_BUFFER_TIME;
        maximumFiles = DEFAULT_FILE_LIMIT;

        // stop all existing queue readers
        // set them to null
        Iterator iter = queueReaders.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            QueueReader qr = (QueueReader) queueReaders.get(key);

            // QueueReader.reset clears the stop flag along with the counters, so stopRequest must
            // come after it or the reader would keep looping.
            qr.reset();
            qr.stopRequest();
            qr = null;
        }
        // Both maps are emptied before init so every queue gets a fresh reader and every adapter a
        // fresh writer; otherwise the containsKey check would reuse the old writer.
        queueReaders.clear();

        // set bw variables to null
        iter = bufferWriters.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            BufferWriter bw = (BufferWriter) bufferWriters.get(key);

            bw.reset();
            bw = null;
        }
        bufferWriters.clear();

        // create new resources for components using conf file
        initPersistentBuffer(confFilename);
    }

    // reset all the counters to 0
    public synchronized void resetCounters() {
        // Each reader's resetCounters also resets its writer's counters, so a writer shared by
        // several queues is reset once per reader and again in the second loop.
        Iterator iter = queueReaders.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            QueueReader qr = (QueueReader) queueReaders.get(key);
            qr.resetCounters();
        }

        iter = bufferWriters.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            BufferWriter bw = (BufferWriter) bufferWriters.get(key);
            bw.resetCounters();
        }
    }

    private void initPersistentBuffer(String confFilename) {
        ConfFile confIf = null;
        logcat.debug("Initializing persistent buffer configuration from "
                + confFilename);
        try {
            confIf = new ConfFile(confFilename);
            confIf.readConfFile();
        } catch (IOException ioe) {
            logcat.warn("Could not find persistent buffer configuration.");
        }

        // Each parameter falls back to its default when missing from the file; a value outside a
        // setter's range is dropped and the earlier value stays.
        setBufferWriteSize(confIf.getIntParam("buffer", "size",
                DEFAULT_BUFFER_SIZE));
        setBufferWriteTime(confIf.getIntParam("buffer", "time",
                DEFAULT_BUFFER_TIME));
        setMaximumNumberOfFiles(confIf.getIntParam("buffer", "file_limit",
                DEFAULT_FILE_LIMIT));

        logcat.debug("Starting readers" + priorityQueue.getQueueSet());

        // Start all the readers
        // create buffer writers if they don't already exist
        Iterator i = priorityQueue.getQueueSet().iterator();
        while (i.hasNext()) {
            String queueName = (String) i.next();
            String aName = priorityQueue.getAdapterName(queueName);

            BufferWriter newWriter;
            // One writer per adapter name: with queues q1 and q2 both mapped to adapter A, the
            // first pass creates A's writer and the second finds it, so both readers append
            // through the same BufferWriter.
            if (!bufferWriters.containsKey(aName)) {
                newWriter = new BufferWriter(aName, maximumFiles);
                bufferWriters.put(aName, newWriter);
                logcat.debug("Created writer for " + aName);
            }

            BufferWriter bWriter = (BufferWriter) bufferWriters.get(aName);
            // The reader is given the time and size current at this point, but its fetches go
            // through getRdrsFromQueue, which reads the live fields.
            QueueReader newReader = new QueueReader(queueName, bWriter,
                    bufferWriteTime, bufferWriteSize);

            this.queueReaders.put(queueName, newReader);
            logcat.debug("Starting reader for " + queueName);
            newReader.start();
        }
    }

    public String getAdapterDir(String adapterName) {
        return managerAdapter.getAdapterDir(adapterName);
    }

    public String getAdaptersDir() {
        return managerAdapter.getAdaptersDir();
    }

    /* this is used by the queue readers */
    public Vector getRdrsFromQueue(String queueName) {
        // Fetch limits are read on every call, so a setter change applies to the next fetch
        // without restarting readers.
        return priorityQueue.removeAll(queueName, getBufferWriteTime(),
                getBufferWriteSize());
    }

    public String getAdapterName(String queueName) {
        return priorityQueue.getAdapterName(queueName);
    }

    public boolean queueExists(String queueName) {
        return priorityQueue.queueExists(queueName);
    }

    // lists available adapters that are currently being buffered
    public synchronized Vector availableAdapters() {
        Vector ret = new Vector();
        // Names come out in the writer map's iteration order, which a HashMap does not specify.
        Iterator keys = bufferWriters.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            BufferWriter bw = (BufferWriter) bufferWriters.get(key);

            if (!ret.contains(bw)) {
                ret.add(bw.getAdapterName());
            }
        }
        return ret;
    }

    public int getCurrentWrittenFile(String adapterName) {
        BufferWriter bw = (BufferWriter) bufferWriters.get(adapterName);
        // An adapter with no writer yields 0 rather than an error.
        if (bw != null)
            return bw.getCurrentWrittenFile();
        return 0;
    }

    // list info regarding the number of files written
    // returns a vector holding one Long per adapter
    public synchronized Vector numberFilesWritten() {
        // The statistics vectors all follow the writer map's iteration order, so entries at the
        // same index match the same adapter as long as the map is not changed between calls.
        Vector ret = new Vector();
        Iterator iter = bufferWriters.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            BufferWriter bw = (BufferWriter) bufferWriters.get(key);
            ret.add(new Long(bw.getNumberFilesWritten()));
        }
        return ret;
    }

    public synchronized Vector numberFilesRead() {
        Vector ret = new Vector();
        Iterator iter = bufferWriters.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            BufferWriter bw = (BufferWriter) bufferWriters.get(key);
            ret.add(new Long(bw.getNumberFilesRead()));
        }
        return ret;
    }

    public synchronized Vector numberRdrsWritten() {
        Vector ret = new Vector();
        Iterator iter = bufferWriters.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            BufferWriter bw = (BufferWriter) bufferWriters.get(key);
            ret.add(new Long(bw.getNumberRdrsWritten()));
        }
        return ret;
    }

    public synchronized Vector numberRdrsRead() {
        Vector ret = new Vector();
        Iterator iter = bufferWriters.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            BufferWriter bw = (BufferWriter) bufferWriters.get(key);
            ret.add(new Long(bw.getNumberRdrsRead()));
        }
        return ret;
    }

    public synchronized Vector averageFileSize() {
        Vector ret = new Vector();
        Iterator iter = bufferWriters.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            BufferWriter bw = (BufferWriter) bufferWriters.get(key);
            // Integer division truncates: an average of 1500 bytes is reported as "1Kb", and
            // anything under 1024 bytes as "0Kb".
            ret.add(new Integer(bw.getAverageFileSize() / 1024).toString()
                    + "Kb");
        }
        return ret;
    }

    public synchronized Vector averageRdrsPerFile() {
        Vector ret = new Vector();
        Iterator iter = bufferWriters.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            BufferWriter bw = (BufferWriter) bufferWriters.get(key);
            ret.add(new Integer(bw.getAverageRdrsPerFile()));
        }
        return ret;
    }

    public synchronized Vector totalKBytesWritten() {
        Vector ret = new Vector();
        Iterator iter = bufferWriters.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            BufferWriter bw = (BufferWriter) bufferWriters.get(key);
            // Same truncating conversion on a long total, so 2047 bytes shows as "1Kb".
            ret.add(new Long(bw.getTotalBytesWritten() / 1024L).toString()
                    + "Kb");
        }
        return ret;
    }

    public synchronized BufferInfo[] getBufferInfoArray() {
        Vector ret = new Vector();
        Iterator iter = bufferWriters.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            BufferWriter bw = (BufferWriter) bufferWriters.get(key);
            // One snapshot per writer, combining totals, averages and file and record counts read
            // one after another.
            ret.add(new BufferInfo(bw.getAdapterName(), bw
                    .getTotalBytesWritten(), bw.getTotalBytesRead(), bw
                    .getAverageFileSize(), bw.getAverageRdrsPerFile(), bw
                    .getNumberFilesWritten(), bw.getNumberRdrsWritten(), bw
                    .getNumberFilesRead(), bw.getNumberRdrsRead()));
        }

        // Passing a zero-length array makes toArray allocate a BufferInfo array of the right size.
        return (BufferInfo[]) ((BufferInfo[]) ret.toArray(new BufferInfo[0]));
    }

    public int getBufferWriteSize() {
        return bufferWriteSize;
    }

    public void setBufferWriteSize(int newSize) {
        if (newSize >= MIN_BUFFER_SIZE && newSize <= MAX_BUFFER_SIZE) {
            bufferWriteSize = newSize;
            Iterator iter = queueReaders.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                QueueReader qr = (QueueReader) queueReaders.get(key);

                // Interrupting wakes a reader that is sleeping or waiting so it fetches again
                // under the new limit; during init the reader map is empty and nothing is
                // interrupted.
                qr.interrupt();
            }

        }
    }

    public int getBufferWriteTime() {
        return bufferWriteTime;
    }

    public void setBufferWriteTime(int newTime) {
        // Same inclusive range check and reader wake-up as setBufferWriteSize, applied to the time
        // limit.
        if (newTime >= MIN_BUFFER_DELAY && newTime <= MAX_BUFFER_DELAY) {
            bufferWriteTime = newTime;

            Iterator iter = queueReaders.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                QueueReader qr = (QueueReader) queueReaders.get(key);

                qr.interrupt();
            }
        }
    }

    public int getMaximumNumberOfFiles() {
        return maximumFiles;
    }

    public void setMaximumNumberOfFiles(int maxFiles) {
        // Bounds are exclusive, so 1 and 50000 are rejected. Writers already created keep the
        // limit they were built with; only writers created later in initPersistentBuffer receive
        // the new value.
        if (maxFiles < MAX_MAX_FILES && maxFiles > MIN_MAX_FILES) {
            maximumFiles = maxFiles;
        }
    }

    public String getPersistentBufferVersion() {
        return PERSISTENT_BUFFER_VERSION;
    }
    
    public String getDiskFreeSpace() {
    	String amt;
    	
    	try {
    	    // Any exception from the free-space lookup, including a missing manager adapter in the
    	    // repository, becomes "Unknown"; QueueReader embeds this text in its I/O error event.
    	    amt = OsUtil.getFreeSpaceString(ComponentRepository.managerAdapter.getAdaptersDir());
    	} catch(Exception e) {
    	    amt = "Unknown";
    	}
    	return amt;
    }
}
