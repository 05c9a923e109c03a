/*
 * Publishes the priority queue held in ComponentRepository as a JMX dynamic MBean, and forwards
 * that queue's events as JMX notifications. The constructor takes the shared queue and registers
 * this object as its listener. buildDynamicMBeanInfo declares the attributes, operations and
 * notification type, and getAttribute, setAttribute and the public methods serve them. Per-queue
 * operations look up one QueueInfo by name through getQueue. Aggregate attributes are returned as
 * the string form of Vectors that the queue supplies.
 */
package com.cisco.scmscm.mng;

import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.common.CMEvent;
import com.cisco.scmscm.common.CMEventListener;
import com.cisco.scmscm.common.QueueInfo;
import com.cisco.scmscm.queue.PriorityQueue;
import com.pcube.management.framework.jdmk.ExtendedMBean;

import java.util.EventObject;
import java.util.Vector;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

public class PriorityQueueMBean extends ExtendedMBean implements CMEventListener
{
    
    /**
     * Used only by the constructor, to report that the repository has no queue.
     */
    private static Logger logcat =
    Logger.getLogger(PriorityQueueMBean.class);
    
    /**
     * The queue that every reset, getter, setter and listener registration in this class goes
     * through; it is set once, in the constructor.
     */
    private PriorityQueue priorityQueue;

    public PriorityQueueMBean()
    {
        super();
        // When the repository holds no queue, the constructor returns early, so the field stays
        // unset and no listener is registered.
        if (ComponentRepository.priorityQueue == null)
        {
            logcat.error("Could not find PriorityQueue in component repository");
            return;
        }
        priorityQueue = ComponentRepository.priorityQueue;
        // After this call the queue holds a reference to this MBean, and each event it fires
        // reaches eventFired below.
        priorityQueue.addCMEventListener(this);
    }
    
    public void reset()
    {
        // Backs the "reset" operation declared in buildDynamicMBeanInfo; which counters are
        // cleared is decided by PriorityQueue.
        priorityQueue.resetCounters();
    }
    
    public int getQueueSize(String queue)
    {
        return priorityQueue.getQueueSize(queue);
    }
    
    public void setQueueSize(String queue, int size)
    {
        // Delegates by queue name; any check on the name or size is left to PriorityQueue.
        priorityQueue.setQueueSize(queue, size);
    }
    
    public int getWarningQueueSize(String queue)
    {
        return priorityQueue.getWarningQueueSize(queue);
    }
    
    public void setWarningQueueSize(String queue, int size)
    {
        priorityQueue.setWarningQueueSize(queue, size);
    }
    
    protected void buildDynamicMBeanInfo()
    {
        // Declares a single notification type, the one eventFired produces when it wraps each
        // queue event.
        mBeanNotifications = new MBeanNotificationInfo[] {
            PriorityQueueNotification.getNotificationInfo(),
        };
        // Each name here must match a string tested in getAttribute exactly. Only the two
        // hysteresis levels are writable, and they match the two branches of setAttribute. Most
        // types are java.lang.String because the getters return Vector.toString() results rather
        // than the Vectors.
        mBeanAttributes = new MBeanAttributeInfo[] {
            new MBeanAttributeInfo("queuesInfoArray","com.cisco.scmscm.common.QueueInfo[]",
            "An array of all queues info in this priority queue",
            true,  // isReadable
            false, // isWritable
            false), // isIs
            new MBeanAttributeInfo("listOfAllQueueNames","java.lang.String",
            "A list of all queues in this priority queue",
            true,  // isReadable
            false, // isWritable
            false), // isIs
            new MBeanAttributeInfo("sizeOfAllQueues","java.lang.String",
            "The current size of all queues",
            true,  // isReadable
            false, // isWritable
            false), // isIs
            new MBeanAttributeInfo("percentFull","java.lang.String",
            "The current percent size of all queues",
            true,  // isReadable
            false, // isWritable
            false), // isIs
            new MBeanAttributeInfo("numberRdrsDiscarded","java.lang.String",
            "The number of discarded objects",
            true,  // isReadable
            false, // isWritable
            false), // isIs
            new MBeanAttributeInfo("numberRdrsQueued","java.lang.String",
            "The number of queued objects",
            true,  // isReadable
            false, // isWritable
            false), // isIs
            new MBeanAttributeInfo("hourlyPeakSizeOfAllQueues","java.lang.String",
            "Hourly peak queue size",
            true,  // isReadable
            false, // isWritable
            false), // isIs
            new MBeanAttributeInfo("averageQueueSize","java.lang.String",
            "Average queue size",
            true, false, false),
            new MBeanAttributeInfo("maxQueueSize","java.lang.String",
            "Maximum queue size",
            true, false, false),
            new MBeanAttributeInfo("warningQueueSize","java.lang.String",
            "Maximum queue size",
            true, false, false),
            new MBeanAttributeInfo("upperHysteresisLevel","float",
            "Upper threshold hysteresis warning level value",
            true, true,  // isWritable
            false), // isIs
            new MBeanAttributeInfo("lowerHysteresisLevel","float",
            "Lower threshold hysteresis warning level value",
            true, true,  // isWritable
            false), // isIs
            new MBeanAttributeInfo("version","java.lang.String",
            "The priority queue version",
            true, false, false),
        };
        // Each operation name and its parameter list match a public method of this class with the
        // same name and signature, for example getQueueAdapter(String) returning String.
        // getQueuesInfoStrings is public but is not declared here.
        mBeanOperations = new MBeanOperationInfo[] {
            new MBeanOperationInfo("reset",
                                   "Reset the priority queue",
                                   null,
                                   "void",
                                   MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getQueueSize",
                                   "get the size of the queue",
                                   new MBeanParameterInfo[] {
                new MBeanParameterInfo("queuename", "java.lang.String", "The name of the queue")
            },
            "int",
            MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("setQueueSize",
                                   "set the size of the queue",
                                   new MBeanParameterInfo[] {
                new MBeanParameterInfo("queuename", "java.lang.String", "The name of the queue"),
                new MBeanParameterInfo("size", "int", "The size of the queue")
            },
            "void",
            MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getWarningQueueSize",
                                   "get the warning level of the queue",
                                   new MBeanParameterInfo[] {
                new MBeanParameterInfo("queuename", "java.lang.String", "The name of the queue")
            },
            "int",
            MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("setWarningQueueSize",
                                   "set the warning level of the queue",
                                   new MBeanParameterInfo[] {
                new MBeanParameterInfo("queuename", "java.lang.String", "The name of the queue"),
                new MBeanParameterInfo("size", "int", "The size of the queue")
            },
            "void",
            MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getQueues",
                                   "get queue's names",
                                   null,
                                   "java.lang.String[]",
                                   MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getQueueAdapter",
                                   "get Queue's Adapter",
                                   new MBeanParameterInfo[] {
                new MBeanParameterInfo("queueName", "java.lang.String", "The name of the queue")
            },
            "java.lang.String",
            MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getQueuePriorityValue",
                                   "get Queue's Priority Value",
                                   new MBeanParameterInfo[] {
                new MBeanParameterInfo("queueName", "java.lang.String", "The name of the queue")
            },
            "int",
            MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getCurrentQueueSize",
                                   "get Current Queue's Size",
                                   new MBeanParameterInfo[] {
                new MBeanParameterInfo("queueName", "java.lang.String", "The name of the queue")
            },
            "int",
            MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getMaxQueueSize",
                                   "get Max Queue's Size",
                                   new MBeanParameterInfo[] {
                new MBeanParameterInfo("queueName", "java.lang.String", "The name of the queue")
            },
            "int",
            MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getNumberRdrQueued",
                                   "get Number Rdr Queued int a Queue",
                                   new MBeanParameterInfo[] {
                new MBeanParameterInfo("queueName", "java.lang.String", "The name of the queue")
            },
            "long",
            MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getNumberRdrDiscarded",
                                   "get Number Rdr Discarded in a Queue",
                                   new MBeanParameterInfo[] {
                new MBeanParameterInfo("queueName", "java.lang.String", "The name of the queue")
            },
            "long",
            MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getPeakQueueSize",
                                   "get Peak Queue's Size",
                                   new MBeanParameterInfo[] {
                new MBeanParameterInfo("queueName", "java.lang.String", "The name of the queue")
            },
            "int",
            MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getAverageQueueSize",
                                   "get Average Queue's Size",
                                   new MBeanParameterInfo[] {
                new MBeanParameterInfo("queueName", "java.lang.String", "The name of the queue")
            },
            "int",
            MBeanOperationInfo.ACTION),
        };
        // The three arrays are filled before this base call, so whatever the base does with them
        // sees them already populated.
        super.buildDynamicMBeanInfo();
    }

    public Object getAttribute(String attributeName)
    throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        // Names are tested in the order declared, with exact case-sensitive equals. A name not
        // listed here falls through to the base class at the end.
        if (attributeName.equals("queuesInfoArray")) return getQueuesInfoArray();
        if (attributeName.equals("listOfAllQueueNames")) return listOfAllQueueNames();
        if (attributeName.equals("sizeOfAllQueues")) return sizeOfAllQueues();
        if (attributeName.equals("percentFull")) return percentFull();
        if (attributeName.equals("numberRdrsDiscarded")) return numberRdrsDiscarded();
        if (attributeName.equals("numberRdrsQueued")) return numberRdrsQueued();
        if (attributeName.equals("hourlyPeakSizeOfAllQueues")) return hourlyPeakSizeOfAllQueues();
        if (attributeName.equals("averageQueueSize")) return averageQueueSize();
        if (attributeName.equals("maxQueueSize")) return maxQueueSize();
        if (attributeName.equals("warningQueueSize")) return warningQueueSize();
        // The hysteresis levels come back as boxed Float objects, because getAttribute returns
        // Object.
        if (attributeName.equals("upperHysteresisLevel")) return upperHysteresisLevel();
        if (attributeName.equals("lowerHysteresisLevel")) return lowerHysteresisLevel();
        if (attributeName.equals("version")) return version();
        return super.getAttribute(attributeName);
    }

    public String[] getQueuesInfoStrings()
    {
    	QueueInfo[] info = getQueuesInfoArray();
        // An empty queue list yields a one-element array holding a message rather than an empty
        // array, so a caller always gets at least one line to show.
        if (info.length == 0) {
        	String[] ret = new String[1];
        	ret[0] = "There are no queues available";
        	return ret;
        }
        String[] ret = new String[info.length];
        for (int i=0; i<info.length; i++) {
        	QueueInfo queueInfo = info[i];
        	// The embedded newlines split each entry into four display lines, for example
        	// "Name:q1, adapter:a, priority:2, " followed by the size, counter and peak lines.
        	ret[i] = "Name:"+queueInfo.getQueueName()+
        	    ", adapter:"+queueInfo.getAdapterName()+
        	    ", priority:"+queueInfo.getQueuePriorityValue()+
        	    ", \nsize:"+queueInfo.getCurrentQueueSize()+
        	    ", max size:"+queueInfo.getMaxQueueSize()+
        	    ", warn size:"+queueInfo.getWarningQueueSize()+
        	    ", \nqueued:"+queueInfo.getNumberRdrQueued()+
        	    ", discarded:"+queueInfo.getNumberRdrDiscarded()+
        	    ", \nhourly-peak:"+queueInfo.getPeakQueueSize()+
        	    ", ave size:"+queueInfo.getAverageQueueSize();
        }
        return ret;
    }

    public QueueInfo[] getQueuesInfoArray(){
        // Each caller fetches its own array from the queue; the per-queue getters below each make
        // a separate call through getQueue.
        return priorityQueue.getQueuesInfoArray();
    }
    
    public String[] getQueues(){
        // Names come out in the same order as the info array, so names[i] describes infos[i].
        QueueInfo infos[] = getQueuesInfoArray();
        String[] names = new String[infos.length];
        for (int i=0; i<infos.length; i++){
            names[i] = infos[i].getQueueName();
        }
        return names;
    }
    
    public String getQueueAdapter(String queueName){
        // For a name that is not found, getQueue throws IllegalArgumentException before
        // getAdapterName is reached. The same holds for every per-queue getter below.
        return getQueue(queueName).getAdapterName();
    }
    
    public int getQueuePriorityValue(String queueName){
        return getQueue(queueName).getQueuePriorityValue();
    }
    
    public int getCurrentQueueSize(String queueName){
        return getQueue(queueName).getCurrentQueueSize();
    }
    
    public int getMaxQueueSize(String queueName){
        return getQueue(queueName).getMaxQueueSize();
    }
    
    public long getNumberRdrQueued(String queueName){
        return getQueue(queueName).getNumberRdrQueued();
    }
    
    public long getNumberRdrDiscarded(String queueName){
        return getQueue(queueName).getNumberRdrDiscarded();
    }
    
    public int getPeakQueueSize(String queueName){
        return getQueue(queueName).getPeakQueueSize();
    }
    
    public int getAverageQueueSize(String queueName){
        return getQueue(queueName).getAverageQueueSize();
    }
    
    /**
     * Linear search over a fresh info array, where the first queue whose name equals queueName
     * wins. With queues named "a" and "b", getQueue("b") returns the second entry. getQueue("c")
     * throws with the message "Queue c doesn't exist". A null queueName throws
     * NullPointerException at the equals call.
     */
    protected QueueInfo getQueue(String queueName){
        QueueInfo infos[] = getQueuesInfoArray();
        for (int i=0; i<infos.length; i++){
            if (queueName.equals(infos[i].getQueueName())) return infos[i];
        }
        throw new IllegalArgumentException("Queue "+queueName+" doesn't exist");
    }
    
    public String listOfAllQueueNames(){
        Vector list = priorityQueue.listOfAllQueueNames();
        // Vector.toString gives a bracketed, comma-separated form, so the names a and b become
        // "[a, b]". That string is what the declared java.lang.String attribute carries.
        return list.toString();
    }
    
    public String numberRdrsDiscarded(){
        // Like the other aggregate getters below, this returns the bracketed string of the Vector
        // from the queue, one element per entry in that Vector.
        Vector discarded = priorityQueue.numberRdrsDiscarded();
        return discarded.toString();
    }
    
    public String numberRdrsQueued(){
        Vector queued = priorityQueue.numberRdrsQueued();
        return queued.toString();
    }
    
    public String sizeOfAllQueues(){
        Vector sizes = priorityQueue.sizeOfAllQueues();
        return sizes.toString();
    }
    
    public String percentFull(){
        // The percentages are worked out inside PriorityQueue; this only turns its Vector into a
        // string.
        Vector percentFull = priorityQueue.percentFull();
        return percentFull.toString();
    }
    
    public String hourlyPeakSizeOfAllQueues(){
        // Backs the "hourlyPeakSizeOfAllQueues" attribute. The hourly window is kept by
        // PriorityQueue, not here.
        Vector hourlyPeak = priorityQueue.hourlyPeakSizeOfAllQueues();
        return hourlyPeak.toString();
    }
    
    public String averageQueueSize(){
        Vector averageQueueSize = priorityQueue.averageQueueSize();
        return averageQueueSize.toString();
    }
    
    public String maxQueueSize(){
        Vector maxQueueSize = priorityQueue.maxQueueSize();
        return maxQueueSize.toString();
    }

    public String warningQueueSize(){
        // Reads the warning level for every queue at once. For a single queue, use
        // getWarningQueueSize(String) instead.
        Vector warningQueueSize = priorityQueue.warningQueueSize();
        return warningQueueSize.toString();
    }
    
    public Float upperHysteresisLevel(){
        // The primitive float is boxed so it can pass through getAttribute's Object return.
        return new Float(priorityQueue.getUpperHysteresisLevel());
    }
    
    public Float lowerHysteresisLevel(){
        return new Float(priorityQueue.getLowerHysteresisLevel());
    }
    
    public void setAttribute(Attribute attribute)
    throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
    {
        // Only the two hysteresis levels are handled here. Every other name, including read-only
        // ones such as version, is passed to the base class unchanged.
        String attributeName = attribute.getName();
        Object value = attribute.getValue();
        if (attributeName.equals("upperHysteresisLevel")){
            // The value must be a Float; any other type fails this cast with ClassCastException.
            // Checks on the value's range are left to PriorityQueue.
            priorityQueue.setUpperHysteresisLevel(((Float)value).floatValue());
        }
        else if (attributeName.equals("lowerHysteresisLevel")){
            priorityQueue.setLowerHysteresisLevel(((Float)value).floatValue());
        }
        else
            super.setAttribute(attribute);
    }
    
    public String version()
    {
        // Backs the read-only "version" attribute with the string PriorityQueue reports.
        return priorityQueue.getPriorityQueueVersion();
    }
    
    protected String getMBeanName()
    {
        // A fixed name handed to the ExtendedMBean base; it does not depend on which queue is
        // held.
        return "PriorityQueueMBean";
    }

    public void eventFired(EventObject e)
    {
        // Assumes each event is a CMEvent, which holds for the queue registered in the
        // constructor. Any other EventObject fails this cast with ClassCastException.
        CMEvent queueEvent = (CMEvent)e;
        // Copies the event type and message into a PriorityQueueNotification, the type declared in
        // buildDynamicMBeanInfo, and sends it to JMX listeners through the base class.
        sendNotification(new PriorityQueueNotification(queueEvent.getEventType(),queueEvent.getMessage()));
    }
}
