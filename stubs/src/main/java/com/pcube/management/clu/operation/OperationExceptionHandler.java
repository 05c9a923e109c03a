/*
 * Stands in for the outside command-line framework: turns an error escaping an operation into its
 * result.
 */
package com.pcube.management.clu.operation;

import com.pcube.management.common.Exceptions;

import org.apache.log4j.Logger;

public class OperationExceptionHandler {
    private static Logger logcat = Logger.getLogger(OperationExceptionHandler.class);

    public void handle(Operation operation, Throwable t) {
        logcat.error(t, t);
        operation.setResult(Operation.FAILURE, String.valueOf(Exceptions.getWrappedThrowable(t)));
    }
}
