/*
 * Stands in for the outside management framework: a refused login.
 */
package com.pcube.management.common.auth;

public class AuthenticationFailedException extends Exception {
    private static final long serialVersionUID = 1L;
}
