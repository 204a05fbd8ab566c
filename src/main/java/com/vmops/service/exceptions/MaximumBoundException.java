package com.vmops.service.exceptions;

/**
 * The next value of a sequence that does not rotate would fall above its maximum.
 */
public class MaximumBoundException extends Exception {

    /**
     * Checked, so callers taking a next value must handle the limit.
     */
    private static final long serialVersionUID = 1L;

    public MaximumBoundException(String message) {
        super(message);
    }
}
