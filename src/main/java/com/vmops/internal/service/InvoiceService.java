package com.vmops.internal.service;

import com.vmops.model.Invoice;
import com.vmops.model.Subscription;
import com.vmops.model.billing.AccountStatement;

/**
 * Invoices for the bundle charges of subscriptions: the first invoice of a subscription and its
 * renewals. Invoices go on the account statement given and are stored with it.
 * <p>
 * Billing periods follow the setting com.citrix.cpbm.portal.billing.billingPeriod.type. Under
 * the fixed length model a charge period of n months is n billing periods of the statement's
 * length in days; under the fixed date and anniversary date models it is n calendar months.
 */
public interface InvoiceService {

    /**
     * Makes the Subscription invoice of a subscription that starts today: the one-time charges
     * for today and the recurring charges from today. A monthly subscription is charged to the end
     * of the statement's period, pro rata, and a Renewal invoice charges the period after it; a
     * subscription of a longer charge period is charged in full for a whole charge period from
     * today. The subscription's next renewal date becomes the end of the period charged.
     *
     * @return the Subscription invoice, or null when the statement already has one for the
     *         subscription
     */
    Invoice generateSubscriptionInvoice(Subscription subscription, AccountStatement accountStatement);

    /**
     * Renews the statement tenant's subscriptions whose renewal falls due by the end of the
     * statement's period: each charge period from the renewal date on gets a Renewal invoice
     * until the renewal date is past the period. Renewals that fell due before the period began
     * are missed history: their invoices are stored on no statement. A subscription without
     * recurring charges has its renewal date cleared.
     */
    void generateRenewalInvoices(AccountStatement accountStatement);

    /**
     * Removes from the statement the subscription's Renewal invoices whose service has not begun
     * yet. Renewal invoices whose service has begun stay.
     */
    void cancelRenewalInvoice(Subscription subscription, AccountStatement accountStatement);
}
