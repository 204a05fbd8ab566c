/*
 * Checked and declared by every raw gateway operation of AbstractPaymentGatewayService;
 * captureWithAuthorization catches it, logs it and stores the transaction ERRORED instead of
 * rethrowing.
 */
package com.vmops.service.exceptions;

/**
 * The payment gateway failed or refused a request.
 */
public class PaymentGatewayServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PaymentGatewayServiceException(String message) {
        super(message);
    }

    public PaymentGatewayServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PaymentGatewayServiceException(Throwable cause) {
        super(cause);
    }
}
