package com.vmops.persistence;

import java.util.Date;
import java.util.List;

import com.vmops.model.ProductBundle;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceResourceType;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.portal.config.SearchParams;
import com.vmops.usage.model.BillingPeriodDates;

/**
 * Storage of subscriptions. In the finders a null filter argument does not filter, and null
 * paging gives every row; lists come by id.
 */
public interface SubscriptionDAO extends GenericDAO<Subscription> {

    /** The subscription with this uuid, or null. */
    Subscription findByParam(String uuid);

    /** The tenant's subscriptions, one page of them (pages count from 1). */
    List<Subscription> findByTenant(Tenant tenant, Integer page, Integer perPage);

    /** The user's subscriptions, one page of them (pages count from 1). */
    List<Subscription> findByUser(User user, Integer page, Integer perPage);

    /**
     * The user's subscriptions to charge for the period [start, end]: activated by its end and not
     * terminated before its start, optionally in one service instance.
     */
    List<Subscription> findBillableSubscriptionsByUser(User user, ServiceInstance serviceInstance, Date start,
            Date end);

    /** As {@link #findBillableSubscriptionsByUser}, for all subscriptions of the tenant. */
    List<Subscription> findBillableSubscriptionsByTenant(Tenant tenant, ServiceInstance serviceInstance, Date start,
            Date end);

    /** The subscriptions in the state (any state for null), filtered by the other arguments. */
    List<Subscription> getSubscriptionsByState(Tenant tenant, User user, ServiceInstance serviceInstance,
            SearchParams searchParams, ProductBundle productBundle, Subscription.State state, Boolean autoRenew);

    /**
     * The tenant's ACTIVE subscriptions whose renewal falls due by the end of the period, the
     * overdue ones included, by renewal date.
     */
    List<Subscription> getSubscriptionsDueForRenewal(Tenant tenant, BillingPeriodDates billingPeriod,
            SearchParams searchParams);

    /**
     * The number of subscriptions that are not over (NEW or ACTIVE, and not terminated by now), of
     * the tenant and optionally of one user, to the bundle if one is given and otherwise of the
     * resource type.
     */
    long countOpenSubscriptions(Tenant tenant, User user, ProductBundle productBundle,
            ServiceResourceType resourceType);
}
