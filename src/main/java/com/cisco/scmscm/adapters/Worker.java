/*
 * Runs a BaseAdapter on its own named thread and manages that thread's lifecycle. start launches a
 * thread whose run calls the adapter's start. stopAdapter, resetOutputs and shutdownAction tell
 * the adapter to stop, wait a bounded time for the thread, then clear it. The lifecycle methods
 * are synchronized on the Worker, a non-null t marks the adapter as active, and each method
 * returns a status string.
 */
package com.cisco.scmscm.adapters;

import org.apache.log4j.Logger;

public class Worker implements Runnable {
	private BaseAdapter adapter;
	private Thread t;
    /**
     * Static, so each constructor call reassigns the one logger shared by all Worker instances.
     */
    protected static Logger logcat = null;
	
	Worker (BaseAdapter base) {
		adapter = base;
        logcat = Logger.getLogger(this.getClass().getName());
	}
    
	public void run() {
		adapter.start();
	}
	
	public synchronized String start() {
		// A second call while t is set does not create another thread, so the adapter's start is
		// not run twice during one active period.
		if (t == null) {
			t = new Thread (this);
			t.setName("wrkr/" + adapter.getDisplayableName());
			t.start ();
			return "adapter was activated";
		} else {
			return "adapter already active";
		}
	}
		
	public synchronized String stopAdapter() {
		if (t != null) {
			adapter.stop();
			// Wait for the worker thread to finish after the adapter was told to stop
			try {
				t.join(5 * 1000);
			} catch (InterruptedException ie) {
                logcat.warn("stopAdapter: join() interrupted");
			}
			if (t.isAlive()) {
				logcat.error("Adapter stopped but worker thread hasn't died!");
			}
			// t is cleared even if the thread outlived the 5-second join, so a later start creates
			// a fresh thread regardless.
			t = null;
			return "adapter stopped";
		}
        return "adapter already in stop condition";
	}

	public synchronized String resetOutputs() {
        logcat.debug("resetOutputs");
        boolean dontRestart = false;
		if (t != null) {
            logcat.debug("resetOutputs: Stopping adapter for resetOutputs");
			adapter.stop();
			try {
				t.join(5 * 1000);
			} catch (InterruptedException ie) {
                logcat.warn("resetOutputs: join() interrupted");
			}
			if (t.isAlive()) {
                logcat.error("resetOutputs: Adapter stopped but worker thread hasn't died!");
			}
			t = null;
            logcat.debug("resetOutputs: Adapter stopped");
        } else {
            logcat.debug("resetOutputs: Adapter already stopped, will not restart it after resetOutputs");
            // Remembers that the adapter was idle so the reset leaves it stopped afterwards.
            dontRestart = true;
        }
		String ret = this.adapter.resetOutputs();
        logcat.debug("Done adapter resetOutputs with result "+ret);
		// Only an adapter that was running is restarted; the result joins both statuses, the
		// adapter's reset text followed by ", adapter was activated".
		if (!dontRestart) ret+=", "+start();
        return ret;
	}
	
    public synchronized String shutdownAction() {
        logcat.debug("shutdownAction");
        if (t != null) {
            logcat.debug("shutdownAction: Stopping adapter for shutdownAction");
            adapter.stop();
            try {
                // Waits up to 7500 ms, longer than the 5000 ms used by the other stop paths, and
                // does not restart afterwards.
                t.join(5 * 1000 + 2500);
            } catch (InterruptedException ie) {
                logcat.warn("shutdownAction: join() interrupted");
            }
            if (t.isAlive()) {
                logcat.error("shutdownAction: Adapter stopped but worker thread hasn't died!");
            }
            t = null;
            logcat.debug("shutdownAction: Adapter stopped");
        } else {
            logcat.debug("shutdownAction: Adapter already stopped");
        }
        String ret = this.adapter.shutdownAction();
        logcat.debug("Done adapter shutdownAction with result "+ret);
        return ret;
    }

	public BaseAdapter getAdapter() {
		return adapter;
	}
}
