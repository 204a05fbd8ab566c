package com.vmops.internal.service;

import java.util.Map;

import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * Registers tenants and users with the service instances they use.
 */
public interface ConnectorRegisterService {

    /**
     * The user form takes no account configuration.
     */
    void enableService(User user, String serviceInstanceUuid);

    /**
     * The tenant form takes the account configuration as names to values.
     */
    void enableService(Tenant tenant, String serviceInstanceUuid, Map<String, String> accountConfig);
}
