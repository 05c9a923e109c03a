/*
 * Checks UpgradeCM's -updateConfig and -convertConfig modes by calling main on files written to a
 * temporary folder, then reading the results back with ConfFile and, for dbtables.xml, with XPath.
 * In -updateConfig, main gets an old and a new directory plus a file suffix and rewrites files in
 * the new directory. In -convertConfig, it merges one old file into one new file. The expected
 * values show which side wins for each key and what the upgrade adds by itself.
 */
package com.cisco.scmscm.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cisco.scmscm.common.ConfFile;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class UpgradeCMTest {

    /**
     * Old table config at version 4.1.0, with one rdr, ragtable, customtable and table each. The
     * rdr's field 7 has type UINT32, which the upgrade is expected to change.
     */
    private static final String OLD_DBTABLES =
        "<?xml version=\"1.0\"?>\n"
        + "<dbtabconf>\n"
        + " <application name=\"scasbb\" version=\"4.1.0\"/>\n"
        + " <rdr name=\"VLUR\" dbtabname=\"RPT_VLUR\" tag=\"4042321926\"><fields>\n"
        + "  <field id=\"7\" name=\"UPSTREAM_VOLUME\" type=\"UINT32\"/>\n"
        + " </fields></rdr>\n"
        + " <ragtable name=\"TOP\" dbtabname=\"RPT_TOP_HTTP_DOMAINS\"><fields/></ragtable>\n"
        + " <customtable name=\"C\" dbtabname=\"RPT_C\"><fields/></customtable>\n"
        + " <table name=\"T\" dbtabname=\"T\"><fields/></table>\n"
        + "</dbtabconf>\n";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void updateConfigCarriesOldValuesAndAddsTheNewVersionsEntries() throws Exception {
        // The TemporaryFolder rule gives each test a fresh root, so the names "old" and "new" do
        // not clash between tests.
        File oldDir = dir.newFolder("old");
        File newDir = dir.newFolder("new");
        write(oldDir, "queue.conf", "[dbase-hi]\nadapter_id=2\nwarning_size=5000\ntags=4042321920\n"
            + "[rag-hi]\nadapter_id=3\ntags=4042323072\n");
        write(newDir, "queue.conf", "# queues\n[dbase-hi]\nadapter_id=2\nwarning_size=8000\n"
            + "maximum_size=10000\ntags=4042321920\n[rag-hi]\nadapter_id=3\ntags=4042323070\n");
        write(oldDir, "cm.conf", "[server]\nport=34000\nsocket_buffer=131072\n");
        write(newDir, "cm.conf", "[server]\nport=33000\ntimeout=60\n");
        write(oldDir, "nf-jdbcadapter.conf", "[bench]\nrate_period_msec=1000\n");
        write(newDir, "nf-jdbcadapter.conf", "[bench]\nrate_period_msec=5000\n");
        write(oldDir, "device-count.conf", "[patterns]\nold=1\n");
        write(newDir, "device-count.conf", "[patterns]\nnew=2\n");
        write(oldDir, "dbtables.xml", OLD_DBTABLES);
        write(newDir, "dbtables.xml", "<dbtabconf/>\n");

        // One run per suffix. The ".conf" run leaves dbtables.xml alone, and the ".xml" run
        // upgrades it.
        UpgradeCM.main(new String[] {"-updateConfig", oldDir.getPath(), newDir.getPath(), ".conf"});
        UpgradeCM.main(new String[] {"-updateConfig", oldDir.getPath(), newDir.getPath(), ".xml"});

        ConfFile queue = read(newDir, "queue.conf");
        // Where both files set a key, the old value (5000) replaces the new one (8000).
        assertEquals("5000", queue.getProperty("dbase-hi", "warning_size"));
        // A key found only in the new file is kept.
        assertEquals("10000", queue.getProperty("dbase-hi", "maximum_size"));
        // The old tag list gets further tags appended that neither file lists, in the order given
        // here.
        assertEquals("4042321920,4042321926,4042321928,4042322048,4042322064,4042321927,4042322034",
            queue.getProperty("dbase-hi", "tags"));
        // rag-hi keeps the old tag rather than the new one, then gets its own added tags.
        assertEquals("4042323072,4042323004,4042323003", queue.getProperty("rag-hi", "tags"));
        // The bill-custom section is in neither file, so the upgrade creates it.
        assertEquals("5", queue.getProperty("bill-custom", "adapter_id"));
        assertEquals("4042321925,4042321920,4042323004", queue.getProperty("bill-custom", "tags"));
        // The new file's leading comment line survives the rewrite.
        assertTrue(text(newDir, "queue.conf").startsWith("# queues\n"));

        ConfFile cm = read(newDir, "cm.conf");
        // Port: old 34000 beats new 33000. timeout exists only in the new file and socket_buffer
        // only in the old, and both end up present.
        assertEquals("34000", cm.getProperty("server", "port"));
        assertEquals("60", cm.getProperty("server", "timeout"));
        assertEquals("131072", cm.getProperty("server", "socket_buffer"));
        // rate_period_msec is added under [server] although neither cm.conf has it.
        assertEquals("5000", cm.getProperty("server", "rate_period_msec"));

        ConfFile nfJdbc = read(newDir, "nf-jdbcadapter.conf");
        // Old 1000 beats new 5000; option_template_timeout is a key the upgrade adds.
        assertEquals("1000", nfJdbc.getProperty("bench", "rate_period_msec"));
        assertEquals("10", nfJdbc.getProperty("bench", "option_template_timeout"));

        // The exact text of the new file: old=1 is not carried over and the file keeps its content
        // unchanged.
        assertEquals("[patterns]\nnew=2\n", text(newDir, "device-count.conf"));

        // The old install's tables, upgraded, replace the new install's file.
        assertEquals(OLD_DBTABLES, text(oldDir, "dbtables.xml"));
        // No backup of the replaced dbtables.xml is left behind.
        assertFalse(new File(newDir, "dbtables.xml.bak").exists());
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Disables loading of external DTDs, so parsing needs no DTD that the document might
        // reference.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = factory.newDocumentBuilder().parse(new File(newDir, "dbtables.xml"));
        XPath xpath = XPathFactory.newInstance().newXPath();
        // The version is raised from the old file's 4.1.0.
        assertEquals("5.1.0", xpath.evaluate("//application/@version", doc));
        // A field with id 20 is added to the existing VLUR rdr.
        assertEquals("PACKETS_DROPPED",
            xpath.evaluate("//rdr[@dbtabname='RPT_VLUR']/fields/field[@id='20']/@name", doc));
        // sources below 5.0.0 also get the changed column types
        assertEquals("UNSIGN_INT", xpath.evaluate("//rdr[@dbtabname='RPT_VLUR']//field[@id='7']/@type", doc));
        // RPT_QUOTA_BREACH is absent from the old file, so it is added whole, with 15 fields and
        // an END_TIME index.
        assertEquals("15", xpath.evaluate("count(//rdr[@dbtabname='RPT_QUOTA_BREACH']/fields/field)", doc));
        assertEquals("END_TIME", xpath.evaluate("//rdr[@dbtabname='RPT_QUOTA_BREACH']//index/@columns", doc));
        assertEquals("bkt_record_source", xpath.evaluate(
            "//ragtable[@dbtabname='RPT_TOP_HTTP_DOMAINS']//field[@name='RECORD_SOURCE']//option/@value", doc));
        // Exactly one MAC_DOMAIN table after the upgrade.
        assertEquals("1", xpath.evaluate("count(//table[@dbtabname='MAC_DOMAIN'])", doc));
    }

    @Test
    public void convertConfigMergesOneFileAndDropsTheReplacedSections() throws Exception {
        // [app] exists only here, and the new file adds "driver" to [db] and "adapter.2" and
        // "directory" to [adapter].
        File oldFile = write(dir.getRoot(), "old.conf", "[app]\napp_conf_dir=apps/old\n[db]\nurl=jdbc:old\n"
            + "[adapter]\nadapter.1=com.example.OldAdapter\nport=34001\n");
        File newFile = write(dir.getRoot(), "new.conf", "[db]\nurl=jdbc:new\ndriver=org.example.Driver\n"
            + "[adapter]\nadapter.1=com.cisco.scmscm.adapters.CSVAdapter\n"
            + "adapter.2=com.cisco.scmscm.adapters.jdbc.JDBCAdapter\nport=33001\ndirectory=adapters\n");

        UpgradeCM.main(new String[] {"-convertConfig", oldFile.getPath(), newFile.getPath()});

        ConfFile merged = read(dir.getRoot(), "new.conf");
        // A section found only in the old file is not carried over.
        assertNull(merged.getSection("app"));
        assertEquals("jdbc:old", merged.getProperty("db", "url"));
        // The new-only keys driver and adapter.2 are dropped, while directory is kept.
        assertNull(merged.getProperty("db", "driver"));
        assertEquals("com.example.OldAdapter", merged.getProperty("adapter", "adapter.1"));
        assertNull(merged.getProperty("adapter", "adapter.2"));
        assertEquals("34001", merged.getProperty("adapter", "port"));
        assertEquals("adapters", merged.getProperty("adapter", "directory"));
    }

    @Test
    public void queueSectionWithoutTagsGetsNoTagsAndTheOthersStillDo() throws Exception {
        File oldDir = dir.newFolder("old");
        File newDir = dir.newFolder("new");
        // The old dbase-hi has no tags, and the new rag-hi has none either.
        write(oldDir, "queue.conf", "[dbase-hi]\nadapter_id=2\n");
        write(newDir, "queue.conf", "[dbase-hi]\nadapter_id=2\ntags=4042321920\n[rag-hi]\nadapter_id=3\n");

        UpgradeCM.main(new String[] {"-updateConfig", oldDir.getPath(), newDir.getPath(), ".conf"});

        ConfFile queue = read(newDir, "queue.conf");
        // rag-hi stays without tags, while dbase-hi still gets the full list built from the new
        // file's tag.
        assertNull(queue.getProperty("rag-hi", "tags"));
        assertEquals("4042321920,4042321926,4042321928,4042322048,4042322064,4042321927,4042322034",
            queue.getProperty("dbase-hi", "tags"));
    }

    @Test
    public void subsOsInfoWithoutDetectionTypesIsStillUpdated() throws Exception {
        File oldDir = dir.newFolder("old");
        File newDir = dir.newFolder("new");
        // The old subs_os_info section has no detection_types key.
        write(oldDir, "customadapter.conf", "[subs_os_info]\nactive=true\n");
        write(newDir, "customadapter.conf", "[subs_os_info]\nactive=false\n");

        UpgradeCM.main(new String[] {"-updateConfig", oldDir.getPath(), newDir.getPath(), ".conf"});

        ConfFile custom = read(newDir, "customadapter.conf");
        assertEquals("true", custom.getProperty("subs_os_info", "active"));
        // No detection_types key is added, yet the file is still updated: active takes the old
        // value, and a customadapter section with agg_cm_stop is added.
        assertNull(custom.getProperty("subs_os_info", "detection_types"));
        assertEquals("false", custom.getProperty("customadapter", "agg_cm_stop"));
    }

    @Test
    public void tooFewArgumentsExitWithTheUsageError() throws Exception {
        // Each mode is given one argument too few.
        assertUsageError("-updateConfig", "old", "new");
        assertUsageError("-convertConfig", "old.conf");
    }

    /** main calls System.exit, so it runs in a child JVM. */
    private void assertUsageError(String... args) throws Exception {
        // Four fixed entries (java, -cp, the classpath, the main class), then the arguments.
        String[] command = new String[args.length + 4];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = UpgradeCM.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reads all output before waitFor, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit status 1 is what the usage error gives.
        assertEquals(1, process.waitFor());
        assertTrue(output, output.startsWith("Wrong usage"));
    }

    private static File write(File folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    private static String text(File folder, String name) throws Exception {
        // ISO_8859_1 maps each byte to one char, so comparisons are byte-for-byte on this ASCII
        // content.
        return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.ISO_8859_1);
    }

    private static ConfFile read(File folder, String name) throws Exception {
        // The path is given at construction and the content is loaded by readConfFile before the
        // ConfFile is returned.
        ConfFile file = new ConfFile(new File(folder, name).getPath());
        file.readConfFile();
        return file;
    }
}
