/*
 * Maps a user-agent string to a device id. The first call to getTransform builds one shared
 * instance, and its constructor loads two files: case-insensitive regexes from the "device_names"
 * section of the device pattern config, and a four-column comma-separated device-id file.
 * getTransformed tests the user agent against each regex and returns the id stored for the first
 * matching key, or the "Others" id when nothing matches. A null input, or the "(total)" string in
 * any case, returns "(total)" unchanged.
 */
package com.cisco.scmscm.adapters.rag.transforms;

import com.cisco.scmscm.adapters.rag.ITransform;
import com.cisco.scmscm.adapters.rag.RAGAdapter;
import com.cisco.scmscm.common.ConfFile;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DeviceTypesCount implements ITransform {
    private static final String COMMENT_CHAR = "#";
    protected static DeviceTypesCount deviceCount = null;
    protected static Logger logcat;
    Map<String, String> mobilePatternDeviceMapping = null;
    /**
     * Keys are config keys, and iteration follows HashMap order, not file order, so when several
     * patterns match, which one wins is not fixed by the file.
     */
    Map<String, Pattern> patternMapping = new HashMap<String, Pattern>();
    /**
     * Maps device type (column two) to device id (column one); a repeated type keeps the id from
     * its last line.
     */
    Map<String, String> deviceMap = new HashMap<String, String>();
    /**
     * Lines that split into any count of fields other than four are skipped.
     */
    int MAX_COLUMN = 4;
    private static final String OTHER_DEVICE_KEY = "Others";
    final String STR_TOTAL_ID = "(total)";

    public static DeviceTypesCount getTransform() throws IOException {

        // If loading throws, deviceCount stays null, so the next call tries to load again.
        if (deviceCount == null) {
            deviceCount = new DeviceTypesCount();
        }
        return deviceCount;

    }

    private DeviceTypesCount() throws IOException {

        logcat = Logger.getLogger(this.getClass().getName());
        init();

    }

    private void init() throws IOException {
        ConfFile confFile = null;
        boolean haveConfFile = false;
        FileReader fr = null;
        BufferedReader br = null;
        String[] st = null;
        String device = null;
        Properties patterns = null;
        Iterator<Object> patternIt = null;
        String deviceId = null;
        String deviceType = null;
        String patternKey = null;
        String devicePattern = null;
        Pattern compiledDevicePattern = null;

        mobilePatternDeviceMapping = new HashMap<String, String>();

        try {
            confFile = new ConfFile(RAGAdapter.devicePatternFileName);
            confFile.readConfFile();
            haveConfFile = true;
            deviceMap = new HashMap<String, String>();
            patternMapping = new HashMap<String, Pattern>();

            if (haveConfFile) {

                patterns = confFile.getSection("device_names");
                if (patterns != null) {

                    for (patternIt = patterns.keySet().iterator(); patternIt
                            .hasNext();) {

                        patternKey = (String) patternIt.next();
                        // Keys beginning with '#' act as commented-out patterns.
                        if (patternKey.startsWith(COMMENT_CHAR)) {
                            continue;
                        }
                        // The anchored lookahead matches when the configured expression occurs
                        // anywhere in the string, and the non-capturing group keeps alternation
                        // together; a value of "iPhone|iPad" becomes "^(?=.*?(?:iPhone|iPad))".
                        devicePattern = "^(?=.*?(?:"
                                + patterns.getProperty(patternKey) + "))";
                        compiledDevicePattern = Pattern.compile(devicePattern,
                                Pattern.CASE_INSENSITIVE);
                        patternMapping.put(patternKey, compiledDevicePattern);
                    }
                }

                fr = new FileReader(RAGAdapter.deviceIDFileName);
                br = new BufferedReader(fr);
                while ((device = br.readLine()) != null) {
                    // Blank lines and lines beginning with '#' are ignored.
                    if (device.trim().equals("")
                            || device.startsWith(COMMENT_CHAR))
                        continue;
                    st = device.split(",");
                    if (st == null || st.length != MAX_COLUMN)
                        continue;
                    // Only the first two of the four columns are used.
                    deviceId = st[0];
                    deviceType = st[1];
                    deviceMap.put(deviceType, deviceId);
                }

            }

        } catch (Exception e) {
            // Failures are logged and rethrown, so no instance is built from a partial load.
            logcat.error("init(): caught Exception", e);
            throw new IOException("init(): device configuration could not be loaded", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    logcat.error("init(): caught Exception", e);
                }
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException e) {
                        logcat.error("init(): caught Exception", e);
                    }
                }
            }
        }

    }

    @Override
    public Object getTransformed(Object o) {

        String deviceId = STR_TOTAL_ID;
        String userAgent = null;
        Iterator<String> it = null;
        Matcher match = null;
        String key = null;
        Pattern pattern = null;
        boolean deviceFound = false;

        userAgent = (String) o;
        if ((userAgent != null) && !(userAgent.equalsIgnoreCase(STR_TOTAL_ID))) {
            for (it = patternMapping.keySet().iterator(); it.hasNext();) {
                key = it.next();
                pattern = patternMapping.get(key);
                match = pattern.matcher(userAgent);
                if (match.find()) {
                    // The pattern key is looked up as a device type, so config keys must match
                    // column-two entries exactly, or the result is null.
                    deviceId = deviceMap.get(key);
                    deviceFound = true;
                    break;
                }
            }
            if (!deviceFound) {
                // The id file needs an "Others" row, or unmatched agents yield null.
                deviceId = deviceMap.get(OTHER_DEVICE_KEY);
            }
        }
        return deviceId;

    }

}
