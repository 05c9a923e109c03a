/*
 * Asserts that a Callable throws an exception of exactly the given class.
 */
package com.cisco.scmscm.adapters.topper;

import java.util.concurrent.Callable;

import junit.framework.TestCase;

public class TestUtils {
	public static void assertException(Callable closure, Class expEx){
		assertException(null,closure, expEx); 
	}
	public static void assertException(String comment, Callable closure, Class expEx){
		if (comment == null) {
			comment = "";
		}
		try {
			closure.call();
			// fail throws an Error, so the catch below, which only takes Exception, does not
			// swallow it.
			TestCase.fail(comment+": exception should be thrown");
		} catch (Exception e) {
			TestCase.assertEquals(comment,e.getClass(), expEx);
		}
	}

}
