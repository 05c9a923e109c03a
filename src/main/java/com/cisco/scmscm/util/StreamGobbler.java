package com.cisco.scmscm.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Reads a child process's output stream line by line until it ends, logging each line with the
 * given type, so the child never blocks on a full pipe.
 */
public class StreamGobbler extends Thread {
    private static Logger logcat = Logger.getLogger(StreamGobbler.class);

    private InputStream is;

    private String type;

    public StreamGobbler(InputStream is, String type) {
        this.is = is;
        this.type = type;
    }

    public void run() {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                logcat.info(type + "> " + line);
            }
        } catch (IOException ioe) {
            logcat.error(type + ": failed to read stream", ioe);
        }
    }
}
