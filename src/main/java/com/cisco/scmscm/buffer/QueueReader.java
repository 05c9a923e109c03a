package com.cisco.scmscm.buffer;

import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.common.CMEvent;
import com.cisco.scmscm.common.CMEventType;
import com.cisco.scmscm.common.UserLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

/*
 * the QueueReader is a thread which monitors an RDR queue. When RDRs are
 * available, it will pass them along to a BufferWriter.
 */
class QueueReader extends Thread {
    // reference to the persistent buffer component
	private PersistentBuffer persistentBuffer;
	private BufferWriter bufferWriter;
	// name of the queue to operate on
	private String queueName;

	private String adapterName;
	// thread stop flag
	private volatile boolean stop;

	// amount written
	private volatile long totalBytesWritten;	
	// amount read from the persistent buffer
	private long totalBytesRead;
	private int bufferWriteTime;
	private int bufferWriteSize;

	protected static Logger logcat;

	public QueueReader(String queue, BufferWriter bWriter,
	                   int time, int size) {
	        // The logger is static, so each new reader reassigns the same field with the same
	        // value.
	        logcat = Logger.getLogger(getClass().getName());
	        	        
		persistentBuffer = ComponentRepository.persistentBuffer;
		adapterName = persistentBuffer.getAdapterName(queue);

		queueName = queue;
		bufferWriter = bWriter;
		stop = false;
		totalBytesWritten = 0;
		totalBytesRead = 0;
	}

	// various init/stop/reset methods
	public void reset() {
		resetCounters();
	}

	public void resetCounters() {
		// This also clears the stop flag, so calling it after stopRequest() undoes the stop.
		stop = false;
		totalBytesRead = 0;
		totalBytesWritten = 0;
		bufferWriter.resetCounters();
	}

	public void stopRequest() {
		stop = true;
		// The flag is set before interrupting, so the loop sees stop on its next check. Because
		// the field is volatile, the write is visible to the reader thread.
		interrupt();
	}

	// run dispatches to the consume method
	public void run() {
		consume();
	}

	// wait once for the priority queue to be created
	// get RDRs from the queue, and pass them to the BufferWriter
	public synchronized void consume() {
	    // Waits once only. If the queue is still missing after a second, the loop starts anyway.
	    // An interrupt during the wait is swallowed, and a pending stop is still honoured by the
	    // loop check.
	    if (!persistentBuffer.queueExists(queueName)) {
		try{
		    sleep(1000);
		} catch(InterruptedException ie) {}
	    }
		while (!stop) {
			try {
				Vector tmpRdrVec = persistentBuffer
						.getRdrsFromQueue(queueName);
				if (null != tmpRdrVec) {
					/* cm.conf uses write, any other configuration uses writeNF */
					
					if(System.getProperty("configFile").equalsIgnoreCase("cm.conf")) {
					   totalBytesWritten += bufferWriter.write(tmpRdrVec, adapterName);
					}else {
					   totalBytesWritten += bufferWriter.writeNF(tmpRdrVec, adapterName);
					}
					
					// Empties the vector once written so it holds no RDR references.
					tmpRdrVec.setSize(0);
				}
			} catch (FileNotFoundException fnfe) {
				logcat.error("Persistent Buffer failed to write the file to disk, adapter '"+
				   adapterName+"' might be disabled", fnfe);
			} catch (IOException ioe) {
                                String mesg = "Persistent Buffer I/O error; disk fill=" +
                                       persistentBuffer.getDiskFreeSpace(); 
                                CMEvent event = new CMEvent(4002, CMEventType.ERROR, this);
                                event.setMessage(mesg);                          
                                persistentBuffer.fireNotification(event);
							        
                                logcat.error(mesg, ioe);
                                UserLog.error(mesg);				
			}
		}
	}

	public String getQueueName() {
		return queueName;
	}

	public String getAdapterName() {
		return adapterName;
	}

	public long getTotalBytesWritten() {
		return totalBytesWritten;
	}

	public long getTotalBytesRead() {
		return totalBytesRead;
	}	
}
