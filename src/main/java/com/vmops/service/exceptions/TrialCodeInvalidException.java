package com.vmops.service.exceptions;

/**
 * A trial cannot be opened with the code given: no such trial campaign, or not for this account.
 */
public class TrialCodeInvalidException extends RuntimeException {

    /**
     * Unchecked. registerTrialAccount throws it for a non-trial type or unknown code.
     */
    private static final long serialVersionUID = 1L;

    public TrialCodeInvalidException(String message) {
        super(message);
    }
}
