package com.vmops.service.billing;

import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;

/**
 * Administration of billing: the tenants' account statements.
 */
public interface BillingAdminService {

    /**
     * The tenant's provisional statement whose billing period holds "now" of the business clock;
     * of several, the one that started last. When there is none, a new one is opened for the
     * billing period that holds now, carrying forward the tenant's latest statement (see
     * AccountStatement.carryForward), with an empty spend summary for each user of the tenant and
     * the Renewal invoices of the subscriptions due in its period (InvoiceService).
     */
    AccountStatement getOrCreateProvisionalAccountStatement(Tenant tenant);
}
