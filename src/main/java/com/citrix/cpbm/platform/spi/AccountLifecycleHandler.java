package com.citrix.cpbm.platform.spi;

import java.util.Map;

import com.vmops.model.Tenant;

/**
 * Told by the platform when an account changes state.
 */
public interface AccountLifecycleHandler {

    /**
     * Opens the account in the service instance, with the account configuration the tenant chose;
     * the instance knows it by the tenant's account id.
     */
    void register(Tenant tenant, Map<String, String> accountConfig);

    void suspend(Tenant tenant);

    void restrict(Tenant tenant);
}
