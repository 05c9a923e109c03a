/*
 * Stands in for the outside management framework: helpers for reflective invocation.
 */
package com.pcube.management.common;

import com.pcube.management.framework.functionality.Arguments;

import org.apache.commons.lang.ClassUtils;

public class InvocationHelper {

    /**
     * Turns MBean signature type names ("int", "java.lang.String", "java.lang.String[]",
     * "[J") into classes; null gives an empty array.
     */
    public static Class[] stringArrayToClassArray(String[] typeNames) throws ClassNotFoundException {
        if (typeNames == null) {
            return new Class[0];
        }
        Class[] classes = new Class[typeNames.length];
        for (int i = 0; i < typeNames.length; i++) {
            classes[i] = ClassUtils.getClass(Thread.currentThread().getContextClassLoader(), typeNames[i]);
        }
        return classes;
    }

    /** Wraps an invocation result, Arguments or a name/value Object[], as Arguments. */
    public static Arguments createArgumentsFromResult(Object result) {
        if (result instanceof Arguments) {
            return (Arguments) result;
        }
        return new Arguments((Object[]) result);
    }
}
