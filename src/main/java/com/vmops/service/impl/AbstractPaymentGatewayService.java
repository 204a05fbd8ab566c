package com.vmops.service.impl;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

import com.vmops.model.Tenant;
import com.vmops.model.billing.PaymentTransaction;
import com.vmops.persistence.billing.PaymentTransactionDAO;
import com.vmops.service.exceptions.PaymentGatewayServiceException;

/**
 * Base of payment gateway connectors: a gateway implements the raw operations, each answering a
 * {@link Status}.
 */
public abstract class AbstractPaymentGatewayService {

    /**
     * The answer of a gateway operation: the gateway's transaction handle, the amount and the
     * gateway's result code.
     */
    public static class Status {

        private final String handle;

        private final BigDecimal amount;

        private final String code;

        public Status(String handle, BigDecimal amount, String code) {
            this.handle = handle;
            this.amount = amount;
            this.code = code;
        }

        public String getHandle() {
            return handle;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public String getCode() {
            return code;
        }
    }

    private static final Logger LOGGER = Logger.getLogger(AbstractPaymentGatewayService.class);

    @Autowired
    private PaymentTransactionDAO paymentTransactionDAO;

    /**
     * Stores the transaction IN_PROGRESS while the gateway works, then with the gateway's answer:
     * COMPLETED when it gave a transaction handle, ERRORED when it gave none, no answer or a
     * refusal.
     */
    public PaymentTransaction captureWithAuthorization(Tenant tenant, BigDecimal amount) {
        // Saved and flushed before the gateway is called, so the attempt is written to the
        // database before money can move.
        PaymentTransaction transaction = new PaymentTransaction(tenant, 0, PaymentTransaction.State.IN_PROGRESS,
                PaymentTransaction.Type.CAPTURE);
        transaction.setAmount(amount);
        transaction.setTransactionTime(new Date());
        paymentTransactionDAO.save(transaction);
        paymentTransactionDAO.flush();
        Status status;
        try {
            status = doCaptureWithAuthorization(tenant, amount);
        } catch (PaymentGatewayServiceException e) {
            LOGGER.warn("The payment gateway refused a capture of " + amount + " for account " + tenant.getAccountId(),
                    e);
            // A refusal is treated like no answer: the transaction ends ERRORED and keeps no
            // status code.
            status = null;
        }
        // A handle that is empty counts as missing. Only a non-empty handle marks the capture
        // COMPLETED.
        if (status == null || status.getHandle() == null || status.getHandle().length() == 0) {
            transaction.setState(PaymentTransaction.State.ERRORED);
        } else {
            transaction.setState(PaymentTransaction.State.COMPLETED);
            transaction.setTransactionHandle(status.getHandle());
            transaction.setTransactedAmount(status.getAmount());
        }
        // The gateway's code is kept even on ERRORED, so a refusal that is answered with a code
        // records it.
        if (status != null) {
            transaction.setStatusCode(statusCode(status.getCode()));
        }
        // The second save stores the final state over the IN_PROGRESS row.
        paymentTransactionDAO.save(transaction);
        paymentTransactionDAO.flush();
        return transaction;
    }

    /** The gateway's result code as a number, 0 when it is none. */
    private static int statusCode(String code) {
        try {
            // Surrounding blanks are ignored. For example, " 200 " gives 200, and "A1" or null
            // gives 0.
            return code == null ? 0 : Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Each gateway implements the raw operations and throws PaymentGatewayServiceException to
     * refuse.
     */
    protected abstract Status doAuthorize(Tenant tenant, BigDecimal amount) throws PaymentGatewayServiceException;

    protected abstract Status doCancelAuthorization(Tenant tenant, String paymentTransactionId, BigDecimal amount)
            throws PaymentGatewayServiceException;

    protected abstract Status doCaptureForExistingAuthorization(Tenant tenant, String paymentTransactionId,
            BigDecimal amount) throws PaymentGatewayServiceException;

    protected abstract Status doCaptureWithAuthorization(Tenant tenant, BigDecimal amount)
            throws PaymentGatewayServiceException;

    protected abstract Status doChargeback(Tenant tenant, String transactionHandle, BigDecimal amount)
            throws PaymentGatewayServiceException;
}
