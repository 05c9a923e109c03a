package com.cisco.scmscm.common;

import java.io.Serializable;

/**
 * Fixed snapshot of one queue's counters. Every value is set once in the constructor and only read
 * afterwards.
 */
public class QueueInfo implements Serializable {
	private String queueName;
	private String adapterName;

	   private int queuePriorityValue;

	   private int queueSize;
	      // current number of rdrs in the queue

	   private int maxQueueSize;
	      // maximum size of the queue

	   private int warningQueueSize;

	   /**
	    * Cumulative counts are long, while the size fields are int.
	    */
	   private long numberRdrQueued;
	      //  the number of individual rdrs queued

	   private long numberRdrDiscarded;
	      //  the number of rdrs discarded

	   private int peakQueueSize;
	      //  the peak queue size of the queue

	   private int averageQueueSize;
	      //  the average queue size over time for this queue
	public QueueInfo(String queueName, String adapterName,
			int queuePriorityValue, int queueSize, int maxQueueSize,
			int warningQueueSize, long numberRdrQueued,
			long numberRdrDiscarded, int peakQueueSize, int averageQueueSize) {
		super();
		this.queueName = queueName;
		this.adapterName = adapterName;
		this.queuePriorityValue = queuePriorityValue;
		this.queueSize = queueSize;
		this.maxQueueSize = maxQueueSize;
		this.warningQueueSize = warningQueueSize;
		this.numberRdrQueued = numberRdrQueued;
		this.numberRdrDiscarded = numberRdrDiscarded;
		this.peakQueueSize = peakQueueSize;
		this.averageQueueSize = averageQueueSize;
	}

	public String getQueueName() {
		return queueName;
	}

	public String getAdapterName() {
		return adapterName;
	}

	public int getQueuePriorityValue() {
		return queuePriorityValue;
	}

	/**
	 * The getter name differs from the field: it returns queueSize, the number of rdrs in the
	 * queue when the snapshot was taken.
	 */
	public int getCurrentQueueSize() {
		return queueSize;
	}

	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	public int getWarningQueueSize() {
		return warningQueueSize;
	}

	public long getNumberRdrQueued() {
		return numberRdrQueued;
	}

	public long getNumberRdrDiscarded() {
		return numberRdrDiscarded;
	}

	public int getPeakQueueSize() {
		return peakQueueSize;
	}

	public int getAverageQueueSize() {
		return averageQueueSize;
	}
}
