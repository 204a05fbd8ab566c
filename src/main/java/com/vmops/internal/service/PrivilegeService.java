package com.vmops.internal.service;

import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * Object permissions, kept as access control lists.
 */
public interface PrivilegeService {

    /** Gives a saved user the rights over itself. */
    void newUser(User user);

    /** Gives a service-provider user the rights over the system tenant. */
    void newServiceProviderUser(User user);

    /** Gives a saved tenant's owner the rights over the tenant. */
    void newTenant(Tenant tenant);
}
