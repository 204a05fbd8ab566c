package com.vmops.service.exceptions.api;

/**
 * A request to the API that cannot be answered, such as an object the API does not describe.
 */
public class ApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ApiException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as cause.
     */
    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
