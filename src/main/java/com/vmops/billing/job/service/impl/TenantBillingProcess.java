package com.vmops.billing.job.service.impl;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

import com.vmops.billing.job.service.BillingProcess;
import com.vmops.model.Tenant;
import com.vmops.service.TenantService;

/**
 * A billing job step that works on one tenant, looked up by its param (uuid), in one transaction:
 * the caller's when there is one. The transaction is begun here rather than by a proxy, so that
 * the jobs are used as the classes they are.
 */
public abstract class TenantBillingProcess implements BillingProcess {

    /**
     * Injected by bean name, so this manager is used even when others exist.
     */
    @Resource(name = "transactionManager")
    private PlatformTransactionManager transactionManager;

    @Autowired
    protected TenantService tenantService;

    @Override
    public void process(final String tenantParam) {
        // A new template with default settings: required propagation, so an open transaction of
        // the caller is joined rather than a new one begun, and a runtime exception from the step
        // rolls it back.
        new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                // The lookup runs inside the transaction, so the tenant the step changes belongs
                // to it.
                process(tenantService.get(tenantParam));
            }
        });
    }

    /** Runs the step for the tenant, inside the transaction. */
    protected abstract void process(Tenant tenant);
}
