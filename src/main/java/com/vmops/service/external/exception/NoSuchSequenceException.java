/*
 * A checked exception: each method that can throw it declares it, and its callers must handle an
 * unknown sequence name.
 */
package com.vmops.service.external.exception;

/**
 * No sequence has the requested name.
 */
public class NoSuchSequenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchSequenceException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public NoSuchSequenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoSuchSequenceException(Throwable cause) {
        super(cause);
    }
}
