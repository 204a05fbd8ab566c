package com.vmops.service.billing;

import java.math.BigDecimal;

import com.vmops.model.Tenant;
import com.vmops.model.billing.AccountStatement;

/**
 * Settlement of the tenants' posted statements with the payments booked on their provisional
 * statement.
 */
public interface BillingUtilityService {

    /**
     * Settles with a payment already booked on the provisional statement. When the tenant owes
     * nothing more (final charges not above zero) every posted statement is settled and every
     * posted invoice's amount due is paid. Otherwise the amount comes off what is to be settled of
     * the latest posted statement and, when payOffDueInvoices is set, the amount with the payments
     * left unapplied so far pays the due invoices of the oldest posted statement that has any,
     * oldest invoice first. That statement is settled once all its invoices are paid; what is
     * left stays unapplied for the next payment.
     */
    void settle(Tenant tenant, AccountStatement provisional, BigDecimal amount, boolean payOffDueInvoices);
}
