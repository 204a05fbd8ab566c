package com.vmops.persistence;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.vmops.model.Event;
import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * Every list is newest first. Ranges include from and exclude to. Example: from the start of day 1
 * to the start of day 2 covers day 1 only. countEvents takes fetchEvents' filters, so a count
 * matches the unpaged list.
 */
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

    /**
     * The events of the tenant and of its users, newest first: of the scope when it is given,
     * created in [from, to) where those bounds are given, only alerts if asked. Pages count from 1;
     * a page or page size of 0 (or null) gives every event.
     */
    List<Event> fetchAllEventsUnderTenant(Tenant tenant, Integer page, Integer perPage, Date from, Date to,
            Event.Scope scope, boolean alertsOnly);

    /** As fetchAllEventsUnderTenant, for the events of one user. */
    List<Event> fetchAllEventsUnderUser(User user, Integer page, Integer perPage, Date from, Date to,
            Event.Scope scope, boolean alertsOnly);
}
