/*
 * Stands in for the outside management framework: the wrapper of failed management calls.
 */
package com.pcube.management.common;

public class WrapperException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WrapperException(Throwable cause) {
        super(cause);
    }
}
