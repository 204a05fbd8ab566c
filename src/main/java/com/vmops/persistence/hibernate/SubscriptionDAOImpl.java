/*
 * Queries subscriptions by tenant, user, service instance, state and dates. Most queries start
 * from filtered, which turns name and value pairs into equality conditions and drops the pairs
 * whose value is null. billable and the renewal and open-count queries then add date limits. paged
 * applies paging only when search parameters are given, and byId adds id order and runs the query.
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

import com.vmops.model.ProductBundle;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceResourceType;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.persistence.SubscriptionDAO;
import com.vmops.portal.config.SearchParams;
import com.vmops.usage.model.BillingPeriodDates;

@Repository
public class SubscriptionDAOImpl extends GenericHibernateDAO<Subscription> implements SubscriptionDAO {

    @Override
    public Subscription findByParam(String uuid) {
        return first("from Subscription where uuid = ?", uuid);
    }

    @Override
    public List<Subscription> findByTenant(Tenant tenant, Integer page, Integer perPage) {
        // A null tenant adds no condition here, so the pages then cover every subscription.
        return byId(page(filtered("tenant", tenant), page, perPage));
    }

    @Override
    public List<Subscription> findByUser(User user, Integer page, Integer perPage) {
        return byId(page(filtered("user", user), page, perPage));
    }

    @Override
    public List<Subscription> findBillableSubscriptionsByUser(User user, ServiceInstance serviceInstance, Date start,
            Date end) {
        // A null service instance widens the search to all of the user's billable subscriptions.
        return byId(billable(filtered("user", user, "serviceInstance", serviceInstance), start, end));
    }

    @Override
    public List<Subscription> findBillableSubscriptionsByTenant(Tenant tenant, ServiceInstance serviceInstance,
            Date start, Date end) {
        return byId(billable(filtered("tenant", tenant, "serviceInstance", serviceInstance), start, end));
    }

    @Override
    public List<Subscription> getSubscriptionsByState(Tenant tenant, User user, ServiceInstance serviceInstance,
            SearchParams searchParams, ProductBundle productBundle, Subscription.State state, Boolean autoRenew) {
        // Each null argument drops its condition, so with all of them null every subscription is
        // returned.
        Criteria criteria = filtered("tenant", tenant, "user", user, "serviceInstance", serviceInstance,
                "productBundle", productBundle, "state", state, "autoRenew", autoRenew);
        return byId(paged(criteria, searchParams));
    }

    @Override
    public List<Subscription> getSubscriptionsDueForRenewal(Tenant tenant, BillingPeriodDates billingPeriod,
            SearchParams searchParams) {
        // Only active subscriptions whose next renewal falls on or before the last day of the
        // billing period are included, so renewals that are overdue are caught as well.
        Criteria criteria = filtered("tenant", tenant, "state", Subscription.State.ACTIVE)
                .add(Restrictions.le("nextRenewalDate", billingPeriod.getEndDate()));
        // byId adds id after this ordering, so id only breaks ties between equal renewal dates.
        criteria.addOrder(Order.asc("nextRenewalDate"));
        return byId(paged(criteria, searchParams));
    }

    @Override
    public long countOpenSubscriptions(Tenant tenant, User user, ProductBundle productBundle,
            ServiceResourceType resourceType) {
        // Without a bundle the count is by resource type; with a bundle the resource type is
        // ignored.
        Criteria criteria = productBundle == null ? filtered("tenant", tenant, "user", user, "resourceType",
                resourceType) : filtered("tenant", tenant, "user", user, "productBundle", productBundle);
        // Open means new or active and not yet terminated: the termination date is either absent
        // or after now.
        criteria.add(Restrictions.in("state", new Object[] { Subscription.State.NEW, Subscription.State.ACTIVE }))
                .add(Restrictions.or(Restrictions.isNull("terminationDate"), Restrictions.gt("terminationDate",
                        new Date())));
        // rowCount is read through Number, so the cast holds whatever numeric type Hibernate
        // returns.
        return ((Number) criteria.setProjection(Projections.rowCount()).uniqueResult()).longValue();
    }

    /**
     * Subscriptions whose properties equal the given values, by id; pairs of property name and
     * value, a null value does not filter.
     */
    private Criteria filtered(Object... namesAndValues) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        // Names sit at even positions and their values follow them. E.g. ("tenant", t, "user",
        // null) keeps only tenant = t.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                conditions.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return criteria(conditions);
    }

    /** Limits to the subscriptions in force at some time of [start, end]. */
    private static Criteria billable(Criteria criteria, Date start, Date end) {
        // A subscription overlaps the period when it starts no later than its end and ends no
        // earlier than its start. E.g. for a period running from day 1 to day 30, one activated on
        // day 31 is out, one terminated on day 0 is out, and one with no termination date is in.
        return criteria.add(Restrictions.le("activationDate", end)).add(
                Restrictions.or(Restrictions.isNull("terminationDate"), Restrictions.ge("terminationDate", start)));
    }

    private static Criteria paged(Criteria criteria, SearchParams searchParams) {
        // Without search parameters the whole result is returned, unpaged.
        return searchParams == null ? criteria : page(criteria, searchParams.getPage(), searchParams.getPerPage());
    }

    @SuppressWarnings("unchecked")
    private static List<Subscription> byId(Criteria criteria) {
        // The id ordering is added last, so it comes after any ordering the caller set.
        return criteria.addOrder(Order.asc("id")).list();
    }
}
