package com.vmops.persistence;

import java.util.List;
import java.util.Map;

import com.vmops.model.SpendAlertSubscription;

/**
 * Storage of spend alert subscriptions, searched by property conditions.
 */
public interface SpendAlertSubscriptionDAO extends GenericDAO<SpendAlertSubscription> {

    /** The subscriptions whose properties equal the conditions (as in findAll), one page of them. */
    List<SpendAlertSubscription> findSubscriptions(Map<String, Object> conditions, Integer page, Integer perPage);
}
