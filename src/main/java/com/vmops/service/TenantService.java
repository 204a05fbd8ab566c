package com.vmops.service;

import java.util.Map;

import com.vmops.model.Channel;
import com.vmops.model.Tenant;
import com.vmops.model.TenantHandle;
import com.vmops.model.User;

/**
 * Tenant accounts.
 */
public interface TenantService {

    /**
     * Opens an account: saves the tenant with its owner, gives it an account number and the
     * owner's rights. Returns the saved tenant.
     */
    Tenant createAccount(Tenant tenant, User owner, Channel channel, Map<String, String> customFields);

    /**
     * The tenant with this uuid.
     *
     * @throws com.vmops.service.exceptions.NoSuchTenantException when there is none
     */
    Tenant get(String uuid);

    /** The handle of the tenant with this uuid in the service instance of this uuid, or null. */
    TenantHandle getTenantHandle(String tenantUuid, String serviceInstanceUuid);

    /** Subscribes the tenant to the service instance of this uuid. */
    void enableService(Tenant tenant, String serviceInstanceUuid, Map<String, String> properties, boolean now);
}
