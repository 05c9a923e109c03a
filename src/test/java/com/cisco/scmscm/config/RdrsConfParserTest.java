/*
 * Writes a DTD and a dbtables XML into a temporary folder, loads them with
 * RdrsConfParser.initFromAppConf and checks the NUR rdr's fields and index in two ways. Direct
 * bean access is read the way DbInserter and TAAdapter read it, and a Velocity template rendered
 * by quickParseTemplate reads through the getters. The same DBColumn beans serve both readers, so
 * ids, types, sizes and options maps must all be filled by parsing before either reader runs.
 */
package com.cisco.scmscm.config;

import static org.junit.Assert.assertEquals;

import com.cisco.scmscm.db.DBColumn;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.apache.velocity.app.Velocity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RdrsConfParserTest {

    /**
     * Field id, name and type are required and size is optional, so TIME_STAMP may leave size out;
     * options can hang under both fields and indexes.
     */
    private static final String DTD =
        "<!ELEMENT dbtabconf (rdr*)>\n"
        + "<!ELEMENT rdr (field*, indexes?)>\n"
        + "<!ATTLIST rdr name CDATA #REQUIRED dbtabname CDATA #REQUIRED tag CDATA #REQUIRED>\n"
        + "<!ELEMENT field (options?)>\n"
        + "<!ATTLIST field id CDATA #REQUIRED name CDATA #REQUIRED type CDATA #REQUIRED size CDATA #IMPLIED>\n"
        + "<!ELEMENT indexes (index*)>\n"
        + "<!ELEMENT index (options?)>\n"
        + "<!ATTLIST index name CDATA #REQUIRED columns CDATA #REQUIRED>\n"
        + "<!ELEMENT options (option*)>\n"
        + "<!ELEMENT option EMPTY>\n"
        + "<!ATTLIST option property CDATA #REQUIRED value CDATA #REQUIRED>\n";

    /**
     * The DOCTYPE names dbtables.dtd as its system id, the file written beside the XML in the same
     * folder.
     */
    private static final String XML =
        "<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE dbtabconf PUBLIC \"-//P-Cube//Engage DB RDR Configuration 2.1.0//EN\" \"dbtables.dtd\">\n"
        + "<dbtabconf>\n"
        + " <rdr name=\"NUR\" dbtabname=\"RPT_NUR\" tag=\"4042321920\">\n"
        + "  <field id=\"1\" name=\"TIME_STAMP\" type=\"TIMESTAMP\">\n"
        + "   <options><option property=\"source\" value=\"timestamp\"/>"
        + "<option property=\"notnull\" value=\"true\"/></options>\n"
        + "  </field>\n"
        + "  <field id=\"3\" name=\"SUBSCRIBER_ID\" type=\"STRING\" size=\"64\"/>\n"
        + "  <indexes><index name=\"NUR_IDX\" columns=\"TIME_STAMP,SUBSCRIBER_ID\">\n"
        + "   <options><option property=\"clustered\" value=\"true\"/></options>\n"
        + "  </index></indexes>\n"
        + " </rdr>\n"
        + "</dbtabconf>\n";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void fieldsAndIndexesAreFilledAndReadByTemplates() throws Exception {
        write("dbtables.dtd", DTD);
        write("dbtables.xml", XML);
        RdrsConfParser parser = new RdrsConfParser();
        parser.initFromAppConf(dir.getRoot().getPath(), "dbtables.xml", "dbtables.dtd");

        // The tag 4042321920 is beyond the int range, so the table is looked up by a Long key.
        DBTable table = parser.getTableConfForTag(new Long(4042321920L));
        List fields = table.getFields();
        // Fields keep document order: index 0 is TIME_STAMP and index 1 is SUBSCRIBER_ID.
        assertEquals(2, fields.size());
        DBColumn time = (DBColumn) fields.get(0);
        DBColumn subscriber = (DBColumn) fields.get(1);
        // DbInserter and TAAdapter read these directly.
        assertEquals("1", time.getId());
        assertEquals("TIMESTAMP", time.getType());
        assertEquals("timestamp", time.options.get("source"));
        assertEquals("3", subscriber.getId());
        // Size comes back as the attribute's text, not as a number.
        assertEquals("64", subscriber.getSize());

        // The JDBC adapters' templates read the beans through their getters.
        Velocity.setProperty("runtime.log.logsystem.class",
            "org.apache.velocity.runtime.log.NullLogChute");
        // The template adds not null only where the notnull option is the string true. The quiet
        // reference $! turns SUBSCRIBER_ID's missing option into an empty string, so the
        // comparison is simply false.
        String sql = parser.quickParseTemplate(parser.getAllTables(), parser.getDbInfo(),
            "#foreach ($table in $tables)#foreach ($field in $table.fields)"
            + "$field.name#if (\"$!field.options.notnull\" == \"true\") not null#end,#end"
            + "#foreach ($index in $table.indexes)${index.name}($index.columns)"
            + " $index.options.clustered#end#end");
        // Traced: TIME_STAMP has notnull=true, SUBSCRIBER_ID has no options, then the single index
        // prints its name, its columns in parentheses and its clustered option.
        assertEquals("TIME_STAMP not null,SUBSCRIBER_ID,NUR_IDX(TIME_STAMP,SUBSCRIBER_ID) true", sql);
    }

    private void write(String name, String text) throws Exception {
        FileWriter w = new FileWriter(new File(dir.getRoot(), name));
        w.write(text);
        w.close();
    }
}
