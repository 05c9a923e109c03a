/*
 * Exposes adapter management over JMX by delegating to the ManagerAdapter taken from
 * ComponentRepository at construction. Each entry returned by getAdaptersInfo is an Object[]
 * holding the Integer handle at index 0 and the String name at index 1, and every method here
 * reads that layout. The adapters map (name to handle) is rebuilt from those entries whenever
 * buildMBeanAttributesInfo(true) runs, which also publishes one boolean "adapter.<name>.working"
 * attribute per adapter. addAdapterMBean registers a child AdapterMBean per adapter under a name
 * escaped by ObjectnamePseodoMime, and CMEvents from the ManagerAdapter are re-sent as JMX
 * notifications.
 */
package com.cisco.scmscm.mng;

import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.adapters.ManagerAdapter;
import com.cisco.scmscm.common.CMEvent;
import com.cisco.scmscm.common.CMEventListener;
import com.pcube.management.common.ArrayUtilities;
import com.pcube.management.framework.jdmk.ExtendedMBean;
import com.pcube.management.framework.jdmk.MBeanInstantiateHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.BitSet;
import java.util.EventObject;
import java.util.HashMap;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

//todo: do I need lock????

/** Adapter manager, supports: adding and removing adapters,
 * getting connection status, resetting and starting adapters
 *
 */
public class AdaptersManagerMBean extends ExtendedMBean implements CMEventListener {
    private static Logger logcat = Logger.getLogger(AdaptersManagerMBean.class);
    /**
     * Stays null when the repository had no ManagerAdapter at construction; the constructor then
     * returns before subscribing to events.
     */
    protected ManagerAdapter managerAdapter = null;
    /// Holds the adapters handles
    protected HashMap adapters = new HashMap();

    protected static final String VERSION_STRING = "V1.00.01";
    protected static final String ADAPTER_CONNECTED_ATTRIBUTE_PREFIX = "adapter.";
    protected static final String ADAPTER_CONNECTED_ATTRIBUTE_SUFFIX = ".working";
    protected static final String ADAPTER_ARRAY_ATTRIBUTE_NAME = "adaptersInfoArray";


    /** Registers as an listener of CMEvents to be able to send management
     * notifications
     *
     */
    public AdaptersManagerMBean() {
        if(ComponentRepository.managerAdapter==null) {
            logcat.error("Could not find managerAdapter in component repository");
            return;
        }
        managerAdapter = ComponentRepository.managerAdapter;
        managerAdapter.addCMEventListener(this);
    }


    public void addAdapter(String name, String args)
    {
        logcat.debug("calling addAdpater("+name+", "+args+")");
        // The handle returned here is what the child MBean and the per-adapter attribute are keyed
        // by.
        int handle = managerAdapter.addAdapter(name, args);
        logcat.debug("calling addAdapterMBean("+name+", "+handle+")");
        addAdapterMBean(name, handle);
        logcat.debug("finished addAdapterMBean()");
        // Rebuilds the attribute list from getAdaptersInfo so the new adapter's ".working"
        // attribute appears, then the inherited info is rebuilt from it.
        buildMBeanAttributesInfo(true);
        super.buildDynamicMBeanInfo(); // todo: check why super is called
    }


    public void removeAdapter(String name) throws MBeanException
    {
        // Unknown names fail before anything is removed from the ManagerAdapter, wrapped so JMX
        // clients get an MBeanException.
        if(!adapters.containsKey(name)) {
            String err = "Adapter " + name + " not found";
            throw new MBeanException(new IllegalArgumentException(err), err);
        }

        Integer handle = (Integer)adapters.get(name);
        managerAdapter.removeAdapter(handle.intValue(), true);
        try {
            getMBeanServer().unregisterMBean(new ObjectName(getAdapterMBeanName(name)));
        } catch(Exception e) {
            logcat.error(e, e);
            throw new MBeanException(e, e.toString());
        }

        buildMBeanAttributesInfo(true);
        super.buildDynamicMBeanInfo(); // todo: check why super is called
        adapters.remove(name);

    }



    public String getAdaptersAsString()
    {
        // Names are joined with single spaces; a null result is turned into an empty string.
        String s = ArrayUtilities.stringArrayToString(getAdapters(), " ");
        if(s==null) s="";
        return s;
    }

    /**
     *
     * @return Name for all the adapters
     */
    public String[] getAdapters()
    {
        Object[] info = managerAdapter.getAdaptersInfo();
        String[] adapters = new String[info.length];
        for(int i=0; i<info.length; i++) {
            Object[] entry = (Object[])info[i];
            adapters[i] = (String)entry[1];
        }
        return adapters;
    }

    public boolean getAdapterWorking(String adapter)
    {
        // Linear scan by name over the current adapter info rather than the cached map, so it sees
        // adapters added outside this MBean; an unknown name throws IllegalArgumentException.
        Object[] info = managerAdapter.getAdaptersInfo();
        for(int i=0; i<info.length; i++) {
            Object[] entry = (Object[])info[i];
            if(adapter.equals(entry[1])) {
                return managerAdapter.isConnected(((Integer)entry[0]).intValue());
            }
        }
        throw new IllegalArgumentException("Adapter " + adapter + " doesn't exist");
    }


    public void resetAndStartAdapters()
    {
        managerAdapter.resetAndStartAdapters();
    }



    /**
     * Only the two fixed attributes are declared here; the per-adapter attributes are added later
     * by postAllRegister and addAdapter, which pass true.
     */
    protected void buildDynamicMBeanInfo() {
        // Add notifications
        super.mBeanNotifications = new MBeanNotificationInfo[] {AdaptersManagerNotification.getNotificationInfo()};

        buildMBeanAttributesInfo(false);

        // Add Operations
        super.mBeanOperations = new MBeanOperationInfo[] {
            new MBeanOperationInfo(
                "getAdapters",
                "get adapter names",
                new MBeanParameterInfo[] {},
                "java.lang.String[]",
                MBeanOperationInfo.INFO),
            new MBeanOperationInfo(
                "getAdaptersAsString",
                "get adapter names as a single consolidated single string",
                new MBeanParameterInfo[] {},
                "java.lang.String",
                MBeanOperationInfo.INFO),
            new MBeanOperationInfo(
                "getAdapterWorking",
                "get Adapter Working status",
                new MBeanParameterInfo[] {
                    new MBeanParameterInfo("adapterName", "java.lang.String", "")},
                "boolean",
                MBeanOperationInfo.ACTION),
            new MBeanOperationInfo(
                "resetAndStartAdapters",
                "reset and then start all adapters",
                new MBeanParameterInfo[] {},
                "void",
                MBeanOperationInfo.ACTION)};
        super.buildDynamicMBeanInfo(); // todo: check why super is called
    }


    public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException {
        //todo:build attributes array?
        if(attributeName.equals("numberOfAdapters")) {
            // Counted by the ManagerAdapter, not taken from the size of the adapters map.
            return new Integer(managerAdapter.getAdaptersNumber());
        } else if(attributeName.equals(ADAPTER_ARRAY_ATTRIBUTE_NAME)) {
            logcat.debug("calling getAdaptersInfo() for "+ADAPTER_ARRAY_ATTRIBUTE_NAME+" attribute");
            Object[] info = managerAdapter.getAdaptersInfo();
            AdapterInfo[] adapterInfo = new AdapterInfo[info.length];
            for(int i=0; i<info.length; i++) {
                Object[] entry = (Object[])info[i];
                // Each AdapterInfo pairs the adapter name with a live isConnected query on its
                // handle.
                adapterInfo[i] = new AdapterInfo((String)entry[1], managerAdapter.isConnected(((Integer)entry[0]).intValue()));
            }
            logcat.debug("finished build adapterInfo array");
            return adapterInfo;
        } else if(attributeName.startsWith(ADAPTER_CONNECTED_ATTRIBUTE_PREFIX) &&
            attributeName.endsWith(ADAPTER_CONNECTED_ATTRIBUTE_SUFFIX))
        {
            // Strips the 8-character prefix and 8-character suffix, e.g. "adapter.foo.working"
            // (length 19) gives substring(8, 11) = "foo".
            String adapterName = attributeName.substring(ADAPTER_CONNECTED_ATTRIBUTE_PREFIX.length(), attributeName.length()-ADAPTER_CONNECTED_ATTRIBUTE_SUFFIX.length());
            //todo:optimize using reverse hash?
            Integer handleObj = (Integer)adapters.get(adapterName);
            // Names not in the cached map are reported as missing attributes even if the
            // ManagerAdapter knows them.
            if(handleObj == null) {
                throw new AttributeNotFoundException(attributeName);
            }
            int handle = handleObj.intValue();
            return new Boolean(managerAdapter.isConnected(handle));
        }

        // Anything not handled above falls through to the inherited lookup.
        return super.getAttribute(attributeName);
    }


    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        super.setAttribute(attribute);
    }

    /**
     * Creates a child MBean for every adapter that already existed before this MBean was
     * registered; an exception in the loop skips the remaining adapters but the attribute rebuild
     * below still runs.
     */
    public void postAllRegister() {
        try {
            logcat.debug("calling getAdaptersInfo()");
            Object[] info = managerAdapter.getAdaptersInfo();
            for(int i=0; i<info.length; i++) {
                Object[] entry = (Object[])info[i];
                logcat.debug("calling addAdpater("+entry[1]+", "+entry[0]+")");
                addAdapterMBean((String)entry[1], ((Integer)entry[0]).intValue());
                logcat.debug("finished addAdpater()");
            }
        } catch (Exception e ) {logcat.error(e,e);}
        buildMBeanAttributesInfo(true);
        super.buildDynamicMBeanInfo(); // todo: check why super is called
    }

    protected String getMBeanName() {
        return "AdaptersManagerMBean";
    }

    protected String getMBeanDescription() {
        return getMBeanName() + " " + VERSION_STRING;
    }

    /**
     * The map entry is written before registration, so a failed child registration is only logged
     * and the name still resolves to its handle.
     */
    protected void addAdapterMBean(String name, int handle) {
        adapters.put(name, new Integer(handle));
        try {
            MBeanInstantiateHelper instantiator = new MBeanInstantiateHelper(getMBeanServer(), getAdapterMBeanName(name), AdapterMBean.class.getName());
            // The argument values and type names must stay in the same order as the AdapterMBean
            // constructor they select: ManagerAdapter, int handle, String name.
            instantiator.instantiateAndRegister(
                    new Object[] {managerAdapter, new Integer(handle), name},
                    new String[] {ManagerAdapter.class.getName(), "int", String.class.getName()});
        } catch(Exception e) {
            logcat.error("failed to add adapter mbean for adapter [" + name + "]", e);
        }
    }

    /**
     * Always resets the list to the two fixed attributes first, so per-adapter attributes for
     * removed adapters disappear on each rebuild.
     */
    protected void buildMBeanAttributesInfo(boolean addAdapters) {
        super.mBeanAttributes = new MBeanAttributeInfo[] {
            new MBeanAttributeInfo("numberOfAdapters", "java.lang.Integer", "Number of adapters", true, false, false),
            new MBeanAttributeInfo(ADAPTER_ARRAY_ATTRIBUTE_NAME, AdapterInfo.class.getName() + "[]", "Array of adapter names", true, false, false)
        };


        //todo:check if there is a performance not to create new hash ...
        if(addAdapters) {
            try {
                HashMap newAdpatersHash = new HashMap();
                logcat.debug("calling getAdaptersInfo()");
                Object[] info = managerAdapter.getAdaptersInfo();
                for(int i=0; i<info.length; i++) {
                    Object[] entry = (Object[])info[i];
                    String adapterName = (String)entry[1];
                    int handle = ((Integer)entry[0]).intValue();
                    newAdpatersHash.put(adapterName, new Integer(handle));
                    logcat.debug("adding attribute for "+adapterName + " handle="+handle);
                    // Attribute name is prefix + name + suffix, the exact form that getAttribute
                    // parses back.
                    addMBeanAttributeInfos(new MBeanAttributeInfo[] {
                        new MBeanAttributeInfo(ADAPTER_CONNECTED_ATTRIBUTE_PREFIX+adapterName+ADAPTER_CONNECTED_ATTRIBUTE_SUFFIX, "java.lang.Boolean", "Adapter connection status", true, false, false)});
                }
                adapters = newAdpatersHash;
                logcat.debug("finished add attributes");
            } catch(Exception e) {
                logcat.error(e,e);
            }
        }
    }

    /**
     * Converts CMEvents from the adapter to AdaptersManagerNotifications
     * which are sent out
     *
     */
    public void eventFired(EventObject e) {
        // The cast assumes only CMEvents are delivered; any other EventObject would throw
        // ClassCastException.
        CMEvent adapterEvent = (CMEvent)e;
        sendNotification(new AdaptersManagerNotification(adapterEvent.getEventType(), adapterEvent.getMessage()));
    }

    //===========================================
    //==    Utilities
    //===========================================

    static String getAdapterMBeanName(String adapterName) {
        // Each adapter gets its own ObjectName in the "DCAdapters" domain, keyed by the escaped
        // adapter name.
        return "DCAdapters:name="+ObjectnamePseodoMime(adapterName);
    }


    // Properly encode string for ObjectName properties
    static BitSet dontNeedEncoding;
    /**
     * Equals 32, the offset from a lowercase to an uppercase ASCII letter, used to uppercase hex
     * digits.
     */
    static final int caseDiff = ('a' - 'A');
    static {
        // Create a set of unreserved characters, which do not need
        // to be converted to URI %XX form for ObjectName escape (quote) / unquote.
        // See for example javax.management.ObjectName#quote
        dontNeedEncoding = new BitSet(256);
        // a-z
        int i;
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        // A-Z
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        // 0-9
        for (i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        // Space is kept as unreserved here and then written as '+' in the escape loop.
        dontNeedEncoding.set(' ');
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('.');
    }

        /**
         * Escapes a name URL-style: unreserved characters pass through, space becomes '+', and
         * every other character is encoded with the platform default charset, each byte written as
         * %XX in uppercase hex, e.g. "a:b" becomes "a%3Ab" and "my adapter" becomes "my+adapter".
         */
        protected static String ObjectnamePseodoMime(String s) {
        // Only the initial capacity of the byte buffer; longer encodings still grow it.
        int maxBytesPerChar = 10;
        StringBuffer out = new StringBuffer(s.length());
        ByteArrayOutputStream buf = new ByteArrayOutputStream(maxBytesPerChar);
        OutputStreamWriter writer = new OutputStreamWriter(buf);

        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            // Characters at or above 256 lie beyond the set bits, so BitSet.get returns false and
            // they are always encoded.
            if (dontNeedEncoding.get(c)) {
                if (c == ' ')
                    c = '+';
                out.append((char)c);
            } else {
                // convert to external encoding before hex conversion
                try {
                    writer.write(c);
                    writer.flush();
                }
                catch(IOException e) {
                    // A character that fails to encode is dropped from the output and the buffer
                    // cleared for the next one.
                    buf.reset();
                    continue;
                }
                byte[] ba = buf.toByteArray();
                for (int j = 0; j < ba.length; j++) {
                    // Converting each byte in the buffer
                    out.append('%');
                    // High nibble first; Character.forDigit returns lowercase 'a'-'f', which the
                    // next line shifts to 'A'-'F'.
                    char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
                    if(Character.isLetter(ch)) ch -= caseDiff;
                    out.append(ch);
                    ch = Character.forDigit(ba[j] & 0xF, 16);
                    if(Character.isLetter(ch)) ch -= caseDiff;
                    out.append(ch);
                }
                // Cleared so bytes from this character are not repeated for the next encoded one.
                buf.reset();
            }
        }

        return out.toString();
    }
}
