package com.vmops.service.exceptions;

/**
 * The country of an IP address could not be found.
 */
public class IPtoCountryException extends Exception {

    private static final long serialVersionUID = 1L;

    public IPtoCountryException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying lookup failure as cause, with its stack trace.
     */
    public IPtoCountryException(String message, Throwable cause) {
        super(message, cause);
    }

    public IPtoCountryException(Throwable cause) {
        super(cause);
    }
}
