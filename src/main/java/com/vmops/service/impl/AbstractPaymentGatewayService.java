package com.vmops.service.impl;

import java.math.BigDecimal;

import com.vmops.model.Tenant;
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
