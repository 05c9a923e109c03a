/*
 * Stands in for the outside management framework: exception helpers.
 */
package com.pcube.management.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

import javax.management.JMException;
import javax.management.JMRuntimeException;

public class Exceptions {

    /** The innermost cause of t, or t itself when it has none. */
    public static Throwable getRoot(Throwable t) {
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t;
    }

    /**
     * Strips the layers that management and reflective calls wrap around an error, down to the
     * error itself.
     */
    public static Throwable getWrappedThrowable(Throwable t) {
        while ((t instanceof JMException || t instanceof JMRuntimeException || t instanceof InvocationTargetException
                || t instanceof UndeclaredThrowableException || t instanceof WrapperException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }
}
