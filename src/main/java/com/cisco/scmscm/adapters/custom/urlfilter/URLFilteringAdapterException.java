package com.cisco.scmscm.adapters.custom.urlfilter;

/**
 * Checked exception thrown by adapter implementations. The RDR handler logs it; only a failure
 * during initialize is rethrown, wrapped in a RuntimeException.
 */
public class URLFilteringAdapterException extends Exception {

	/**
     * Default Constructor
     */
    public URLFilteringAdapterException() {
        super();
    }

    /**
     * Constructor.
     *
     * @param msg - the exception message
     */
    public URLFilteringAdapterException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     *
     * @param msg - the exception message
     * @param cause - the cause
     */
    public URLFilteringAdapterException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Constructor.
     *
     * @param cause - the cause
     */
    public URLFilteringAdapterException(Throwable cause) {
        super(cause);
    }

	
}
