package com.vmops.internal.service;

import com.vmops.model.Profile;
import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * Object permissions, kept as access control lists. The grants of roles come from the
 * role-permission table (AclRolePermission); every method may be called again on the same object
 * and then adds only what is missing.
 */
public interface PrivilegeService {

    /**
     * Gives a saved user's record to the roles listed for users, and READ and WRITE on it to the
     * user itself and to its tenant's owner.
     */
    void newUser(User user);

    /**
     * Opens the service provider's tenant, the tenant of this user, to the roles listed for it.
     * The user need not be saved yet.
     */
    void newServiceProviderUser(User user);

    /** Gives a saved tenant to the roles listed for tenants, and READ and WRITE on it to its owner. */
    void newTenant(Tenant tenant);

    /** The profile a new user of a tenant gets. */
    Profile getUserProfile();

    /** The profile a tenant's owner gets. */
    Profile getOwnerProfile();
}
