package com.vmops.internal.service;

import java.math.BigDecimal;

import com.citrix.cpbm.platform.spi.Connector;
import com.vmops.model.Address;
import com.vmops.model.CreditCard;
import com.vmops.model.Tenant;
import com.vmops.model.billing.PaymentTransaction;
import com.vmops.service.exceptions.PaymentGatewayServiceException;

/**
 * The payment gateway: keeps the tenants' billing addresses and cards and moves money.
 */
public interface PaymentGatewayService extends Connector {

    /**
     * Read from the gateway, which keeps the billing addresses.
     */
    Address getBillingAddress(Tenant tenant);

    CreditCard getCreditCard(Tenant tenant);

    /**
     * Returns the tenant; a gateway failure comes back as the checked
     * PaymentGatewayServiceException.
     */
    Tenant updateBillingAddress(Tenant tenant, Address billingAddress) throws PaymentGatewayServiceException;

    /**
     * Same as the address update, for the card.
     */
    Tenant updateCreditCard(Tenant tenant, CreditCard creditCard) throws PaymentGatewayServiceException;

    /** True when the gateway holds an account for the tenant. */
    boolean isAccountExistInPaymentGateway(Tenant tenant);

    /**
     * Charges the amount to the tenant's card, authorizing and capturing at once. The stored
     * transaction is COMPLETED when the gateway gave a transaction handle and ERRORED otherwise.
     */
    PaymentTransaction captureWithAuthorization(Tenant tenant, BigDecimal amount);
}
