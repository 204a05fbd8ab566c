package com.vmops.internal.service;

import java.util.List;

import com.vmops.model.ProductBundle;
import com.vmops.model.ServiceInstance;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * Subscriptions of tenants and users to product bundles.
 */
public interface SubscriptionService {

    /** The subscription with this id, or null. */
    Subscription locateSubscriptionById(Long id);

    /** Stores the changes made to the subscription and returns the stored one. */
    Subscription updateSubscription(Subscription subscription);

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
}
