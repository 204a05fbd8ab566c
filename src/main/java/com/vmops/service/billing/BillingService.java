package com.vmops.service.billing;

/**
 * Billing of tenants: the members come with the billing issue.
 */
public interface BillingService {
}
