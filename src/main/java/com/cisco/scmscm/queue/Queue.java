package com.cisco.scmscm.queue;

import com.cisco.nm.decap.nfc.Packet;
import com.cisco.scmscm.rdr.EncodedRDR;
import com.pcube.management.framework.agent.StatsVar;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Queue is a protected data object for the storage of RDRs in SCM - CM. The
 * Vector object provides the basic Queue. The size variables are used to
 * indicate current, maximum and warning sizes for notification.
 */
class Queue
{
    // Constants
    //
    public static final int MAX_QUEUE_SIZE = 100000;

    public static final int MIN_QUEUE_SIZE = 1;

    public static final int MAX_WARNING_LEVEL = 100000;

    public static final int MIN_WARNING_LEVEL = 1;

    public static final int DEFAULT_QUEUE_SIZE = 10000;

    public static final int DEFAULT_WARNING_LEVEL = 7500;

    public static final int VECTOR_INITIAL_CAPACITY = 50000;

    public static final int VECTOR_CAPACITY_INCREMENT = 0;

    public static final int ONE_HOUR = 3600000;

    private Vector queue;

    private Vector tempQueue;

    public Timer timer;

    private int queueSize;

    private int maxQueueSize;

    private int warningQueueSize;

    private StatsVar numberRdrQueued=null;

    private StatsVar numberRdrDiscarded=null;

    private int peakQueueSize;

    private int queueWriteCount;

    private int queueSizeCount;

    private int queueByteCount;

    private int queueWriteSize;

    private String queueName;

    private String adapterName;

    private String queuePriority;

    private int queuePriorityValue;

    private boolean belowWarningNotificationThreshold;

    private boolean belowFullNotificationThreshold;

    public Queue()
    {
        timer = new Timer(true);
        adapterName = "DEFAULT";
        queuePriority = "0";
        queuePriorityValue = 0;
        queue = new Vector(VECTOR_INITIAL_CAPACITY, VECTOR_CAPACITY_INCREMENT);
        tempQueue = new Vector(VECTOR_INITIAL_CAPACITY / 2, VECTOR_CAPACITY_INCREMENT);
        numberRdrQueued= new StatsVar("CM:Q_"+queuePriority+adapterName+"_numberRdrQueued");
        numberRdrDiscarded= new StatsVar("CM:Q_"+queuePriority+adapterName+"_numberRdrDiscarded");
        peakQueueSize = 0;
        queueWriteCount = 1;
        queueSizeCount = 0;
        queueByteCount = 0;
        queueWriteSize = 0;
        setMaxQueueSize(DEFAULT_QUEUE_SIZE);
        setWarningQueueSize(DEFAULT_WARNING_LEVEL);
        hourlyPeakTimer();
        belowWarningNotificationThreshold = true;
        belowFullNotificationThreshold = true;
    }

    public Queue(String queueName, int priority, String adapter, int max, int warn)
    {
        timer = new Timer(true);
        adapterName = adapter;
        queuePriority = String.valueOf(priority);
        queuePriorityValue = priority;
        this.queueName = priority + adapter;
        queue = new Vector(VECTOR_INITIAL_CAPACITY, VECTOR_CAPACITY_INCREMENT);
        tempQueue = new Vector(VECTOR_INITIAL_CAPACITY / 2, VECTOR_CAPACITY_INCREMENT);
        numberRdrQueued= new StatsVar("CM:Q_"+this.queueName+"_numberRdrQueued");
        numberRdrDiscarded= new StatsVar("CM:Q_"+this.queueName+"_numberRdrDiscarded");
        peakQueueSize = 0;
        queueWriteCount = 1;
        queueSizeCount = 0;
        queueByteCount = 0;
        queueWriteSize = 0;
        setMaxQueueSize(max);
        setWarningQueueSize(warn);
        hourlyPeakTimer();
        belowWarningNotificationThreshold = true;
        belowFullNotificationThreshold = true;
    }

    /**
     * Reset all variables to their initial states and flush the Vector queue.
     */
    public void reset()
    {
        timer.cancel();
        resetCounters();
        belowWarningNotificationThreshold = true;
        belowFullNotificationThreshold = true;
        flush();
    }

    /**
     * Reset the counters on the queue so stats will not be cumulative.
     */
    public void resetCounters()
    {
        numberRdrQueued.reset();
        numberRdrDiscarded.reset();
        peakQueueSize = 0;
        queueWriteCount = 1;
        queueSizeCount = 0;
        queueByteCount = 0;
        queueWriteSize = 0;
    }

    private void hourlyPeakTimer()
    {
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                peakQueueSize = 0;
            }
        }, 0, ONE_HOUR);
    }

    /**
     * Add the new EncodedRDR to the vector that represents the queue.
     *
     * @param EncodedRDR rdr
     */
    public synchronized void enqueue(EncodedRDR rdr)
    {
        // If the queue is full, count the discard. Queues with a priority
        // value above 1 also wait a while before returning.
        if (isFull())
        {
            numberRdrDiscarded.increaseCount();

            if (queuePriorityValue <= 1)
                return;

            try
            {
                wait((20 * queuePriorityValue) - 30);
            }
            catch (InterruptedException iex)
            {
            }
            return;
        }

        queue.add(rdr);
        numberRdrQueued.increaseCount();

        if (queue.size() > peakQueueSize)
            peakQueueSize = queue.size();

        queueByteCount += rdr.getLen();

        if (queueByteCount >= queueWriteSize)
        {
            queueByteCount = 0;
            notify();
        }
    }

    /**
     * Add the new Packet to the vector that represents the queue.
     *
     * @param Packet packet
     */
    public synchronized void enqueueNF(Packet packet)
    {
        // If the queue is full, count the discard. Queues with a priority
        // value above 1 also wait a while before returning.
        if (isFull())
        {
            numberRdrDiscarded.increaseCount();

            if (queuePriorityValue <= 1)
                return;

            try
            {
                wait((20 * queuePriorityValue) - 30);
            }
            catch (InterruptedException iex)
            {
            }
            return;
        }

        queue.add(packet);
    }

    /**
     * Remove one and only one EncodedRDR from the Vector representing the queue
     * and return it.
     *
     * @param    integer wait-period in milliseconds (at least 1)
     * @param    integer optimum queue size
     *
     * @return    EncodedRDR element removed from queue otherwise null
     */
    public synchronized EncodedRDR dequeue(int waitTime, int size)
    {
        queueWriteSize = size;

        while (isEmpty())
        {
            try
            {
                wait(waitTime);
            }
            catch (InterruptedException iex)
            {
                return null;
            }
        }
        
        queueSizeCount += queue.size();
        queueWriteCount++;
        Object obj = queue.firstElement();
        queue.remove(obj);
        notify();
        return (EncodedRDR) obj;
    }

    /**
     * Wait at least once, then remove all elements from the Vector
     * representing the queue and return them.
     *
     * @param    int wait-period in milliseconds (at least 1).
     * @param    integer optimum queue size
     * @return    Vector holding all queued elements, or null if interrupted
     */
    public synchronized Vector dequeueAll(int waitTime, int size)
    {
        Vector returnQueue;

        queueWriteSize = size;

        do
        {
            try
            {
                wait(waitTime);
            }
            catch (InterruptedException iex)
            {
                return null;
            }
        }
        while (isEmpty());

        queueSizeCount += queue.size();
        queueWriteCount++;
        // clear the other queue and swap it in
        tempQueue.setSize(0);
        returnQueue = queue;
        queue = tempQueue;
        tempQueue = returnQueue;
        notify();

        return returnQueue;
    }

    /**
     * Get size of Vector representing the queue.
     */
    public synchronized int size()
    {
        return queue.size();
    }

    /**
     * Get number of elements the buffer can hold.
     */
    public synchronized int capacity()
    {
        return queue.capacity();
    }

    /**
     * Clear out the Vector representing the queue.
     */
    public synchronized void flush()
    {
        queue.clear();
    }

    /**
     * Check to see if Vector representing the queue is empty.
     *
     * @return    true if queue is empty.
     */
    public synchronized boolean isEmpty()
    {
        return queue.isEmpty();
    }

    /**
     * Check to see if the current size of the queue has breached the warning
     * level.
     *
     * @return    true if the queue size is above the warning threshold Level
     */
    public synchronized boolean isAtWarningLevel()
    {
        return (size() > warningQueueSize) && belowWarningNotificationThreshold;
    }

    /**
     * Check to see if the queue has reached its maximum capacity.
     *
     * @return    true if the queue is full
     */
    public synchronized boolean isFull()
    {
        int qSize = size();

        return (qSize >= maxQueueSize);
    }

    /**
     * Check to see if the queue size has left the Hysteresis band.
     *
     * @param    low value
     * @param    hi value
     */
    public synchronized void checkBelowHysteresisLevel(float low, float hi)
    {
        int qSize = size();

        if ((qSize < (warningQueueSize - (low * warningQueueSize))) || (qSize > (warningQueueSize + (hi * warningQueueSize))))
        {
            setWarningNotificationThreshold(true);
        }

        if ((qSize < (maxQueueSize - (low * maxQueueSize))) || (qSize > (maxQueueSize + (hi * maxQueueSize))))
        {
            setFullNotificationThreshold(true);
        }
    }

    public synchronized void setWarningNotificationThreshold(boolean boolVal)
    {
        belowWarningNotificationThreshold = boolVal;
    }

    public synchronized boolean getWarningNotificationThreshold()
    {
        return belowWarningNotificationThreshold;
    }

    public synchronized void setFullNotificationThreshold(boolean boolVal)
    {
        belowFullNotificationThreshold = boolVal;
    }

    public synchronized boolean getFullNotificationThreshold()
    {
        return belowFullNotificationThreshold;
    }

    
    public int getCurrentQueueSize()
    {
        return queue.size();
    }

    public void setMaxQueueSize(int max)
    {
        if ((max >= MIN_QUEUE_SIZE) && (max <= MAX_QUEUE_SIZE))
            maxQueueSize = max;
        else
            if ((maxQueueSize > MAX_QUEUE_SIZE) || (maxQueueSize < MIN_QUEUE_SIZE))
                maxQueueSize = DEFAULT_QUEUE_SIZE;
    }

    public int getMaxQueueSize()
    {
        return maxQueueSize;
    }

    public void setWarningQueueSize(int max)
    {
        if ((max >= MIN_WARNING_LEVEL) && (max <= MAX_WARNING_LEVEL))
            warningQueueSize = max;
        else
            if ((warningQueueSize < MIN_WARNING_LEVEL) || (warningQueueSize > MAX_WARNING_LEVEL))
                warningQueueSize = DEFAULT_WARNING_LEVEL;
    }

    public int getWarningQueueSize()
    {
        return warningQueueSize;
    }

    public long getNumberQueued()
    {
        return numberRdrQueued.getCounter();
    }

    public long getNumberDiscarded()
    {
        return numberRdrDiscarded.getCounter();
    }

    public int getHourlyPeakQueueSize()
    {
        return peakQueueSize;
    }

    /**
     * Returns the average size of the queue at access times.
     *
     * @return    average queue size
     */
    public int getAverageQueueSize()
    {
        return queueSizeCount / queueWriteCount;
    }

    public String getQueueName()
    {
        return queueName;
    }

    public String getAdapterName()
    {
        return adapterName;
    }

    public String getQueuePriority()
    {
        return queuePriority;
    }

    public int getQueuePriorityValue()
    {
        return queuePriorityValue;
    }

    public void setQueuePriorityValue(int val)
    {
        queuePriorityValue = val;
        queuePriority = String.valueOf(val);
    }
}
