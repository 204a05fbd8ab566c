package com.vmops.internal.service;

import com.vmops.model.Subscription;

/**
 * Subscriptions of tenants and users to product bundles.
 */
public interface SubscriptionService {

    /** The subscription with this id, or null. */
    Subscription locateSubscriptionById(Long id);

    /** Stores the changes made to the subscription and returns the stored one. */
    Subscription updateSubscription(Subscription subscription);
}
