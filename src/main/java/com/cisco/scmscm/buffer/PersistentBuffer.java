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

/**
 * Class that replicates operation from the {@link PriorityQueue} to the disk.
 *
 */
public class PersistentBuffer extends CollectorComponent
{
    /** Single line version name. */
    public final String PERSISTENT_BUFFER_VERSION = 
        VersionStrings.getString("VERSION.PERSISTENT_BUFFER");

    /** Maximum number of adapters buffered. */
    public static final int MAX_ADAPTERS = 10;
    /** Default size of the persistent buffer (8Kb). */
    public static final int DEFAULT_BUFFER_SIZE = 8*1024;
    /** Maximum size of the persistent buffer (256Kb). */
    public static final int MAX_BUFFER_SIZE = 256*1024;
    /** Minimum size of the persistent buffer (0b). */
    public static final int MIN_BUFFER_SIZE = 0;
    /** Default buffer time in milliseconds. */
    public static final int DEFAULT_BUFFER_TIME = 200;
    /** Maximum buffer time in milliseconds. */
    public static final int MAX_BUFFER_DELAY = 10000;
    /** Minimum buffer time in milliseconds. */
    public static final int MIN_BUFFER_DELAY = 0;

    /** Default maximum number of files. */
    public static final int DEFAULT_FILE_LIMIT = 9999;
    /** Upper bound (exclusive) for the maximum number of files. */
    public static final int MAX_MAX_FILES = 50000;
    /** Lower bound (exclusive) for the maximum number of files. */
    public static final int MIN_MAX_FILES = 1;

    /** Reference to the {@link ManagerAdapter}. */
    private ManagerAdapter managerAdapter;

    /** Reference to the {@link PriorityQueue}. */
    private PriorityQueue priorityQueue;
    /** Configuration file for the buffer. */
    private String confFilename;

    /** Hash of buffer reader hashed by queue names. */
    private Hashtable queueReaders;
    /** Hash of buffer writers hashed by adapter name. */
    private Map bufferWriters;
    /** Number of bytes to store before writing to disk. */
    private int bufferWriteSize;
    /** Number of milliseconds to wait before writing. */
    private int bufferWriteTime;

    /** Maximum number of files to store. */
    private int maximumFiles;

    /**
     * @param confFilename Name of configuration file.
     */
    public PersistentBuffer(String confFilename)
    {
        // Registers itself before reading the other components, and the queue and manager adapter
        // are taken from the repository once, here. They must already be in place when this runs,
        // or the cached fields stay null.
        super(CollectorComponentType.PERSISTENT_BUFFER);
        ComponentRepository.persistentBuffer = this;
        this.confFilename = confFilename;
        queueReaders = new Hashtable();
        bufferWriters = Collections.synchronizedMap(new HashMap());
        bufferWriteSize = DEFAULT_BUFFER_SIZE;
        bufferWriteTime = DEFAULT_BUFFER_TIME;
        maximumFiles = DEFAULT_FILE_LIMIT;
        priorityQueue = ComponentRepository.priorityQueue;
        managerAdapter = ComponentRepository.managerAdapter;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        // startInit and endInit bracket the configuration read and the start of the readers.
        super.startInit();
        logcat.debug("Starting persistent buffer [Ver " + 
                     PERSISTENT_BUFFER_VERSION + "]");
        initPersistentBuffer(confFilename); 
	super.endInit();
    }


    /**
     * Stops all of the reading threads.
     */
    public synchronized void stopRequest()
    {
        // Only the readers are stopped. The writers stay in bufferWriters.
        logcat.debug("Closing persistent buffer files.");
        Iterator it = queueReaders.keySet().iterator();
        while ( it.hasNext() )
        {
            String key = (String)it.next();
            QueueReader queueReader = (QueueReader)queueReaders.get(key);
            queueReader.stopRequest();
        }
    }


    /**
     * Stops and destroys all of the threads and restarts them.
     */
    public synchronized void reset()
    {
        // Defaults are restored before re-reading the configuration. A configured value that a
        // setter rejects as out of range then leaves the default in place, not the value from
        // before the reset.
        bufferWriteSize = DEFAULT_BUFFER_SIZE;
        bufferWriteTime = DEFAULT_BUFFER_TIME;
        maximumFiles = DEFAULT_FILE_LIMIT;

        // Stop all readers
        Iterator it = queueReaders.keySet().iterator();
        while ( it.hasNext() )
        {
            String key = (String)it.next();
            QueueReader queueReader = (QueueReader)queueReaders.get(key);
            // Every reader is asked to stop before any writer is reset below, so the writers are
            // reset only after all readers have been told to stop.
            queueReader.reset();
            queueReader.stopRequest();
            queueReader = null;
        }
        // Both maps are emptied before initPersistentBuffer runs. It then builds fresh writers,
        // because bufferWriters no longer has an entry for any adapter.
        queueReaders.clear();

        // Destroy all writers
        it = bufferWriters.keySet().iterator();
        while ( it.hasNext() )
        {
            String key = (String)it.next();
            BufferWriter bufferWriter = (BufferWriter)bufferWriters.get(key);
            bufferWriter.reset();
            bufferWriter = null;
        }
        bufferWriters.clear();

        // Initialize again
        initPersistentBuffer(confFilename);
    }


    /**
     * Sets all of the counters back to zero.
     */
    public synchronized void resetCounters()
    {
        // Reset readers
        Iterator it = queueReaders.keySet().iterator();
        while ( it.hasNext() )
        {
            String key = (String)it.next();
            QueueReader queueReader = (QueueReader)queueReaders.get(key);
            queueReader.resetCounters();
        }
        // Reset writers
        it = bufferWriters.keySet().iterator();
        while ( it.hasNext() )
        {
            String key = (String)it.next();
            BufferWriter bufferWriter = (BufferWriter)bufferWriters.get(key);
            bufferWriter.resetCounters();
        }
    }


    /**
     * Called to start up the persistent storage buffer. Will read
     * from configuration file and start writing for each queue.
     *
     * @param confFilename The name of the configuration file to be read
     */
    private void initPersistentBuffer(String confFilename)
    {
        logcat.debug("Initializing persistent buffer configuration from " + confFilename);

        // May not be able to read the file, but still set defaults
        ConfFile confFile = null;
        try
        {
            confFile = new ConfFile(confFilename);
            confFile.readConfFile();
        }
        catch ( IOException ioe )
        {
            logcat.warn("Could not find persistent buffer configuration.");
        }
        // Set write size (buffer_size bytes)
        setBufferWriteSize(confFile.getIntParam("buffer", "size", 
                                                DEFAULT_BUFFER_SIZE));
        // Set the time between writes (buffer_time ms)
        setBufferWriteTime(confFile.getIntParam("buffer", "time", 
                                                DEFAULT_BUFFER_TIME));
        // Set the maximum number of files
        setMaximumNumberOfFiles(confFile.getIntParam("buffer", "file_limit", 
                                                     DEFAULT_FILE_LIMIT));
        // Start reading from queue for writing to disk
        logcat.debug("Starting readers" + priorityQueue.getQueueSet());
        // Each queue gets its own reader. Queues that map to the same adapter share one writer, so
        // readers are keyed by queue name and writers by adapter name.
        Iterator i = priorityQueue.getQueueSet().iterator();
        while ( i.hasNext() )
        {
            String queueName = (String)i.next();
            String adapterName = priorityQueue.getAdapterName(queueName);
            // Create file writer if does not already exist
            if ( !bufferWriters.containsKey(adapterName) )
            {
                BufferWriter bufferWriter = 
                    new BufferWriter(adapterName, maximumFiles);
                bufferWriters.put(adapterName, bufferWriter);
                logcat.debug("Created writer for " + adapterName);
            } 
            // Writer already exists, use it
            BufferWriter bufferWriter = (BufferWriter)bufferWriters.get(adapterName);
            // Initialize and start a new reader
            QueueReader queueReader = 
                new QueueReader(queueName,
                                bufferWriter,
                                bufferWriteTime, 
                                bufferWriteSize);
            queueReaders.put(queueName, queueReader);
            logcat.debug("Starting reader for " + queueName);
            // Each reader is started as soon as it is stored, so it can run while later queues are
            // still being set up.
            queueReader.start();
        }
    }


    /**
     * @param adapterName The name of the adapter
     * @return The directory where stored files belonging to this adapter
     *         are kept
     */
    public String getAdapterDir(String adapterName)
    {
        return managerAdapter.getAdapterDir(adapterName);
    }


    /**
     * @return The name of the master directory where all adapters keep their
     *         information
     */
    public String getAdaptersDir()
    {
        return managerAdapter.getAdaptersDir();
    }


    /**
     * @param queueName Name of the queue.
     * @return The list of rdrs waiting in the queue.
     */
    public Vector getRdrsFromQueue(String queueName)
    {
        // Removes the waiting rdrs using the write time and size current at this call, so a setter
        // change applies from the next call on.
        return priorityQueue.removeAll(queueName, 
                                       getBufferWriteTime(), 
                                       getBufferWriteSize());
        
    }


    /**
     * @param queueName The name of the queue for which the adapter name is
     *                  requested
     * @return The name of the adapter
     */
    public String getAdapterName(String queueName)
    {
        return priorityQueue.getAdapterName(queueName);
    }


    /**
     * @param queueName Selects the queue name.
     * @return <code>true</code> if queue does exists
     */
    public boolean queueExists(String queueName)
    {
        return priorityQueue.queueExists(queueName);
    }


    /**
     * @return A list of the adapters that are known to the buffer
     */
    public synchronized Vector availableAdapters()
    {
        Vector availableAdapters = new Vector();
        Iterator keys = bufferWriters.keySet().iterator();
        while ( keys.hasNext() )
        {
            String adapterName = (String)keys.next();
            BufferWriter bufferWriter =
                (BufferWriter)bufferWriters.get(adapterName);
            if ( !availableAdapters.contains(bufferWriter) )
                availableAdapters.add(bufferWriter.getAdapterName());
        }
        return availableAdapters;
    }


    /**
     * @param adapterName Name of adapter.
     * @return Returns number of last file written to.
     */
    public int getCurrentWrittenFile(String adapterName)
    {
        BufferWriter bufferWriter =
            (BufferWriter)bufferWriters.get(adapterName);
        // Returns 0 for an adapter with no writer.
        return (bufferWriter != null) ?
            bufferWriter.getCurrentWrittenFile() : 0;
    }


    /** @return The number of files stored for each adapter. */
    public synchronized Vector numberFilesWritten()
    {
        // Holds one entry per writer, which means one per adapter, in the map's iteration order.
        // The other statistics vectors below follow the same pattern.
        Vector numberFilesWritten = new Vector();
        Iterator it = bufferWriters.keySet().iterator();
        while ( it.hasNext() )
        {
            String key = (String)it.next();
            BufferWriter bufferWriter =
                (BufferWriter)bufferWriters.get(key);
            numberFilesWritten.add(new Long(
                                       bufferWriter.getNumberFilesWritten()));
        }
        return numberFilesWritten;
    }

    public synchronized Vector numberFilesRead()
    {
        Vector numberFilesRead = new Vector();
        Iterator it = bufferWriters.keySet().iterator();
        while ( it.hasNext() )
        {
            String key = (String)it.next();
            BufferWriter bufferWriter =
                (BufferWriter)bufferWriters.get(key);
            numberFilesRead.add(new Long(
                                    bufferWriter.getNumberFilesRead()));
        }
        return numberFilesRead;
    }

    public synchronized Vector numberRdrsWritten()
    {
        Vector numberRdrsWritten = new Vector();
        Iterator it = bufferWriters.keySet().iterator();
        while ( it.hasNext() )
        {
            String key = (String)it.next();
            BufferWriter bufferWriter =
                (BufferWriter)bufferWriters.get(key);
            numberRdrsWritten.add(new Long(
                                      bufferWriter.getNumberRdrsWritten()));
        }
        return numberRdrsWritten;
    }

    public synchronized Vector numberRdrsRead()
    {
        Vector numberRdrsRead = new Vector();
        Iterator it = bufferWriters.keySet().iterator();
        while ( it.hasNext() )
        {
            String key = (String)it.next();
            BufferWriter bufferWriter =
                (BufferWriter)bufferWriters.get(key);
            numberRdrsRead.add(new Long(
                                    bufferWriter.getNumberRdrsRead()));
        }
        return numberRdrsRead;
    }

    public synchronized Vector averageFileSize()
    {
        Vector averageFileSize = new Vector();
        Iterator it = bufferWriters.keySet().iterator();
        while ( it.hasNext() )
        {
            String key = (String)it.next();
            BufferWriter bufferWriter =
                (BufferWriter)bufferWriters.get(key);
            // Integer division rounds down. For example, an average of 1536 bytes is shown as
            // "1Kb", and anything under 1024 bytes as "0Kb".
            averageFileSize.add(new Integer(
                                    bufferWriter.getAverageFileSize()/1024).toString() + "Kb");
        }
        return averageFileSize;
    }

    public synchronized Vector averageRdrsPerFile()
    {
        Vector averageRdrsPerFile = new Vector();
        Iterator it = bufferWriters.keySet().iterator();
        while ( it.hasNext() )
        {
            String key = (String)it.next();
            BufferWriter bufferWriter =
                (BufferWriter)bufferWriters.get(key);
            averageRdrsPerFile.add(new Integer(bufferWriter.getAverageRdrsPerFile()));
        }
        return averageRdrsPerFile;
    }

    public synchronized Vector totalKBytesWritten()
    {
        Vector totalKBytesWritten = new Vector();
        Iterator it = bufferWriters.keySet().iterator();
        while ( it.hasNext() )
        {
            String key = (String)it.next();
            BufferWriter bufferWriter =
                (BufferWriter)bufferWriters.get(key);
            // Long division rounds down to whole kilobytes. For example, 5000 bytes is shown as
            // "4Kb".
            totalKBytesWritten.add(new Long(
                                       bufferWriter.getTotalBytesWritten()/1024L).toString() + "Kb");
        }
        return totalKBytesWritten;
    }

    public synchronized BufferInfo[] getBufferInfoArray()
    {
        Vector info = new Vector();
        Iterator it = bufferWriters.keySet().iterator();
        while ( it.hasNext() )
        {
            String key = (String)it.next();
            BufferWriter bufferWriter =
                (BufferWriter)bufferWriters.get(key);
            info.add(new BufferInfo(bufferWriter.getAdapterName(),
                                    bufferWriter.getTotalBytesWritten(),
                                    bufferWriter.getTotalBytesRead(),
                                    bufferWriter.getAverageFileSize(),
                                    bufferWriter.getAverageRdrsPerFile(),
                                    bufferWriter.getNumberFilesWritten(),
                                    bufferWriter.getNumberRdrsWritten(),
                                    bufferWriter.getNumberFilesRead(),
                                    bufferWriter.getNumberRdrsRead()));
        }
        // Returns an empty array when no writers exist.
        return (BufferInfo[])info.toArray(new BufferInfo[0]);
    }


    /** @return The number of bytes to store before writing. */
    public int getBufferWriteSize()
    {
        return bufferWriteSize;
    }


    /**
     * @param size Number of bytes to store before writing.
     */
    public void setBufferWriteSize(int size)
    {
        // Both bounds are inclusive, from 0 to 262144 bytes. A value outside them is ignored and
        // the current size is kept.
        if ( (size >= MIN_BUFFER_SIZE) && (size <= MAX_BUFFER_SIZE) )
        {
            bufferWriteSize = size;

            // Notify reader threads for new variables
            Iterator it = queueReaders.keySet().iterator();
            while ( it.hasNext() )
            {
                String key = (String)it.next();
                QueueReader queueReader = (QueueReader)queueReaders.get(key);
                // The interrupt is how readers learn of the new size. It only reaches readers
                // already in queueReaders.
                queueReader.interrupt();
            }
        }
    }


    /**
     * @return Time in milliseconds before the buffer is written to
     *         even if it is not full
     */
    public int getBufferWriteTime()
    {
        return bufferWriteTime;
    }


    /**
     * @param time Number of milliseconds to wait before writing.
     */
    public void setBufferWriteTime(int time)
    {
        // Both bounds are inclusive, from 0 to 10000 ms. A value outside them is ignored and the
        // current time is kept.
        if ( (time >= MIN_BUFFER_DELAY) && (time <= MAX_BUFFER_DELAY) )
        {
            bufferWriteTime = time;

            // Notify reader threads for new variables
            Iterator it = queueReaders.keySet().iterator();
            while ( it.hasNext() )
            {
                String key = (String)it.next();
                QueueReader queueReader = (QueueReader)queueReaders.get(key);
                queueReader.interrupt();
            }
        }
    }


    /** @return The maximum number of files the buffer will write. */
    public int getMaximumNumberOfFiles()
    {
        return maximumFiles;
    }


    /**
     * @param number Maximum number of files store will write.
     */
    public void setMaximumNumberOfFiles(int number)
    {
        // Both bounds are exclusive, so only 2 to 49999 is accepted. Any other value is ignored
        // without notice.
        if ( (number < MAX_MAX_FILES) && (number > MIN_MAX_FILES) )
            maximumFiles = number;
    }


    /**
     * @return The version of the persistent buffer.
     */
    public String getPersistentBufferVersion()
    {
        return PERSISTENT_BUFFER_VERSION;
    }


    /**
     * @return How much free disk space the persistent buffer has.
     */
    public String getDiskFreeSpace()
    {
        String s;
        try
        {
            // Reads the manager adapter from the repository at call time, not from the cached
            // field.
            s = OsUtil.getFreeSpaceString( ComponentRepository.managerAdapter.
                                           getAdaptersDir() );
        }
        catch ( Exception e )
        {
            // Any failure to get the free space is reported as "Unknown" rather than passed to the
            // caller.
            s = "Unknown";
        }
        return s;
    }
}
