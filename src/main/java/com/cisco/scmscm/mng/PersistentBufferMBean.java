/*
 * Exposes the shared persistent buffer to JMX as a dynamic MBean. Aggregate counters are read as
 * strings, and write size, write time and file limit are writable settings passed through to the
 * buffer. Per-adapter figures are offered as operations that take an adapter name. Those figures
 * come from a BufferInfo array fetched from the buffer and cached for buffersInfoStaleTime
 * milliseconds; getBufferInfoArray is the only method that refreshes it, and getBufferInfoStrings,
 * getBufferInfo and the per-adapter getters all read through it. The constructor takes the buffer
 * from ComponentRepository, registers for its events and reads the cache lifetime from a system
 * property, and eventFired turns events into notifications.
 */
package com.cisco.scmscm.mng;

import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.buffer.PersistentBuffer;
import com.cisco.scmscm.common.BufferInfo;
import com.cisco.scmscm.common.CMEvent;
import com.cisco.scmscm.common.CMEventListener;
import com.pcube.management.common.SystemProperties;
import com.pcube.management.framework.jdmk.ExtendedMBean;

import java.util.EventObject;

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

public class PersistentBufferMBean extends ExtendedMBean implements CMEventListener {
    private static Logger logcat = Logger.getLogger(PersistentBufferMBean.class);
    /**
     * Cache lifetime in milliseconds, 1000 by default. Zero or a negative value makes every read
     * go to the buffer. The value lives only in this bean and can be changed at runtime through
     * the buffersInfoStaleTime attribute.
     */
    private int buffersInfoStaleTime = 1*1000;
    /**
     * Starts at 0, but the null cache forces a fetch on the first read regardless.
     */
    private long lastBuffersInfoReadTime;
    /**
     * The last array returned by the buffer; null until the first call to getBufferInfoArray.
     */
    private BufferInfo[] cachedBuffersInfo;
    private PersistentBuffer persistentBuffer;


    public PersistentBufferMBean() {
        // Without a persistent buffer, the constructor logs and returns before registering as a
        // listener and before reading the system property, so the stale time keeps its 1000 ms
        // default.
        if (ComponentRepository.persistentBuffer == null) {
            logcat.error("Could not find PersistentBuffer in component repository");
            return;
        }

        persistentBuffer = ComponentRepository.persistentBuffer;
        persistentBuffer.addCMEventListener(this);
        buffersInfoStaleTime = SystemProperties.get("com.cisco.scmscm.mng.buffersInfoStaleTime", buffersInfoStaleTime);
    }

    public void reset() {
        persistentBuffer.resetCounters();
    }

    /**
     * Declares metadata before calling the superclass build. Counter attributes are typed
     * java.lang.String because their getters return the buffer's values through toString.
     * bufferWriteSize, bufferWriteTime, maximumNumberFiles and buffersInfoStaleTime are the
     * writable ones, matching the branches in setAttribute. Each per-adapter operation takes one
     * String bufferAdapterName and shares its name and return type with a method of this class.
     */
    protected void buildDynamicMBeanInfo() {
        mBeanNotifications = new MBeanNotificationInfo[]{
            PersistentBufferNotification.getNotificationInfo()
        };

        mBeanAttributes = new MBeanAttributeInfo[]{
            new MBeanAttributeInfo("buffersInfoStaleTime", "int", "Number of milliseconds to cache buffer info data read from DC (0=cache is disabled)", true, true, false),
            new MBeanAttributeInfo("availableAdapters", "java.lang.String", "The number of adapters available to the persistent buffer", true, false, false),
            new MBeanAttributeInfo("numberFilesWritten", "java.lang.String", "The number of files written by the persistent buffer", true, false, false),
            new MBeanAttributeInfo("numberFilesRead", "java.lang.String", "The number of files read from the persistent buffer", true, false, false),
            new MBeanAttributeInfo("numberRdrsWritten", "java.lang.String", "The number of rdrs written by the persistent buffer", true, false, false),
            new MBeanAttributeInfo("numberRdrsRead", "java.lang.String", "The number of rdrs read from the persistent buffer", true, false, false),
            new MBeanAttributeInfo("totalKBytesWritten", "java.lang.String", "The number of Kbytes written by the persistent buffer", true, false, false),
            new MBeanAttributeInfo("averageFileSize", "java.lang.String", "The average size of file written by the persistent buffer", true, false, false),
            new MBeanAttributeInfo("averageRdrsPerFile", "java.lang.String", "The average number of rdrs per file written by the persistent buffer", true, false, false),
            new MBeanAttributeInfo("bufferWriteSize", "int", "The persistent buffer write file size parameter (bytes)", true, true, false),
            new MBeanAttributeInfo("bufferWriteTime", "int", "The persistent buffer write file time parameter (msec)", true, true, false),
            new MBeanAttributeInfo("maximumNumberFiles", "int", "The number of files the persistent buffer will write before rolling over", true, true, false),
            new MBeanAttributeInfo("version", "java.lang.String", "The persistent buffer version", true, false, false),
            new MBeanAttributeInfo("bufferInfoArray", "com.cisco.scmscm.common.BufferInfo[]", "An array of BufferInfo objects", true, false, false),
            new MBeanAttributeInfo("Disk_Device_Free", "java.lang.String", "Free disk space info", true, false, false)

        };

        mBeanOperations = new MBeanOperationInfo[]{
            new MBeanOperationInfo("reset", "Reset the persistent buffer", null, "void", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getBytesWritten", "get Bytes Written to a buffer",
                new MBeanParameterInfo[]{
                    new MBeanParameterInfo("bufferAdapterName", "java.lang.String", "buffer Adapter Name")
                }, "long", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getBytesRead", "get Bytes Read from a buffer",
                new MBeanParameterInfo[]{
                    new MBeanParameterInfo("bufferAdapterName", "java.lang.String", "buffer Adapter Name")
                }, "long", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getAverageFileSize", "get Average File Size in a buffer",
                new MBeanParameterInfo[]{
                    new MBeanParameterInfo("bufferAdapterName", "java.lang.String", "buffer Adapter Name")
                }, "int", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getRdrsPerFile", "get Rdrs Per File in a buffer",
                new MBeanParameterInfo[]{
                    new MBeanParameterInfo("bufferAdapterName", "java.lang.String", "buffer Adapter Name")
                }, "int", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getFilesWritten", "get Files Written to a buffer",
                new MBeanParameterInfo[]{
                    new MBeanParameterInfo("bufferAdapterName", "java.lang.String", "buffer Adapter Name")
                }, "long", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getRdrsWritten", "get Rdrs Written to a buffer",
                new MBeanParameterInfo[]{
                    new MBeanParameterInfo("bufferAdapterName", "java.lang.String", "buffer Adapter Name")
                }, "long", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getFilesRead", "get Files Read from a buffer",
                new MBeanParameterInfo[]{
                    new MBeanParameterInfo("bufferAdapterName", "java.lang.String", "buffer Adapter Name")
                }, "long", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getRdrsRead", "get Rdrs Read from a buffer",
                new MBeanParameterInfo[]{
                    new MBeanParameterInfo("bufferAdapterName", "java.lang.String", "buffer Adapter Name")

                }, "long", MBeanOperationInfo.ACTION)

        };

        super.buildDynamicMBeanInfo();
    }

    /**
     * Dispatches on the exact name. The int settings and the stale time are boxed to Integer,
     * counts come back as Strings, and bufferInfoArray may be served from the cache. Names not
     * listed here fall through to the superclass.
     */
    public Object getAttribute(String attributeName) throws
        AttributeNotFoundException, MBeanException, ReflectionException {
        if (attributeName.equals("numberFilesWritten")) {
            return numberFilesWritten();
        }
        else if (attributeName.equals("numberFilesRead")) {
            return numberFilesRead();
        }
        else if (attributeName.equals("numberRdrsWritten")) {
            return numberRdrsWritten();
        }
        else if (attributeName.equals("numberRdrsRead")) {
            return numberRdrsRead();
        }
        else if (attributeName.equals("totalKBytesWritten")) {
            return totalKBytesWritten();
        }
        else if (attributeName.equals("averageFileSize")) {
            return averageFileSize();
        }
        else if (attributeName.equals("averageRdrsPerFile")) {
            return averageRdrsPerFile();
        }
        else if (attributeName.equals("bufferWriteSize")) {
            return new Integer(getBufferWriteSize());
        }
        else if (attributeName.equals("bufferWriteTime")) {
            return new Integer(getBufferWriteTime());
        }
        else if (attributeName.equals("maximumNumberFiles")) {
            return new Integer(getMaximumNumberFiles());
        }
        else if (attributeName.equals("availableAdapters")) {
            return availableAdapters();
        }
        else if (attributeName.equals("version")) {
            return version();
        }
        else if (attributeName.equals("bufferInfoArray")) {
            return getBufferInfoArray();
        }
        else if (attributeName.equals("buffersInfoStaleTime")) {
            // The stale time is answered from this bean's own field, not from the buffer.
            return new Integer(buffersInfoStaleTime);
        }
        else if (attributeName.equals("Disk_Device_Free")) {
            return getDiskFreeSpace();
        }
        return super.getAttribute(attributeName);
    }

    public void setAttribute(Attribute attribute) throws
        AttributeNotFoundException, InvalidAttributeValueException,
        MBeanException, ReflectionException {
        String attributeName = attribute.getName();
        Object value = attribute.getValue();

        // Each branch casts the value to Integer, so a value of another type throws
        // ClassCastException and a null value throws NullPointerException.
        if (attributeName.equals("bufferWriteSize")) {
            setBufferWriteSize( ( (Integer) value).intValue());
        }
        else if (attributeName.equals("bufferWriteTime")) {
            setBufferWriteTime( ( (Integer) value).intValue());
        }
        else if (attributeName.equals("maximumNumberFiles")) {
            setMaximumNumberFiles( ( (Integer) value).intValue());
        }
        else if (attributeName.equals("buffersInfoStaleTime")) {
            // Only the local cache lifetime changes. The next getBufferInfoArray call compares
            // against the new value, so setting 0 makes that call and every later one refresh.
            buffersInfoStaleTime = ( (Integer) value).intValue();
        }
        else {
            super.setAttribute(attribute);
        }
    }

    /**
     * Returns Disk Free Space
     */
    public String getDiskFreeSpace() {
        return persistentBuffer.getDiskFreeSpace().toString();
    }

    /**
     * Each counter getter returns the toString form of the buffer's result, which matches the
     * String type declared for these attributes.
     */
    public String availableAdapters() {
        return persistentBuffer.availableAdapters().toString();
    }

    public String numberFilesWritten() {
        return persistentBuffer.numberFilesWritten().toString();
    }

    public String numberFilesRead() {
        return persistentBuffer.numberFilesRead().toString();
    }

    public String numberRdrsWritten() {
        return persistentBuffer.numberRdrsWritten().toString();
    }

    public String numberRdrsRead() {
        return persistentBuffer.numberRdrsRead().toString();
    }

    public String averageFileSize() {
        return persistentBuffer.averageFileSize().toString();
    }

    public String averageRdrsPerFile() {
        return persistentBuffer.averageRdrsPerFile().toString();
    }

    public String totalKBytesWritten() {
        return persistentBuffer.totalKBytesWritten().toString();
    }


    /**
     * Refreshes when caching is disabled, when more than buffersInfoStaleTime ms have passed since
     * the last refresh, or when nothing is cached yet. With the default of 1000 and a refresh at
     * 5000 ms, calls at 5800 and at exactly 6000 get the same array, because the test is strictly
     * greater; a call at 6001 fetches anew. The cached reference itself is returned, so every
     * caller within the window shares one array.
     */
    public BufferInfo[] getBufferInfoArray() {
        // cache data up to buffersInfoStaleTime milliseconds
        if (buffersInfoStaleTime <= 0 || System.currentTimeMillis() >
            lastBuffersInfoReadTime + buffersInfoStaleTime || cachedBuffersInfo == null) {

            // update cache
            cachedBuffersInfo = persistentBuffer.getBufferInfoArray();
            // The timestamp is taken after the fetch, so a slow fetch starts the lifetime from the
            // moment it finished.
            lastBuffersInfoReadTime = System.currentTimeMillis();
        }
        return cachedBuffersInfo;
    }

    /**
     * Builds one summary line per adapter from the cached array, so two adapters give two lines.
     * An empty array yields a one-element array holding a message, never an empty result.
     */
    public String[] getBufferInfoStrings() {
        BufferInfo[] info = getBufferInfoArray();
        if (info.length == 0) {
            String[] ret = new String[1];
            ret[0] = "There are no buffers available";
            return ret;
        }
        String[] ret = new String[info.length];
        for (int i = 0; i < info.length; i++) {
            BufferInfo bufferInfo = info[i];
            ret[i] = "Adapter:" + bufferInfo.getAdapterName() +
                ", bytes written:" + bufferInfo.getTotalBytesWritten() +
                ", bytes read:" + bufferInfo.getTotalBytesRead() +
                ", ave size:" + bufferInfo.getAverageFileSize() +
                ", ave rdrs/file:" + bufferInfo.getAverageRdrsPerFile() +
                ", files written:" + bufferInfo.getFilesWritten() +
                ", rdrs written:" + bufferInfo.getRdrsWritten() +
                ", files read:" + bufferInfo.getFilesRead() +
                ", rdrs read:" + bufferInfo.getRdrsRead();
        }
        return ret;
    }

    /**
     * Searches the cached array linearly by exact adapter name, and the first match wins if names
     * repeat. An unknown name throws IllegalArgumentException that names the adapter. adapterName
     * is the receiver of equals, so a null name throws NullPointerException.
     */
    protected BufferInfo getBufferInfo(String adapterName) {
        BufferInfo[] info = getBufferInfoArray();
        for (int i = 0; i < info.length; i++) {
            if (adapterName.equals(info[i].getAdapterName())) {
                return info[i];
            }
        }

        throw new IllegalArgumentException("Adapter " + adapterName + " doesn't exist");
    }

    /**
     * Each per-adapter getter does its own lookup through getBufferInfoArray. Calls made within
     * the stale time read the same snapshot, while calls that span a refresh may mix values from
     * two fetches.
     */
    public long getBytesWritten(String bufferAdapterName) {
        return getBufferInfo(bufferAdapterName).getTotalBytesWritten();
    }

    public long getBytesRead(String bufferAdapterName) {
        return getBufferInfo(bufferAdapterName).getTotalBytesRead();
    }

    public int getAverageFileSize(String bufferAdapterName) {
        return getBufferInfo(bufferAdapterName).getAverageFileSize();
    }

    public int getRdrsPerFile(String bufferAdapterName) {
        return getBufferInfo(bufferAdapterName).getAverageRdrsPerFile();
    }

    public long getFilesWritten(String bufferAdapterName) {
        return getBufferInfo(bufferAdapterName).getFilesWritten();
    }

    public long getRdrsWritten(String bufferAdapterName) {
        return getBufferInfo(bufferAdapterName).getRdrsWritten();
    }

    public long getFilesRead(String bufferAdapterName) {
        return getBufferInfo(bufferAdapterName).getFilesRead();
    }

    public long getRdrsRead(String bufferAdapterName) {
        return getBufferInfo(bufferAdapterName).getRdrsRead();
    }

    /**
     * The write settings and the file limit pass straight to the buffer, with no range checks in
     * this bean.
     */
    public int getBufferWriteSize() {
        return persistentBuffer.getBufferWriteSize();
    }

    public void setBufferWriteSize(int size) {
        persistentBuffer.setBufferWriteSize(size);
    }

    public int getBufferWriteTime() {
        return persistentBuffer.getBufferWriteTime();
    }

    public void setBufferWriteTime(int time) {
        persistentBuffer.setBufferWriteTime(time);
    }

    public int getMaximumNumberFiles() {
        return persistentBuffer.getMaximumNumberOfFiles();
    }

    public void setMaximumNumberFiles(int number) {
        persistentBuffer.setMaximumNumberOfFiles(number);
    }

    public String version() {
        return persistentBuffer.getPersistentBufferVersion();
    }

    /**
     * Casts to CMEvent and wraps its type and message in a PersistentBufferNotification, which is
     * sent through the inherited sendNotification.
     */
    public void eventFired(EventObject e) {
        CMEvent bufferEvent = (CMEvent)e;
        sendNotification(new PersistentBufferNotification(bufferEvent.getEventType() , bufferEvent.getMessage() ));
    }

    protected String getMBeanName() {
        return "PersistentBufferMBean";
    }
}
