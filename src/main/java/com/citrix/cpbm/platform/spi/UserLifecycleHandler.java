package com.citrix.cpbm.platform.spi;

import com.vmops.model.User;

/**
 * Told by the platform when a user changes.
 */
public interface UserLifecycleHandler {

    /** Makes the user known to the service instance. */
    void register(User user);
}
