package com.vmops.service.exceptions;

/**
 * The next value of a sequence that does not rotate would fall below its minimum.
 */
public class MinimumBoundException extends Exception {

    /**
     * Checked, so callers taking a next value must handle the limit.
     */
    private static final long serialVersionUID = 1L;

    public MinimumBoundException(String message) {
        super(message);
    }
}
