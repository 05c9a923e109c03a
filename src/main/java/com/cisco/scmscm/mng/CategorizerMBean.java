/*
 * Exposes the shared categorizer component to JMX management as a dynamic MBean. Counters,
 * version, info object and current RDR rate are read-only attributes served by getAttribute, a
 * reset operation clears the counters, and categorizer events are republished as notifications.
 * The constructor takes the categorizer from ComponentRepository and registers itself as its event
 * listener, so the repository must be filled before this bean is created. Every getter forwards
 * straight to the categorizer, with no caching in this bean.
 */
package com.cisco.scmscm.mng;

import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.categorizer.Categorizer;
import com.cisco.scmscm.common.CMEvent;
import com.cisco.scmscm.common.CMEventListener;
import com.cisco.scmscm.common.CategorizerInfo;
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

public class CategorizerMBean extends ExtendedMBean implements CMEventListener {
    private static Logger logcat = Logger.getLogger(CategorizerMBean.class);
    /**
     * Null when the constructor found no categorizer in the repository.
     */
    private Categorizer categorizer;


    public CategorizerMBean() {
        // With no categorizer the constructor logs and returns early, so the bean is never
        // registered as a listener and receives no events.
        if (ComponentRepository.categorizer == null) {
            logcat.error("Could not find Categorizer in component repository");
            return;
        }

        categorizer = ComponentRepository.categorizer;
        // Registering here is what lets eventFired turn categorizer events into notifications.
        categorizer.addCMEventListener(this);

    }

    public void reset() {
        categorizer.resetCounters();
    }

    /**
     * Assigns all three inherited metadata arrays before calling the superclass build, so that
     * call runs with them filled. Every attribute is readable and not writable, and reset has a
     * null signature and a void result.
     */
    protected void buildDynamicMBeanInfo() {
        mBeanNotifications = new MBeanNotificationInfo[]{
            CategorizerNotification.getNotificationInfo()
        };

        mBeanAttributes = new MBeanAttributeInfo[]{
            new MBeanAttributeInfo("numberRdrTagsAccepted", "long", "The number of rdr tags that are categorized", true, false, false),
            new MBeanAttributeInfo("numberRdrTagsRejected", "long", "The number of rdr tags that are rejected", true, false, false),
            new MBeanAttributeInfo("numberRdrTagsUnknown", "long", "The number of rdr tags that are unknown", true, false, false),
            new MBeanAttributeInfo("numberRdrTagsUnassigned", "long", "The number of rdr tags that have no assigned adapter", true, false, false),
            new MBeanAttributeInfo("categorizerInfo", "com.cisco.scmscm.common.CategorizerInfo", "All the categorizer information", true, false, false),
            new MBeanAttributeInfo("version", "java.lang.String", "The categorizer version", true, false, false),
            new MBeanAttributeInfo("currentRDRRate", "float", "Current incoming rate of RDR's entering the DC", true, false, false)
        };

        mBeanOperations = new MBeanOperationInfo[]{
            new MBeanOperationInfo("reset", "Reset the categorizer counters", null, "void", MBeanOperationInfo.ACTION)
        };

        super.buildDynamicMBeanInfo();
    }

    /**
     * Compares names exactly and case-sensitively. Primitive results are boxed into Long or Float
     * because the method returns Object, and any unmatched name goes to the superclass.
     */
    public Object getAttribute(String attributeName) throws
        AttributeNotFoundException, MBeanException, ReflectionException {
        if (attributeName.equals("numberRdrTagsAccepted")) {
            return new Long(getNumberRdrTagsAccepted());
        }
        else if (attributeName.equals("numberRdrTagsRejected")) {
            return new Long(getNumberRdrTagsRejected());
        }
        else if (attributeName.equals("numberRdrTagsUnknown")) {
            return new Long(getNumberRdrTagsUnknown());
        }
        else if (attributeName.equals("numberRdrTagsUnassigned")) {
            return new Long(getNumberRdrTagsUnassigned());
        }

        else if (attributeName.equals("categorizerInfo")) {
            return getCategorizerInfo();
        }
        else if (attributeName.equals("version")) {
            return version();
        }
        else if (attributeName.equals("currentRDRRate")) {
            // The rate is read directly from the categorizer rather than through a getter of this
            // bean.
            return new Float(categorizer.getCurrentRDRRate());
        }
        return super.getAttribute(attributeName);
    }

    public void setAttribute(Attribute attribute) throws
        AttributeNotFoundException, InvalidAttributeValueException,
        MBeanException, ReflectionException {
        // No attribute declared here is writable, so every set is handed to the superclass
        // unchanged.
        super.setAttribute(attribute);
    }

    public long getNumberRdrTagsAccepted() {
        return categorizer.getNumberRdrTagsAccepted();
    }

    public long getNumberRdrTagsRejected() {
        return categorizer.getNumberRdrTagsRejected();
    }

    public long getNumberRdrTagsUnknown() {
        return categorizer.getNumberRdrTagsUnknown();
    }

    public long getNumberRdrTagsUnassigned() {
        return categorizer.getNumberRdrTagsUnassigned();
    }

    public CategorizerInfo getCategorizerInfo() {
        return categorizer.getCategorizerInfo();
    }

    public String version() {
        return categorizer.getCategorizerVersion();
    }

    /**
     * The cast means any EventObject that is not a CMEvent throws ClassCastException. The event's
     * type and message become the contents of the notification sent through the inherited
     * sendNotification.
     */
    public void eventFired(EventObject e) {
        CMEvent categorizerEvent = (CMEvent) e;
        sendNotification(
            new CategorizerNotification(categorizerEvent.getEventType(),
                                        categorizerEvent.getMessage()));
    }

    protected String getMBeanName() {
        return "CategorizerMBean";
    }
}
