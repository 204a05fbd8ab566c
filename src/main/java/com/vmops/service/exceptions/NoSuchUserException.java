/*
 * Unchecked, so methods that throw it need not declare it and callers may let it propagate.
 */
package com.vmops.service.exceptions;

/**
 * No user matches the request.
 */
public class NoSuchUserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoSuchUserException(String message) {
        super(message);
    }

    public NoSuchUserException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Takes its message from the cause's description.
     */
    public NoSuchUserException(Throwable cause) {
        super(cause);
    }
}
