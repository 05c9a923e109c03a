package com.cisco.scmscm.adapters;

import org.apache.log4j.Logger;

/**
 * Represents a worker for an adapter together with it's status
 * (active/stopped)
 */
public class Worker implements Runnable {

	/**
	 * the adapter that the worker holds
	 */
	private BaseAdapter adapter;

	/**
	 * the main (worker) thread
	 */
	private Thread t;

	/**
	 * logger for the adapter
	 */
	protected static Logger logcat;

	/**
	 * Constructor, initlizes an adapter and sets it's status
	 * 
	 * @param base
	 *            the adpater
	 */
	Worker(BaseAdapter base) {
		adapter = base;
		logcat = Logger.getLogger(this.getClass().getName());
	}

	/**
	 * run function
	 */
	public void run() {
		adapter.start();
	}

	/**
	 * starts the running of the adapter (creates the main (worker) thread
	 * 
	 * @return activation status
	 */
	public synchronized String start() {
		if (t == null) {
			t = new Thread(this);
			t.setName("wrkr/" + adapter.getDisplayableName());
			t.start();

			return ("adapter was activated");

		}

		return ("adapter already active");
	}

	/**
	 * stops the running of the adapter
	 * 
	 * @return the stopping status
	 */
	public synchronized String stopAdapter() {
		if (t != null) {
			adapter.stop();

			try {
				t.join(5000);
			} catch (InterruptedException ie) {
				logcat.warn("stopAdapter: join() interrupted");
			}
			if (t.isAlive()) {
				logcat.error("Adapter stopped but worker thread hasn't died!");
			}

			t = null;

			return ("adapter stopped");
		}

		return ("adapter already in stop condition");
	}

	/**
	 * Stop adapter running (if it's running), call resetOutputs, restart
	 * adapter if it was running
	 */
	public synchronized String resetOutputs() {
		logcat.debug("resetOutputs");
		boolean dontRestart = false;
		if (t != null) {
			logcat.debug("resetOutputs: Stopping adapter for resetOutputs");
			adapter.stop();

			try {
				t.join(5000);
			} catch (InterruptedException ie) {
				logcat.warn("resetOutputs: join() interrupted");
			}
			if (t.isAlive()) {
				logcat
						.error("resetOutputs: Adapter stopped but worker thread hasn't died!");
			}

			t = null;
			logcat.debug("resetOutputs: Adapter stopped");
		} else {
			logcat
					.debug("resetOutputs: Adapter already stopped, will not restart it after resetOutputs");
			dontRestart = true;
		}

		String ret = adapter.resetOutputs();
		logcat.debug("Done adapter resetOutputs with result " + ret);

		if (!dontRestart)
			ret = ret + ", " + start();

		return ret;
	}


	/**
	 * Perform any cleanup action when the CM is shutting down.
	 *
	 * @return the result string of the adapter's shutdown action
	 */
	public synchronized String shutdownAction() {
		logcat.debug("shutdownAction");
		if (t != null) {
			logcat.debug("shutdownAction: Stopping adapter for shutdownAction");
			adapter.stop();

			try {
				t.join(7500);
			} catch (InterruptedException ie) {
				logcat.warn("shutdownAction: join() interrupted");
			}
			if (t.isAlive()) {
				logcat
						.error("shutdownAction: Adapter stopped but worker thread hasn't died!");
			}

			t = null;
			logcat.debug("shutdownAction: Adapter stopped");
		} else {
			logcat
					.debug("shutdownAction: Adapter already stopped");
		}

		String ret = adapter.shutdownAction();
		logcat.debug("Done adapter shutdownAction with result " + ret);

		return ret;
	}


	/**
	 * return the current worker's adapter
	 * 
	 * @return worker's current adapter
	 */
	public BaseAdapter getAdapter() {
		return adapter;
	}
}
