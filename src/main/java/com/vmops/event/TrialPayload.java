package com.vmops.event;

/**
 * A payload about one trial account, named by its id (null for a trial not yet stored).
 */
public abstract class TrialPayload extends EventPayload {

    private static final long serialVersionUID = 1L;

    private Long trialAccountId;

    /**
     * For subclasses' unmarshalling constructors; leaves the id null.
     */
    protected TrialPayload() {
    }

    protected TrialPayload(Long trialAccountId) {
        this.trialAccountId = trialAccountId;
    }

    public Long getTrialAccountId() {
        return trialAccountId;
    }
}
