package com.cisco.scmscm.adapters.custom.parser;

import org.apache.log4j.Logger;

/**
 * Hands out the IParser that evaluates custom field expressions.
 */
public interface ExpressionParserFactory {

	IParser getParser();

	/**
	 * Holds the one factory in use, loaded by class name on first call.
	 */
	static class Singleton {
		private static final Logger logcat = Logger.getLogger(Singleton.class);
		private static ExpressionParserFactory factory = null;

		/**
		 * Loads className on the first call and returns the same factory afterwards, whatever
		 * name is given then. Takes the class's static getInstance() if it has one, else its
		 * no-arg constructor; a class that can't be loaded throws IllegalArgumentException.
		 */
		public static synchronized ExpressionParserFactory instance(String className) {
			if (factory == null) {
				try {
					Class c = Class.forName(className);
					try {
						factory = (ExpressionParserFactory) c.getMethod("getInstance").invoke(null);
					} catch (NoSuchMethodException e) {
						factory = (ExpressionParserFactory) c.getConstructor().newInstance();
					}
					logcat.debug("using expression parser factory " + className);
				} catch (Exception e) {
					throw new IllegalArgumentException("cannot load expression parser factory " + className, e);
				}
			}
			return factory;
		}
	}
}
