package com.citrix.cpbm.core.workflow.service;

import java.util.List;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.vmops.model.Tenant;

/**
 * The business transactions of tenants.
 */
public interface BusinessTransactionService {

    /**
     * The tenant's transactions in one of the states and of the scope, newest first. A page of
     * 0 or a page size of 0 gives all of them.
     */
    List<BusinessTransaction> getBusinessTransactions(Tenant tenant, BusinessTransaction.State[] states,
            BusinessTransaction.Scope scope, int page, int perPage);

    /**
     * Inserts a new transaction or updates a saved one, and returns the same object.
     */
    BusinessTransaction save(BusinessTransaction businessTransaction);
}
