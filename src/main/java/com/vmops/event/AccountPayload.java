package com.vmops.event;

/**
 * A payload about one tenant, named by account id.
 */
public abstract class AccountPayload extends EventPayload {

    private static final long serialVersionUID = 1L;

    private String accountId;

    /**
     * For subclasses' unmarshalling constructors; leaves accountId null.
     */
    protected AccountPayload() {
    }

    protected AccountPayload(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountId() {
        return accountId;
    }
}
