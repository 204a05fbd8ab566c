/*
 * Fakes a payment gateway on top of AbstractPaymentGatewayService, returning a fixed billing
 * address and card and steering capture results by amount. Whether a tenant has a gateway account
 * is tracked through a custom field. Updating the address or card writes a fresh random UUID under
 * the profile id field, and isAccountExistInPaymentGateway then reports true for that tenant. The
 * billing address is static and replaced by updateBillingAddress, so every instance in the same
 * JVM sees the new value.
 */
package common;

import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.citrix.cpbm.platform.spi.AccountLifecycleHandler;
import com.citrix.cpbm.platform.spi.UserLifecycleHandler;
import com.vmops.internal.service.CustomFieldService;
import com.vmops.internal.service.PaymentGatewayService;
import com.vmops.model.Address;
import com.vmops.model.CreditCard;
import com.vmops.model.CustomField;
import com.vmops.model.Tenant;
import com.vmops.service.exceptions.PaymentGatewayServiceException;
import com.vmops.service.impl.AbstractPaymentGatewayService;

import java.math.BigDecimal;
import java.util.UUID;

import org.easymock.EasyMock;
import org.springframework.beans.factory.annotation.Autowired;

public class MockPaymentGatewayService extends AbstractPaymentGatewayService implements PaymentGatewayService {

    private static Address VALID_BILLING_ADDRESS = new Address("52 Vexford Lane", null, "Anaheim", "California",
            "92808", "US");

    private static final CreditCard VALID_CREDIT_CARD = new CreditCard("VISA", "4111111111111111", 12, 2011, null,
            "Firstly Lastly", VALID_BILLING_ADDRESS);

    /**
     * Name of the tenant custom field that marks a gateway profile. It is public and not final, so
     * tests can read or reassign it.
     */
    public static String PAYMENT_GATEWAY_PROFILE_ID = "paymentGateway.profileId";

    /**
     * Capture amounts are compared after longValue(), which drops any fraction, so 1010.75 matches
     * amountForWhichExceptionThrown just as 1010 does.
     */
    public static final long amountForWhichTransactionToFail = -123L;

    public static final long amountForWhichTransactionDelayed = 20003L;

    public static final long amountForWhichExceptionThrown = 1010L;

    /**
     * Plain EasyMock mocks, one pair per gateway instance, returned by the lifecycle handler
     * getters below.
     */
    private AccountLifecycleHandler accountLifecycleHandler = EasyMock.createMock(AccountLifecycleHandler.class);

    private UserLifecycleHandler userLifecycleHandler = EasyMock.createMock(UserLifecycleHandler.class);

    @Autowired
    private CustomFieldService customFieldService;

    @Override
    public Address getBillingAddress(Tenant tenant) {
        return VALID_BILLING_ADDRESS;
    }

    @Override
    public CreditCard getCreditCard(Tenant tenant) {
        return VALID_CREDIT_CARD;
    }

    @Override
    public Tenant updateBillingAddress(Tenant tenant, Address billingAddress) throws PaymentGatewayServiceException {
        VALID_BILLING_ADDRESS = billingAddress;
        // Only the emptiness of this value is checked later, by isAccountExistInPaymentGateway,
        // which turns true once either update method has run for the tenant.
        customFieldService.updateOrCreateCustomField(PAYMENT_GATEWAY_PROFILE_ID, UUID.randomUUID().toString(), tenant);
        return tenant;
    }

    @Override
    public Tenant updateCreditCard(Tenant tenant, CreditCard creditCard) throws PaymentGatewayServiceException {
        customFieldService.updateOrCreateCustomField(PAYMENT_GATEWAY_PROFILE_ID, UUID.randomUUID().toString(), tenant);
        return tenant;
    }

    @Override
    public boolean isAccountExistInPaymentGateway(Tenant tenant) {
        CustomField cField = customFieldService.findCustomFieldByName(PAYMENT_GATEWAY_PROFILE_ID, tenant);
        // A missing field, a null value and an empty string all count as no account.
        if (cField == null || cField.getValue() == null || cField.getValue().isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public AccountLifecycleHandler getAccountLifeCycleHandler() {
        return accountLifecycleHandler;
    }

    @Override
    public UserLifecycleHandler getUserLifeCycleHandler() {
        return userLifecycleHandler;
    }

    @Override
    protected Status doAuthorize(Tenant tenant, BigDecimal amount) throws PaymentGatewayServiceException {
        // Only tenant id 2 is authorized, with status code 200 and the requested amount; any other
        // tenant gets null.
        if (tenant.getId().longValue() == 2) {
            return new Status("transactionHandle", amount, "200");
        }
        return null;
    }

    @Override
    protected Status doCancelAuthorization(Tenant tenant, String paymentTransactionId, BigDecimal amount)
            throws PaymentGatewayServiceException {
        return null;
    }

    @Override
    protected Status doCaptureForExistingAuthorization(Tenant tenant, String paymentTransactionId, BigDecimal amount)
            throws PaymentGatewayServiceException {
        return null;
    }

    @Override
    protected Status doCaptureWithAuthorization(Tenant tenant, BigDecimal amount) throws PaymentGatewayServiceException {
        // The default result is handle abcd with code 101. Worked cases: -123 gives an empty
        // handle, 1010 throws RuntimeException instead of returning, and 20003 or any other amount
        // returns the default.
        Status status = new Status("abcd", amount, "101");
        if (amount.longValue() == amountForWhichTransactionToFail) {
            status = new Status("", amount, "101");
        } else if (amount.longValue() == amountForWhichTransactionDelayed) {
            status = new Status("abcd", amount, "101");
        } else if (amount.longValue() == amountForWhichExceptionThrown) {
            throw new RuntimeException("error occured");
        }
        return status;
    }

    @Override
    protected Status doChargeback(Tenant tenant, String transactionHandle, BigDecimal amount)
            throws PaymentGatewayServiceException {
        // Echoes the given handle and amount back with status code test.
        return new Status(transactionHandle, amount, "test");
    }

    @Override
    public String getServiceUUID() {
        return null;
    }

    @Override
    public String getServiceInstanceUUID() {
        return null;
    }

    @Override
    public ServiceInstanceConfiguration getServiceInstanceConfiguration() {
        return null;
    }

    @Override
    public void setServiceInstanceConfiguration(ServiceInstanceConfiguration serviceInstanceConfiguration) {

    }

    @Override
    public boolean getStatus() {
        return false;
    }
}
