package com.vmops.internal.service;

/**
 * Subscriptions of tenants and users to product bundles.
 */
public interface SubscriptionService {
}
