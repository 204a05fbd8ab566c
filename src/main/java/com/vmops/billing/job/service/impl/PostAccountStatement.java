package com.vmops.billing.job.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import com.vmops.model.Invoice;
import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.SalesLedgerDebitRecord;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.service.DateTimeService;
import com.vmops.service.billing.BillingAdminService;

/**
 * Closes a tenant's billing periods. Each provisional statement whose period is over (every one,
 * for a terminated tenant) is posted, oldest first: its provisional invoices are debited and
 * posted, and what it owes becomes its amount to be settled. A tenant that is neither new nor
 * terminated is then given the provisional statement of the current period when it has none.
 */
public class PostAccountStatement extends TenantBillingProcess {

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Autowired
    private BillingAdminService billingAdminService;

    @Autowired
    private DateTimeService dateTimeService;

    @Override
    protected void process(Tenant tenant) {
        Date now = dateTimeService.getCurrentDate();
        boolean terminated = tenant.getState() == Tenant.State.TERMINATED;
        List<AccountStatement> due;
        if (terminated) {
            due = new ArrayList<AccountStatement>(accountStatementDAO.getAccountStatements(tenant,
                    AccountStatement.State.PROVISIONAL, null, null, null, null, null));
            // Reversed so posting runs oldest first, as for the statements before now, since each
            // post carries its balance into the next statement.
            Collections.reverse(due);
        } else {
            due = accountStatementDAO.getProvisionalStatementsBefore(now, tenant);
        }
        for (AccountStatement statement : due) {
            post(statement, now);
        }
        // A new tenant gets no provisional statement here, and a terminated one never gets
        // another.
        if (!terminated && tenant.getState() != Tenant.State.NEW) {
            billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
        }
    }

    /**
     * Posts the statement: a statement that owes nothing is settled at once, otherwise its final
     * charges are to be settled. A next statement opened before it was posted is brought up to date.
     */
    private void post(AccountStatement statement, Date now) {
        // Only provisional invoices are debited, so an invoice already posted is never debited
        // twice.
        for (Invoice invoice : statement.getInvoices()) {
            if (invoice.getState() == Invoice.InvoiceState.Provisional) {
                new SalesLedgerDebitRecord(statement, invoice, invoice.getInvoiceHandle());
                invoice.setState(Invoice.InvoiceState.Posted);
            }
        }
        // A credit is not owed: final charges of -20.00 give 0 to be settled, and the statement is
        // settled at once.
        BigDecimal owed = statement.getFinalCharges().signum() > 0 ? statement.getFinalCharges() : BigDecimal.ZERO;
        statement.setState(AccountStatement.State.POSTED);
        statement.setPostedAt(now);
        statement.setAmountToBeSettled(owed);
        statement.setSettled(owed.signum() == 0);
        accountStatementDAO.save(statement);
        Date nextStart = statement.nextPeriodStart();
        // Only a provisional statement starting exactly at the next period start, at most one,
        // takes the new balance forward.
        for (AccountStatement next : accountStatementDAO.getAccountStatements(statement.getTenant(),
                AccountStatement.State.PROVISIONAL, 1, 1, null, nextStart, nextStart)) {
            next.updateBalanceForward(statement);
            accountStatementDAO.save(next);
        }
    }
}
