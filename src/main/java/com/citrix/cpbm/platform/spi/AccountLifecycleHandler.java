package com.citrix.cpbm.platform.spi;

import com.vmops.model.Tenant;

/**
 * Told by the platform when an account changes state.
 */
public interface AccountLifecycleHandler {

    void suspend(Tenant tenant);

    void restrict(Tenant tenant);
}
