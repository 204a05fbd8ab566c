package com.vmops.billing.job.service;

/**
 * One step of the billing jobs, run for one tenant at a time.
 */
public interface BillingProcess {

    /** Runs the step for the tenant that the value (the tenant's param) names. */
    void process(String tenantParam);
}
