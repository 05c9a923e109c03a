package com.cisco.scmscm.mng.clu.cmdl.p3stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cisco.scmscm.mng.StartCM;
import com.cisco.scmscm.server.RDRServer;
import com.pcube.management.framework.agent.NetworkEntityAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the p3stats utility as its command does, through CommonMain, its parser and its operation.
 */
public class P3statsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream stdout;
    private PrintStream stderr;

    @Before
    public void captureOutput() {
        stdout = System.out;
        stderr = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    @Test
    public void wrongOptionsPrintTheUsageAndFail() throws Exception {
        assertEquals(1, new P3stats().run(new String[] { "--show-stats", "--bogus" }));
        assertTrue(err.toString(), err.toString().startsWith("Unknown option '--bogus'\nusage: p3stats "));
        err.reset();
        // the three modes exclude each other
        assertEquals(1, new P3stats().run(new String[] { "--show-all-stats-vars", "--reset-stats" }));
        assertTrue(err.toString(), err.toString().startsWith("Options [--show-all-stats-vars, --reset-stats] can't be given together\nusage: p3stats "));
        assertEquals("", out.toString());
    }

    @Test(timeout = 30000)
    public void showsTheCountersOfTheProgramsMBeans() throws Exception {
        File home = tmp.newFolder();
        Files.copy(new File("cm/config/mbeancfg-dc.txt").toPath(), new File(home, "mbeancfg-dc.txt").toPath());
        int jmxPort = freePort();
        System.setProperty("com.pcube.rmiserver.port", String.valueOf(jmxPort));
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        new RDRServer();
        Thread agent = new Thread(() -> StartCM.main("test", home.getPath(), new String[0]));
        agent.start();
        try {
            awaitAgent(jmxPort);
            int status = new P3stats().run(new String[] { "--connection=127.0.0.1:" + jmxPort, "--show-all-stats-vars",
                    "--prefix=CM:name_RDRServer_" });
            assertEquals(err.toString(), 0, status);
            assertEquals("CM:name_RDRServer_numberOfClients = { count=0, rate=0.0, peak=0.0 }\n"
                    + "CM:name_RDRServer_peakRDRRate = { count=0, rate=0.0, peak=0.0 }\n"
                    + "CM:name_RDRServer_totalNumberOfRDRsReceived = { count=0, rate=0.0, peak=0.0 }\n", out.toString());
        } finally {
            NetworkEntityAgent.stop();
            agent.join();
            System.clearProperty("com.pcube.rmiserver.port");
            System.clearProperty("java.rmi.server.hostname");
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void awaitAgent(int port) throws Exception {
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
        while (true) {
            try {
                JMXConnectorFactory.connect(url).close();
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
    }
}
