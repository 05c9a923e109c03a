/*
 * Checks that SimpleBucketID and PQID keys built from equal element values, whether boxed
 * automatically or through explicit constructors, are equal and hash alike in a HashMap, so a
 * later put replaces the earlier value, while a key with a differing element stays separate.
 */
package com.cisco.scmscm.adapters.rag.aggregators.advanced;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.cisco.scmscm.adapters.rag.aggregators.simple.SimpleBucketID;

public class BucketKeysTest {

	@Test
	public void equalValuesMakeOneKey() {
		Map<Object, String> map = new HashMap<Object, String>();
		map.put(new SimpleBucketID(new Object[] { 1, 2L, "web" }), "first");
		map.put(new SimpleBucketID(new Object[] { new Integer(1), new Long(2), new String("web") }), "second");
		map.put(new SimpleBucketID(new Object[] { 1, 2L, "mail" }), "other");
		assertEquals(2, map.size());
		assertEquals("second", map.get(new SimpleBucketID(new Object[] { 1, 2L, "web" })));

		map.clear();
		map.put(new PQID(new Object[] { 3, "web" }), "first");
		map.put(new PQID(new Object[] { new Integer(3), new String("web") }), "second");
		assertEquals(1, map.size());
		// Both puts used the value 3 at position 0, so whichever key object the map kept,
		// getIdValue(0) must give back 3.
		PQID key = (PQID) map.keySet().iterator().next();
		assertEquals(3, key.getIdValue(0));
	}
}
