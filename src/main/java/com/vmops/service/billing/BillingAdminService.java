package com.vmops.service.billing;

/**
 * Administration of billing: the members come with the billing issue.
 */
public interface BillingAdminService {
}
