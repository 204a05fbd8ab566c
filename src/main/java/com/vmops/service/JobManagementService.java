package com.vmops.service;

/**
 * Management of the platform's batch jobs. The billing jobs (com.vmops.billing.job.service) run
 * one tenant at a time through BillingProcess.
 */
public interface JobManagementService {
}
