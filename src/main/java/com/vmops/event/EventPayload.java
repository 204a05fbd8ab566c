package com.vmops.event;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * What a portal event carries: the facts of something that happened. Payloads travel as XML
 * messages, so two payloads are equal when they are of one class and all their fields are equal.
 */
public abstract class EventPayload implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(Object obj) {
        // Compares the non-static, non-transient fields, those of superclasses included.
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal payloads hash alike; a field changed
        // while in a hash set moves its hash.
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
