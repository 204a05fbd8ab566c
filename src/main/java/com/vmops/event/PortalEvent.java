package com.vmops.event;

import org.springframework.context.ApplicationEvent;

import com.vmops.model.User;

/**
 * An event published to the application's listeners: who raised it and its payload.
 */
public class PortalEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final User user;

    private final EventPayload payload;

    /**
     * ApplicationEvent rejects a null source with IllegalArgumentException.
     */
    public PortalEvent(String source, User user, EventPayload payload) {
        super(source);
        // User and payload may be null; EventQueue skips an event without a payload.
        this.user = user;
        this.payload = payload;
    }

    public User getUser() {
        return user;
    }

    public EventPayload getPayload() {
        return payload;
    }
}
