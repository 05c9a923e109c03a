/*
 * Exposes the collector held in ComponentRepository to JMX as a dynamic MBean.
 * buildDynamicMBeanInfo publishes five attributes and five operations. getAttribute and
 * setAttribute route each attribute name to a getter or setter that delegates straight to the
 * shared Collector. The collector is picked up once in the constructor, so every later call
 * reaches that same instance. eventFired turns a CMEvent into a CollectorNotification and emits it
 * through sendNotification.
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

/**
 * This MBean provides the configuration data of the
 * scmscm Collector.
 * It also provides the operations used to control the
 * Collector.
 */
public class CollectorMBean extends ExtendedMBean implements CMEventListener
{
    private static Logger logcat          = Logger.getLogger(CollectorMBean.class);
    /**
     * Bound once in the constructor from ComponentRepository; every operation and attribute getter
     * below delegates to it.
     */
    private Collector collector;
    
    public CollectorMBean()
    {
        // When the repository holds no collector, the error is logged and the constructor returns,
        // leaving collector unset, so the repository must be populated before this MBean is
        // created.
        if(ComponentRepository.collector == null)
        {
            logcat.error("Could not find collector in component repository ");
            return;
        }
        this.collector = ComponentRepository.collector;
    }
    
    /**
     * Each of stop, start, reset and terminate returns the Collector's boolean result unchanged,
     * which is also the declared boolean return type of the matching JMX operation.
     */
    public boolean stop()
    {
        return collector.stopRequest();
    }
    
    public boolean start()
    {
        return collector.startRequest();
    }
    
    public boolean reset()
    {
        return collector.reset();
    }
    
    public boolean terminate()
    {
        return collector.terminate();
    }
    
    public void resetCounters()
    {
        collector.resetCounters();
    }
    
    
    /**
     * notificationLevel is the only writable attribute; reads and writes pass through to the
     * Collector, which holds the value.
     */
    public int getNotificationLevel()
    {
        return collector.getNotificationLevel();
    }
    
    public void setNotificationLevel(int level)
    {
        collector.setNotificationLevel(level);
    }
    
   

    /**
     * Fills the inherited notification, attribute and operation descriptor arrays before handing
     * over to the superclass version. Only notificationLevel is declared writable (fifth argument
     * true), and the attribute names here must match the strings tested in getAttribute.
     */
    protected void buildDynamicMBeanInfo()
    {
        mBeanNotifications = new MBeanNotificationInfo[] {
            CollectorNotification.getNotificationInfo(),            
        };
         
        mBeanAttributes = new MBeanAttributeInfo[] {
            new MBeanAttributeInfo("scmscmVersion", "java.lang.String", "the version of this DC", true, false, false),
            new MBeanAttributeInfo("platformInfoStrings", "java.lang.String[]", "Platform specific information", true, false, false),
            new MBeanAttributeInfo("platformInfo", "com.cisco.scmscm.common.PlatformInfo", "Platform specific information", true, false, false),
            new MBeanAttributeInfo("status", "java.lang.String", "The current status of the DC", true, false, false),
            new MBeanAttributeInfo("notificationLevel", "int", "Event notification level", true, true, false),            
        };

        mBeanOperations = new MBeanOperationInfo[] {
            new MBeanOperationInfo("stop", "Stop the DC", null,"boolean", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("start", "Start the DC", null, "boolean", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("terminate", "Terminate the DC", null,"boolean", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("reset", "Reset the collector", null,"boolean", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("resetCounters", "Clear the counters for all components", null, "void", MBeanOperationInfo.ACTION),            
        };

        super.buildDynamicMBeanInfo();
    }

    public Object getAttribute(String attributeName)
        throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        // Names are compared with exact, case-sensitive equals; any name not listed here,
        // including a misspelt one, falls through to ExtendedMBean's getAttribute.
        if (attributeName.equals("status"))
        {
            return getStatus();
        }
        else if (attributeName.equals("notificationLevel"))
        {
            // Boxed into an Integer because JMX hands attribute values back as Object.
            return new Integer(getNotificationLevel());
        }
        else if (attributeName.equals("scmscmVersion"))
        {
            return getCollectorVersion();
        }
        else if (attributeName.equals("platformInfoStrings"))
        {
            return getPlatformInfoStrings();
        }
        else if (attributeName.equals("platformInfo"))
        {
            return getPlatformInfo();
        }
        else
        {
            return super.getAttribute(attributeName);
        }
    }

    public void setAttribute(Attribute attribute)
        throws AttributeNotFoundException, InvalidAttributeValueException,
        MBeanException, ReflectionException
    {
        String attributeName = attribute.getName();
        Object value = attribute.getValue();

        // The value must be an Integer, since it is cast before unboxing; a value of another type
        // raises ClassCastException and a null value a NullPointerException.
        if (attributeName.equals("notificationLevel"))
        {
            setNotificationLevel(((Integer)value).intValue());
        }
        else
        {
            super.setAttribute(attribute);
        }
    }    
    
    /**
     * The event is cast to CMEvent, so only CMEvent instances may be delivered here. Its type code
     * and message become a CollectorNotification, whose type string is chosen by
     * CollectorNotification.translateTypeToStatus.
     */
    public void eventFired(EventObject e)
    {
        CMEvent collectorEvent = (CMEvent)e;
        sendNotification(new CollectorNotification(collectorEvent.getEventType(), collectorEvent.getMessage()));
    }   
    
    /**
     * Read-only attribute getters for status, scmscmVersion, platformInfoStrings and platformInfo,
     * each returning the Collector's value as it is.
     */
    public String getStatus()
    {
        return collector.getStatus();
    }
    
    public String getCollectorVersion()
    {
        return collector.getCollectorVersion();
    }
    
    public String[] getPlatformInfoStrings()
    {
        return collector.getPlatformInfoStrings();
    }
    
    public PlatformInfo getPlatformInfo()
    {
        return collector.getPlatformInfo();
    }
    

    protected String getMBeanName()
    {
        return "CollectorMBean";
    }    

}
