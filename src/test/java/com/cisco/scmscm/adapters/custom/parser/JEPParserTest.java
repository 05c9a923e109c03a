/*
 * Gets the JEP parser factory through its singleton holder and checks that the same class name
 * gives back the same instance. It then evaluates arithmetic over a map of named variables,
 * converting each result to the type name passed in.
 */
package com.cisco.scmscm.adapters.custom.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class JEPParserTest {

	@Test
	public void evaluatesArithmeticOverNamedVariables() {
		ExpressionParserFactory factory = ExpressionParserFactory.Singleton.instance(JEPParserFactory.class.getName());
		assertSame(factory, ExpressionParserFactory.Singleton.instance(JEPParserFactory.class.getName()));
		IParser parser = factory.getParser();
		parser.init();
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("up", 1500L);
		vars.put("down", 500L);
		// (1500+500)*2 = 4000 as a Long, and 500/(1500+500) = 0.25 as a Double.
		assertEquals(Long.valueOf(4000), parser.evalute("(up + down) * 2", vars, "LONG"));
		assertEquals(Double.valueOf(0.25), parser.evalute("down / (up + down)", vars, "double"));
	}
}
