package com.vmops.persistence;

import com.vmops.model.Channel;

public interface ChannelDAO extends GenericDAO<Channel> {

    /** Saves a new entity of any type, or updates a known one, and returns it. */
    Object saveGenericEntity(Object entity);
}
