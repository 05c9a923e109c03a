/*
 * Starts an RDRServer whose handler records each decoded RDR and runs StartCM.main on a copied
 * mbeancfg-dc.txt in a background thread. Both are then driven over real sockets: a device socket
 * sends framed NUR records, and a JMX remote connection invokes operations on the RDR server and
 * statistics MBeans. Free ports are picked first and handed to the agent through system
 * properties. The finally block closes JMX, stops the agent, joins its thread, terminates the
 * server and clears the properties, in that order. A second test checks that a non-ASCII string
 * field decodes unchanged.
 */
package com.cisco.scmscm.mng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cisco.scmscm.rdr.EncodedRDR;
import com.cisco.scmscm.server.RDRServer;
import com.pcube.management.common.MBeanNames;
import com.pcube.management.framework.agent.NetworkEntityAgent;
import com.pcube.management.framework.functionality.Arguments;

import devicestub.RdrSender;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the management agent the way the collector does, on the shipped MBean list, and talks
 * to the RDR server's MBean and to the statistics over JMX remote, as the command-line tools do.
 */
public class RDRServerMBeanTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void agentServesTheRdrServerMBeanAndItsStatistics() throws Exception {
        File home = tmp.newFolder();
        // StartCM.main is given this folder as its home, so the shipped MBean list is copied there
        // first.
        Files.copy(new File("cm/config/mbeancfg-dc.txt").toPath(), new File(home, "mbeancfg-dc.txt").toPath());
        int jmxPort = freePort();
        // Set before the agent thread starts so the agent finds them, and cleared in the finally
        // block so later tests do not inherit them.
        System.setProperty("com.pcube.rmiserver.port", String.valueOf(jmxPort));
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");

        final List<EncodedRDR> handled = new CopyOnWriteArrayList<EncodedRDR>();
        // A copy-on-write list lets the server's handler add records while the test thread polls
        // the size.
        RDRServer rdrServer = new RDRServer(rdr -> handled.add(rdr));
        rdrServer.setRdrPort(freePort());
        assertTrue(rdrServer.startServer());

        Thread agent = new Thread(() -> StartCM.main("test", home.getPath(), new String[0]));
        agent.start();
        JMXConnector jmx = null;
        try (Socket device = new Socket("127.0.0.1", rdrServer.getRdrPort())) {
            // connect keeps retrying, so this returns only once the agent thread has its JMX
            // endpoint up.
            jmx = connect(jmxPort);
            MBeanServerConnection agentConnection = jmx.getMBeanServerConnection();

            OutputStream out = device.getOutputStream();
            for (int i = 0; i < 3; i++) {
                out.write(RdrSender.frame("4042321920|int32:" + i));
            }
            out.flush();
            // Waiting for all three handled records ensures the counters read below already
            // include them.
            while (handled.size() < 3) {
                Thread.sleep(20);
            }

            // an operation of the program's MBean, called by name
            assertArrayEquals(new String[] { "127.0.0.1" },
                    (String[]) agentConnection.invoke(MBeanNames.DC_RDR_SERVER, "getConnections", null, null));
            try {
                agentConnection.invoke(MBeanNames.DC_RDR_SERVER, "getConnectionPortNumber", new Object[] { "10.1.1.1" },
                        new String[] { "java.lang.String" });
                fail("an unknown connection must be refused");
            } catch (MBeanException e) {
                assertEquals("Connection 10.1.1.1 doesn't exist", e.getCause().getMessage());
            }

            // the statistics variables the MBean made in postAllRegister
            Arguments counts = ((Arguments[]) agentConnection.invoke(MBeanNames.STATISTICS, "getCounters",
                    new Object[] { "CM:name_RDRServer_" }, new String[] { "java.lang.String" }))[0];
            // One device socket and three frames give a client count of 1 and a received count of
            // 3, both under the prefix passed to getCounters.
            assertEquals(1L, counts.get("CM:name_RDRServer_numberOfClients"));
            assertEquals(3L, counts.get("CM:name_RDRServer_totalNumberOfRDRsReceived"));
        } finally {
            if (jmx != null) {
                jmx.close();
            }
            // Stopping the agent makes the MBean save its state, and joining waits for main to
            // return before the state file is checked after the block.
            NetworkEntityAgent.stop();
            agent.join();
            rdrServer.terminate();
            System.clearProperty("com.pcube.rmiserver.port");
            System.clearProperty("java.rmi.server.hostname");
        }
        // the MBean saved its state when the agent stopped it
        assertTrue(new File(home, "states/scmscm/rdrserver.dat").isFile());
    }

    @Test(timeout = 30000)
    public void stringFieldBytesAboveAsciiKeepTheirCharacters() throws Exception {
        final List<EncodedRDR> handled = new CopyOnWriteArrayList<EncodedRDR>();
        RDRServer rdrServer = new RDRServer(rdr -> handled.add(rdr));
        rdrServer.setRdrPort(freePort());
        assertTrue(rdrServer.startServer());
        try (Socket device = new Socket("127.0.0.1", rdrServer.getRdrPort())) {
            // é lies outside ASCII, so the check holds only if the field's bytes decode back to
            // that same character.
            device.getOutputStream().write(RdrSender.frame("4042321920|string:caf\u00e9"));
            while (handled.isEmpty()) {
                Thread.sleep(20);
            }
            assertEquals("caf\u00e9", handled.get(0).parseFieldArray()[0]);
        } finally {
            rdrServer.terminate();
        }
    }

    /**
     * Binding port 0 lets the system choose a free port; the socket is closed and only the number
     * is passed on, for the server or agent to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Retries every 50 ms on IOException until the agent's RMI registry answers; the test timeout
     * bounds the wait.
     */
    private static JMXConnector connect(int port) throws Exception {
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
        while (true) {
            try {
                return JMXConnectorFactory.connect(url);
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
    }
}
