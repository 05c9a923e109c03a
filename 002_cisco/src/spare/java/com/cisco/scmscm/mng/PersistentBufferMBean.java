/*
 * Publishes the persistent buffer from ComponentRepository as a dynamic JMX MBean with fifteen
 * attributes and nine operations. Summary counters are read from the buffer on each request and
 * returned as strings. Per-adapter figures come from a BufferInfo array that getBufferInfoArray
 * caches for buffersInfoStaleTime milliseconds, and the per-adapter operations and
 * getBufferInfoStrings all go through that cache. The constructor registers this MBean as a
 * listener on the buffer, and eventFired converts each CMEvent into a
 * PersistentBufferNotification.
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

public class PersistentBufferMBean extends ExtendedMBean implements CMEventListener
{
    private static Logger logcat = Logger.getLogger(PersistentBufferMBean.class);
    
    /**
     * Lifetime of the cached BufferInfo array in milliseconds; zero or a negative value makes
     * every read go to the buffer. It starts at 1000, may be replaced from a system property in
     * the constructor, and can be changed at runtime through the buffersInfoStaleTime attribute.
     */
    private int buffersInfoStaleTime = 1000;
    /**
     * Time of the last fetch, from System.currentTimeMillis; it stays 0 until the first fetch,
     * which the null cache forces anyway.
     */
    private long lastBuffersInfoReadTime;
    /**
     * The array last returned by the buffer; the same instance is handed to every caller until it
     * is refreshed.
     */
    private BufferInfo [] cachedBuffersInfo;
    
    private PersistentBuffer persistentBuffer;
    
    /**
     * When no persistent buffer is in the repository, the error is logged and the constructor
     * returns early. Neither the listener registration nor the property lookup then happens, and
     * buffersInfoStaleTime keeps 1000.
     */
    public PersistentBufferMBean()
    {
        if(ComponentRepository.persistentBuffer == null)
        {
            logcat.error("Could not find PersistentBuffer in component repository");
            return;
        }
        this.persistentBuffer = ComponentRepository.persistentBuffer;
        // Registering here is what lets the buffer's events reach eventFired.
        persistentBuffer.addCMEventListener(this);
        
        // The current value, 1000, is passed as the fallback for the property lookup.
        buffersInfoStaleTime = SystemProperties.get("com.cisco.scmscm.mng.buffersInfoStaleTime", 
            buffersInfoStaleTime);
    }
    
    /**
     * Exposed as the reset operation. It clears the buffer's counters but leaves the cached
     * BufferInfo array in place, so per-adapter reads can show the old values until the cache
     * expires.
     */
    public void reset()
    {
        persistentBuffer.resetCounters();
    }

    /**
     * Fills the descriptor arrays before handing over to the superclass. Four attributes are
     * writable (buffersInfoStaleTime, bufferWriteSize, bufferWriteTime and maximumNumberFiles),
     * the same four that setAttribute handles. Each per-adapter operation takes the single String
     * parameter bufferAdapterName, matching the one-argument methods below.
     */
    protected void buildDynamicMBeanInfo()
    {
        mBeanNotifications = new MBeanNotificationInfo[] {
            PersistentBufferNotification.getNotificationInfo(),
        };
         
        mBeanAttributes = new MBeanAttributeInfo[] {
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
            new MBeanAttributeInfo("Disk_Device_Free", "java.lang.String", "Free disk space info", true, false, false),
        };

        mBeanOperations = new MBeanOperationInfo[] {
            new MBeanOperationInfo("reset", "Reset the persistent buffer", null, "void", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getBytesWritten", "get Bytes Written to a buffer", new MBeanParameterInfo[] {new MBeanParameterInfo("bufferAdapterName", "java.lang.String", "buffer Adapter Name")}, "long", MBeanOperationInfo.ACTION),            
            new MBeanOperationInfo("getBytesRead", "get Bytes Read from a buffer", new MBeanParameterInfo[] {new MBeanParameterInfo("bufferAdapterName", "java.lang.String", "buffer Adapter Name")}, "long", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getAverageFileSize", "get Average File Size in a buffer", new MBeanParameterInfo[] {new MBeanParameterInfo("bufferAdapterName", "java.lang.String", "buffer Adapter Name")}, "int", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getRdrsPerFile", "get Rdrs Per File in a buffer", new MBeanParameterInfo[] {new MBeanParameterInfo("bufferAdapterName", "java.lang.String", "buffer Adapter Name")}, "int", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getFilesWritten", "get Files Written to a buffer", new MBeanParameterInfo[] {new MBeanParameterInfo("bufferAdapterName", "java.lang.String", "buffer Adapter Name")}, "long", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getRdrsWritten", "get Rdrs Written to a buffer", new MBeanParameterInfo[] {new MBeanParameterInfo("bufferAdapterName", "java.lang.String", "buffer Adapter Name")}, "long", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getFilesRead", "get Files Read from a buffer", new MBeanParameterInfo[] {new MBeanParameterInfo("bufferAdapterName", "java.lang.String", "buffer Adapter Name")}, "long", MBeanOperationInfo.ACTION),
            new MBeanOperationInfo("getRdrsRead", "get Rdrs Read from a buffer", new MBeanParameterInfo[] {new MBeanParameterInfo("bufferAdapterName", "java.lang.String", "buffer Adapter Name")}, "long", MBeanOperationInfo.ACTION),            
        };

        super.buildDynamicMBeanInfo();
    }

    public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        // Names are matched exactly and case-sensitively. Counter attributes come back as strings,
        // int settings are boxed into Integer, bufferInfoArray returns the possibly cached array,
        // and unknown names fall through to ExtendedMBean.
        if (attributeName.equals("numberFilesWritten"))
            return numberFilesWritten();
        else if (attributeName.equals("numberFilesRead"))
            return numberFilesRead();
        else if (attributeName.equals("numberRdrsWritten"))
            return numberRdrsWritten();
        else if (attributeName.equals("numberRdrsRead"))
            return numberRdrsRead();
        else if (attributeName.equals("totalKBytesWritten"))
            return totalKBytesWritten();
        else if (attributeName.equals("averageFileSize"))
            return averageFileSize();
        else if (attributeName.equals("averageRdrsPerFile"))
            return averageRdrsPerFile();
        else if (attributeName.equals("bufferWriteSize"))
            return new Integer(getBufferWriteSize());
        else if (attributeName.equals("bufferWriteTime"))
            return new Integer(getBufferWriteTime());
        else if (attributeName.equals("maximumNumberFiles"))
            return new Integer(getMaximumNumberFiles());
        else if (attributeName.equals("availableAdapters"))
            return availableAdapters();
        else if (attributeName.equals("version"))
            return version();
        else if (attributeName.equals("bufferInfoArray"))
            return getBufferInfoArray();
        else if (attributeName.equals("buffersInfoStaleTime"))
            return new Integer(buffersInfoStaleTime);           
        else if (attributeName.equals("Disk_Device_Free"))        	
            return getDiskFreeSpace();          
        else
            return super.getAttribute(attributeName);
    }    

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
    {
        String attributeName = attribute.getName();
        Object value = attribute.getValue();

        // Every handled value must be an Integer because it is cast before unboxing. A new
        // buffersInfoStaleTime only changes the freshness test and keeps the current cache; for
        // example, going from 1000 to 0 makes the very next read refetch.
        if (attributeName.equals("bufferWriteSize"))
            setBufferWriteSize(((Integer)value).intValue());
        else if (attributeName.equals("bufferWriteTime"))
            setBufferWriteTime(((Integer)value).intValue());
        else if (attributeName.equals("maximumNumberFiles"))
            setMaximumNumberFiles(((Integer)value).intValue());
        else if (attributeName.equals("buffersInfoStaleTime"))
            buffersInfoStaleTime = ((Integer)value).intValue();          
        else
            super.setAttribute(attribute);
    }
    
    /**
     * The counter getters below call toString on whatever the buffer returns, which is how they
     * match the java.lang.String type declared for their attributes; a null from the buffer raises
     * NullPointerException.
     */
    public String getDiskFreeSpace()
    {
        return persistentBuffer.getDiskFreeSpace().toString();
    }
    public String availableAdapters()
    {
        return persistentBuffer.availableAdapters().toString();
    }

    public String numberFilesWritten()
    {
        return persistentBuffer.numberFilesWritten().toString();
    }

    public String numberFilesRead()
    {
        return persistentBuffer.numberFilesRead().toString();
    }

    public String numberRdrsWritten()
    {
        return persistentBuffer.numberRdrsWritten().toString();
    }

    public String numberRdrsRead()
    {
        return persistentBuffer.numberRdrsRead().toString();
    }

    public String averageFileSize()
    {
        return persistentBuffer.averageFileSize().toString();
    }

    public String averageRdrsPerFile()
    {
        return persistentBuffer.averageRdrsPerFile().toString();
    }

    public String totalKBytesWritten()
    {
        return persistentBuffer.totalKBytesWritten().toString();
    }
    
    /**
     * Refetches when caching is off, the cache has expired or nothing is cached yet. With the
     * default 1000, a fetch at t=5000 serves calls up to and including t=6000, because the test is
     * strictly greater; the first call after that fetches again and starts a new window. If the
     * buffer returns null, the null test forces a fetch on every call.
     */
    public BufferInfo[] getBufferInfoArray()
    {
        if (buffersInfoStaleTime <= 0
                || System.currentTimeMillis() > lastBuffersInfoReadTime + buffersInfoStaleTime
                || cachedBuffersInfo == null)
        {
            cachedBuffersInfo = persistentBuffer.getBufferInfoArray();
            // The time is taken after the fetch, so a slow fetch does not shorten the next window.
            lastBuffersInfoReadTime = System.currentTimeMillis();
        }
        
        return cachedBuffersInfo;
    }
    
    /**
     * Formats one summary line per adapter from the cached array. An empty array yields a
     * one-element array holding a message instead of an empty array, so an empty buffer list still
     * produces one line.
     */
    public String[] getBufferInfoStrings()
    {
        BufferInfo[] info = getBufferInfoArray();

        if ((info.length) == 0 )
        {
            String[] ret = new String[1];
            ret[0] ="There are no buffers available";
            return ret;
        }
        else
        {
            String[] ret = new String[info.length];
            for (int i = 0; i < info.length; i++)
            {
                BufferInfo bufferInfo = info[i];
                // Example: an adapter named A with 2048 bytes written gives a line starting
                // "Adapter:A, bytes written:2048", followed by the other seven counters in a fixed
                // order.
                ret[i] = "Adapter:"+bufferInfo.getAdapterName()+
                 ", bytes written:"+bufferInfo.getTotalBytesWritten()+
                 ", bytes read:"+bufferInfo.getTotalBytesRead()+
                 ", ave size:"+bufferInfo.getAverageFileSize()+
                 ", ave rdrs/file:"+bufferInfo.getAverageRdrsPerFile()+
                 ", files written:"+bufferInfo.getFilesWritten()+
                 ", rdrs written:"+bufferInfo.getRdrsWritten()+
                 ", files read:"+bufferInfo.getFilesRead()+
                 ", rdrs read:"+bufferInfo.getRdrsRead();
            }
            return ret;
        }
    }
    
    /**
     * Searches the cached array linearly for an exact, case-sensitive name match, and the first
     * match wins if names repeat. An unknown name throws IllegalArgumentException naming the
     * adapter, and a null name throws NullPointerException from the equals call.
     */
    protected BufferInfo getBufferInfo(String adapterName)
    {
        BufferInfo [] info = getBufferInfoArray();        
        for(int i=0; i<info.length ; i++)
        {
            if(adapterName.equals(info[i].getAdapterName()))
            {
                return info[i];
            }
        }
        throw new IllegalArgumentException("Adapter " + adapterName + " doesn't exist");
    }
    
    /**
     * Each per-adapter operation looks the adapter up through getBufferInfo and returns one field.
     * Its value can therefore be up to buffersInfoStaleTime milliseconds old, and an unknown
     * adapter name surfaces as IllegalArgumentException.
     */
    public long getBytesWritten(String bufferAdapterName)
    {
        return getBufferInfo(bufferAdapterName).getTotalBytesWritten();
    }
    
    public long getBytesRead(String bufferAdapterName)
    {
        return getBufferInfo(bufferAdapterName).getTotalBytesRead();
    }
    
    public int getAverageFileSize(String bufferAdapterName)
    {
        return getBufferInfo(bufferAdapterName).getAverageFileSize();
    }
    
    /**
     * Returns the adapter's average rdrs per file, the same value shown as ave rdrs/file in
     * getBufferInfoStrings.
     */
    public int getRdrsPerFile(String bufferAdapterName)
    {
        return getBufferInfo(bufferAdapterName).getAverageRdrsPerFile();
    }
    
    public long getFilesWritten(String bufferAdapterName)
    {
        return getBufferInfo(bufferAdapterName).getFilesWritten();
    }
    
    public long getRdrsWritten(String bufferAdapterName)
    {
        return getBufferInfo(bufferAdapterName).getRdrsWritten();
    }
    
    public long getFilesRead(String bufferAdapterName)
    {
        return getBufferInfo(bufferAdapterName).getFilesRead();
    }
    
    public long getRdrsRead(String bufferAdapterName)
    {
        return getBufferInfo(bufferAdapterName).getRdrsRead();
    }
        
    /**
     * The write-size, write-time and maximum-file-count accessors pass straight through to the
     * buffer. The MBean keeps no copy and makes no range check, so whatever the buffer accepts
     * takes effect.
     */
    public int getBufferWriteSize()
    {
        return persistentBuffer.getBufferWriteSize();
    }

    public void setBufferWriteSize(int size)
    {
        persistentBuffer.setBufferWriteSize(size);
    }

    public int getBufferWriteTime()
    {
        return persistentBuffer.getBufferWriteTime();
    }

    public void setBufferWriteTime(int time)
    {
        persistentBuffer.setBufferWriteTime(time);
    }

    public int getMaximumNumberFiles()
    {
        return persistentBuffer.getMaximumNumberOfFiles();
    }

    public void setMaximumNumberFiles(int number)
    {
        persistentBuffer.setMaximumNumberOfFiles(number);
    }

    public String version()
    {
        return persistentBuffer.getPersistentBufferVersion();
    }
    
    /**
     * The event must be a CMEvent, since it is cast. Its type code picks the notification type
     * through PersistentBufferNotification.translateTypeToStatus; for example, code 4003 becomes
     * scmscm.persistentbuffer.diskFull.
     */
    public void eventFired(EventObject e)
    {
        CMEvent bufferEvent = (CMEvent)e;
        sendNotification(new PersistentBufferNotification(bufferEvent.getEventType(), bufferEvent.getMessage()));
    }    

    protected String getMBeanName()
    {
        return "PersistentBufferMBean";
    }    
}
