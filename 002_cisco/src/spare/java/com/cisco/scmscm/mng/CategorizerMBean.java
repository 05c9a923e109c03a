/*
 * Exposes the categorizer held in ComponentRepository as a dynamic JMX bean. Its read-only
 * counters, version, rate and info are served through getAttribute, a reset operation clears its
 * counters, and its events are relayed as notifications. The constructor must find the categorizer
 * already in the repository, since it captures it once and registers itself as its event listener.
 * buildDynamicMBeanInfo declares the attribute, operation and notification names, and getAttribute
 * answers to those same names by forwarding to the categorizer. eventFired turns each incoming
 * CMEvent into a CategorizerNotification and sends it.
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

public class CategorizerMBean extends ExtendedMBean
implements CMEventListener {

    private static Logger logcat =
        Logger.getLogger(CategorizerMBean.class);

    /**
     * Captured once in the constructor; it stays null if the repository held no categorizer at
     * that moment, and a categorizer placed in the repository later is not picked up.
     */
    private Categorizer categorizer;

    public CategorizerMBean() {

        if (ComponentRepository.categorizer != null) {

            this.categorizer = ComponentRepository.categorizer;

            // Registering ties this bean to the categorizer so that eventFired receives the
            // categorizer's events.
            this.categorizer.addCMEventListener(this);
        }
        else {
            // Construction still completes: the error is only logged, and no listener is
            // registered.
            logcat.error("Could not find Categorizer in component repository");
        }
        
    }

    protected String getMBeanName() {

        return "CategorizerMBean";
    }

    public void reset() {

        // Backs the reset operation declared in buildDynamicMBeanInfo by calling the categorizer's
        // resetCounters.
        this.categorizer.resetCounters();
    }

    protected void buildDynamicMBeanInfo() {

        // The notification types this bean advertises come from CategorizerNotification.TYPES
        // through its getNotificationInfo.
        this.mBeanNotifications = new MBeanNotificationInfo[]{
                CategorizerNotification.getNotificationInfo()
        };

        // Each attribute's flags read as readable, not writable, not an is-getter, so all seven
        // are read-only; each name must match a string tested in getAttribute exactly, or reads of
        // it fall through to the base class.
        this.mBeanAttributes = new MBeanAttributeInfo[]{
                new MBeanAttributeInfo(
                        "numberRdrTagsAccepted",
                        "long",
                        "The number of rdr tags that are categorized",
                        true,
                        false,
                        false),
                new MBeanAttributeInfo(
                        "numberRdrTagsRejected",
                        "long",
                        "The number of rdr tags that are rejected",
                        true,
                        false,
                        false),
                new MBeanAttributeInfo(
                        "numberRdrTagsUnknown",
                        "long",
                        "The number of rdr tags that are unknown",
                        true,
                        false,
                        false),
                new MBeanAttributeInfo(
                        "numberRdrTagsUnassigned",
                        "long",
                        "The number of rdr tags that have no assigned adapter",
                        true,
                        false,
                        false),
                new MBeanAttributeInfo(
                        "categorizerInfo",
                        "com.cisco.scmscm.common.CategorizerInfo",
                        "All the categorizer information",
                        true,
                        false,
                        false),
                new MBeanAttributeInfo(
                        "version",
                        "String",
                        "The categorizer version",
                        true,
                        false,
                        false),
                new MBeanAttributeInfo(
                        "currentRDRRate",
                        "float",
                        "Current incoming rate of RDR's entering the DC",
                        true,
                        false,
                        false)
        };

        // A null signature declares reset as taking no parameters, and ACTION marks it as an
        // operation that changes state.
        this.mBeanOperations = new MBeanOperationInfo[]{
                new MBeanOperationInfo(
                        "reset",
                        "Reset the categorizer counters",
                        null,
                        "void",
                        MBeanOperationInfo.ACTION)
        };

        super.buildDynamicMBeanInfo();
    }

    public Object getAttribute(String attributeName)
    throws AttributeNotFoundException,
    MBeanException, ReflectionException {

        // Names are matched by exact, case-sensitive comparison; primitive counters and the rate
        // are boxed as Long or Float because getAttribute returns Object.
        if (attributeName.equals("numberRdrTagsAccepted")) {

            return new Long(this.getNumberRdrTagsAccepted());
        }
        else if (attributeName.equals("numberRdrTagsRejected")) {

            return new Long(this.getNumberRdrTagsRejected());
            
        }
        else if (attributeName.equals("numberRdrTagsUnknown")) {

            return new Long(this.getNumberRdrTagsUnknown());
            
        }
        else if (attributeName.equals("numberRdrTagsUnassigned")) {

            return new Long(this.getNumberRdrTagsUnassigned());
            
        }
        else if (attributeName.equals("categorizerInfo")) {

            return this.getCategorizerInfo();
        }
        else if (attributeName.equals("version")) {

            // The version attribute is served by version() rather than a getVersion getter, so
            // this explicit branch is what links the two.
            return this.version();
        }
        else if (attributeName.equals("currentRDRRate")) {

            // The rate is read straight from the categorizer rather than through a getter of this
            // class.
            return new Float(this.categorizer.getCurrentRDRRate());
        }
        else {

            // Any other name, including a misspelled one, is passed on to
            // ExtendedMBean.getAttribute.
            return super.getAttribute(attributeName);
        }
    }

    public void setAttribute(Attribute attribute)
    throws AttributeNotFoundException,
    InvalidAttributeValueException,
    MBeanException,
    ReflectionException {

        // Every attribute declared here is read-only, so no write is intercepted before the base
        // class handles it.
        super.setAttribute(attribute);
    }

    //
    // Attribute getter methods
    //

    public long getNumberRdrTagsAccepted() {

        return this.categorizer.getNumberRdrTagsAccepted();
    }

    public long getNumberRdrTagsRejected() {

        return this.categorizer.getNumberRdrTagsRejected();
    }

    public long getNumberRdrTagsUnknown() {

        return this.categorizer.getNumberRdrTagsUnknown();
    }

    public long getNumberRdrTagsUnassigned() {

        return this.categorizer.getNumberRdrTagsUnassigned();
    }

    public CategorizerInfo getCategorizerInfo() {

        return this.categorizer.getCategorizerInfo();
    }

    public String version() {
        return this.categorizer.getCategorizerVersion();
    }

    /**
     * process events from categorizer
     */
    public void eventFired(EventObject e) {

        // The cast requires each event delivered to this listener to be a CMEvent; any other
        // EventObject throws ClassCastException here.
        CMEvent categorizerEvent = (CMEvent)e;
        // The event's type code picks the notification type through
        // CategorizerNotification.translateTypeToStatus, so for example 2100 yields
        // scmscm.categorizer.warning, and the event's message becomes the notification message.
        this.sendNotification(
                new CategorizerNotification(
                        categorizerEvent.getEventType(),
                        categorizerEvent.getMessage())
                );
    }
}
