package com.vmops.internal.service.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.EventService;
import com.vmops.model.Event;
import com.vmops.model.Event.Category;
import com.vmops.model.Event.Scope;
import com.vmops.model.Event.Severity;
import com.vmops.model.Event.Source;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.EventDAO;

@Transactional
public class EventServiceImpl implements EventService {

    @Autowired
    private EventDAO eventDAO;

    @Override
    public Event createEvent(Date createdAt, Tenant tenant, String message, String messageArguments, Source source,
            Scope scope, Category category, Severity severity, boolean alert) {
        return eventDAO.save(new Event(createdAt, tenant, tenant.getOwner(), message, messageArguments, source, scope,
                category, severity, alert));
    }

    @Override
    public Event createEvent(Date createdAt, User user, String message, String messageArguments, Source source,
            Scope scope, Category category, Severity severity, boolean alert) {
        return eventDAO.save(new Event(createdAt, user.getTenant(), user, message, messageArguments, source, scope,
                category, severity, alert));
    }

    @Override
    @Transactional(readOnly = true)
    public List<Event> getEvents(Tenant tenant, int page, int perPage) {
        return eventDAO.fetchEvents(condition("tenant", tenant), null, null, false, page, perPage);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Event> getEvents(User user, int page, int perPage) {
        return eventDAO.fetchEvents(condition("user", user), null, null, false, page, perPage);
    }

    @Override
    @Transactional(readOnly = true)
    public long getEventsCount(User user, String day) {
        Date start = startOfDay(day, user, null);
        return eventDAO.countEvents(condition("user", user), start, nextDay(start, user, null), false);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Event> showEvents(User user, String day, int page, int perPage, Source source, Scope scope,
            Category category, Severity severity, String timeZone, boolean alertsOnly) {
        Map<String, Object> conditions = new HashMap<String, Object>(condition("user", user));
        putIfNotNull(conditions, "source", source);
        putIfNotNull(conditions, "scope", scope);
        putIfNotNull(conditions, "category", category);
        putIfNotNull(conditions, "severity", severity);
        Date start = startOfDay(day, user, timeZone);
        return eventDAO.fetchEvents(conditions, start, nextDay(start, user, timeZone), alertsOnly, page, perPage);
    }

    private static Map<String, Object> condition(String property, Object value) {
        return Collections.<String, Object> singletonMap(property, value);
    }

    private static void putIfNotNull(Map<String, Object> conditions, String property, Object value) {
        if (value != null) {
            conditions.put(property, value);
        }
    }

    /** The zone named, else the user's, else the default one. */
    private static TimeZone zone(User user, String timeZone) {
        String id = timeZone != null ? timeZone : user.getTimeZone();
        return id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    private static Date startOfDay(String day, User user, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(zone(user, timeZone));
        try {
            return format.parse(day);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a day (yyyy-MM-dd): " + day, e);
        }
    }

    private static Date nextDay(Date start, User user, String timeZone) {
        Calendar calendar = Calendar.getInstance(zone(user, timeZone));
        calendar.setTime(start);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}
