/*
 * Both enableService methods keep the same order: reload the entity by id, stop if it already has
 * a handle for the instance, register it through the connector when that connector has the
 * matching handler, then attach the handle. The connector lookup runs only after the handle check,
 * so an unknown instance uuid fails only for entities not yet registered there.
 */
package com.vmops.internal.service.impl;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.spi.BaseConnector;
import com.citrix.cpbm.platform.spi.Connector;
import com.vmops.internal.service.ConnectorRegisterService;
import com.vmops.model.Tenant;
import com.vmops.model.TenantHandle;
import com.vmops.model.User;
import com.vmops.model.UserHandle;
import com.vmops.persistence.TenantDAO;
import com.vmops.persistence.UserDAO;
import com.vmops.persistence.UserHandleDAO;

/**
 * Registers tenants and users through the life-cycle handlers of the instance's connector and
 * records the handle the instance knows them by: the tenant's account id, the user's username.
 * Registering again what has a handle in the instance does nothing.
 */
@Transactional
public class ConnectorRegisterServiceImpl implements ConnectorRegisterService {

    @Autowired
    private ConnectorManagementService connectorManagementService;

    @Autowired
    private TenantDAO tenantDAO;

    @Autowired
    private UserDAO userDAO;

    @Autowired
    private UserHandleDAO userHandleDAO;

    @Override
    public void enableService(User user, String serviceInstanceUuid) {
        // Reloading by id makes the new handle point at the stored user within this transaction,
        // not at the object the caller passed.
        User registered = userDAO.find(user.getId());
        Map<String, Object> handleOf = new HashMap<String, Object>();
        handleOf.put("user", registered);
        handleOf.put("serviceInstanceUuid", serviceInstanceUuid);
        // A handle found for this user and instance means registration already happened, so the
        // call returns without contacting the connector.
        if (userHandleDAO.findDistinctByCriteria(handleOf) != null) {
            return;
        }
        Connector connector = connector(serviceInstanceUuid);
        // A connector that is not a Connector, or has no user handler, still gets a handle
        // recorded, so the user counts as enabled without any registration call.
        if (connector != null && connector.getUserLifeCycleHandler() != null) {
            connector.getUserLifeCycleHandler().register(registered);
        }
        // An exception from register above propagates before this point, so no handle is saved for
        // a failed registration.
        UserHandle handle = new UserHandle(registered, serviceInstanceUuid, new HashMap<String, Object>(), null);
        handle.setHandle(registered.getUsername());
        userHandleDAO.save(handle);
    }

    @Override
    public void enableService(Tenant tenant, String serviceInstanceUuid, Map<String, String> accountConfig) {
        Tenant registered = tenantDAO.find(tenant.getId());
        // The existing handles are checked in memory by comparing uuids; serviceInstanceUuid must
        // not be null, since equals is called on it.
        for (TenantHandle handle : registered.getHandles()) {
            if (serviceInstanceUuid.equals(handle.getServiceInstanceUuid())) {
                return;
            }
        }
        Connector connector = connector(serviceInstanceUuid);
        if (connector != null && connector.getAccountLifeCycleHandler() != null) {
            // The account handler receives accountConfig as given; if it throws, no handle is
            // added.
            connector.getAccountLifeCycleHandler().register(registered, accountConfig);
        }
        TenantHandle handle = new TenantHandle();
        handle.setHandle(registered.getAccountId());
        handle.setServiceInstanceUuid(serviceInstanceUuid);
        handle.setTenant(registered);
        // No DAO save is called here; the handle is only added to the loaded tenant's handles.
        registered.addHandle(handle);
    }

    /**
     * The connector of the instance when it follows accounts and users, else null.
     *
     * @throws IllegalArgumentException when there is no such instance
     */
    private Connector connector(String serviceInstanceUuid) {
        BaseConnector connector = connectorManagementService.getServiceInstance(serviceInstanceUuid);
        if (connector == null) {
            throw new IllegalArgumentException("No service instance has uuid " + serviceInstanceUuid);
        }
        // Null rather than an error for a connector that is not a Connector, so the callers record
        // the handle without registering.
        return connector instanceof Connector ? (Connector) connector : null;
    }
}
