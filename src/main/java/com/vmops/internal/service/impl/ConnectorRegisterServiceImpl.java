package com.vmops.internal.service.impl;

import java.util.Map;

import com.vmops.internal.service.ConnectorRegisterService;
import com.vmops.model.Tenant;
import com.vmops.model.User;

public class ConnectorRegisterServiceImpl implements ConnectorRegisterService {

    @Override
    public void enableService(User user, String serviceInstanceUuid) {
        throw new UnsupportedOperationException("Registering users with a service comes with the connector issue");
    }

    @Override
    public void enableService(Tenant tenant, String serviceInstanceUuid, Map<String, String> accountConfig) {
        throw new UnsupportedOperationException("Registering tenants with a service comes with the connector issue");
    }
}
