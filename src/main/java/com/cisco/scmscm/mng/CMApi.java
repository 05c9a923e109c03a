/*
 * Client-side facade that reads attributes and invokes operations on the data collector's
 * management beans. It serves the collector, RDR server, categorizer, priority queue, persistent
 * buffer and adapters manager beans. Each method pairs a bean name from MBeanNames with an
 * attribute or operation name and hands both to the inherited getAttribute or invoke, returning
 * the result untyped as Object for the caller to cast. Calls keyed by a client IP, connection IP,
 * queue name or buffer adapter name pass that string as the single parameter, alongside a matching
 * signature array. Adapter start and stop instead build one object name per adapter.
 */
package com.cisco.scmscm.mng;

import com.pcube.management.api.common.Api;
import com.pcube.management.api.common.BaseApi;
import com.pcube.management.common.InvocationException;
import com.pcube.management.common.MBeanNames;
import com.pcube.management.common.WrapperException;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class CMApi extends BaseApi {

    /**
     * Used only by startAdapter and stopAdapter, to log a malformed object name before rethrowing
     * it.
     */
    private static Logger logcat = Logger.getLogger(CMApi.class);

    public CMApi(Api dispatcher) {
        // BaseApi keeps the dispatcher; the methods below call only the inherited getAttribute and
        // invoke and never touch it directly.
        super(dispatcher);
    }

    //
    // Collector operations
    //

    public Object getCollectorMessageLevel() throws WrapperException {
        // Reads the collector's notificationLevel attribute, the same attribute
        // getCollectorNotificationLevel reads, so both return the value the collector holds at
        // that moment.
        return super.getAttribute(MBeanNames.DC_COLLECTOR, "notificationLevel");
    }

    public Object getCollectorNotificationLevel() throws WrapperException {
        return super.getAttribute(MBeanNames.DC_COLLECTOR, "notificationLevel");
    }

    public Object getCMVersion() throws WrapperException {
        // The scmscmVersion attribute is read from the collector bean; the other components report
        // their own version attributes further down.
        return super.getAttribute(MBeanNames.DC_COLLECTOR, "scmscmVersion");
    }

    public Object getCollectorStatus() throws WrapperException {
        return super.getAttribute(MBeanNames.DC_COLLECTOR, "status");
    }
    
    public Object collectorReset() throws WrapperException {

        // This shorter invoke form passes only the bean and operation names and is the one used
        // throughout for operations that take no arguments.
        return super.invoke(MBeanNames.DC_COLLECTOR, "reset");
    }

    public Object collectorResetCounters() throws WrapperException {

        // resetCounters is sent as its own operation name, distinct from the reset operation
        // above.
        return super.invoke(MBeanNames.DC_COLLECTOR, "resetCounters");
    }

    //
    // RDR Server operations
    //

    public Object getRDRServerVersion() throws WrapperException {

        // The value comes back as whatever object the server bean returns for the attribute, and
        // callers cast it to the type that bean declares.
        return super.getAttribute(MBeanNames.DC_RDR_SERVER, "version");
    }

    public Object getRDRServerMaxNumberOfConnections() throws WrapperException {

        return super.getAttribute(MBeanNames.DC_RDR_SERVER,
                "maxNumberOfConnections");
    }

    public Object getRDRServerNumberOfClients() throws WrapperException {

        return super.getAttribute(MBeanNames.DC_RDR_SERVER, "numberOfClients");
    }

    public Object getRDRServerPeakRDRRate() throws WrapperException {

        return super.getAttribute(MBeanNames.DC_RDR_SERVER, "peakRDRRate");
    }

    public Object getRDRServerRDRPort() throws WrapperException {

        return super.getAttribute(MBeanNames.DC_RDR_SERVER, "rdrPort");
    }

    public Object getRDRServerStatus() throws WrapperException {

        return super.getAttribute(MBeanNames.DC_RDR_SERVER, "status");
    }

    public Object getRDRServerTotalNumberOfBadRDRsReceived() throws WrapperException {

        return super.getAttribute(MBeanNames.DC_RDR_SERVER, "totalNumberOfBadRDRsReceived");
    }

    public Object getRDRServerTotalNumberOfRDRsReceived() throws WrapperException {

        return super.getAttribute(MBeanNames.DC_RDR_SERVER, "totalNumberOfRDRsReceived");
    }

    public Object getRDRServerTotalRDRRate() throws WrapperException {

        return super.getAttribute(MBeanNames.DC_RDR_SERVER, "totalRDRRate");
    }

    public Object getRDRServerClients() throws WrapperException {

        // getClients is an operation rather than an attribute, so it goes through invoke even
        // though it only reads.
        return super.invoke(MBeanNames.DC_RDR_SERVER, "getClients");
    }

    public Object getRDRServerClientNumberRdrsReceived(String clientIp)
    throws WrapperException {

        // The client IP is the only argument, and STRING_CLASS_NAME in the signature array names
        // its type so the server can match the operation; the two arrays must stay the same length
        // and in the same order.
        return super.invoke(MBeanNames.DC_RDR_SERVER,
                "getClientNumberOfRdrsReceived",
                new Object[]{clientIp},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getRDRServerClientNumberBadRdrsReceived(String clientIp)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_RDR_SERVER,
                "getClientNumberOfBadRdrsReceived",
                new Object[]{clientIp},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getRDRServerClientNumberTimesConnected(String clientIp)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_RDR_SERVER,
                "getClientNumberOfTimesConnected",
                new Object[]{clientIp},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getRDRServerConnectionPeakRate(String connectionIp)
    throws WrapperException {

        // Connection lookups also take one IP string, but they are separate operations from the
        // per-client ones above, all named getConnection-something on the server side.
        return super.invoke(MBeanNames.DC_RDR_SERVER,
                "getConnectionPeakRate",
                new Object[]{connectionIp},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getRDRServerConnectionPortNumber(String connectionIp)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_RDR_SERVER,
                "getConnectionPortNumber",
                new Object[]{connectionIp},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getRDRServerConnectionRdrRate(String connectionIp)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_RDR_SERVER,
                "getConnectionRdrRate",
                new Object[]{connectionIp},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getRDRServerConnections() throws WrapperException {

        return super.invoke(MBeanNames.DC_RDR_SERVER, "getConnections");
    }

    public Object resetRDRServer() throws WrapperException {
        return super.invoke(MBeanNames.DC_RDR_SERVER, "reset");
    }

    public Object resetRDRServerCounters() throws WrapperException {
        return super.invoke(MBeanNames.DC_RDR_SERVER, "reset");
    }

    public Object startRDRServer() throws WrapperException {
        // startServer and stopServer are separate no-argument operations on the RDR server bean.
        return super.invoke(MBeanNames.DC_RDR_SERVER, "startServer");
    }

    public Object stopRDRServer() throws WrapperException {
        return super.invoke(MBeanNames.DC_RDR_SERVER, "stopServer");
    }

    //
    // Categorizer operations
    //

    public Object getCategorizerRDRTagsAccepted() throws WrapperException {

        // The categorizer attribute names match those CategorizerMBean declares in
        // buildDynamicMBeanInfo, where each counter is a read-only long returned boxed as a Long.
        return super.getAttribute(MBeanNames.DC_CATEGORIZER,
                "numberRdrTagsAccepted");
    }

    public Object getCategorizerRDRTagsRejected() throws WrapperException {

        return super.getAttribute(MBeanNames.DC_CATEGORIZER,
                "numberRdrTagsRejected");
    }

    public Object getCategorizerRDRTagsUnassigned() throws WrapperException {

        return super.getAttribute(MBeanNames.DC_CATEGORIZER,
                "numberRdrTagsUnassigned");
    }

    public Object getCategorizerRDRTagsUnknown() throws WrapperException {

        return super.getAttribute(MBeanNames.DC_CATEGORIZER,
                "numberRdrTagsUnknown");
    }

    public Object getCategorizerVersion() throws WrapperException {

        // CategorizerMBean answers the version attribute through its version() method.
        return super.getAttribute(MBeanNames.DC_CATEGORIZER,
                "version");
    }

    public Object categorizerReset() throws WrapperException {

        // Invokes the parameterless reset operation CategorizerMBean declares, which there calls
        // the categorizer's resetCounters.
        return super.invoke(MBeanNames.DC_CATEGORIZER, "reset");
    }

    //
    // PriorityQueue operations
    //

    public Object getPriorityQueueLowerHysteresisLevel() throws WrapperException {
        // The lower and upper hysteresis levels are separate attributes of the priority queue
        // bean, one read per call.
        return super.getAttribute(MBeanNames.DC_PRIORITY_QUEUE, "lowerHysteresisLevel");
    }

    public Object getPriorityQueueUpperHysteresisLevel() throws WrapperException {
        return super.getAttribute(MBeanNames.DC_PRIORITY_QUEUE, "upperHysteresisLevel");
    }

    public Object getPriorityQueueVersion() throws WrapperException {
        return super.getAttribute(MBeanNames.DC_PRIORITY_QUEUE, "version");
    }

    public Object getPriorityQueues() throws WrapperException {

        return super.invoke(MBeanNames.DC_PRIORITY_QUEUE, "getQueues");
    }

    public Object getPriorityQueueAdapter(String queueName)
    throws WrapperException {

        // Per-queue calls send the queue name as the single String argument; the Java method name
        // often differs from the operation name sent, for example getPriorityQueuePriority sends
        // getQueuePriorityValue.
        return super.invoke(MBeanNames.DC_PRIORITY_QUEUE,
                "getQueueAdapter",
                new Object[]{queueName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getPriorityQueuePriority(String queueName)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_PRIORITY_QUEUE,
                "getQueuePriorityValue",
                new Object[]{queueName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getPriorityQueueCurrentSize(String queueName)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_PRIORITY_QUEUE,
                "getCurrentQueueSize",
                new Object[]{queueName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getPriorityQueueMaxSize(String queueName)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_PRIORITY_QUEUE,
                "getMaxQueueSize",
                new Object[]{queueName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getPriorityQueueNumberRdrQueued(String queueName)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_PRIORITY_QUEUE,
                "getNumberRdrQueued",
                new Object[]{queueName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getPriorityQueueNumberRdrDiscarded(String queueName)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_PRIORITY_QUEUE,
                "getNumberRdrDiscarded",
                new Object[]{queueName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getPriorityQueuePeakSize(String queueName)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_PRIORITY_QUEUE,
                "getPeakQueueSize",
                new Object[]{queueName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getPriorityQueueAverageSize(String queueName)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_PRIORITY_QUEUE,
                "getAverageQueueSize",
                new Object[]{queueName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object setPriorityQueueWarningSize(String queueName, int size)
    throws WrapperException {

        // The size is boxed as an Integer for the parameter array while the signature names the
        // primitive type int, so the server looks for an operation taking a String and an int; for
        // example a size of 500 goes out as {queueName, Integer 500} with {STRING_CLASS_NAME,
        // "int"}.
        return super.invoke(MBeanNames.DC_PRIORITY_QUEUE,
                "setWarningQueueSize",
                new Object[]{queueName, new Integer(size)},
                new String[]{STRING_CLASS_NAME, "int"});
    }

    public Object getPriorityQueueWarningSize(String queueName)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_PRIORITY_QUEUE,
                "getWarningQueueSize",
                new Object[]{queueName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object setPriorityQueueSize(String queueName, int size)
    throws WrapperException {

        // Follows the same two-argument pattern but sends setQueueSize, which getPriorityQueueSize
        // reads back through getQueueSize, distinct from getMaxQueueSize and getCurrentQueueSize.
        return super.invoke(MBeanNames.DC_PRIORITY_QUEUE,
                "setQueueSize",
                new Object[]{queueName, new Integer(size)},
                new String[]{STRING_CLASS_NAME, "int"});
    }

    public Object getPriorityQueueSize(String queueName)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_PRIORITY_QUEUE,
                "getQueueSize",
                new Object[]{queueName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object priorityQueueReset() throws WrapperException {
        // Resets the priority queue bean as a whole rather than one queue, since no queue name is
        // passed.
        return super.invoke(MBeanNames.DC_PRIORITY_QUEUE, "reset");
    }

    //
    // PersistentBuffer operations
    //

    public Object getPersistentBufferWriteSize() throws WrapperException {

        // Buffer-wide settings are read as attributes, while the per-adapter counters below are
        // operations keyed by the buffer adapter's name.
        return super.getAttribute(MBeanNames.DC_PERSISTENT_BUFFER,
                "bufferWriteSize");
    }

    public Object getPersistentBufferWriteTime() throws WrapperException {

        return super.getAttribute(MBeanNames.DC_PERSISTENT_BUFFER,
                "bufferWriteTime");
    }

    public Object getPersistentBufferMaxNumberFiles() throws WrapperException {

        return super.getAttribute(MBeanNames.DC_PERSISTENT_BUFFER,
                "maximumNumberFiles");
    }

    public Object getPersistentBufferVersion() throws WrapperException {

        return super.getAttribute(MBeanNames.DC_PERSISTENT_BUFFER,
                "version");
    }

    public Object persistentBufferReset() throws WrapperException {

        return super.invoke(MBeanNames.DC_PERSISTENT_BUFFER,
                "reset");
    }

    public Object getPersistentBufferBytesWritten(String bufferAdapterName)
    throws WrapperException {

        // Each per-adapter counter sends the buffer adapter name as one String argument, the same
        // pattern as the per-queue methods.
        return super.invoke(MBeanNames.DC_PERSISTENT_BUFFER,
                "getBytesWritten",
                new Object[]{bufferAdapterName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getPersistentBufferBytesRead(String bufferAdapterName)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_PERSISTENT_BUFFER,
                "getBytesRead",
                new Object[]{bufferAdapterName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getPersistentBufferAverageFileSize(String bufferAdapterName)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_PERSISTENT_BUFFER,
                "getAverageFileSize",
                new Object[]{bufferAdapterName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getPersistentBufferRdrsPerFile(String bufferAdapterName)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_PERSISTENT_BUFFER,
                "getRdrsPerFile",
                new Object[]{bufferAdapterName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getPersistentBufferFilesWritten(String bufferAdapterName)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_PERSISTENT_BUFFER,
                "getFilesWritten",
                new Object[]{bufferAdapterName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getPersistentBufferRdrsWritten(String bufferAdapterName)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_PERSISTENT_BUFFER,
                "getRdrsWritten",
                new Object[]{bufferAdapterName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getPersistentBufferFilesRead(String bufferAdapterName)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_PERSISTENT_BUFFER,
                "getFilesRead",
                new Object[]{bufferAdapterName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object getPersistentBufferRdrsRead(String bufferAdapterName)
    throws WrapperException {

        return super.invoke(MBeanNames.DC_PERSISTENT_BUFFER,
                "getRdrsRead",
                new Object[]{bufferAdapterName},
                new String[]{STRING_CLASS_NAME});
    }

    //
    // Adapters manager operations
    //

    public Object getNumberOfAdapters() throws WrapperException {

        return super.getAttribute(MBeanNames.DC_ADAPTERS_MANAGER,
                "numberOfAdapters");
    }

    public Object getAdaptersInfos() throws WrapperException {

        // The whole adaptersInfoArray attribute comes back in a single read rather than one call
        // per adapter.
        return super.getAttribute(MBeanNames.DC_ADAPTERS_MANAGER,
                "adaptersInfoArray");
    }

    public Object getAdapters() throws WrapperException {

        return super.invoke(MBeanNames.DC_ADAPTERS_MANAGER, "getAdapters");
    }

    public Object getAdapterWorking(String adapterName)
    throws WrapperException {

        // getAdapterWorking goes through the adapters manager bean with the adapter name as its
        // argument, whereas start and stop below address each adapter's own bean.
        return super.invoke(MBeanNames.DC_ADAPTERS_MANAGER,
                "getAdapterWorking",
                new Object[]{adapterName},
                new String[]{STRING_CLASS_NAME});
    }

    public Object startAdapter(String adapterName)
    throws WrapperException {

        // The object name is built from the adapter name, so "A" yields DCAdapters:name=A; a name
        // holding characters JMX forbids in an unquoted value, such as a comma, equals sign or
        // colon, makes the ObjectName constructor throw MalformedObjectNameException.
        try {
            
            return super.invoke(new ObjectName("DCAdapters:name=" + adapterName),
                    "start");
        } catch (MalformedObjectNameException mone) {

            // The exception is logged with itself as both message and throwable, then rethrown
            // wrapped in InvocationException, so MalformedObjectNameException itself never escapes
            // this method.
            logcat.error(mone, mone);
            throw new InvocationException(mone);
        }
    }

    public Object stopAdapter(String adapterName)
    throws WrapperException {

        try {
            
            // Uses the same name construction and error handling as startAdapter but sends the
            // stop operation.
            return super.invoke(new ObjectName("DCAdapters:name=" + adapterName),
                    "stop");
        } catch (MalformedObjectNameException mone) {

            logcat.error(mone, mone);
            throw new InvocationException(mone);
        }
    }
}
