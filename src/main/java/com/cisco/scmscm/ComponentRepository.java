package com.cisco.scmscm;

import com.cisco.scmscm.adapters.ManagerAdapter;
import com.cisco.scmscm.buffer.PersistentBuffer;
import com.cisco.scmscm.categorizer.Categorizer;
import com.cisco.scmscm.netflow.server.NFServer;
import com.cisco.scmscm.queue.PriorityQueue;
import com.cisco.scmscm.server.RDRServer;

/**
 * Registry of the collector's components within the JVM. Each component sets its own field in
 * its constructor; MBeans and the other components read them from here. A field stays null until
 * its component is built.
 */
public final class ComponentRepository {
    public static volatile Collector collector;
    public static volatile RDRServer rdrServer;
    public static volatile NFServer nfServer;
    public static volatile Categorizer categorizer;
    public static volatile PriorityQueue priorityQueue;
    public static volatile PersistentBuffer persistentBuffer;
    public static volatile ManagerAdapter managerAdapter;

    private ComponentRepository() {
    }
}
