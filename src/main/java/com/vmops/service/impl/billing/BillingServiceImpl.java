/*
 * Handles a tenant's account statements, invoices, payments and credit card changes.
 * addPaymentOrCredit gets the provisional statement from BillingAdminService, charges positive
 * AUTO and MANUAL amounts through the enabled payment gateway, builds a SalesLedgerCreditRecord
 * against the statement, then either pays the named invoice or settles the statement through
 * BillingUtilityService. Invoice lookups resolve a statement uuid, with "current" meaning the
 * provisional statement, keep it only if it is the tenant's, and filter its invoices by a map of
 * optional criteria. editCreditCard runs an optional device fraud check, updates the card at the
 * gateway and completes the tenant's pending payment-info tasks.
 */
package com.vmops.service.impl.billing;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.core.workflow.model.PaymentInfoChangeTransaction;
import com.citrix.cpbm.core.workflow.model.Task;
import com.citrix.cpbm.core.workflow.service.TaskService;
import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.spi.CloudConnectorFactory;
import com.vmops.internal.service.DeviceFraudDetectionService;
import com.vmops.internal.service.PaymentGatewayService;
import com.vmops.model.CreditCard;
import com.vmops.model.Invoice;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.billing.AccountStatement;
import com.vmops.model.billing.PaymentTransaction;
import com.vmops.model.billing.SalesLedgerCreditRecord;
import com.vmops.model.billing.SalesLedgerRecord;
import com.vmops.persistence.billing.AccountStatementDAO;
import com.vmops.persistence.billing.InvoiceDAO;
import com.vmops.service.billing.BillingAdminService;
import com.vmops.service.billing.BillingService;
import com.vmops.service.billing.BillingUtilityService;
import com.vmops.service.exceptions.CreditCardFraudCheckException;
import com.vmops.service.exceptions.PaymentGatewayServiceException;

@Transactional
public class BillingServiceImpl implements BillingService {

    /** The statement uuid that stands for the tenant's provisional statement. */
    private static final String CURRENT_STATEMENT = "current";

    /**
     * Whether a payment without a target pays off due invoices beyond what the payment type asks
     * for (see isPayOffDueInvoiceRequired): it does not.
     */
    private static final boolean PAY_OFF_DUE_INVOICES = false;

    @Autowired
    private BillingAdminService billingAdminService;

    @Autowired
    private BillingUtilityService billingUtilityService;

    @Autowired
    private ConnectorManagementService connectorManagementService;

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Autowired
    private InvoiceDAO invoiceDAO;

    @Autowired
    private TaskService taskService;

    @Override
    public AccountStatement getOrCreateProvisionalAccountStatement(Tenant tenant) {
        // Also used for every "current" statement lookup, so reading current invoices can create
        // and save a provisional statement.
        return billingAdminService.getOrCreateProvisionalAccountStatement(tenant);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AccountStatement> getAccountStatements(Tenant tenant, AccountStatement.State state, Integer page,
            Integer perPage, Boolean settled, Date from, Date to) {
        return accountStatementDAO.getAccountStatements(tenant, state, page, perPage, settled, from, to);
    }

    @Override
    public SalesLedgerRecord addPaymentOrCredit(Tenant tenant, BigDecimal amount, SalesLedgerRecord.Type type,
            String memo, Long invoiceId) {
        // The invoice is checked against the tenant before anything is charged, so a foreign
        // invoice id fails without a gateway call.
        Invoice invoice = invoiceId == null ? null : findInvoice(tenant, invoiceId);
        AccountStatement provisional = getOrCreateProvisionalAccountStatement(tenant);
        PaymentTransaction transaction = null;
        // The magnitude is tested, so both 20 and -20 reach the gateway for AUTO and MANUAL;
        // captureWithAuthorization gets the signed amount.
        if (isPaymentGatewayCommunicationRequired(amount.abs(), provisional.getFinalCharges(), type, tenant)) {
            transaction = paymentGateway().captureWithAuthorization(tenant, amount);
            // A NEW tenant is not yet active; its payment is treated as the initial deposit.
            boolean active = tenant.getState() != Tenant.State.NEW;
            // For a NEW tenant whose account type requires a deposit, a capture that did not
            // complete throws IllegalStateException, which rolls back the whole transaction.
            if (!active && tenant.getAccountType().isDepositRequired()
                    && transaction.getState() != PaymentTransaction.State.COMPLETED) {
                throw new IllegalStateException("The initial deposit of account " + tenant.getAccountId()
                        + " was not paid");
            }
            // A charge that is not booked ends here with null and no record: a failed AUTO
            // capture, or even a completed AUTO payment from a NEW tenant.
            if (!isSlrCreationRequired(tenant, type, active, transaction)) {
                return null;
            }
        }
        // Built whether or not the gateway was called; the transaction stays null for types other
        // than AUTO and MANUAL and for a zero amount.
        SalesLedgerCreditRecord record = new SalesLedgerCreditRecord(amount, provisional, type, memo, transaction);
        if (invoice != null) {
            // Paying a named invoice only lowers its amount due; settle is not called in this
            // case.
            payInvoice(invoice, amount);
        } else {
            // The record is never null here, so due invoices are paid off for AUTO and, while
            // PAY_OFF_DUE_INVOICES is false, never for MANUAL.
            billingUtilityService.settle(tenant, provisional, amount,
                    isPayOffDueInvoiceRequired(type, PAY_OFF_DUE_INVOICES, record));
        }
        // Only the statement is saved through its DAO; the record is then returned to the caller.
        accountStatementDAO.save(provisional);
        return record;
    }

    /** The tenant's invoice of the id; refused when the tenant has none of it. */
    private Invoice findInvoice(Tenant tenant, Long invoiceId) {
        Invoice invoice = invoiceDAO.find(invoiceId);
        // An unknown invoice and another tenant's invoice get the same IllegalArgumentException.
        if (invoice == null || !tenant.equals(invoice.getTenant())) {
            throw new IllegalArgumentException("Account " + tenant.getAccountId() + " has no invoice " + invoiceId);
        }
        return invoice;
    }

    /** Takes the amount off the amount due of the invoice, down to zero. */
    private void payInvoice(Invoice invoice, BigDecimal amount) {
        BigDecimal due = invoice.getAmountDue() == null ? BigDecimal.ZERO : invoice.getAmountDue();
        // Due 50 and amount 80 leaves 0, with the extra 30 not carried anywhere by this method; a
        // null amount due counts as 0.
        BigDecimal left = due.subtract(amount);
        invoice.setAmountDue(left.signum() > 0 ? left : BigDecimal.ZERO);
    }

    /** A payment goes through the payment gateway when it is an AUTO or MANUAL one of more than zero. */
    private boolean isPaymentGatewayCommunicationRequired(BigDecimal amount, BigDecimal finalCharges,
            SalesLedgerRecord.Type type, Tenant tenant) {
        return amount.signum() > 0 && (type == SalesLedgerRecord.Type.AUTO || type == SalesLedgerRecord.Type.MANUAL);
    }

    /**
     * A charge is booked when it completed and it is a MANUAL payment or one of an active (not
     * NEW) tenant.
     */
    private boolean isSlrCreationRequired(Tenant tenant, SalesLedgerRecord.Type type, boolean active,
            PaymentTransaction transaction) {
        // A null transaction is never booked.
        return transaction != null && transaction.getState() == PaymentTransaction.State.COMPLETED
                && (type == SalesLedgerRecord.Type.MANUAL || active);
    }

    /** A booked AUTO payment pays off due invoices; a MANUAL one only when asked to. */
    private boolean isPayOffDueInvoiceRequired(SalesLedgerRecord.Type type, boolean payOffDueInvoices,
            SalesLedgerRecord record) {
        // AUTO with false gives true, MANUAL with false gives false, MANUAL with true gives true;
        // any other type gives false.
        return record != null
                && (type == SalesLedgerRecord.Type.AUTO || (type == SalesLedgerRecord.Type.MANUAL && payOffDueInvoices));
    }

    @Override
    @Transactional(readOnly = true)
    public Invoice getInvoice(Tenant tenant, String statementUuid, String invoiceUuid) {
        // Null comes back both when the statement is unknown or another tenant's and when none of
        // its invoices has the uuid; a null invoiceUuid matches none.
        AccountStatement statement = statement(tenant, statementUuid);
        if (statement != null) {
            for (Invoice invoice : statement.getInvoices()) {
                if (invoice.getUuid().equals(invoiceUuid)) {
                    return invoice;
                }
            }
        }
        return null;
    }

    @Override
    @Transactional(readOnly = true)
    public Set<Invoice> getInvoices(Tenant tenant, String statementUuid, Map<String, String> filters) {
        AccountStatement statement = statement(tenant, statementUuid);
        if (statement == null) {
            return Collections.emptySet();
        }
        // A LinkedHashSet keeps the statement's invoice order and holds each invoice once.
        Set<Invoice> found = new LinkedHashSet<Invoice>();
        for (Invoice invoice : statement.getInvoices()) {
            if (matches(invoice, filters)) {
                found.add(invoice);
            }
        }
        return found;
    }

    /** The tenant's statement of the uuid, "current" being the provisional one, or null. */
    private AccountStatement statement(Tenant tenant, String statementUuid) {
        if (CURRENT_STATEMENT.equals(statementUuid)) {
            // "current" never yields null: the provisional statement is created when there is
            // none.
            return getOrCreateProvisionalAccountStatement(tenant);
        }
        AccountStatement statement = accountStatementDAO.findByParam(statementUuid);
        // A statement of another tenant is treated as not found.
        return statement != null && tenant.equals(statement.getTenant()) ? statement : null;
    }

    private static boolean matches(Invoice invoice, Map<String, String> filters) {
        // Each filter is optional, with absent or empty meaning no constraint, and an invoice must
        // pass all given ones; a null map throws NullPointerException.
        String state = filters.get("state");
        String type = filters.get("type");
        String username = filters.get("username");
        String handle = filters.get("handle");
        String q = filters.get("q");
        String due = filters.get("due");
        // State and type compare the string form of the invoice's value ignoring case, so "paid"
        // matches a value printing as PAID.
        if (StringUtils.isNotEmpty(state) && !state.equalsIgnoreCase(String.valueOf(invoice.getState()))) {
            return false;
        }
        if (StringUtils.isNotEmpty(type) && !type.equalsIgnoreCase(String.valueOf(invoice.getType()))) {
            return false;
        }
        // An invoice with no user fails any username filter.
        if (StringUtils.isNotEmpty(username)
                && (invoice.getUser() == null || !username.equalsIgnoreCase(invoice.getUser().getUsername()))) {
            return false;
        }
        // handle must equal the invoice handle exactly, case included, while q only needs to
        // appear in it, ignoring case.
        if (StringUtils.isNotEmpty(handle) && !handle.equals(invoice.getInvoiceHandle())) {
            return false;
        }
        if (StringUtils.isNotEmpty(q) && !StringUtils.containsIgnoreCase(invoice.getInvoiceHandle(), q)) {
            return false;
        }
        if (StringUtils.isNotEmpty(due)) {
            // "true" in any case keeps invoices with a positive amount due; any other text, such
            // as "yes", reads as false and keeps only those with none due.
            boolean hasDue = invoice.getAmountDue() != null && invoice.getAmountDue().signum() > 0;
            if (hasDue != Boolean.parseBoolean(due)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void editCreditCard(Tenant tenant, CreditCard creditCard, String ipAddress, String deviceSessionId,
            User actor) throws PaymentGatewayServiceException, CreditCardFraudCheckException {
        // The fraud check runs only with a device session id; without one, or with no enabled
        // fraud service, the card is updated without it.
        if (deviceSessionId != null) {
            DeviceFraudDetectionService deviceFraud = (DeviceFraudDetectionService) connectorManagementService
                    .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.DEVICE_FRAUD_CONTROL);
            // Only a REJECT verdict stops the change; any other verdict lets it go on.
            if (deviceFraud != null && deviceFraud.isEnabled()
                    && deviceFraud.assessPaymentRisk(deviceSessionId, Collections.singletonMap("accountId",
                            tenant.getAccountId())) == DeviceFraudDetectionService.ReviewStatus.REJECT) {
                throw new CreditCardFraudCheckException("The card change of account " + tenant.getAccountId()
                        + " from " + ipAddress + " was rejected by the device fraud check");
            }
        }
        // Pending payment-info tasks are completed only after the gateway update returns; if it
        // throws, they stay pending.
        paymentGateway().updateCreditCard(tenant, creditCard);
        for (Task task : taskService.getPendingTasks(tenant, PaymentInfoChangeTransaction.TYPE)) {
            taskService.completeTask(task, Task.State.SUCCESS, actor);
        }
    }

    private PaymentGatewayService paymentGateway() {
        // The gateway is looked up on each use rather than held in a field, and its absence fails
        // the calling operation.
        PaymentGatewayService gateway = (PaymentGatewayService) connectorManagementService
                .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
        if (gateway == null) {
            throw new IllegalStateException("No payment gateway is enabled");
        }
        return gateway;
    }
}
