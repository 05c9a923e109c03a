/*
 * Fixed set of component labels used to tag events. The private constructor limits instances to
 * these six constants, so code can compare them by identity.
 */
package com.cisco.scmscm.common;

public final class CollectorComponentType {
    public static final CollectorComponentType RDR_SERVER       = new CollectorComponentType("Server");
    /**
     * Shares the text "Server" with RDR_SERVER, so toString output cannot tell the two apart; only
     * == does.
     */
    public static final CollectorComponentType NF_SERVER        = new CollectorComponentType("Server");
    public static final CollectorComponentType CATEGORIZER      = new CollectorComponentType("Categorizer");
    public static final CollectorComponentType PRIORITY_QUEUE   = new CollectorComponentType("Queue");
    public static final CollectorComponentType PERSISTENT_BUFFER= new CollectorComponentType("Buffer");
    public static final CollectorComponentType ADAPTER_MANAGER = new CollectorComponentType("Adapter");

    private String componentName;

    private CollectorComponentType(String name) {
        componentName = name;
    }

    public String toString() {
        return componentName;
    }
}
