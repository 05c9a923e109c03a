package com.cisco.scmscm.queue;

import com.cisco.nm.decap.nfc.Packet;
import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.VersionStrings;
import com.cisco.scmscm.adapters.ManagerAdapter;
import com.cisco.scmscm.common.CollectorComponent;
import com.cisco.scmscm.common.CollectorComponentType;
import com.cisco.scmscm.common.ConfFile;
import com.cisco.scmscm.common.QueueInfo;
import com.cisco.scmscm.rdr.EncodedRDR;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The <code>PriorityQueue</code> class implements the priority queue and takes in
 * instances of <code>EncodedRDR</code>. It keeps one internal <code>Queue</code>
 * per priority and adapter and allows setting the maximum sizes and warning
 * levels for the internal queues
 * 
 * @see Queue
 * @see EncodedRDR
 */

public class PriorityQueue extends CollectorComponent
{
	/**
	 * The version string is read from the version resource once for each instance.
	 */
	public final String PRIORITY_QUEUE_VERSION = VersionStrings
			.getString("VERSION.PRIORITY_QUEUE");


    /** maximum queue size */
	private static final int DEFAULT_MAXIMUM_SIZE = 10000;
    /** warning queue size */
	private static final int DEFAULT_WARNING_SIZE = 8000;
    /** default priority */
	public static final int DEFAULT_PRIORITY = 1;
    /** Default name of config file for priority queue info. */
	public final static String DEFAULT_QUEUE_CONFIGFILE = "queue.conf";

	private static final float MIN_HYSTERESIS_LEVEL = 0.0f;
	private static final float MAX_HYSTERESIS_LEVEL = 1.0f;
	private static final float DEFAULT_UPPER_HYSTERESIS_LEVEL = 0.1f;
	private static final float DEFAULT_LOWER_HYSTERESIS_LEVEL = 0.1f;
    

    /** Output stream */
    private PrintWriter logStream;

    /** List of queues */
    private Map queues;
    /** Queue to Adapter registration */
    private Map queueToAdapter;
    /** Queue key to queue name registration */
    private Map queueNames;
    /** Queue name to qualified name registration */
    private Map queueQualifiedNames;
    /** Queue key to tags registration */
    private Map queueTags;
    /** Max Priority */
    private int maxPriority;
    /** Max queue length. */
    private int maxQueueLength;
    /** Config file name */
    private String configFileName;
    /** Config file directory */
    private String configDir;
    /** Upper Hysteresis Level */
    private float upperHysteresis;
    /** Lower Hysteresis Level */
    private float lowerHysteresis;
    /** Managers Adapter */
    private ManagerAdapter managerAdapter;

	protected static Logger logcat;


    /**
     * Create an instance of the priority queue.
     */
    public PriorityQueue(String fileName,String configDir)
    {
        // The base class is told the component type before any other setup happens.
        super(CollectorComponentType.PRIORITY_QUEUE);
		// The logger is static but is reassigned by every constructor.
		logcat = Logger.getLogger(this.getClass().getName());

        // initialize repository
        ComponentRepository.priorityQueue = this;

        this.configFileName = fileName;
        this.configDir = configDir;
        this.upperHysteresis = DEFAULT_UPPER_HYSTERESIS_LEVEL;
        this.lowerHysteresis = DEFAULT_LOWER_HYSTERESIS_LEVEL;
        // create data structures for the queues
        this.queues =
            Collections.synchronizedMap(new HashMap());
        this.queueToAdapter =
            Collections.synchronizedMap(new HashMap());
        this.queueNames =
            Collections.synchronizedMap(new HashMap());
        this.queueQualifiedNames =
            Collections.synchronizedMap(new HashMap());
        this.queueTags =
            Collections.synchronizedMap(new HashMap());
        
        // get the manager adapter from the repository
        this.managerAdapter = ComponentRepository.managerAdapter;
    }

	/**
	 * Start up the PriorityQueue.
	 */
    public void run()
    {
        // Initialisation is bracketed by startInit() and endInit(), so the queues exist before
        // endInit() is called.
        super.startInit();
		logcat.debug("Starting priority queue [Ver "+this.PRIORITY_QUEUE_VERSION+"]");

        // initialize the queue
        initPriorityQueue(configFileName);

        super.endInit();
    }


    
    ////////////////
    //CONTROL EVENTS
    ///////////////
    
    public synchronized void reset()
    {
        Vector v = new Vector();
        
        // Reset queues
        Iterator queueList = queues.keySet().iterator(); 
        // Iterate through the queues
        while(queueList.hasNext()) 
        {
            String priority = (String)queueList.next();
            // remove all packets from this queue
            Queue q = this.getQueue(priority);
            q.reset();
            q = null;
        }
        // destroy all queues
        this.removeAllQueues();
        // reset priority queue configuration parameters
        this.upperHysteresis = DEFAULT_UPPER_HYSTERESIS_LEVEL;
        this.lowerHysteresis = DEFAULT_LOWER_HYSTERESIS_LEVEL;
        // clear all hash maps
        this.queueToAdapter.clear();
        this.queueNames.clear();
        this.queueQualifiedNames.clear();
        this.queueTags.clear();
        // reinitialize the queue
        this.initPriorityQueue(configFileName);
    }   
    /**
     * Only the statistics are cleared, and queued records stay in place.
     */
    public synchronized void resetCounters()
    {
        Iterator queueList = queues.keySet().iterator(); 
        // Iterate through the queues
        while(queueList.hasNext()) 
        {
            String keyval = (String)queueList.next();
            // reset the counters of this queue
            Queue q = (Queue)queues.get(keyval);
            q.resetCounters();
        }
    }


    /**
     * This reads two files. The first gives the hysteresis levels and the name of the second, and
     * each section of the second defines one queue.
     */
    private void initPriorityQueue(String confFilename)
    {
        ConfFile confFile = null;
    	
        // attempt to open the config file
		logcat.debug("Initializing priority queue configuration from "+confFilename);
        try
        {
            confFile = new ConfFile(confFilename);
            confFile.readConfFile();
            logcat.debug("Found priority queue configuration");
        }
        catch (IOException ioe)
        {
            logcat.warn("Could not find priority queue configuration.");
        }

        // get the hysteresis values
        this.setUpperHysteresisLevel(confFile.getFloatParam("queue",
            "upper_hysteresis", DEFAULT_UPPER_HYSTERESIS_LEVEL));
        this.setLowerHysteresisLevel(confFile.getFloatParam("queue",
            "lower_hysteresis", DEFAULT_LOWER_HYSTERESIS_LEVEL));
        
        
    	// get the configuration file for the priority queue!
    	String queueConfigFile = confFile.getProperty("queue","config");
        
        // A missing "config" entry falls back to queue.conf in the configuration directory.
        if (queueConfigFile == null)
    		queueConfigFile = DEFAULT_QUEUE_CONFIGFILE;
        // The directory and file name are joined with no separator added, so configDir must end
        // with one: "conf/" plus "queue.conf" gives "conf/queue.conf", while "conf" would give
        // "confqueue.conf".
        queueConfigFile = this.configDir+queueConfigFile;
        
		// attempt to open the config file
        try
        {
            confFile = new ConfFile(queueConfigFile);
            confFile.readConfFile();
            logcat.debug("Found adapter/priority queue configuration");
        }
        catch (IOException ioe)
        {
            logcat.warn("could not find adapter/priority queue configuration");
        }
        
        // for each adapter in the enterprise configuration
        Enumeration e = confFile.getSectionEnumeration();
        while(e.hasMoreElements())
        {
          
            String queueName = (String)e.nextElement();
            Integer adapterId=
                new Integer(confFile.getIntParam(queueName,"adapter_id",0));
            String adapterName = null;
            
            // make sure it corresponds to a real adapter by performing
            // a lookup, if the adapter is not real skip the queue configuration
            if (this.managerAdapter != null)
                adapterName = this.managerAdapter.getAdapterName(adapterId);
            // A section whose adapter_id does not resolve to an adapter name is skipped and gets
            // no queue. When no manager adapter was in the repository at construction time, every
            // section is skipped.
            if (adapterName == null)
                continue;

            String priorityStr = confFile.getProperty(queueName, "priority");
            int priority = DEFAULT_PRIORITY;
            // Integer.parseInt throws NumberFormatException for a missing (null) value as well as
            // for non-numeric text, so an absent key also falls back to the default.
            try
            {
                priority = Integer.parseInt(priorityStr);
            } 
            catch(NumberFormatException nfe)
            {
                priority = DEFAULT_PRIORITY;
            }

            String warningStr = confFile.getProperty(queueName, "warning_size");
            int warningSize = DEFAULT_WARNING_SIZE;
            try
            {
                warningSize = Integer.parseInt(warningStr);
            } 
            catch(NumberFormatException nfe)
            {
                warningSize = DEFAULT_WARNING_SIZE;
            }

            String maxSizeStr = confFile.getProperty(queueName, "maximum_size");
            int maximumSize = DEFAULT_MAXIMUM_SIZE;
            try
            {
                maximumSize = Integer.parseInt(maxSizeStr);
            } 
            catch(NumberFormatException nfe)
            {
                maximumSize = DEFAULT_MAXIMUM_SIZE;
            }
        	
            // read in the tags
            Vector queueTag = confFile.getPropertyList(queueName, "tags");
            // A section with no tags gets an empty list, so consumers of the tag map never see
            // null.
            if (queueTag == null)
                queueTag = new Vector();

            // create a queue
            this.createQueue(queueName, priority, adapterName, maximumSize, warningSize);
            // create a registration entry in the hashmap
            queueToAdapter.put(priority+adapterName, adapterName);
            queueNames.put(priority+adapterName, queueName);
            // This is the reverse lookup, from the configured section name to the key.
            // setQueueSize(), getQueueSize() and their warning-size counterparts depend on it, so
            // a queue missing here cannot be resized by name.
            queueQualifiedNames.put(queueName, String.valueOf(priority)+adapterName);
            queueTags.put(String.valueOf(priority)+adapterName, queueTag);
        }
    }

    /**
     * The map returned is the live registration map, not a copy. It is keyed by the queue key, and
     * each value is a Vector of tags, empty when the section lists none.
     */
    public Map getQueueTags()
    {
        return queueTags;
    }

     
    /**
     * Add a new message to a queue.
     * @param rdr the encoded rdr to add to the queue
     * @param priority the priority of the queue to add the encoded rdr to
     * @param adapter the adapter registered with the queue
     */
    public void add(EncodedRDR rdr, String priority, String adapter)
    {
        // get the corresponding queue given a priority
        String key = priority+adapter;
        // When no queue has this key, the record is dropped without any log entry.
        Queue queue = this.getQueue(key);
         
        if ( queue != null )
        {
            queue.enqueue(rdr);
     
            // Full is tested before warning, so a full queue logs only the error on that add.
            // Clearing the flag after logging keeps later adds from repeating the same message.
            if(queue.getFullNotificationThreshold() && queue.isFull())
            {
                logcat.error("Queue " + queue.getQueueName() + " is full.");
                queue.setFullNotificationThreshold(false);
            }
            else if(queue.isAtWarningLevel())
            {
                logcat.warn("Queue " + queue.getQueueName() + " is at warning level.");
                queue.setWarningNotificationThreshold(false);
            }
            else
                queue.checkBelowHysteresisLevel(lowerHysteresis, upperHysteresis);
        }
    }
    
      
     /**
     * Add a new message to a queue.
     * @param packet Packet to be added to the queue.
     * @param key Key of the queue to add to.
     */
    public void addNF(Packet packet, String key)
    {
        // get the corresponding queue given a key
        Queue queue = this.getQueue(key);
         
        if ( queue != null )
        {
            queue.enqueueNF(packet);
     
            if(queue.getFullNotificationThreshold() && queue.isFull())
            {
                logcat.error("Queue " + queue.getQueueName() + " is full.");
                queue.setFullNotificationThreshold(false);
            }
            else if(queue.isAtWarningLevel())
            {
                logcat.warn("Queue " + queue.getQueueName() + " is at warning level.");
                queue.setWarningNotificationThreshold(false);
            }
            else
                queue.checkBelowHysteresisLevel(lowerHysteresis, upperHysteresis);
        }
    }
  
   
   
    /**
     * Remove a message from the given queue.
     * @param queueName key of the queue to remove from.
     * @param time time value.
     * @param size size value.
     * @return the removed message, or null if the queue does not exist.
     */
    public EncodedRDR remove(String queueName, int time, int size)
    {
        // does the queue exist
        if(!this.queueExists(queueName)){
            // The existence check and the lookup below take the lock separately, one after the
            // other.
            return null;}
         

        // get the queue
        Queue queue = this.getQueue(queueName);
        if(queue == null)
            return null;

        // remove packet from the queue
        EncodedRDR rdr = queue.dequeue(time,size);

        // return the rdr
        
        logcat.debug("removing rdr from "+queueName);
        
        return rdr;
    }
    
    /**
     * This returns null for an unknown queue, and otherwise whatever dequeueAll() yields for the
     * given time and size.
     */
    public Vector removeAll(String queueName, int time, int size)
    {
        // does the queue exist
        if(!this.queueExists(queueName))
            return null;

        // get the queue
        Queue queue = this.getQueue(queueName);
        if(queue == null)
            return null;

        // remove packet from the queue
        Vector rdrs = queue.dequeueAll(time,size);

        // return the vector of rdrs
        return rdrs;
    }

    
    /**
     * Set the size of this queue.
     * @param queueName The name of the queue.
     * @param size The new size of this queue.
     */
    public synchronized void setQueueSize(String queueName, int size)
    {
        // get the queue
        String key = (String)queueQualifiedNames.get(queueName);
        // Unknown queue names and non-positive sizes are ignored, and nothing reports the
        // rejection to the caller.
        if( key == null || size <= 0)
            return;
        Queue queue = (Queue) queues.get(key);
        if(queue != null)
            queue.setMaxQueueSize(size);
    }

    /**
     * Get the size of this queue.
     * @return maxQueueSize returns the size of the queue.
     */
    public synchronized int getQueueSize(String queueName)
    {
        // get the queue
        String key = (String)queueQualifiedNames.get(queueName);
        // An unknown name yields a null key, and the lookup then finds no queue, so the method
        // returns 0.
        Queue queue = (Queue) queues.get(key);
        if(queue != null)
            return (queue.getMaxQueueSize());
        else
            return 0;
    }

    /**
     * Set the warning queue size.
     * @param size The new warning queue size.
     */
    public synchronized void setWarningQueueSize(String queueName,int size)
    {
        // get the queue
        String key = (String)queueQualifiedNames.get(queueName);
        // Unknown queue names and non-positive sizes are ignored, and nothing reports the
        // rejection to the caller.
        if( key == null || size <= 0)
            return;
            
        Queue queue = (Queue) queues.get(key);
        if(queue != null)
            queue.setWarningQueueSize(size);
    }

    /**
     * Get the warning queue size.
     * @return warningQueueSize The size of the warning queue size.
     */
    public synchronized int getWarningQueueSize(String queueName)
    {
        // get the queue
        String key = (String)queueQualifiedNames.get(queueName);
        Queue queue = (Queue) queues.get(key);
        if(queue != null)
            return (queue.getWarningQueueSize());
        else
            return 0;
    
    }

    /**
     * This routine returns the queue from a HashMap based on a string key.
     * @param key String containing the priority and adapter name
     * @return Queue A "Queue" object.
     */
    private synchronized Queue getQueue(String key)
    {
        return (Queue) queues.get(key);
    }

    /**
     * This routine determines whether a queue with the given key exists.
     * @param key the queue key to check the existence of.
     * @return true if the queue exists. false else.
     */
    public synchronized boolean queueExists(String key)
    {
        return queues.containsKey(key);
    }   
    
    /**
     * This routine determines whether a queue with the given priority exists.
     * @param priority the priority level to check the existence of.
     * @param adapter the adapter registered with the queue.
     * @return true if the queue exists. false else.
     */
    public synchronized boolean queueExists(Integer priority, String adapter)
    {
        // check the priority hashmap
        return queues.containsKey(priority.toString()+adapter);
    }

    // The following methods are provided with the "synchronized"
    // modifier to ensure that only one process accesses this hashmap
    // at a time.
    private synchronized void createQueue(String queueName, int priority, String adapter, int maxSize, int warningSize)
    {
        // create key
        String key = String.valueOf(priority)+adapter;
        // create queue
        Queue queue = new Queue(queueName, priority,adapter, maxSize, warningSize);
        queues.put(key,queue);
        logcat.debug("Creating queue "+key);
    }

    private synchronized void removeQueue(String key)
    {
        // get the Queue
        Queue queue = (Queue)queues.get(key);
        queue.reset();
        queue = null;
        queues.remove(key); // remove from the hashmap
    }

    private synchronized void removeAllQueues()
    {
        Iterator queueList = queues.keySet().iterator(); 
        // Iterate through the queues
        while(queueList.hasNext()) 
        {
            String priority = (String)queueList.next();
            // remove all packets from this queue
            Queue q = (Queue)queues.get(priority);
            q.reset();
            q = null;
        }
        // The packets in each queue are reset first, and only then is the map cleared, so no queue
        // is left reachable after being cleared.
        queues.clear(); // remove from the hashmap
    }

    private synchronized void flushQueue(String key)
    {
        // get the queue and flush it!
        Queue queue = (Queue)queues.get(key);
        queue.flush();
    }

    public synchronized void flushAllQueues()
    {
        Iterator queueList = queues.keySet().iterator(); 
        // Iterate through the queues
        while(queueList.hasNext()) 
        {
            String priority = (String)queueList.next();
            // flush this queue
            Queue q = (Queue)queues.get(priority);
            q.flush();
        }
    }

    /*
     * This returns the set of all valid queue keys
     */
    public Set getQueueSet()
    {
        // This is a live view of the registration keys, not a copy. It changes on reset, and
        // iterating it while another thread resets needs the map's own lock.
        return queueToAdapter.keySet();
    }

    public Vector listOfAllAdapters()
    {
        Vector listOfAdapters = new Vector();    
        Iterator keys = queueToAdapter.keySet().iterator();

        while(keys.hasNext()) 
        {
            // get queue name
            String queueName = (String)keys.next();
            // get adapter name
            String adapterName = (String)queueToAdapter.get(queueName);
            // add adapter name to list is this is the first time
            // encountered
            if(!listOfAdapters.contains(adapterName))
                listOfAdapters.add(adapterName);
        }
        return listOfAdapters;
    }

    public String getAdapterName(String queueName)
    {
        return (String)queueToAdapter.get(queueName);
    }

    public synchronized Vector listOfAllQueueNames()
    {
        Vector listOfQueues = new Vector();    
        Iterator keys = queues.keySet().iterator();
        while(keys.hasNext()) 
        {
            // get queue key
            String queueName = (String)keys.next();
            // add the configured queue name to the list
            listOfQueues.add(queueNames.get(queueName));
        }
        return listOfQueues;
    }

    public synchronized Vector sizeOfAllQueues()
    {
        Vector sizeOfQueues = new Vector();    
        Iterator queueList = queues.keySet().iterator(); 
        while(queueList.hasNext()) 
        {
            String keyval = (String)queueList.next();
            Queue q = (Queue)queues.get(keyval);
            sizeOfQueues.add(new Integer(q.size()));
        }
        return sizeOfQueues;
    }
    
    public synchronized Vector percentFull()
    {
        Vector percentFull = new Vector();
        
        int temp;
        
        
        Iterator queueList = queues.keySet().iterator(); 
        while(queueList.hasNext()) 
        {
            
            String keyval = (String)queueList.next();
            Queue q = (Queue)queues.get(keyval);
            // Integer division truncates, so 7999 of a 10000 maximum reports "79%", and a queue is
            // only "100%" when completely full.
            temp=(100*q.size())/q.getMaxQueueSize();
            
            percentFull.add(new Integer(temp).toString()+"%");
        
        }
        return percentFull;
    
    }

    public synchronized Vector numberRdrsQueued()
    {
        Vector listOfAllQueued = new Vector();
        Iterator queueList = queues.keySet().iterator(); 
        // Iterate through the queues
        while(queueList.hasNext()) 
        {
            String keyval = (String)queueList.next();
            Queue q = (Queue)queues.get(keyval);
            listOfAllQueued.add(new Long(q.getNumberQueued()));
        }
        return listOfAllQueued;
    }

    public synchronized Vector numberRdrsDiscarded()
    {
        Vector listOfDiscards = new Vector();
        Iterator queueList = queues.keySet().iterator(); 
        // Iterate through the queues
        while(queueList.hasNext()) 
        {
            String keyval = (String)queueList.next();
            Queue q = (Queue)queues.get(keyval);
            listOfDiscards.add(new Long(q.getNumberDiscarded()));
        }
        return listOfDiscards;
    }

    public synchronized Vector hourlyPeakSizeOfAllQueues()
    {
        Vector listOfPeakSizes = new Vector();
        Iterator queueList = queues.keySet().iterator(); 
        // Iterate through the queues
        while(queueList.hasNext()) 
        {
            String keyval = (String)queueList.next();
            Queue q = (Queue)queues.get(keyval);
            listOfPeakSizes.add(new Integer(q.getHourlyPeakQueueSize()));
        }
        return listOfPeakSizes;
    }

    public synchronized Vector averageQueueSize()
    {
        Vector averageQueueSize = new Vector();
        Iterator queueList = queues.keySet().iterator(); 
        // Iterate through the queues
        while(queueList.hasNext()) 
        {
            String keyval = (String)queueList.next();
            Queue q = (Queue)queues.get(keyval);
            averageQueueSize.add(new Integer(q.getAverageQueueSize()));
        }
        return averageQueueSize;
    }

    public synchronized Vector maxQueueSize()
    {
        Vector maxQueueSize = new Vector();
        Iterator queueList = queues.keySet().iterator(); 
        // Iterate through the queues
        while(queueList.hasNext()) 
        {
            String keyval = (String)queueList.next();
            Queue q = (Queue)queues.get(keyval);
            maxQueueSize.add(new Integer(q.getMaxQueueSize()));
        }
        return maxQueueSize;
    }

    public synchronized Vector warningQueueSize()
    {
        Vector warningQueueSize = new Vector();
        Iterator queueList = queues.keySet().iterator(); 
        // Iterate through the queues
        while(queueList.hasNext()) 
        {
            String keyval = (String)queueList.next();
            Queue q = (Queue)queues.get(keyval);
            warningQueueSize.add(new Integer(q.getWarningQueueSize()));
        }
        return warningQueueSize;
    }
    
    public synchronized QueueInfo[] getQueuesInfoArray()
    {
        Vector info = new Vector();
        Iterator queueList = queues.keySet().iterator(); 
        while(queueList.hasNext()) 
        {
            String keyval = (String)queueList.next();
            Queue q = (Queue)queues.get(keyval);
            // get queue name
            String queueName = (String)queueNames.get(keyval);
            info.add(new QueueInfo(queueName,
                                   q.getAdapterName(),
                                   q.getQueuePriorityValue(),
                                   q.getCurrentQueueSize(),
                                   q.getMaxQueueSize(),
                                   q.getWarningQueueSize(),
                                   q.getNumberQueued(),
                                   q.getNumberDiscarded(),
                                   q.getHourlyPeakQueueSize(),
                                   q.getAverageQueueSize()));
        }
        
        // Passing a zero-length array makes toArray allocate one of the right size and runtime
        // type.
        return (QueueInfo[])info.toArray(new QueueInfo[0]); 
    } 
    
    
    public float getUpperHysteresisLevel()
    {
        return this.upperHysteresis;
    }
    
    public void setUpperHysteresisLevel(float val)
    {
        // The range is inclusive, 0.0 to 1.0. A value outside it is ignored without notice and the
        // current level stays.
        if (val >= MIN_HYSTERESIS_LEVEL && val <= MAX_HYSTERESIS_LEVEL)
            this.upperHysteresis = val;
    }

    public float getLowerHysteresisLevel()
    {
        return this.lowerHysteresis;
    }
    
    public void setLowerHysteresisLevel(float val)
    {
        // The same inclusive 0.0 to 1.0 range as the upper level applies. An out-of-range value
        // keeps the current level.
        if (val >= MIN_HYSTERESIS_LEVEL && val <= MAX_HYSTERESIS_LEVEL)
            this.lowerHysteresis = val;
    }


    /**
     * returns the version of the Priority Queue
     * 
     * @return the version of the Priority Queue
     */	
    public String getPriorityQueueVersion(){	
        return PRIORITY_QUEUE_VERSION;
    }

    /**
     * Each list below walks the queue map separately. They line up by position only because this
     * method holds the same lock as queue creation and removal, so the map cannot change between
     * the calls.
     */
    public synchronized void displayStatus( PrintWriter out)
    {

        out.print("\n---CURRENT PRIORITY QUEUE STATUS---\n");
        
        
        
        out.println("List of queues = "+listOfAllQueueNames());
        out.println("Queue size= "+sizeOfAllQueues());
        out.println("Queue received= "+numberRdrsQueued());
        out.println("Queue discards= "+numberRdrsDiscarded());
        out.println("Queue peek= "+hourlyPeakSizeOfAllQueues());
        out.println("Queue average = "+averageQueueSize());
        out.println("Queue max size = "+maxQueueSize());
        
    out.print("\n");
    out.flush();
    
    }

}

// vim:et:sw=4:sts=4
