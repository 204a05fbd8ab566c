/*
 * Fakes IP-to-country lookup. getCountryCode ignores the address and returns an empty string
 * without throwing, the status is false, and the UUID and configuration getters return null.
 */
package common;

import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.vmops.internal.service.IPtoCountryService;
import com.vmops.service.exceptions.IPtoCountryException;

public class MockIPtoCountryServiceImpl implements IPtoCountryService{

    @Override
    public String getCountryCode(String ipaddress)
            throws IPtoCountryException {
        return "";
    }

    /**
     * The configuration passed in is dropped, and nothing is stored for the getters.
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
