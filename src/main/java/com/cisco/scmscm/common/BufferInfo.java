/*
 * Serializable snapshot of one adapter's buffer counters. All values are set once by the
 * constructor and only read back through getters, so each instance is a fixed reading taken when
 * it was built.
 */
package com.cisco.scmscm.common;

import java.io.Serializable;

public class BufferInfo implements Serializable {
    private String adapterName;
    private long totalBytesWritten;
    private long totalBytesRead;
    /**
     * Held as int, unlike the long totals; the constructor stores it as given and never derives it
     * from the totals or file counts.
     */
    private int averageFileSize;
    private int averageRdrsPerFile;
    private long filesWritten;
    private long rdrsWritten;
    private long filesRead;
    private long rdrsRead;

    /**
     * Arguments follow field order. The trailing four longs are two files/rdrs pairs, written then
     * read, and the compiler cannot catch them being swapped.
     */
    public BufferInfo(String adapterName, long totalBytesWritten, long totalBytesRead, int averageFileSize,
                      int averageRdrsPerFile, long filesWritten, long rdrsWritten, long filesRead, long rdrsRead) {
        this.adapterName = adapterName;
        this.totalBytesWritten = totalBytesWritten;
        this.totalBytesRead = totalBytesRead;
        this.averageFileSize = averageFileSize;
        this.averageRdrsPerFile = averageRdrsPerFile;
        this.filesWritten = filesWritten;
        this.rdrsWritten = rdrsWritten;
        this.filesRead = filesRead;
        this.rdrsRead = rdrsRead;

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

    public int getAverageFileSize() {
        return averageFileSize;
    }

    public int getAverageRdrsPerFile() {
        return averageRdrsPerFile;
    }

    public long getFilesWritten() {
        return filesWritten;
    }

    public long getRdrsWritten() {
        return rdrsWritten;
    }

    public long getFilesRead() {
        return filesRead;
    }

    public long getRdrsRead() {
        return rdrsRead;
    }
}
