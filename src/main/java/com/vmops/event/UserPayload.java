package com.vmops.event;

/**
 * A payload about one user, named by username.
 */
public abstract class UserPayload extends EventPayload {

    private static final long serialVersionUID = 1L;

    /**
     * Null after the no-argument constructor until unmarshalling sets it.
     */
    private String username;

    protected UserPayload() {
    }

    protected UserPayload(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
