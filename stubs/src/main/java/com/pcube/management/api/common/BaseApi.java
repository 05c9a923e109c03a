/*
 * Stands in for the outside management framework: the base of the typed client APIs over an Api.
 */
package com.pcube.management.api.common;

import com.pcube.management.common.WrapperException;

import javax.management.ObjectName;

public class BaseApi {
    protected static final String STRING_CLASS_NAME = String.class.getName();

    private final Api dispatcher;

    protected BaseApi(Api dispatcher) {
        this.dispatcher = dispatcher;
    }

    protected Object invoke(ObjectName name, String operation) throws WrapperException {
        return dispatcher.invoke(name, operation, null, null);
    }

    protected Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws WrapperException {
        return dispatcher.invoke(name, operation, params, signature);
    }

    protected Object getAttribute(ObjectName name, String attribute) throws WrapperException {
        return dispatcher.getAttribute(name, attribute);
    }
}
