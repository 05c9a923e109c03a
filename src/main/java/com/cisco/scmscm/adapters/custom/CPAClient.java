/*
 * Connects to one or more SCE devices listed in a configuration file and forwards URL-filtering
 * RDRs to a listener for each device. Construction reads the file into static address and
 * credential values and opens one UDP socket. initializeSCESessions must then run to validate
 * those values, open an RPC session per SCE and register a UrlFilteringRdrListener under the SCE's
 * dotted address. processRDR flattens each incoming RDR into a parameter vector and hands it, with
 * the shared socket, to the listener for the RDR's source address.
 */
package com.cisco.scmscm.adapters.custom;

import com.cisco.scmscm.adapters.custom.urlfilter.UrlFilteringRdrListener;
import com.cisco.scmscm.common.ConfFile;
import com.pcube.management.api.common.Api;
import com.pcube.management.api.common.ProxyHandlerApiDispatcher;
import com.pcube.management.common.IpAddress;
import com.pcube.management.common.Properties;
import com.pcube.management.common.auth.AuthenticationFailedException;
import com.pcube.management.framework.client.SessionObject;
import com.pcube.management.framework.rdr.rdr.EncodedRDR;
import com.pcube.management.framework.rpc.RpcSessionObjectImpl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public class CPAClient {

    Logger logcat;
    boolean osfpProcessing = true;
    protected static Object accessLock = new Object();

    /**
     * Static, so every instance's init overwrites these, and the static getters return whatever
     * was read last.
     */
    private static String CPA_SERVER_ADDRESS;
    private static String SCE_CREDENTIAL;
    private static String SCE_ADDRESS;

    public static final String MULTIPLE_VALUE_DELIMITER = ",";
    public static final String USER_PWD_DELIMITER = ":";
    public static final String CONF_FILE_NAME = "customadapter.conf";
    protected ConfFile confFile;

    SessionObject sessionObject = null;
    boolean haveConfFile = false;

    /**
     * One UDP socket opened in init and passed to every listener's processUrlFiltering call; it
     * stays null if creation failed.
     */
    DatagramSocket socket;

    String sceValue;

    UrlFilteringRdrListener urlFilteringRdrListener;

    EncodedRDR encodedRDR = new EncodedRDR();
    String scmscmConfDir;
    /**
     * Maps each SCE's dotted address string, as produced by InetAddress.getHostAddress, to its
     * listener; processRDR looks up by the RDR's source address string, so keys must match that
     * format.
     */
    private HashMap<String, UrlFilteringRdrListener> SceSessionValues;

    public CPAClient(Logger logcat, String scmscmConf, ConfFile file) {
        this.logcat = logcat;
        this.scmscmConfDir = scmscmConf;
        this.confFile = file;
        init();
    }

    protected void init() {
        boolean haveConfFile = false;
        try {
            confFile.readConfFile();
            haveConfFile = true;
        } catch (FileNotFoundException e) {
            logcat.info("File Not Found : " + CONF_FILE_NAME, e);
        } catch (IOException e) {
            logcat.error("Cannot open config file " + CONF_FILE_NAME, e);
        }

        // When the file is missing or unreadable the static values keep whatever an earlier
        // instance set, or stay null.
        if (haveConfFile) {
            SCE_ADDRESS = confFile.getStringParam("cpa", "sce_ip", "");
            CPA_SERVER_ADDRESS = confFile.getStringParam("cpa", "cpa_serverip", "");
            SCE_CREDENTIAL = confFile.getStringParam("cpa", "sce_user_pwd", "");
        }
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            logcat.error("Error in Socket creation " + e.getMessage());
        }
    }

    public static String getCPAServer() {
        return CPA_SERVER_ADDRESS;
    }

    public static String getSCEServer() {
        return SCE_ADDRESS;
    }

    public void initializeSCESessions() {
        // 60 * 60 * 1000 ms, one hour, passed to the RPC client as its death timeout.
        long sessionTimeoutInMill = 60 * 60 * 1000;
        Properties props = new Properties();
        props.setProperty("prpc.client.death.timeout", Long.toString(sessionTimeoutInMill));
        // Recreated on every call, so sessions registered by an earlier call are dropped from the
        // lookup.
        SceSessionValues = new HashMap<String, UrlFilteringRdrListener>();

        if (!validateConfig(SCE_ADDRESS, SCE_CREDENTIAL, CPA_SERVER_ADDRESS)) {
            return;
        }
        // Addresses and credentials are comma-separated lists paired by position: the i-th
        // credential belongs to the i-th address.
        String[] sce_elem = SCE_ADDRESS.split(MULTIPLE_VALUE_DELIMITER);
        String[] sce_credential = SCE_CREDENTIAL.split(MULTIPLE_VALUE_DELIMITER);

        if (!validateElements(sce_elem, sce_credential)) {
            return;
        }

        for (int i = 0; i < sce_elem.length; i++) {
            String sce = null;
            // Reset each pass so the null check below reflects this SCE only, not a session left
            // from the previous one.
            sessionObject = null;
            try {
                // Normalizes the configured address to dotted form through its bytes, giving the
                // key under which this SCE's listener is stored.
                sce = InetAddress.getByAddress(new IpAddress(sce_elem[i]).bytesValues()).getHostAddress();
                String temp = sce_credential[i];
                // Limit 2 splits at the first colon only, so "admin:a:b" yields user "admin" and
                // password "a:b"; validateElements has already ensured both parts are non-empty.
                String[] user_pwd = temp.split(USER_PWD_DELIMITER, 2);

                logcat.debug(" Configuration Values SCE IP : " + sce + " User : " + user_pwd[0]);

                sessionObject = new RpcSessionObjectImpl("engage", sce,
                        14374, 3600 * 1000L, false, true, false, props, false,
                        user_pwd[0], user_pwd[1], 10L);
            } catch (AuthenticationFailedException e) {
                logcat.error("Authentication Failed to SCE . If AAA Authentication login enabled on SCE , "
                        + "please ensure to specify user/pwd configured on server/local in config file. If AAA "
                        + "authentication login disabled on SCE, use default user/pwd in config file for "
                        + sce, e);
            } catch (UnknownHostException e) {
                logcat.error("Unknown Host exception occurs when connecting to SCE" + sce_elem[i], e);
            } catch (NumberFormatException e) {
                logcat.error("IP Address not in expected format for SCE " + sce_elem[i], e);
            } catch (Exception e) {
                logcat.error("Error in Session Creation with SCE " + sce, e);
            }
            if (sessionObject == null) {
                continue;
            }
            // Skipped when the session block above failed. Any failure here is logged and the
            // loop moves on to the next SCE.
            try {
                // Creates the Api over the SCE session
                Api api = new ProxyHandlerApiDispatcher(sessionObject);
                // The field keeps only the listener of the most recent SCE; lookups go through
                // SceSessionValues.
                urlFilteringRdrListener = new UrlFilteringRdrListener(api);
                // Sets the CPA server IP address
                urlFilteringRdrListener.getCpaAdapter().setCpaServerAddress(CPA_SERVER_ADDRESS);
                SceSessionValues.put(sce, urlFilteringRdrListener);
            } catch (Exception e) {
                logcat.error("Error While Connecting to SCE :" + sce, e);
            }
        }
    }

    /**
     * Converts the RDR encoded elements into vector object.
     * 
     * @param rdr
     *            RDR object containing encoded elements.
     * @return Vector Object containing decoded RDR values.
     * */
    public Vector extractVectorFieldsFromRDR(com.cisco.scmscm.rdr.EncodedRDR rdr) {
        // Header values come first in a fixed order (tag, source IP string, FcID, PpcNum), then
        // every report field in order, so a report with 3 fields gives a 7-element vector.
        Vector<Object> params = new Vector<Object>();
        params.add(new Integer((int) rdr.getTag()));
        params.add(rdr.getSeBoxIPAsString());
        params.add(new Integer((int) rdr.getFcID()));
        params.add(new Integer(rdr.getPpcNum()));
        Vector fields = rdr.getReport();
        for (int i = 0; i < fields.size(); i++) {
            params.add(fields.get(i));
        }
        return params;
    }

    public void processRDR(com.cisco.scmscm.rdr.EncodedRDR cpardr) {
        Vector Rdrparams = extractVectorFieldsFromRDR(cpardr);
        try {
            // If no session is registered for the RDR's source address, get returns null and the
            // resulting exception is caught and logged here like any processing error.
            SceSessionValues.get(cpardr.getSeBoxIPAsString()).getHandler().processUrlFiltering(Rdrparams, logcat, socket);
        } catch (Exception e) {
            logcat.error("Error in retriving Category Id " , e);
        }
    }

    private boolean validateConfig(String sce, String credentials, String cpa) {

        // Checked in order SCE address, CPA address, credentials; only the first missing value is
        // logged.
        if (sce.isEmpty()) {
            logcat.error("SCE IP does not exist in the configuration");
            return false;
        } else if (cpa.isEmpty()) {
            logcat.error("CPA IP does not exist in the configuration");
            return false;
        } else if (credentials.isEmpty()) {
            logcat.error("SCE Credentials does not exist in the configuration");
            return false;
        }

        if (sce.contains(",") && sce.lastIndexOf(",") == sce.length() - 1) {
            logcat.error("SCE IP Address not in expected format");
            return false;
        }
        if (credentials.contains(",") && credentials.lastIndexOf(",") == credentials.length() - 1) {
            logcat.error("SCE Credentials not in expected format");
            return false;
        }
        return true;
    }

    private boolean validateElements(String[] sce, String[] credential) {

        // Equal lengths make the index pairing in initializeSCESessions valid.
        if (sce.length != credential.length) {
            logcat.error("SCE IP and credentials does not match ");
            return false;
        }

        for (int i = 0; i < sce.length; i++) {

            // An empty entry comes from adjacent commas, as in "a:b,,c:d".
            if (credential[i].length() == 0) {
                logcat.error("SCE credentials does not exist for SCE " + sce[i]);
                return false;
            }

            if (!credential[i].contains(":")) {
                logcat.error("Credentials are not in the expected format for SCE " + sce[i]);
                return false;
            }
            // Only the first colon counts: "user:" fails here, ":pwd" fails below, and "u:p:q"
            // passes with password "p:q".
            if (credential[i].indexOf(":") == credential[i].length() - 1) {
                logcat.error("Password does not exists in configration for SCE " + sce[i]);
                return false;
            }
            if (credential[i].indexOf(":") == 0) {
                logcat.error("User Name does not exists in configration for SCE " + sce[i]);
                return false;
            }

        }
        return true;
    }

}
