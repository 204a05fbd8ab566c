package com.vmops.usage.service;

import com.vmops.model.Tenant;

/**
 * Prices the daily usage of tenants.
 */
public interface UsageRatingService {

    /**
     * Rates the tenant's daily usage rows not rated yet, in usage date order. A row's allowance is
     * what its subscription's bundle includes of the product; for usage under no subscription, or
     * a subscription whose bundle includes none of the product, it is what the tenant's
     * subscriptions include of it (see ProductBundleService.getEffectiveEntitlementByProduct). The
     * free usage is the part of the period usage the allowance covers (-1 when it has no limit);
     * the day's spend is the price of the day's growth of the usage beyond the allowance, at the
     * product's charge in the tenant's channel and currency on that day (the reference price book's
     * where the channel's catalog has none); the period spend adds up the days' spend. A row whose
     * product has no charge stays unrated.
     */
    void rate(Tenant tenant);
}
