/*
 * A checked exception, so any method that lets it escape must declare it in its throws clause.
 */
package com.vmops.service.exceptions;

/**
 * The telephone verification service failed.
 */
public class TelephoneVerificationServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public TelephoneVerificationServiceException(String message) {
        super(message);
    }

    /**
     * Keeps the service's own failure as the cause.
     */
    public TelephoneVerificationServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public TelephoneVerificationServiceException(Throwable cause) {
        super(cause);
    }
}
