package com.vmops.internal.service;

import java.util.List;
import java.util.Map;

import com.citrix.cpbm.platform.spi.SubscriptionLifecycleHandler;
import com.vmops.model.ProductBundle;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.service.exceptions.CloudServiceException;
import com.vmops.usage.model.BillingPeriodDates;

/**
 * Subscriptions of tenants and users to product bundles.
 */
public interface SubscriptionService {

    /** The subscription with this id, or null. */
    Subscription locateSubscriptionById(Long id);

    /** Stores the changes made to the subscription and returns the stored one. */
    Subscription updateSubscription(Subscription subscription);

    /**
     * Opens a NEW subscription of the user and the user's tenant to the bundle (a utility
     * subscription when null) in the service instance of this uuid, for the resource type of this
     * name in the instance's service (none when there is no such type).
     *
     * @param provision whether to provision the resource through the service at once
     * @param validate whether to have the service validate the subscription first; a subscription
     *        it refuses is not opened (CloudServiceException)
     * @param terms the quantity, term and renewal to take; null for one unit, one period, no
     *        automatic renewal
     * @param configuration the settings the subscriber gave, kept as the subscription's
     *        configuration data
     */
    Subscription createSubscription(User user, ProductBundle productBundle, String serviceInstanceUuid,
            String resourceTypeName, boolean provision, boolean validate, com.citrix.cpbm.access.Subscription terms,
            Map<String, ?> configuration);

    /** The subscription with this uuid, or null. */
    Subscription get(String uuid);

    /**
     * The handler through which the cloud service instance of this uuid provisions and checks
     * subscriptions.
     *
     * @throws CloudServiceException when the instance has no cloud connector
     */
    SubscriptionLifecycleHandler subscriptionLifecycleHandler(String serviceInstanceUuid);

    /**
     * The subscriptions in the state, of the tenant, and of the user, the instance and the bundle
     * when given (null does not filter), by id; pages count from 1, and 0 for page or page size
     * gives all.
     */
    List<Subscription> findAllSubscriptionsByState(Tenant tenant, User user, ServiceInstance serviceInstance,
            ProductBundle productBundle, int page, int perPage, Subscription.State state);

    /**
     * The subscription that holds the resource of the service instance: the one with an ACTIVE
     * handle for it, else the one whose current handle (see Subscription.getHandle) is a
     * TERMINATED handle for it; null when none does.
     */
    Subscription locateSubscriptionByResourceHandle(String resourceHandle, String serviceInstanceUuid,
            String resourceTypeName);

    /**
     * One page (pages count from 1) of the tenant's ACTIVE subscriptions whose renewal falls due by
     * the end of the billing period, the overdue ones included, by renewal date.
     */
    List<Subscription> getSubscriptionsDueForRenewal(Tenant tenant, BillingPeriodDates billingPeriod, int page,
            int perPage);
}
