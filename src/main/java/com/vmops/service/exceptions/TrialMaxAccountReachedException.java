package com.vmops.service.exceptions;

/**
 * A campaign has taken as many signups as it allows.
 */
public class TrialMaxAccountReachedException extends RuntimeException {

    /**
     * Unchecked, so a signup past the campaign's limit ends the call.
     */
    private static final long serialVersionUID = 1L;

    public TrialMaxAccountReachedException(String message) {
        super(message);
    }
}
