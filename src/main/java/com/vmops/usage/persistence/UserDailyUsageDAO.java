package com.vmops.usage.persistence;

import java.util.List;

import com.vmops.persistence.GenericDAO;
import com.vmops.usage.model.UserDailyUsage;

/**
 * Storage of users' daily usage. A series is the daily usage of one user of a tenant of one
 * product under one subscription (or none) in one billing period.
 */
public interface UserDailyUsageDAO extends GenericDAO<UserDailyUsage> {

    /** The rows of the series (a null subscription id means usage under none), by usage date then id. */
    List<UserDailyUsage> findSeries(Long tenantId, Long userId, Long productId, Long subscriptionId,
            Long billingPeriodSequence);

    /** The tenant's rows not rated yet, by usage date then id. */
    List<UserDailyUsage> findUnrated(Long tenantId);
}
