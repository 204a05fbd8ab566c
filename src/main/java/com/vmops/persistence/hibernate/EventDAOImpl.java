/*
 * Lists and counts events with one shared criteria builder. eventCriteria turns a condition map
 * into equality restrictions and can add a half-open creation-time window and an alert filter.
 * fetchEvents orders these rows newest first and pages them, and countEvents projects a row count
 * from them. The tenant and user methods build their condition map with holderConditions and pass
 * it to fetchEvents.
 */
package com.vmops.persistence.hibernate;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import com.vmops.model.Event;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.EventDAO;

@Repository
public class EventDAOImpl extends GenericHibernateDAO<Event> implements EventDAO {

    @Override
    public List<Event> findByTenant(Tenant tenant) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("tenant", tenant);
        // With no dates, no alert filter and null paging, this returns every event of the tenant.
        return fetchEvents(conditions, null, null, false, null, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Event> fetchEvents(Map<String, Object> conditions, Date from, Date to, boolean alertsOnly,
            Integer page, Integer perPage) {
        // Ordering by id breaks ties between events with the same createdAt, so the order and the
        // pages stay stable.
        Criteria criteria = eventCriteria(conditions, from, to, alertsOnly).addOrder(Order.desc("createdAt"))
                .addOrder(Order.desc("id"));
        // The Integer arguments select the page overload that returns the Criteria. A null or
        // non-positive page or size gives all rows.
        return page(criteria, page, perPage).list();
    }

    @Override
    public List<Event> fetchAllEventsUnderTenant(Tenant tenant, Integer page, Integer perPage, Date from, Date to,
            Event.Scope scope, boolean alertsOnly) {
        return fetchEvents(holderConditions("tenant", tenant, scope), from, to, alertsOnly, page, perPage);
    }

    @Override
    public List<Event> fetchAllEventsUnderUser(User user, Integer page, Integer perPage, Date from, Date to,
            Event.Scope scope, boolean alertsOnly) {
        return fetchEvents(holderConditions("user", user, scope), from, to, alertsOnly, page, perPage);
    }

    private static Map<String, Object> holderConditions(String property, Object holder, Event.Scope scope) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put(property, holder);
        // Scope is added only when given, because a null value would become an is-null
        // restriction.
        if (scope != null) {
            conditions.put("scope", scope);
        }
        return conditions;
    }

    @Override
    public long countEvents(Map<String, Object> conditions, Date from, Date to, boolean alertsOnly) {
        // The DISTINCT_ROOT_ENTITY transformer that criteria sets is replaced with ROOT_ENTITY
        // before the row-count projection, so the count comes back as the single result.
        Criteria criteria = eventCriteria(conditions, from, to, alertsOnly).setResultTransformer(Criteria.ROOT_ENTITY)
                .setProjection(Projections.rowCount());
        return ((Number) criteria.uniqueResult()).longValue();
    }

    private Criteria eventCriteria(Map<String, Object> conditions, Date from, Date to, boolean alertsOnly) {
        Criteria criteria = criteria(conditions);
        // from is inclusive and to is exclusive. With windows from day 1 to day 2 and from day 2
        // to day 3, an event at day 2 is counted only in the second.
        if (from != null) {
            criteria.add(Restrictions.ge("createdAt", from));
        }
        if (to != null) {
            criteria.add(Restrictions.lt("createdAt", to));
        }
        if (alertsOnly) {
            criteria.add(Restrictions.eq("alert", true));
        }
        return criteria;
    }
}
