package com.vmops.service.exceptions;

/**
 * A mail could not be made ready for delivery, for instance because its template is missing.
 */
public class EmailDeliveryException extends RuntimeException {

    /**
     * Unchecked, so it passes through callers that do not catch it.
     */
    private static final long serialVersionUID = 1L;

    public EmailDeliveryException(String message) {
        super(message);
    }
}
