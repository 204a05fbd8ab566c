package com.vmops.persistence;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.vmops.model.Event;
import com.vmops.model.Tenant;

public interface EventDAO extends GenericDAO<Event> {

    /** The tenant's events, newest first. */
    List<Event> findByTenant(Tenant tenant);

    /**
     * The events whose properties equal the conditions (as in findAll), created in [from, to)
     * where those bounds are given, only alerts if asked, newest first, one page of them.
     */
    List<Event> fetchEvents(Map<String, Object> conditions, Date from, Date to, boolean alertsOnly, Integer page,
            Integer perPage);

    /** The number of events that fetchEvents would give without paging. */
    long countEvents(Map<String, Object> conditions, Date from, Date to, boolean alertsOnly);
}
