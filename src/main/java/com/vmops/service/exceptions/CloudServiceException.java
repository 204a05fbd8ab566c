package com.vmops.service.exceptions;

/**
 * A cloud service instance failed to do what the platform asked of it.
 */
public class CloudServiceException extends RuntimeException {

    /**
     * Unchecked, so a failing service instance ends the call unless caught.
     */
    private static final long serialVersionUID = 1L;

    public CloudServiceException(String message) {
        super(message);
    }
}
