/*
 * Exposes a priority queue to JMX management as a dynamic bean, reading the queue from the
 * component repository once at construction and forwarding every read, write and reset to it.
 * buildDynamicMBeanInfo declares the attributes, operations and notification type. getAttribute
 * and setAttribute map those attribute names onto the methods below. The per-queue operations look
 * a queue up by name in the queue info array. Because the bean registers as an event listener on
 * the queue, queue events come back through eventFired and are re-sent as JMX notifications.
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

/**
 * Management bean for the priority queue.
 */
public class PriorityQueueMBean extends ExtendedMBean implements
        CMEventListener {
    private static Logger logcat = Logger.getLogger(PriorityQueueMBean.class);
    /** The <code>PriorityQueue</code> instance to manage. */
    private PriorityQueue priorityQueue;

    /**
     * Every other method reads the priorityQueue field assigned here, so the repository must
     * already hold a queue when this bean is built; otherwise only an error is logged and the
     * field stays unset.
     */
    public PriorityQueueMBean() {
        if (ComponentRepository.priorityQueue == null) {
            logcat.error("Could not find PriorityQueue in component repository");
            return;
        }

        // Registering as a listener is what routes the queue's events into eventFired; without it
        // the bean would never send a notification.
        priorityQueue = ComponentRepository.priorityQueue;
        priorityQueue.addCMEventListener(this);
    }

    /** Reset the priority queue counters. */
    public void reset() {
        // Exposed as the "reset" operation in buildDynamicMBeanInfo; what the counters are and how
        // they reset is decided by the queue.
        priorityQueue.resetCounters();
    }

    /**
     * This method and the three after it pass the queue name straight to the queue without
     * checking it here, unlike the lookups further down that go through getQueue.
     */
    public int getQueueSize(String queue) {
        return priorityQueue.getQueueSize(queue);
    }

    public void setQueueSize(String queue, int size) {
        priorityQueue.setQueueSize(queue, size);
    }

    public int getWarningQueueSize(String queue) {
        return priorityQueue.getWarningQueueSize(queue);
    }

    public void setWarningQueueSize(String queue, int size) {
        priorityQueue.setWarningQueueSize(queue, size);
    }

    /**
     * Fills the protected notification, attribute and operation arrays and only then calls the
     * superclass method. Every attribute is readable, and only the two hysteresis levels are
     * writable (fifth constructor argument true); this matches the two names setAttribute handles
     * itself. The statistics attributes are typed java.lang.String because their getters return
     * the text form of a Vector, not the Vector itself.
     */
    protected void buildDynamicMBeanInfo() {
        mBeanNotifications = new MBeanNotificationInfo[] { PriorityQueueNotification
                .getNotificationInfo() };

        // Each name here must match a branch in getAttribute. A name declared here but not matched
        // there falls through to the superclass lookup.
        mBeanAttributes = new MBeanAttributeInfo[] {
                new MBeanAttributeInfo(
                        "queuesInfoArray",
                        "com.cisco.scmscm.common.QueueInfo[]",
                        "An array of all queues info in this priority queue",
                        true, false, false),
                new MBeanAttributeInfo("listOfAllQueueNames",
                        "java.lang.String",
                        "A list of all queues in this priority queue", true,
                        false, false),
                new MBeanAttributeInfo("sizeOfAllQueues", "java.lang.String",
                        "The current size of all queues", true, false, false),
                new MBeanAttributeInfo("percentFull", "java.lang.String",
                        "The current percent size of all queues", true, false,
                        false),
                new MBeanAttributeInfo("numberRdrsDiscarded",
                        "java.lang.String", "The number of discarded objects",
                        true, false, false),
                new MBeanAttributeInfo("numberRdrsQueued", "java.lang.String",
                        "The number of queued objects", true, false, false),
                new MBeanAttributeInfo("hourlyPeakSizeOfAllQueues",
                        "java.lang.String", "Hourly peak queue size", true,
                        false, false),
                new MBeanAttributeInfo("averageQueueSize", "java.lang.String",
                        "Average queue size", true, false, false),
                new MBeanAttributeInfo("maxQueueSize", "java.lang.String",
                        "Maximum queue size", true, false, false),
                new MBeanAttributeInfo("warningQueueSize", "java.lang.String",
                        "Maximum queue size", true, false, false),
                new MBeanAttributeInfo("upperHysteresisLevel", "float",
                        "Upper threshold hysteresis warning level value", true,
                        true, false),
                new MBeanAttributeInfo("lowerHysteresisLevel", "float",
                        "Lower threshold hysteresis warning level value", true,
                        true, false),
                new MBeanAttributeInfo("version", "java.lang.String",
                        "The priority queue version", true, false, false) };

        // Each operation's name, parameter types and return type match a public method of this
        // class, for example getNumberRdrQueued takes one String and returns long. Keep them in
        // step when a signature changes.
        mBeanOperations = new MBeanOperationInfo[] {
                new MBeanOperationInfo("reset",
                        "Reset the priority queue",
                        null, "void",
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getQueueSize",
                        "get the size of the queue",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                "queuename", "java.lang.String",
                                "The name of the queue") }, "int",
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("setQueueSize",
                        "set the size of the queue",
                        new MBeanParameterInfo[] {
                                new MBeanParameterInfo("queuename",
                                        "java.lang.String",
                                        "The name of the queue"),
                                new MBeanParameterInfo("size", "int",
                                        "The size of the queue") }, "void",
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getWarningQueueSize",
                        "get the warning level of the queue",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                "queuename", "java.lang.String",
                                "The name of the queue") }, "int",
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("setWarningQueueSize",
                        "set the warning level of the queue",
                        new MBeanParameterInfo[] {
                                new MBeanParameterInfo("queuename",
                                        "java.lang.String",
                                        "The name of the queue"),
                                new MBeanParameterInfo("size", "int",
                                        "The size of the queue") }, "void",
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getQueues", "get queue's names", null,
                        "java.lang.String[]", MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getQueueAdapter",
                        "get Queue's Adapter",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                "queueName", "java.lang.String",
                                "The name of the queue") }, "java.lang.String",
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getQueuePriorityValue",
                        "get Queue's Priority Value",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                "queueName", "java.lang.String",
                                "The name of the queue") }, "int",
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getCurrentQueueSize",
                        "get Current Queue's Size",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                "queueName", "java.lang.String",
                                "The name of the queue") }, "int",
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getMaxQueueSize",
                        "get Max Queue's Size",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                "queueName", "java.lang.String",
                                "The name of the queue") }, "int",
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getNumberRdrQueued",
                        "get Number Rdr Queued int a Queue",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                "queueName", "java.lang.String",
                                "The name of the queue") }, "long",
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getNumberRdrDiscarded",
                        "get Number Rdr Discarded in a Queue",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                "queueName", "java.lang.String",
                                "The name of the queue") }, "long",
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getPeakQueueSize",
                        "get Peak Queue's Size",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                "queueName", "java.lang.String",
                                "The name of the queue") }, "int",
                        MBeanOperationInfo.ACTION),
                new MBeanOperationInfo("getAverageQueueSize",
                        "get Average Queue's Size",
                        new MBeanParameterInfo[] { new MBeanParameterInfo(
                                "queueName", "java.lang.String",
                                "The name of the queue") }, "int",
                        MBeanOperationInfo.ACTION) };
        super.buildDynamicMBeanInfo();
    }

    /**
     * Compares the requested name against each attribute in turn with case-sensitive equals and
     * returns the first match. Names not handled here, including any spelled with different case,
     * go to the superclass. The hysteresis levels come back boxed as Float; the other list-valued
     * attributes come back as bracketed strings.
     */
    public Object getAttribute(String attributeName)
            throws AttributeNotFoundException, MBeanException,
            ReflectionException {

        if (attributeName.equals("queuesInfoArray")) {
            return getQueuesInfoArray();
        }
        if (attributeName.equals("listOfAllQueueNames")) {
            return listOfAllQueueNames();
        }
        if (attributeName.equals("sizeOfAllQueues")) {
            return sizeOfAllQueues();
        }
        if (attributeName.equals("percentFull")) {
            return percentFull();
        }
        if (attributeName.equals("numberRdrsDiscarded")) {
            return numberRdrsDiscarded();
        }
        if (attributeName.equals("numberRdrsQueued")) {
            return numberRdrsQueued();
        }
        if (attributeName.equals("hourlyPeakSizeOfAllQueues")) {
            return hourlyPeakSizeOfAllQueues();
        }
        if (attributeName.equals("averageQueueSize")) {
            return averageQueueSize();
        }
        if (attributeName.equals("maxQueueSize")) {
            return maxQueueSize();
        }
        if (attributeName.equals("warningQueueSize")) {
            return warningQueueSize();
        }
        if (attributeName.equals("upperHysteresisLevel")) {
            return upperHysteresisLevel();
        }
        if (attributeName.equals("lowerHysteresisLevel")) {
            return lowerHysteresisLevel();
        }
        if (attributeName.equals("version")) {
            return version();
        }

        return super.getAttribute(attributeName);
    }

    /**
     * Builds one readable text per queue from the info array, in array order.
     */
    public String[] getQueuesInfoStrings() {
        QueueInfo info[] = getQueuesInfoArray();
        // An empty array is replaced by a one-element array holding a message, so callers always
        // get at least one string.
        if (info.length == 0) {
            String ret[] = new String[1];
            ret[0] = "There are no queues available";
            return ret;
        }
        String ret[] = new String[info.length];
        for (int i = 0; i < info.length; i++) {
            QueueInfo queueInfo = info[i];

            // Each entry embeds three newlines, so one queue prints over four lines: name, adapter
            // and priority; sizes; queued and discarded counts; peak and average.
            ret[i] = "Name:" + queueInfo.getQueueName() + ", adapter:"
                    + queueInfo.getAdapterName() + ", priority:"
                    + queueInfo.getQueuePriorityValue() + ", \nsize:"
                    + queueInfo.getCurrentQueueSize() + ", max size:"
                    + queueInfo.getMaxQueueSize() + ", warn size:"
                    + queueInfo.getWarningQueueSize() + ", \nqueued:"
                    + queueInfo.getNumberRdrQueued() + ", discarded:"
                    + queueInfo.getNumberRdrDiscarded() + ", \nhourly-peak:"
                    + queueInfo.getPeakQueueSize() + ", ave size:"
                    + queueInfo.getAverageQueueSize();
        }

        return ret;
    }

    /**
     * All queue lookups in this class go through this call, so each lookup asks the queue for the
     * array again rather than keeping a copy.
     */
    public QueueInfo[] getQueuesInfoArray() {
        return priorityQueue.getQueuesInfoArray();
    }

    /**
     * Returns names in the same order as the info array. No queues gives an empty array, unlike
     * getQueuesInfoStrings.
     */
    public String[] getQueues() {
        QueueInfo infos[] = getQueuesInfoArray();
        String names[] = new String[infos.length];
        for (int i = 0; i < infos.length; i++) {
            names[i] = infos[i].getQueueName();
        }
        return names;
    }

    /**
     * This method and the seven after it resolve the name through getQueue on each call, so an
     * unknown name throws IllegalArgumentException instead of returning a default value.
     */
    public String getQueueAdapter(String queueName) {
        return getQueue(queueName).getAdapterName();
    }

    public int getQueuePriorityValue(String queueName) {
        return getQueue(queueName).getQueuePriorityValue();
    }

    public int getCurrentQueueSize(String queueName) {
        return getQueue(queueName).getCurrentQueueSize();
    }

    public int getMaxQueueSize(String queueName) {
        return getQueue(queueName).getMaxQueueSize();
    }

    public long getNumberRdrQueued(String queueName) {
        return getQueue(queueName).getNumberRdrQueued();
    }

    public long getNumberRdrDiscarded(String queueName) {
        return getQueue(queueName).getNumberRdrDiscarded();
    }

    public int getPeakQueueSize(String queueName) {
        return getQueue(queueName).getPeakQueueSize();
    }

    public int getAverageQueueSize(String queueName) {
        return getQueue(queueName).getAverageQueueSize();
    }

    /**
     * Scans the array linearly and returns the first entry whose name equals queueName exactly, so
     * if two queues share a name the earlier one wins. A null queueName makes the equals call
     * throw a NullPointerException before any comparison is made.
     */
    protected QueueInfo getQueue(String queueName) {
        QueueInfo infos[] = getQueuesInfoArray();
        for (int i = 0; i < infos.length; i++) {
            if (queueName.equals(infos[i].getQueueName())) {
                return infos[i];
            }
        }

        // Reached only when no entry matches; the message includes the requested name for the
        // caller's diagnostics.
        throw new IllegalArgumentException("Queue " + queueName
                + " doesn't exist");
    }

    /**
     * Returns a list of all queue names in this <code>PriorityQueue</code>.
     */
    public String listOfAllQueueNames() {
        // Vector.toString renders the elements as a bracketed, comma-separated list, so queues
        // named a and b give "[a, b]". The following list getters produce their attribute strings
        // the same way.
        Vector list = priorityQueue.listOfAllQueueNames();
        return list.toString();
    }

    /**
     * Returns a list of all discarded record counts in this
     * <code>PriorityQueue</code>.
     */
    public String numberRdrsDiscarded() {
        // Counts appear in whatever order the queue puts them in its Vector; this bean does not
        // label them with queue names, for example "[0, 12]".
        Vector discarded = priorityQueue.numberRdrsDiscarded();
        return discarded.toString();
    }

    /**
     * Returns a list of all queued record counts in this
     * <code>PriorityQueue</code>.
     */
    public String numberRdrsQueued() {
        Vector queued = priorityQueue.numberRdrsQueued();
        return queued.toString();
    }

    /**
     * Returns a list of all queue sizes in this <code>PriorityQueue</code>.
     */
    public String sizeOfAllQueues() {
        Vector sizes = priorityQueue.sizeOfAllQueues();
        return sizes.toString();
    }

    /**
     * Returns a list of all queue sizes (percentage full) in this
     * <code>PriorityQueue</code>.
     */
    public String percentFull() {
        // The text form depends on each element's own toString, so the percentages appear exactly
        // as the queue stores them.
        Vector percentFull = priorityQueue.percentFull();
        return percentFull.toString();
    }

    /**
     * Returns a list of hourly peaks for all queues in this
     * <code>PriorityQueue</code>.
     */
    public String hourlyPeakSizeOfAllQueues() {
        Vector hourlyPeak = priorityQueue.hourlyPeakSizeOfAllQueues();
        return hourlyPeak.toString();
    }

    /**
     * Returns the average queue size for all queues in this
     * <code>PriorityQueue</code>.
     */
    public String averageQueueSize() {
        Vector averageQueueSize = priorityQueue.averageQueueSize();
        return averageQueueSize.toString();
    }

    /**
     * Returns the maximum size of all queues in this <code>PriorityQueue</code>.
     */
    public String maxQueueSize() {

        // Declared as attribute "maxQueueSize", which is separate from the per-queue operation
        // getMaxQueueSize(String).
        Vector maxQueueSize = priorityQueue.maxQueueSize();
        return maxQueueSize.toString();
    }

    /**
     * Returns the warning queue size setting for all queues in this
     * <code>PriorityQueue</code>.
     */
    public String warningQueueSize() {
        Vector warningQueueSize = priorityQueue.warningQueueSize();
        return warningQueueSize.toString();
    }

    /**
     * Returns the hysteresis warning level value for the upper threshold.
     */
    public Float upperHysteresisLevel() {
        // The float is boxed because getAttribute returns Object and the attribute is declared
        // with type float.
        return new Float(priorityQueue.getUpperHysteresisLevel());
    }

    /**
     * Returns the hysteresis warning level value for the lower threshold.
     */
    public Float lowerHysteresisLevel() {
        return new Float(priorityQueue.getLowerHysteresisLevel());
    }

    /**
     * Sets the attribute specified by the MBeanAttribute on this
     * <code>PriorityQueue</code>.
     * 
     * @param attribute
     *            the MBeanAttribute to be set.
     * @exception AttributeNotFoundException
     *                if the attribute is not found
     * @exception InvalidAttributeValueException
     *                if the attribute is invalid
     * @exception MBeanException
     *                if the MBeanException is thrown
     * @exception ReflectionException
     *                if the ReflectionException is thrown
     */
    public void setAttribute(Attribute attribute)
            throws AttributeNotFoundException, InvalidAttributeValueException,
            MBeanException, ReflectionException {
        // Only the two hysteresis levels are set here. Their value must be a Float, since it is
        // cast directly before unboxing; every other name is passed to the superclass.
        String attributeName = attribute.getName();
        Object value = attribute.getValue();

        if (attributeName.equals("upperHysteresisLevel")) {
            // The raw float is handed to the queue unchanged; this bean applies no range or
            // ordering check between the upper and lower levels.
            priorityQueue.setUpperHysteresisLevel(((Float) value).floatValue());
        } else if (attributeName.equals("lowerHysteresisLevel")) {
            priorityQueue.setLowerHysteresisLevel(((Float) value).floatValue());
        } else {
            super.setAttribute(attribute);
        }
    }

    /**
     * Backs the read-only "version" attribute through getAttribute.
     */
    public String version() {
        return priorityQueue.getPriorityQueueVersion();
    }

    //
    // Implementation of CMEventListener
    //
    public void eventFired(EventObject e) {
        // Events reaching this listener are cast to CMEvent, so the queue is expected to fire only
        // that type.
        CMEvent queueEvent = (CMEvent) e;

        // The event type code is mapped to a notification type string by
        // PriorityQueueNotification.translateTypeToStatus. For example, code 3001 maps to index 2,
        // which is "scmscm.priorityqueue.full". Any code not in its switch, such as 3300, falls to
        // index 0, "scmscm.priorityqueue.unknown".
        sendNotification(new PriorityQueueNotification(queueEvent
                .getEventType(), queueEvent.getMessage()));
    }

    /**
     * Returns a fixed name, so every instance reports the same value.
     */
    protected String getMBeanName() {
        return "PriorityQueueMBean";
    }
}
