/*
 * Stands in for the outside management framework: a failed invocation.
 */
package com.pcube.management.common;

public class InvocationException extends WrapperException {
    private static final long serialVersionUID = 1L;

    public InvocationException(Throwable cause) {
        super(cause);
    }
}
