/*
 * Callback that receives each event object a sender fires.
 */
package com.cisco.scmscm.common;

import java.util.EventListener;
import java.util.EventObject;

public interface CMEventListener extends EventListener {

    void eventFired(EventObject event);
}
