package com.vmops.service.billing;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.vmops.model.CreditCard;
import com.vmops.model.Invoice;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.SalesLedgerRecord;
import com.vmops.service.exceptions.CreditCardFraudCheckException;
import com.vmops.service.exceptions.PaymentGatewayServiceException;

/**
 * Billing of tenants: their statements and invoices, the payments and credits they get, and
 * their cards.
 */
public interface BillingService {

    /** See {@link BillingAdminService#getOrCreateProvisionalAccountStatement(Tenant)}. */
    AccountStatement getOrCreateProvisionalAccountStatement(Tenant tenant);

    /** See AccountStatementDAO.getAccountStatements: newest first, narrowed by every argument that is not null. */
    List<AccountStatement> getAccountStatements(Tenant tenant, AccountStatement.State state, Integer page,
            Integer perPage, Boolean settled, Date from, Date to);

    /**
     * Books a payment or credit of the amount on the tenant's provisional statement and settles
     * with it what the tenant owes.
     * <p>
     * AUTO and MANUAL payments of a non-zero amount are charged through the payment gateway; when
     * the charge does not complete nothing is booked and null is returned. A NEW tenant's payment
     * is its initial deposit: it is charged but not booked (null is returned), and when its
     * account type requires a deposit a charge that does not complete fails the call. Other types
     * are booked at once.
     * <p>
     * A payment for one invoice (invoiceId not null) pays that invoice's amount due. Otherwise,
     * when the tenant owes nothing more the posted statements are settled and every amount due
     * is paid; else the amount comes off what is to be settled of the latest posted statement,
     * and an AUTO payment pays off the due invoices (see BillingUtilityService).
     *
     * @return the credit record booked, or null
     */
    SalesLedgerRecord addPaymentOrCredit(Tenant tenant, BigDecimal amount, SalesLedgerRecord.Type type, String memo,
            Long invoiceId);

    /**
     * The invoice of this uuid on the tenant's statement of that uuid ("current" for the
     * provisional statement), or null when there is no such statement or invoice.
     */
    Invoice getInvoice(Tenant tenant, String statementUuid, String invoiceUuid);

    /**
     * The live invoices of the tenant's statement of this uuid ("current" for the provisional
     * statement) that match every filter given. Filters by key: "state", "type" and "username"
     * match regardless of case, "handle" is the exact invoice handle, "q" a part of it, and "due"
     * "true" or "false" asks for invoices with or without an amount due. Null and empty values are
     * ignored. An unknown statement gives an empty set.
     */
    Set<Invoice> getInvoices(Tenant tenant, String statementUuid, Map<String, String> filters);

    /**
     * Gives the payment gateway the tenant's new card and completes the tenant's pending payment
     * information changes, done by the actor. When a device session is given, the device fraud
     * check must not reject the payment (CreditCardFraudCheckException).
     */
    void editCreditCard(Tenant tenant, CreditCard creditCard, String ipAddress, String deviceSessionId, User actor)
            throws PaymentGatewayServiceException, CreditCardFraudCheckException;
}
