package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Channel;

/**
 * saveGenericEntity takes an entity of any type, unlike save, which takes only channels.
 */
public interface ChannelDAO extends GenericDAO<Channel> {

    /**
     * One page of the channels by id (pages count from 1; a null page or page size gives all),
     * those whose name holds the given text (any case) when it is not null.
     */
    List<Channel> findChannels(Integer page, Integer perPage, String name);

    /** Saves a new entity of any type, or updates a known one, and returns it. */
    Object saveGenericEntity(Object entity);
}
