package com.vmops.internal.service;

import java.util.Date;
import java.util.List;

import com.vmops.model.Event;
import com.vmops.model.Event.Category;
import com.vmops.model.Event.Scope;
import com.vmops.model.Event.Severity;
import com.vmops.model.Event.Source;
import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * The events of tenants and users. Lists are newest first; pages count from 1, and a page or
 * page size of 0 gives every event.
 */
public interface EventService {

    /** Records an event of a tenant, shown to the tenant's owner. */
    Event createEvent(Date createdAt, Tenant tenant, String message, String messageArguments, Source source,
            Scope scope, Category category, Severity severity, boolean alert);

    /** Records an event of a user, in the user's tenant. */
    Event createEvent(Date createdAt, User user, String message, String messageArguments, Source source,
            Scope scope, Category category, Severity severity, boolean alert);

    /**
     * Newest first: page 2 with perPage 20 gives the 21st to 40th newest, and 0 for either gives
     * every event.
     */
    List<Event> getEvents(Tenant tenant, int page, int perPage);

    /**
     * The user's own events, paged the same way.
     */
    List<Event> getEvents(User user, int page, int perPage);

    /** The number of the user's events on a day ("yyyy-MM-dd") of the user's time zone. */
    long getEventsCount(User user, String day);

    /**
     * The user's events on a day ("yyyy-MM-dd"), of the given source, scope, category and
     * severity where these are not null, only alerts if asked. The day is read in the given time
     * zone, or else in the user's.
     */
    List<Event> showEvents(User user, String day, int page, int perPage, Source source, Scope scope,
            Category category, Severity severity, String timeZone, boolean alertsOnly);
}
