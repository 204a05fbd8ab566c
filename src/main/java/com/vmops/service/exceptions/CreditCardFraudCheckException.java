/*
 * A checked exception, so each method that lets it escape must declare it, as
 * BillingService.editCreditCard does next to PaymentGatewayServiceException.
 */
package com.vmops.service.exceptions;

/**
 * The credit card fraud check could not be made.
 */
public class CreditCardFraudCheckException extends Exception {

    private static final long serialVersionUID = 1L;

    public CreditCardFraudCheckException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public CreditCardFraudCheckException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreditCardFraudCheckException(Throwable cause) {
        super(cause);
    }
}
