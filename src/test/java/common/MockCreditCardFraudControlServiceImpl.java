/*
 * Stands in for the credit card fraud check with fixed answers. Every card gets risk score zero
 * and no exception is thrown, the status is false, and the UUID and configuration getters return
 * null.
 */
package common;

import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.vmops.internal.service.CreditCardFraudControlService;
import com.vmops.model.CreditCard;
import com.vmops.model.Tenant;
import com.vmops.service.exceptions.CreditCardFraudCheckException;

public class MockCreditCardFraudControlServiceImpl implements CreditCardFraudControlService {

    @Override
    public float getRiskScore(Tenant tenant, String ipAddress, CreditCard creditCard) throws CreditCardFraudCheckException {
        
        return 0;
    }

    /**
     * Ignores the configuration it is given, so getServiceInstanceConfiguration still returns null
     * afterwards.
     */
    @Override
    public void setServiceInstanceConfiguration(
            ServiceInstanceConfiguration serviceInstanceConfiguration) {
        
    }

    @Override
    public boolean getStatus() {
        return false;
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

}
