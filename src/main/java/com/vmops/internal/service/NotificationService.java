package com.vmops.internal.service;

import java.util.List;

import com.vmops.model.AccountHolder;
import com.vmops.model.SpendAlertSubscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * Subscriptions to spend alerts. Pages count from 1; a page or page size of 0 gives all.
 */
public interface NotificationService {

    /**
     * Returns the subscription as stored.
     */
    SpendAlertSubscription saveSubscription(SpendAlertSubscription subscription);

    /** The subscriptions on the tenant and on each of its users. */
    List<SpendAlertSubscription> getAllSubscriptions(Tenant tenant);

    /**
     * Paged form of the above: page 1 with perPage 10 gives the first ten; 0 for either gives all.
     */
    List<SpendAlertSubscription> getAllSubscriptions(Tenant tenant, int page, int perPage);

    /** The subscriptions on this holder alone: a tenant's own, or one user's. */
    List<SpendAlertSubscription> getSubscriptionsOnAccountHolder(AccountHolder accountHolder);

    /**
     * Paged as getAllSubscriptions.
     */
    List<SpendAlertSubscription> getSubscriptionsOnAccountHolder(AccountHolder accountHolder, int page, int perPage);

    /** The subscriptions that the user made. */
    List<SpendAlertSubscription> getUserSubscriptions(User user);

    /**
     * Paged as getAllSubscriptions.
     */
    List<SpendAlertSubscription> getUserSubscriptions(User user, int page, int perPage);
}
