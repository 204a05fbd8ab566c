package com.vmops.internal.service;

import java.util.List;
import java.util.Map;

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
     * Opens a NEW subscription of the user and the user's tenant to the bundle (a utility
     * subscription when null) in the service instance of this uuid, for the resource type of this
     * name in the instance's service (none when there is no such type).
     *
     * @param provision whether to provision the resource through the service at once
     * @param validate whether to have the service validate the subscription first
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
     * One page (pages count from 1; a page or page size of 0 gives all) of the subscriptions in
     * the state, by id, of the tenant and narrowed by each other argument that is not null.
     */
    List<Subscription> findAllSubscriptionsByState(Tenant tenant, User user, ServiceInstance serviceInstance,
            ProductBundle productBundle, int page, int perPage, Subscription.State state);
}
