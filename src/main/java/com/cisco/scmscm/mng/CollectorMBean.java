/*
 * Exposes the shared collector component to JMX as a dynamic MBean. The stop, start, reset and
 * terminate operations forward to the collector and return its boolean result, and resetCounters
 * clears the counters. Status, version and platform details are read-only attributes, and the
 * notification level is the one attribute declared writable. The constructor takes the collector
 * from ComponentRepository, so the repository must be filled before construction. getAttribute and
 * setAttribute map the declared names onto the getters and setters, and eventFired converts
 * CMEvents into CollectorNotification messages.
 */
package com.cisco.scmscm.mng;

import com.cisco.scmscm.Collector;
import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.common.CMEvent;
import com.cisco.scmscm.common.CMEventListener;
import com.cisco.scmscm.common.PlatformInfo;
import com.pcube.management.framework.jdmk.ExtendedMBean;

import java.util.EventObject;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

public class CollectorMBean extends ExtendedMBean implements CMEventListener {
    private static Logger logcat = Logger.getLogger(CollectorMBean.class);
    private Collector collector;

    /** Creates new CollectorMBean */
    public CollectorMBean() {
        // When the repository holds no collector, the constructor logs and returns, and the
        // collector field stays null.
        if (ComponentRepository.collector == null) {
            logcat.error("Could not find collector in component repository ");
            return;
        }

        collector = ComponentRepository.collector;
    }

    /**
     * Returns whatever boolean the collector reports for the stop request. The same holds for
     * start, reset and terminate: this bean adds no checks of its own.
     */
    public boolean stop() {
        return collector.stopRequest();
    }

    public boolean start() {
        return collector.startRequest();
    }

    public boolean reset() {
        return  collector.reset();
    }

    public boolean terminate() {
        return  collector.terminate();
    }
    
    public void resetCounters() {
        collector.resetCounters();
    }

    public int getNotificationLevel() {
        return  collector.getNotificationLevel();
    }

    public void setNotificationLevel(int level) {
        collector.setNotificationLevel(level);
    }
    
    /**
     * The names declared here must match the strings handled in getAttribute and setAttribute.
     * notificationLevel is the only attribute flagged writable. The four lifecycle operations
     * report their outcome as boolean, while resetCounters returns void. The superclass build runs
     * after all three arrays are assigned.
     */
    protected void buildDynamicMBeanInfo() {
        mBeanNotifications = new MBeanNotificationInfo[]{
            CollectorNotification.getNotificationInfo()
        };
        mBeanAttributes = new MBeanAttributeInfo[]{
            new MBeanAttributeInfo("scmscmVersion", "java.lang.String", "the version of this DC", true, false, false),
            new MBeanAttributeInfo("platformInfoStrings", "java.lang.String[]", "Platform specific information", true, false, false),
            new MBeanAttributeInfo("platformInfo", "com.cisco.scmscm.common.PlatformInfo", "Platform specific information", true, false, false),
            new MBeanAttributeInfo("status", "java.lang.String", "The current status of the DC", true, false, false),
            new MBeanAttributeInfo("notificationLevel", "int", "Event notification level", true, true, false)
        };

        mBeanOperations = new MBeanOperationInfo[]{
            new MBeanOperationInfo("stop", "Stop the DC", null, "boolean", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("start", "Start the DC", null, "boolean", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("terminate", "Terminate the DC", null, "boolean", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("reset", "Reset the collector", null, "boolean", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("resetCounters", "Clear the counters for all components", null, "void", MBeanOperationInfo.ACTION)
        };
        super.buildDynamicMBeanInfo();
    }

    /**
     * Names are compared exactly. notificationLevel is boxed to Integer, the other values are
     * returned as the collector supplies them, and unmatched names go to the superclass.
     */
    public Object getAttribute(String attributeName) throws
        AttributeNotFoundException, MBeanException, ReflectionException {
        if (attributeName.equals("status")) {
            return getStatus();
        }
        else if (attributeName.equals("notificationLevel")) {
            return new Integer(getNotificationLevel());
        }
        else if (attributeName.equals("scmscmVersion")) {
            return getCollectorVersion();
        }
        else if (attributeName.equals("platformInfoStrings")) {
            return getPlatformInfoStrings();
        }
        else if (attributeName.equals("platformInfo")) {
            return getPlatformInfo();
        }
        return super.getAttribute(attributeName);
    }

    public void setAttribute(Attribute attribute) throws
        AttributeNotFoundException, InvalidAttributeValueException,
        MBeanException, ReflectionException {
        String attributeName = attribute.getName();
        Object value = attribute.getValue();
        // The value is cast to Integer before the collector is called. A value of another type
        // throws ClassCastException, and a null value throws NullPointerException.
        if (attributeName.equals("notificationLevel")) {
            setNotificationLevel( ( (Integer) value).intValue());
        }
        else{
            // Every other name, including the read-only ones declared here, is left to the
            // superclass.
            super.setAttribute(attribute);
        }
    }

    /**
     * The cast accepts only CMEvent instances. The event type and message are copied into a new
     * CollectorNotification, which is sent through the inherited sendNotification.
     */
    public void eventFired(EventObject e) {
        CMEvent collectorEvent = (CMEvent)e;
        sendNotification(new CollectorNotification(collectorEvent.getEventType() , collectorEvent.getMessage() ));
    }
    
    public String getStatus() {
        return collector.getStatus();
    }

    public String getCollectorVersion() {
        return collector.getCollectorVersion();
    }

    /**
     * The array comes straight from the collector and is what the platformInfoStrings attribute
     * returns.
     */
    public String[] getPlatformInfoStrings() {
        return collector.getPlatformInfoStrings();
    }
    
    public PlatformInfo getPlatformInfo() {
        return collector.getPlatformInfo();
    }
    
    protected String getMBeanName() {
        return "CollectorMBean";
    }

    
}
