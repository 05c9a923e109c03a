/*
 * Lazily creates one shared factory and one shared JEPParser; getParser does not call init on it.
 */
package com.cisco.scmscm.adapters.custom.parser;

public class JEPParserFactory implements ExpressionParserFactory {
	IParser parser = null;
	
	public IParser getParser() {
		if (parser == null)
			parser = new JEPParser();
		return parser;
	}
	
	static ExpressionParserFactory factory = null;
	
	public static ExpressionParserFactory getInstance() {
		if (factory == null) {
			factory = new JEPParserFactory();
		}
		return factory;
	}
}
