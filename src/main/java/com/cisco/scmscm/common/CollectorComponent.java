package com.cisco.scmscm.common;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The Collector component is a generic class used to implement the core RDR
 * components such as Server, Categorizer, etc. It extends the Runnable class,
 * though it is not required to be used in a separate thread. It includes
 * methods to register for CMEvents fired by the component.
 * 
 */
public abstract class CollectorComponent implements Runnable {

	public static final int DEFAULT_MESSAGE_LEVEL = 1;
	public static final int DEFAULT_NOTIFICATION_LEVEL = 10;
	public static final int MIN_NOTIFICATION_LEVEL = 0;
	public static final int MAX_NOTIFICATION_LEVEL = 60 * 1000;

	private CollectorComponentType componentName;

	private volatile boolean isStopped;
	protected volatile boolean isReady;
	private Vector listeners;
	private Thread daemonThread = null;
	private Timer timer = null;
	protected CMEventListener listener;

	private static Object semaphore = new Object();
	private static int notificationLevel = DEFAULT_NOTIFICATION_LEVEL;
	protected static ConfFile confFile;
	protected static String confFileName;
	private long lastNotificationTime = 0;
	public Logger logcat;

	/** Creates a new instance of CollectorComponent */
	private CollectorComponent() {
	}

	public CollectorComponent(CollectorComponentType componentName) {
		this.componentName = componentName;
		logcat = Logger.getLogger(getClass().getName());
		logcat.debug("Created logging logger in CollectorComponent");
		listeners = new Vector();
	}

	/**
	 * Runs the component in the calling thread.
	 */
	public synchronized void startComponent() {
		this.isStopped = false;
		this.run();
	}

	public synchronized void startThread() {
		this.isStopped = false;
		Thread t = new Thread(this);
		t.setName("coll component " + componentName);
		daemonThread = t;
		t.start();
	}

	public synchronized void stopThread() {
		isStopped = true;
		if (daemonThread != null) {
			daemonThread.interrupt();
		}
	}

	public synchronized void startInit() {
		this.isReady = false;
	}

	public synchronized void endInit() {
		this.isReady = true;
		notifyAll();
	}

	public synchronized void waitForInit() {
		long start = System.currentTimeMillis();
		if (!isReady) {
			try {
				long deadline = start + 1000 * 15;
				long remaining;
				while (!isReady
						&& (remaining = deadline - System.currentTimeMillis()) > 0) {
					wait(remaining);
				}
			} catch (InterruptedException ex) {
				logcat.warn(componentName
						+ " timed out waiting for initialization");
			}
		}
		if (!isReady) {
			logcat.warn(componentName
					+ " initialization not completed after "
					+ (System.currentTimeMillis() - start) + " msec.");
			return;
		}
		long stop = System.currentTimeMillis();
		logcat.debug(componentName + " intialization completed after "
				+ (stop - start) + " msec.");
	}

	public boolean isStopped() {
		return isStopped;
	}

	public boolean isReady() {
		return isReady;
	}

	public void openCMConfigFile(String fileName) throws IOException {
		confFileName = fileName;
		confFile = new ConfFile(confFileName);
		confFile.readConfFile();
	}

	public void updateCMConfigFile() {
		if (confFile == null) {
			return;
		}
		try {
			confFile.writeConfFile();
		} catch (java.io.IOException ex) {
			logcat.error("Error writing configuration", ex);
		}
	}

	/**
	 * The default notification level has been set to 10 milliseconds (ms). This
	 * method allows the value to be retrieved
	 * 
	 * @return The minimum time, in milliseconds, between notifications.
	 */
	public static int getNotificationLevel() {
		return notificationLevel;
	}

	/**
	 * This method allows the setting of the Notification Level. The
	 * notification level defines the minimum time (in milliseconds) between
	 * notifications to CMEventListeners. Values outside the allowed range are
	 * ignored.
	 * 
	 * @param level
	 *            The minimum time, in milliseconds (ms), between notifications.
	 */
	public static void setNotificationLevel(int level) {
		if (level < MIN_NOTIFICATION_LEVEL || level > MAX_NOTIFICATION_LEVEL)
			return;
		notificationLevel = level;
	}

	/**
	 * Adds a CMEventListener for receiving notification events from this
	 * component.
	 * 
	 * @param listener
	 *            The CMEventListener.
	 */
	public void addCMEventListener(CMEventListener listener) {
		listeners.add(listener);
		logcat.debug("Registered event listener "
				+ (listener.getClass().getName()));
	}

	/**
	 * Removes a CMEventListener from the list of objects registered to receive
	 * notification messages.
	 * 
	 * @param listener
	 *            The CMEventListener to be removed from the list
	 * @return true if this vector contained the specified element, false
	 *         otherwise.
	 */
	public boolean removeCMEventListener(CMEventListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * Called by the Collector Component when it has generated an CMEvent which
	 * needs to be sent to listeners.This can happen when a Collector Component
	 * has changed state, is ready or stopped, etc.
	 * 
	 * @param event
	 *            The event to be sent to the registered CMEventListeners
	 */
	public void fireNotification(CMEvent event) {

		logcat.debug("fireNotification: (" + event.getLevelString() + ") "
				+ event.getMessage());

		/*
		 * Check if we have exceeded the timeout value.
		 */
		if ((System.currentTimeMillis() - lastNotificationTime) < getNotificationLevel()) {
			/*
			 * We have not exceeded the time out period, so the event is
			 * dropped.
			 */
			logcat
					.debug("fireNotification: timeout not elapsed - not sending ("
							+ event.getLevelString() + ") " + event.getMessage());
			return;
		}

		for (int i = 0; i < listeners.size(); i++) {
			CMEventListener listener = (CMEventListener) (listeners.get(i));
			if (listener != null) {
				event.setComponentType(componentName);
				listener.eventFired(event);
			}
		}
		lastNotificationTime = System.currentTimeMillis();
	}
}
