package com.cisco.scmscm.buffer;

import com.cisco.scmscm.ComponentRepository;
import com.cisco.scmscm.adapters.BaseAdapter;
import com.cisco.scmscm.adapters.ManagerAdapter;
import com.cisco.scmscm.netflow.server.ArrayListOfNFS;
import com.cisco.scmscm.rdr.ArrayListOfRDRS;
import com.pcube.management.framework.agent.StatsVarAttribute;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * BufferWriter writes batches of records of an adapter to numbered
 * files in that adapter's persistent buffer directory.
 */

class BufferWriter {
	private static final String RDR_FILE_EXTENSION = ".rdr";
	private static final String NF_FILE_EXTENSION = ".nfr";
	private static final String RDR_TMP_FILE_EXTENSION = ".rdrtmp";
	private static final String NF_TMP_FILE_EXTENSION = ".nfrtmp";
	private String adapterName;
	private String adapterDir;
	private long filesWritten;
	private long rdrsWritten;
	private long totalBytesWritten;
	private int persistentCounter;
	private int averageFileSize;
	private int averageRdrsPerFile;

	private int maxNumberOfFiles;

	private PersistentBuffer persistentBuffer;
	private ManagerAdapter managerAdapter;

	protected static Logger logcat;
	
    /**
     * Implementation of StatsVarAttribute that returns
     * the number of persistent buffer files for the given
     * adapter.
     */
    class NumFilesInBufferStatsVar extends StatsVarAttribute {
    	FilenameFilter ff = BaseAdapter.rdrFileFilter;
        public NumFilesInBufferStatsVar() {
            super("CM:PersBuffer_size_" + adapterName);
        }

        /**
         * The directory is listed on every poll. A missing or unreadable directory gives a null
         * list and reports 0.
         */
        protected long getCounterValue() {
        	File adapterDirFile = new File(adapterDir);
        	String[] rdrsFiles = adapterDirFile.list(ff);
            return rdrsFiles == null ?  0 : rdrsFiles.length;
        }
    }

    private NumFilesInBufferStatsVar persBufferSize = null;

	public BufferWriter(String adapterName, int maxFiles) {
		logcat = Logger.getLogger(getClass().getName());
		this.persistentBuffer = ComponentRepository.persistentBuffer;
		managerAdapter = ComponentRepository.managerAdapter;

		setMaxNumberOfFiles(maxFiles);

		this.adapterName = adapterName;
		adapterDir = null;
		// Falls back to the adapter name itself, taken relative to the working directory.
		adapterDir = persistentBuffer.getAdapterDir(adapterName);
		if (adapterDir == null){
			logcat.debug("Using default directory " + adapterName);
			adapterDir = adapterName;
		}

		// resetCounters() sets the file number to 1. The scan below must run after it, or writing
		// would restart at 1 over existing files.
		resetCounters();

		// Continue after the highest numbered file already in the buffer
		persistentCounter = getPersistentCounterByValue(adapterName);
		
		// The stats name uses adapterName, so this must be created only after adapterName is
		// assigned.
		persBufferSize = new NumFilesInBufferStatsVar();
	}

    /**
     * Resets the buffer counters.
     */
    public void reset() {
        // After a reset the next file number is 1 again, not the value found by the constructor's
        // scan.
        resetCounters();
    }

    /**
     * Resets all file and rdr counters.
     */
	public void resetCounters() {
		filesWritten = 0;
		rdrsWritten = 0;
		totalBytesWritten = 0;
		persistentCounter = 1;
		averageFileSize = 0;
		averageRdrsPerFile = 0;
	}
	/**
	 * Get the next persistent buffer file number: one past the highest
	 * numbered file with the adapter's extension that lies within the
	 * maximum number of files, wrapping to 1 on overflow.
	 */
	private int getPersistentCounterByValue(String adapterName){

        String adapter = null;
		adapter = persistentBuffer.getAdapterDir(adapterName);
		if (adapter == null) adapter = adapterName;		// Backward compatible with old directory names
		File dir = new File(adapter);
        File[] files = dir.listFiles();
        // A missing directory or a listing error starts numbering at 1.
        if (files == null) {
        	return 1;
        }
        int count = 0, lastCount = 0;
        for(int i = 0; i < files.length; i++){
        	String countStr = files[i].getPath();
        	int index = countStr.lastIndexOf('.'); /* Extension separator */
        	int separator = countStr.lastIndexOf(File.separator);
        	// A name without an extension or a directory separator cannot carry a file number.
        	if (index == -1 || separator == -1) {
        		continue;
        	}
        	String extension = countStr.substring(index+1);
    		// Needs the configFile system property to be set. With cm.conf only .rdr files count,
    		// otherwise only .nfr. Temporary .rdrtmp and .nfrtmp files never match, so an
    		// interrupted write does not advance the counter.
    		boolean isCm = (System.getProperty("configFile").equalsIgnoreCase("cm.conf"))?true:false;
        	if (isCm){
        		if (!extension.equalsIgnoreCase("rdr")){
        			continue;
            	}
        	}else{
        		if (!extension.equalsIgnoreCase("nfr")){
        			continue;
            	}
        	}
        	countStr = countStr.substring(separator + 1, index);
        	try {
        		count = Integer.parseInt(countStr);
        		if (count > lastCount) {
	        		// Numbers outside 1..getMaximumNumberOfFiles() are ignored. Example: with a
	        		// maximum of 9999 and files 3.rdr, 7.rdr and 12000.rdr, the highest kept is 7
	        		// and numbering resumes at 8.
	        		if (count <= persistentBuffer.getMaximumNumberOfFiles() && count > 0) {
	        			lastCount = count;
	        		}
        		}
        	} catch(NumberFormatException e) {}
        }
		// If the highest kept number is 9999 and the maximum is 9999, this wraps to 1. An empty
		// directory also gives 1.
		lastCount++;
		// Go back to next file if reached overflow
		if (lastCount > persistentBuffer.getMaximumNumberOfFiles()) {
			lastCount = 1;
		}
		logcat.debug("Adapter " + adapterName + " using persistent buffer " + lastCount);
		return lastCount;
	}

	/**
	 * Get the persistent buffer value based on the date.
	 * The modification time of each file is retrieved.
	 * The latest time indicates the last file written
	 * and the numbered file is taken from the file name
	 * and incremented. Files that are not writable are deleted.
	 */

	private int getPersistentCounterByDate(String adapterName){

		String adapter = null;
		adapter = persistentBuffer.getAdapterDir(adapterName);
		if (adapter == null) adapter = adapterName;		// Backward compatible with old directory names
			File dir = new File(adapter);
		File[] files = dir.listFiles();
		if (files == null) {
			return 1;
		}
		long time=0,lastTime=0;
		int lastCount=0;
		for(int i = 0; i < files.length; i++){
			String countStr = files[i].getPath();
			countStr = countStr.substring(countStr.lastIndexOf(File.separator) + 1, countStr.lastIndexOf('.'));
			time=files[i].lastModified();
			if (!files[i].canWrite()) files[i].delete();
			if (time >= lastTime) {
				try {
					int last = Integer.parseInt(countStr);
					if (last <= persistentBuffer.getMaximumNumberOfFiles()) {
						if (last > 0) {
							lastCount = last;
							lastTime = time;
						}
					}
				}
				catch(NumberFormatException e) {}
					}
		}
		lastCount++;
		logcat.debug("Adapter " + adapterName + " using persistent buffer " + lastCount);
		return lastCount;
	}

	/**
	 * Writes the RDRs to a temporary file which is then renamed
	 * to the current numbered .rdr file.
	 */
	public synchronized long write(Vector rdrs, String adapterName) throws IOException {
		// Synchronized because write and writeNF share persistentCounter and would otherwise pick
		// the same file number. A null vector writes nothing and leaves the counter unchanged; an
		// empty vector still produces a file.
		if (rdrs == null) {
			return 0;
		}

		String fileName = adapterDir + File.separator + Integer.toString(persistentCounter) + RDR_FILE_EXTENSION;
		// Data goes to the temporary name and is renamed only after both streams are closed, so
		// the numbered name never shows a partly written file.
		String fileNameTmp = adapterDir + File.separator + Integer.toString(persistentCounter) + RDR_TMP_FILE_EXTENSION;
		File file = new File(fileNameTmp);
		long bytesWritten = 0;
		BufferedOutputStream outputStream = null;
		try {
			outputStream = new BufferedOutputStream(new FileOutputStream(file));
			ObjectOutputStream objOutputStream = new ObjectOutputStream(outputStream);
			ArrayListOfRDRS alor = new ArrayListOfRDRS(rdrs);
			alor.writeExternal(objOutputStream);
			filesWritten++;
			rdrsWritten += rdrs.size();
			objOutputStream.flush();
			// The flush must come before length(). ObjectOutputStream.flush pushes through the
			// BufferedOutputStream, so the size counts every serialized byte.
			bytesWritten = file.length();
			totalBytesWritten += bytesWritten;
			objOutputStream.close();
			outputStream.close();
			// If there is an existing file with the same name (because a lot of data
			// wasn't processed through at the adjacent buffer reader thread then we
			// just blow away this other data.
			File newFileNameHandle = new File(fileName);
			if (newFileNameHandle.exists()) {
				String mesg = "Persistent Buffer: deleting before read: " + newFileNameHandle.getAbsolutePath();
				persistentBuffer.logcat.warn(mesg);
				newFileNameHandle.delete();
			}

			if (!file.renameTo(newFileNameHandle)) {
				throw new IOException("Could not rename " + file.getAbsolutePath());
			}

		} catch (IOException e) {
			if (outputStream != null) {
				try { outputStream.close(); } catch (IOException ce) {}
			}
			logcat.error("write(): caught exception", e);
			throw e;
		}

		// Update our pointer to the current persistent buffer file,
		// wrapping to 1 past the maximum number of files.
		persistentCounter++;
		// Only reached after a successful write. On IOException the counter is not advanced, and
		// the same number is used next time. Past the maximum, numbering restarts at 1.
		if (persistentCounter > persistentBuffer.getMaximumNumberOfFiles()) {
			persistentCounter = 1;
		}

		return bytesWritten;
	}

	public synchronized long writeNF(Vector packets, String adapterName) throws IOException {
		// Same sequence as write(), with the .nfr and .nfrtmp names and ArrayListOfNFS. Packets
		// are counted in rdrsWritten.
		if (packets == null) {
			return 0;
		}

		String fileName = adapterDir + File.separator + Integer.toString(persistentCounter) + NF_FILE_EXTENSION;
		String fileNameTmp = adapterDir + File.separator + Integer.toString(persistentCounter) + NF_TMP_FILE_EXTENSION;
		File file = new File(fileNameTmp);
		long bytesWritten = 0;
		BufferedOutputStream outputStream = null;
		try {
			outputStream = new BufferedOutputStream(new FileOutputStream(file));
			ObjectOutputStream objOutputStream = new ObjectOutputStream(outputStream);
			ArrayListOfNFS alnf = new ArrayListOfNFS(packets);
			alnf.writeExternal(objOutputStream);
			filesWritten++;
			rdrsWritten += packets.size();
			objOutputStream.flush();
			bytesWritten = file.length();
			totalBytesWritten += bytesWritten;
			objOutputStream.close();
			outputStream.close();
			// If there is an existing file with the same name (because a lot of data
			// wasn't processed through at the adjacent buffer reader thread then we
			// just blow away this other data.
			File newFileNameHandle = new File(fileName);
			if (newFileNameHandle.exists()) {
				String mesg = "Persistent Buffer: deleting before read: " + newFileNameHandle.getAbsolutePath();
				persistentBuffer.logcat.warn(mesg);
				newFileNameHandle.delete();
			}

			if (!file.renameTo(newFileNameHandle)) {
				throw new IOException("Could not rename " + file.getAbsolutePath());
			}

		} catch (IOException e) {
			if (outputStream != null) {
				try { outputStream.close(); } catch (IOException ce) {}
			}
			logcat.error("write(): caught exception", e);
			throw e;
		}

		// Update our pointer to the current persistent buffer file,
		// wrapping to 1 past the maximum number of files.
		persistentCounter++;
		if (persistentCounter > persistentBuffer.getMaximumNumberOfFiles()) {
			persistentCounter = 1;
		}

		return bytesWritten;
	}

	public int getMaxNumberOfFiles() {
		return maxNumberOfFiles;
	}

	public void setMaxNumberOfFiles(int n) {
		// Set it to the predefined if this value is much larger or smaller
		// than we are comfortable with.
		if (n < 50000 && n > 1) {
			maxNumberOfFiles = n;
		} else {
			// Values from 2 to 49999 are kept. Anything else, for example 0, 1 or 50000, becomes
			// 9999.
			maxNumberOfFiles = 9999;
		}
	}

	public int getCurrentWrittenFile() {
		return persistentCounter;
	}

	public String getAdapterName() {
		return adapterName;
	}

	public long getNumberFilesWritten() {
		return filesWritten;
	}

	public long getTotalBytesWritten() {
		return totalBytesWritten;
	}

	public long getNumberRdrsWritten() {
		return rdrsWritten;
	}

	public int getAverageFileSize() {
		if (filesWritten == 0) {
			averageFileSize = 0;
			return 0;
		}
		// Integer division truncates: 12345 bytes over 10 files gives 1234. The zero check above
		// avoids dividing by zero.
		averageFileSize = (int) (totalBytesWritten / filesWritten);
		return averageFileSize;
	}

	public int getAverageRdrsPerFile() {
		if (filesWritten == 0) {
			averageFileSize = 0;
			return 0;
		}
		// Truncates as well: 25 records over 10 files gives 2.
		averageRdrsPerFile = (int) (rdrsWritten / filesWritten);
		return averageRdrsPerFile;
	}

	public long getNumberFilesRead() {
		return managerAdapter.getFilesRead(adapterName);
	}

	public long getTotalBytesRead() {
		return 0;
	}

	public long getNumberRdrsRead() {
		return managerAdapter.getRDRsRead(adapterName);
	}

}
