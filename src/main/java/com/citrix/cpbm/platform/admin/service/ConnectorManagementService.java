package com.citrix.cpbm.platform.admin.service;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import com.citrix.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.citrix.cpbm.platform.admin.service.utils.ServiceResponse;
import com.citrix.cpbm.platform.spi.BaseConnector;
import com.citrix.cpbm.platform.spi.CloudConnectorFactory;
import com.vmops.model.AccountType;
import com.vmops.model.Service;
import com.vmops.model.ServiceInstance;

/**
 * Registers the services that connector bundles define, keeps their instances and hands out the
 * connectors of the instances. A connector comes from the factory that the service's connector
 * bundle makes available; when that factory is missing, the lookups throw IllegalStateException.
 */
public interface ConnectorManagementService {

    /**
     * Registers the service that the definition describes, or upgrades the registered service of
     * the same adapter to it. The definition must declare the bundle's version. Failures are
     * reported in the response, never thrown.
     */
    ServiceResponse register(InputStream serviceDefinition, String bundleName, String version);

    /**
     * Checks the definition against the registered service of the same adapter and, when every
     * upgrade rule holds, upgrades the service to it (a service not registered yet is
     * registered). A refused definition changes nothing but the service's version history.
     */
    void validateServiceXml(InputStream serviceDefinition, String bundleName, String version,
            ServiceResponse response) throws ConnectorManagementServiceException;

    /** The connectors of every instance of the service. */
    List<BaseConnector> getAllServiceInstances(String serviceUuid);

    /**
     * The service is looked up again by its uuid, so it must not be null. Its in-memory instances
     * are not used, only those stored with the service of that uuid. A missing connector factory
     * throws IllegalStateException, as for the uuid form.
     */
    List<BaseConnector> getAllServiceInstances(Service service);

    /** The connector of the instance, or null when there is no such instance. */
    BaseConnector getServiceInstance(String serviceInstanceUuid);

    /** The connector of the instance of an OSS service, or null when there is no such instance. */
    BaseConnector getOSSServiceInstance(String serviceInstanceUuid);

    /**
     * The connector of the first instance of an enabled OSS service of the category, or null
     * when there is none.
     */
    BaseConnector getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType category);

    /** The instances of OSS services. */
    List<ServiceInstance> getOSSTypeServiceInstances();

    /**
     * Stores a new instance after checking its values (given values, by property name, replace
     * the instance's; null gives none): a required value must not be blank, a unique one must not
     * be held by another instance (DuplicateValueForUniqueServiceConfigException), and the
     * instance's connector must answer. A failure is put in the response, not thrown.
     */
    void addInstance(ServiceInstance instance, ServiceResponse response, Map<String, String> values)
            throws ConnectorManagementServiceException;

    /**
     * Stores the changed values of an instance, checked as in addInstance; a failure is put in the
     * response as well as thrown.
     */
    void updateInstance(ServiceInstance instance, ServiceResponse response, Map<String, String> values)
            throws ConnectorManagementServiceException;

    /**
     * Sets the account controls of the account type on the instance (values by control name)
     * and checks them as in addInstance: a unique control must not hold the value that another
     * instance holds for the same account type. They are stored now, or with the instance when it
     * is a new one, not stored yet.
     */
    void addUpdateAccountControlsForInstance(AccountType accountType, ServiceInstance instance, boolean newInstance,
            Map<String, String> controls) throws ConnectorManagementServiceException;

    /** Whether the service defines a role held within tenants, so its users must be registered with it. */
    boolean hasTenantScopedRole(Service service);
}
