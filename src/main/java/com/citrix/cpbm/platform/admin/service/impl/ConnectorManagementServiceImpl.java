/*
 * Registers and upgrades services from the definitions in connector bundles, stores service
 * instances with their checked values, and builds connectors for instances. register and
 * validateServiceXml both go through apply. apply checks the definition's version, creates or
 * merges the service through ServiceDefinitionMerger, records a version-history entry and then
 * keeps the account configuration editor. Instance writes call setValues and then checkValues
 * (required and unique rules) before storing. connect finds the adapter's factory through
 * BootstrapActivator and passes it the values that the service set on the instance. Failures go
 * into the caller's ServiceResponse. register and addInstance stop there, while the other writes
 * also rethrow.
 */
package com.citrix.cpbm.platform.admin.service.impl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.citrix.cpbm.platform.admin.service.ConnectorManagementService;
import com.citrix.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceProperty;
import com.citrix.cpbm.platform.admin.service.utils.ServiceResponse;
import com.citrix.cpbm.platform.bootstrap.service.BootstrapActivator;
import com.citrix.cpbm.platform.spi.BaseConnector;
import com.citrix.cpbm.platform.spi.CloudConnectorFactory;
import com.vmops.model.AccountConfigurationServiceConfigMetadata;
import com.vmops.model.AccountControlServiceConfigMetadata;
import com.vmops.model.AccountType;
import com.vmops.model.Authority;
import com.vmops.model.Service;
import com.vmops.model.ServiceConfiguration;
import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceInstanceConfig;
import com.vmops.model.ServiceVersionInfo;
import com.vmops.model.ServiceVersionInfo.ServiceVersionStatus;
import com.vmops.persistence.ServiceConfigurationDAO;
import com.vmops.persistence.ServiceDAO;
import com.vmops.persistence.ServiceInstanceConfigurationDAO;
import com.vmops.persistence.ServiceInstanceDao;
import com.vmops.service.AuthorityService;
import com.vmops.service.exceptions.DuplicateValueForUniqueServiceConfigException;

@Transactional
public class ConnectorManagementServiceImpl implements ConnectorManagementService {

    private static final Logger LOGGER = Logger.getLogger(ConnectorManagementServiceImpl.class);

    @Autowired
    private ServiceDAO serviceDAO;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Autowired
    private ServiceConfigurationDAO serviceConfigurationDAO;

    @Autowired
    private ServiceInstanceConfigurationDAO serviceInstanceConfigurationDAO;

    @Autowired
    private ConnectorConfigurationManager connectorConfigurationManager;

    @Autowired
    private AuthorityService authorityService;

    @Override
    public ServiceResponse register(InputStream serviceDefinition, String bundleName, String version) {
        // A fresh response per call; its status is set to SUCCESS only when apply returns,
        // otherwise response.fail records the exception.
        ServiceResponse response = new ServiceResponse();
        try {
            apply(ServiceDefinition.read(serviceDefinition), bundleName, version);
            response.setStatus(ServiceResponse.Status.SUCCESS);
        } catch (ConnectorManagementServiceException e) {
            // getException gives the cause when there is one, so the log shows the underlying rule
            // rather than a wrapping message.
            LOGGER.warn("The service definition of bundle " + bundleName + " " + version + " was refused: "
                    + e.getException().getMessage());
            response.fail(e);
        }
        return response;
    }

    @Override
    public void validateServiceXml(InputStream serviceDefinition, String bundleName, String version,
            ServiceResponse response) throws ConnectorManagementServiceException {
        try {
            apply(ServiceDefinition.read(serviceDefinition), bundleName, version);
            response.setStatus(ServiceResponse.Status.SUCCESS);
        } catch (ConnectorManagementServiceException e) {
            // Unlike register, the failure is both recorded in the caller's response and rethrown.
            response.fail(e);
            throw e;
        }
    }

    /** Registers the service of the definition, or upgrades the registered service of its adapter. */
    private void apply(ServiceDefinition definition, String bundleName, String version)
            throws ConnectorManagementServiceException {
        // Checked before anything is read or stored, e.g. bundle version 2.1 carrying a definition
        // of version 2.0 is refused with no trace in the database.
        if (!definition.version.equals(version)) {
            throw new ConnectorManagementServiceException("The service definition of bundle " + bundleName
                    + " is of version " + definition.version + ", not of the bundle's version " + version);
        }
        // The registered service is found by adapterRef, not by uuid; when several match, the
        // first returned is upgraded.
        List<Service> registered = serviceDAO.findByCriteria(null,
                Collections.<String, Object> singletonMap("adapterRef", definition.adapterRef));
        Service service;
        if (registered.isEmpty()) {
            // A new service takes the bundle's version, its fields from the merge, and a history
            // entry with no previous version.
            service = new Service();
            service.setVendorVersion(version);
            ServiceDefinitionMerger.merge(service, definition);
            service.getServiceVersionInfo().add(
                    new ServiceVersionInfo(service, version, null, ServiceVersionStatus.SUCCESS));
        } else {
            service = registered.get(0);
            String previous = service.getVendorVersion();
            // Registering the same version again is refused before any history entry is added or
            // anything is saved.
            if (version.equals(previous)) {
                throw new ConnectorManagementServiceException("Service already registered");
            }
            try {
                // checkUpgrade runs before merge, so a refused definition leaves the service's
                // fields untouched.
                ServiceDefinitionMerger.checkUpgrade(service, definition);
            } catch (ConnectorManagementServiceException e) {
                service.getServiceVersionInfo().add(
                        new ServiceVersionInfo(service, version, previous, ServiceVersionStatus.FAILURE));
                // The FAILURE entry records previous and offered versions, e.g. 1.0 and 2.0.
                // Spring rolls back by default only on unchecked exceptions, and this exception is
                // checked, so the saved entry stays.
                serviceDAO.save(service);
                throw e;
            }
            // merge returns the property definitions the new definition drops, and their stored
            // values are deleted so that no value points at a removed definition.
            for (ServiceConfigurationMetadata dropped : ServiceDefinitionMerger.merge(service, definition)) {
                deleteValues(dropped);
            }
            // The version moves only after checks and merge succeeded; the history then records
            // previous to new, e.g. 1.0 to 2.0.
            service.setVendorVersion(version);
            service.getServiceVersionInfo().add(
                    new ServiceVersionInfo(service, version, previous, ServiceVersionStatus.SUCCESS));
        }
        // Saved in both branches before the editor is kept, since that step looks up values by
        // this service.
        serviceDAO.save(service);
        // Runs for new and upgraded services alike; a definition without an editor passes null.
        updateAccountConfigurationEditor(service, definition.accountConfigurationEditor);
    }

    /** Deletes the values that instances and configurers hold for a property definition. */
    private void deleteValues(ServiceConfigurationMetadata metadata) {
        for (ServiceInstanceConfig value : serviceInstanceConfigurationDAO.findByMetadata(metadata)) {
            // Removed from the instance's collection before deletion, so the instance held in the
            // session no longer lists a deleted value.
            value.getServiceInstance().getServiceInstanceConfig().remove(value);
            serviceInstanceConfigurationDAO.delete(value);
        }
        for (ServiceConfiguration value : serviceConfigurationDAO.findByMetadata(metadata)) {
            serviceConfigurationDAO.delete(value);
        }
    }

    /**
     * Keeps the editor of the account configuration: a property definition and its value set by
     * the service. Without an editor, a value held before is blanked and the definition kept.
     */
    private void updateAccountConfigurationEditor(Service service, String editor) {
        String name = ServiceDefinitionMerger.ACCOUNT_CONFIGURATION_EDITOR;
        AccountConfigurationServiceConfigMetadata metadata = null;
        // The loop does not break, so with duplicate names the last match is used.
        for (AccountConfigurationServiceConfigMetadata property : service.getAccountConfigServiceConfigMetadata()) {
            if (name.equals(property.getName())) {
                metadata = property;
            }
        }
        if (metadata == null) {
            if (editor == null) {
                // Neither a definition nor an editor: there is nothing to keep.
                return;
            }
            // The new definition is added and saved before a value refers to it.
            metadata = new AccountConfigurationServiceConfigMetadata(service, false, name, "String", null, false,
                    null);
            service.getAccountConfigServiceConfigMetadata().add(metadata);
            serviceDAO.save(service);
        }
        ServiceConfiguration value = null;
        for (ServiceConfiguration configuration : serviceConfigurationDAO.findByTargetTypeId(service)) {
            if (name.equals(configuration.getName())) {
                value = configuration;
            }
        }
        if (value == null) {
            if (editor == null) {
                // With a definition but no value and no editor, nothing is created.
                return;
            }
            value = new ServiceConfiguration();
            value.setName(name);
            value.setService(service);
            value.setServiceConfigMetadata(metadata);
            // The service itself is the configurer, which sets this value apart from values set by
            // instances or account types.
            value.setServiceConfigurer(service);
        }
        // Reaching here with a null editor means a value existed before, so that value is blanked
        // and kept.
        value.setValue(editor);
        serviceConfigurationDAO.save(value);
    }

    @Override
    @Transactional(readOnly = true)
    public List<BaseConnector> getAllServiceInstances(String serviceUuid) {
        List<BaseConnector> connectors = new ArrayList<BaseConnector>();
        for (ServiceInstance instance : connectorConfigurationManager.getServiceInstances(serviceUuid)) {
            // Connectors are built one by one; if any instance's adapter has no factory, the whole
            // call throws IllegalStateException.
            connectors.add(connect(instance));
        }
        return connectors;
    }

    @Override
    @Transactional(readOnly = true)
    public List<BaseConnector> getAllServiceInstances(Service service) {
        // The service must not be null; the instances are looked up again through its uuid.
        return getAllServiceInstances(service.getUuid());
    }

    @Override
    @Transactional(readOnly = true)
    public BaseConnector getServiceInstance(String serviceInstanceUuid) {
        ServiceInstance instance = connectorConfigurationManager.getInstance(serviceInstanceUuid);
        // Null only when no instance has the uuid; connect can still throw for a missing factory.
        return instance == null ? null : connect(instance);
    }

    @Override
    @Transactional(readOnly = true)
    public BaseConnector getOSSServiceInstance(String serviceInstanceUuid) {
        ServiceInstance instance = connectorConfigurationManager.getInstance(serviceInstanceUuid);
        // An instance of a service whose type is not "OSS" gives null, as a missing instance does.
        return instance == null || !"OSS".equals(instance.getService().getType()) ? null : connect(instance);
    }

    @Override
    @Transactional(readOnly = true)
    public BaseConnector getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType category) {
        // The DAO narrows by the category's enum name and the type "OSS"; the first instance with
        // an enabled service wins, in the order the DAO returns them.
        for (ServiceInstance instance : serviceInstanceDao.getAllServiceInstances(category.name(), "OSS")) {
            if (instance.getService().isEnabled()) {
                return connect(instance);
            }
        }
        return null;
    }

    @Override
    @Transactional(readOnly = true)
    public List<ServiceInstance> getOSSTypeServiceInstances() {
        return serviceInstanceDao.getServiceInstanceByType("OSS");
    }

    /**
     * The connector of the instance, from the factory that the bean of the service's adapter name
     * makes available. Tests replace it to hand out mock connectors.
     */
    protected BaseConnector connect(ServiceInstance instance) {
        Service service = instance.getService();
        // The factory is found by the factory interface's class name and the service's adapterRef.
        CloudConnectorFactory<?> factory = (CloudConnectorFactory<?>) BootstrapActivator.getService(
                CloudConnectorFactory.class.getName(), service.getAdapterRef());
        if (factory == null) {
            throw new IllegalStateException("No connector factory is available for adapter "
                    + service.getAdapterRef() + " of service " + service.getServiceName());
        }
        ServiceInstanceConfiguration configuration = new ServiceInstanceConfiguration();
        configuration.setServiceUUID(service.getUuid());
        configuration.setInstanceUUID(instance.getUuid());
        // Only values that the service itself set are passed, not those of account types. A saved
        // instance's values come from its reloaded copy, an unsaved one's from the instance as
        // given.
        for (ServiceInstanceConfig value : connectorConfigurationManager.getInstanceConfiguration(instance, service)) {
            ServiceInstanceProperty property = new ServiceInstanceProperty();
            property.setName(value.getName());
            property.setValue(value.getValue());
            // Keyed by name, so a later value with a repeated name replaces the earlier one.
            configuration.getInstanceProperties().put(value.getName(), property);
        }
        // The factory's result is returned as is; checkInstance treats a null one as a connector
        // that does not answer.
        return factory.initialize(configuration);
    }

    @Override
    public void addInstance(ServiceInstance instance, ServiceResponse response, Map<String, String> values)
            throws ConnectorManagementServiceException {
        try {
            // A new instance must also have a connector that answers.
            checkInstance(instance, response, values, true);
        } catch (ConnectorManagementServiceException e) {
            // The response holds the failure.
            return;
        }
        // contains relies on the instance's equals, so an instance already listed is not added
        // twice.
        if (!instance.getService().getServiceInstances().contains(instance)) {
            instance.getService().getServiceInstances().add(instance);
        }
        // The status is set only after the save call returns.
        serviceInstanceDao.save(instance);
        response.setStatus(ServiceResponse.Status.SUCCESS);
    }

    @Override
    public void updateInstance(ServiceInstance instance, ServiceResponse response, Map<String, String> values)
            throws ConnectorManagementServiceException {
        // An update does not ask the connector; merge copies the state of a possibly detached
        // instance onto the managed one.
        checkInstance(instance, response, values, false);
        serviceInstanceDao.merge(instance);
        response.setStatus(ServiceResponse.Status.SUCCESS);
    }

    /**
     * Gives the instance the values, checks them and, when asked, that the instance's connector
     * answers; a failure is put in the response as well as thrown.
     */
    private void checkInstance(ServiceInstance instance, ServiceResponse response, Map<String, String> values,
            boolean connectorMustAnswer) throws ConnectorManagementServiceException {
        try {
            // Values are set before the check so the check sees the new ones. Names with no
            // existing value on the instance are ignored, since no value is created here.
            setValues(instance, values);
            // Every value of the instance is checked, including those set by account types.
            checkValues(instance, instance.getServiceInstanceConfig());
            if (connectorMustAnswer) {
                BaseConnector connector;
                try {
                    connector = connect(instance);
                } catch (IllegalStateException e) {
                    // A missing factory becomes a checked exception so it reaches the response;
                    // the original is kept as the cause, which getException returns.
                    throw new ConnectorManagementServiceException(e.getMessage(), e);
                }
                // A null connector and a false status both count as not answering.
                if (connector == null || !connector.getStatus()) {
                    throw new ConnectorManagementServiceException("The connector of service instance "
                            + instance.getName() + " does not answer");
                }
            }
        } catch (ConnectorManagementServiceException e) {
            // Single place where add and update failures are recorded in the response.
            response.fail(e);
            throw e;
        }
    }

    @Override
    public void addUpdateAccountControlsForInstance(AccountType accountType, ServiceInstance instance,
            boolean newInstance, Map<String, String> controls) throws ConnectorManagementServiceException {
        for (Map.Entry<String, String> control : controls.entrySet()) {
            // Each control is found or created and then set. An unknown name throws at once,
            // leaving controls set earlier in this loop changed in memory.
            accountControlValue(accountType, instance, control.getKey()).setValue(control.getValue());
        }
        List<ServiceInstanceConfig> values = new ArrayList<ServiceInstanceConfig>();
        for (ServiceInstanceConfig value : instance.getServiceInstanceConfig()) {
            // Only this account type's values are checked, so values of the service or of other
            // account types are not checked again.
            if (ConnectorConfigurationManagerImpl.isSame(accountType, value.getServiceInstanceConfigurer())) {
                values.add(value);
            }
        }
        checkValues(instance, values);
        // A new instance's values are stored with it when it is added; an existing instance is
        // merged now.
        if (!newInstance) {
            serviceInstanceDao.merge(instance);
        }
    }

    /** The instance's value of the account control for the account type, added when it has none. */
    private ServiceInstanceConfig accountControlValue(AccountType accountType, ServiceInstance instance, String name)
            throws ConnectorManagementServiceException {
        // An existing value with the same name and the same account type, compared by isSame, is
        // reused.
        for (ServiceInstanceConfig value : instance.getServiceInstanceConfig()) {
            if (name.equals(value.getName())
                    && ConnectorConfigurationManagerImpl.isSame(accountType, value.getServiceInstanceConfigurer())) {
                return value;
            }
        }
        // Otherwise a value is created only when the service defines an account control with that
        // name; it is linked to the instance, service, definition and account type.
        for (AccountControlServiceConfigMetadata control : instance.getService()
                .getAccountControlServiceConfigMetadata()) {
            if (name.equals(control.getName())) {
                ServiceInstanceConfig value = new ServiceInstanceConfig();
                value.setName(name);
                value.setService(instance.getService());
                value.setServiceInstance(instance);
                value.setServiceConfigMetadata(control);
                value.setServiceInstanceConfigurer(accountType);
                instance.getServiceInstanceConfig().add(value);
                return value;
            }
        }
        throw new ConnectorManagementServiceException("Service " + instance.getService().getServiceName()
                + " has no account control " + name);
    }

    /** Gives the instance's values of the names given their new values. */
    private static void setValues(ServiceInstance instance, Map<String, String> values) {
        // A null map leaves every value as it was.
        if (values == null) {
            return;
        }
        for (ServiceInstanceConfig value : instance.getServiceInstanceConfig()) {
            // containsKey lets a name mapped to null clear the value, e.g. {"url": null} blanks
            // url, which the check then refuses if url is required.
            if (values.containsKey(value.getName())) {
                value.setValue(values.get(value.getName()));
            }
        }
    }

    /**
     * A required value must not be blank, and the value of a unique property must not be held by
     * another instance. A value set by an account type or a channel only clashes with the values
     * set by the same account type or channel.
     */
    private void checkValues(ServiceInstance instance, Iterable<ServiceInstanceConfig> values)
            throws ConnectorManagementServiceException {
        for (ServiceInstanceConfig value : values) {
            ServiceConfigurationMetadata property = value.getServiceConfigMetadata();
            // Values with no property definition are not checked.
            if (property == null) {
                continue;
            }
            // Blank means null, empty or whitespace only; an optional blank value skips the
            // uniqueness check.
            if (StringUtils.isBlank(value.getValue())) {
                if (property.getIsRequired()) {
                    throw new ConnectorManagementServiceException("The property " + property.getName()
                            + " of service instance " + instance.getName() + " needs a value");
                }
                continue;
            }
            if (!property.getIsUnique()) {
                continue;
            }
            // Every stored value with the same property name and value is fetched and filtered
            // below.
            for (ServiceInstanceConfig other : serviceInstanceConfigurationDAO.findByPropertyValue(property.getName(),
                    value.getValue())) {
                // A clash needs a different object on another instance whose property is also
                // unique. A value the service set clashes with any configurer's; otherwise only
                // the same configurer counts. E.g. account type A holding "x" on one instance
                // blocks A, but not account type B, from "x" on another.
                if (other != value && !instance.equals(other.getServiceInstance())
                        && other.getServiceConfigMetadata().getIsUnique()
                        && (value.getServiceInstanceConfigurer() instanceof Service || ConnectorConfigurationManagerImpl
                                .isSame(value.getServiceInstanceConfigurer(), other.getServiceInstanceConfigurer()))) {
                    throw new DuplicateValueForUniqueServiceConfigException("The value of " + property.getName()
                            + " must be unique, and service instance " + other.getServiceInstance().getName()
                            + " holds it already");
                }
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    public boolean hasTenantScopedRole(Service service) {
        if (service == null) {
            // No service, no roles.
            return false;
        }
        for (Authority authority : authorityService.findByService(service)) {
            // A null scope does not count; one authority with a non-global scope is enough.
            if (authority.getScope() != null && !authority.getScope().isGlobal()) {
                return true;
            }
        }
        return false;
    }
}
