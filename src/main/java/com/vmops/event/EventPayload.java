package com.vmops.event;

import java.io.Serializable;

/**
 * What a portal event carries: the facts of something that happened.
 */
public abstract class EventPayload implements Serializable {

    private static final long serialVersionUID = 1L;
}
