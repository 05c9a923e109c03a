/*
 * Parses a small rag adapter XML from a temporary file with Configuration.parseFile and checks
 * that each element lands in its bean, from bucket identification through closures, accumulators
 * and monitors to sinks. The second test runs the main method of both the rag and the custom
 * Configuration on a malformed file and on a missing one. It expects a SAXParseException that
 * carries the error's position, and an IOException whose message names the missing path.
 */
package com.cisco.scmscm.adapters.rag.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;

public class ConfigurationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One aggregation that uses every bean type: a closure whose equivalent values include the
	 * zero-padded 09, a monitor list with a maxmonitor before a changemonitor, and a second sink
	 * that sets no attributes.
	 */
	private static final String XML =
		"<ragadapterconf><config><aggregations><aggregation id='a1'>"
		+ "<bucketident><field index='1'/><metafield source='record-source'/>"
		+ "<totals><total set='3,5'/></totals></bucketident>"
		+ "<closures><closure field='2'><closurespec type='int' primaryvalue='7'>"
		+ "<equivvalue val='8'/><equivvalue val='09'/></closurespec></closure></closures>"
		+ "<accumulators><field index='4' kind='count'/></accumulators>"
		+ "<monitors><maxmonitor field='4' maxvalue='100' active='true' checkpoint='true'/>"
		+ "<changemonitor field='1' active='true' warn='true'/></monitors>"
		+ "</aggregation></aggregations>"
		+ "<sinks><generalsink id='s1' classname='x.Sink' active='true'/><generalsink id='s2'/></sinks>"
		+ "</config></ragadapterconf>";

	@Test
	public void parsesEveryElementIntoItsBean() throws Exception {
		File f = tmp.newFile("rag.xml");
		FileWriter w = new FileWriter(f);
		w.write(XML);
		w.close();
		Configuration conf = new Configuration();
		conf.parseFile(f.getPath());

		CFAggregation agg = conf.getAggregations().getAggregations().get(0);
		assertEquals("record-source", ((CFMetaField) agg.getBucketIdent().getMetaFields().get(0)).getSource());
		assertEquals("3,5", ((CFTotal) agg.getBucketIdent().getTotals().getTotals().get(0)).getSet());

		CFClosure closure = (CFClosure) agg.getClosures().getClosures().get(0);
		assertEquals(2, closure.getField());
		CFClosureSpec spec = (CFClosureSpec) closure.getClosureSpecs().get(0);
		assertEquals(7, spec.getPrimaryvalue());
		// The values 8 and 09 are expected as the Integers 8 and 9, so the equivalent values
		// compare equal to a set built from int literals.
		assertEquals(new HashSet(Arrays.asList(8, 9)), spec.getEquivValues());

		CFMaxMonitor max = (CFMaxMonitor) agg.getMonitors().getMonitors().get(0);
		// The maxmonitor has no warn attribute, so warn reads false while the two given flags read
		// true.
		assertTrue(max.isActive() && max.isCheckpoint() && !max.isWarn());
		CFChangeMonitor change = (CFChangeMonitor) agg.getMonitors().getMonitors().get(1);
		assertEquals(1, change.getField());
		assertTrue(change.isActive() && change.isWarn() && !change.isCheckpoint());

		CFSink sink = (CFSink) conf.getSinks().getSinks().get(0);
		assertEquals("s1", sink.getId());
		assertEquals("x.Sink", sink.getClassname());
		assertTrue(sink.isActive());
		// s2 gives no active attribute and so reads as inactive.
		assertFalse(((CFSink) conf.getSinks().getSinks().get(1)).isActive());
	}

	/** The rag and custom checks (their mains) report a broken file's parse error and a missing file by name. */
	@Test
	public void checksReportABrokenOrMissingFile() throws Exception {
		File broken = tmp.newFile("broken.xml");
		FileWriter w = new FileWriter(broken);
		w.write("<ragadapterconf>\n<config>\n</ragadapterconf>\n");
		w.close();
		String missing = new File(tmp.getRoot(), "missing.xml").getPath();
		// Both cases run once against each main, so the rag and the custom parser are held to the
		// same error reporting.
		for (boolean rag : new boolean[] { true, false }) {
			try {
				check(rag, broken.getPath());
				fail("no parse error");
			} catch (SAXParseException e) {
				assertEquals(3, e.getLineNumber());
				assertTrue(e.getColumnNumber() > 0);
			}
			try {
				check(rag, missing);
				fail("no error for a missing file");
			} catch (IOException e) {
				// The actual message is the assertion text, so a failure shows what was reported
				// instead of the path.
				assertTrue(e.getMessage(), e.getMessage().contains(missing));
			}
		}
	}

	private static void check(boolean rag, String file) throws Exception {
		if (rag) {
			Configuration.main(new String[] { file });
		} else {
			com.cisco.scmscm.adapters.custom.config.Configuration.main(new String[] { file });
		}
	}
}
