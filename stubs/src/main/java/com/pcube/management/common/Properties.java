/*
 * Stands in for the outside management framework: session properties.
 */
package com.pcube.management.common;

public class Properties extends java.util.Properties {
    private static final long serialVersionUID = 1L;
}
