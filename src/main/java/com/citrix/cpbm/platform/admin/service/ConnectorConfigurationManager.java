package com.citrix.cpbm.platform.admin.service;

import java.util.List;
import java.util.Set;

import com.vmops.model.Service;
import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceInstanceConfig;
import com.vmops.model.ServiceInstanceConfigurer;

/**
 * Reads the registered services, their instances and the instances' configuration.
 */
public interface ConnectorConfigurationManager {

    /**
     * The stored configuration values of the instance set by the configurer (null for all);
     * changes to them are stored with the instance.
     */
    List<ServiceInstanceConfig> getInstanceConfiguration(ServiceInstance instance,
            ServiceInstanceConfigurer configurer);

    /** The definitions of the service's own properties; empty for an unknown service. */
    Set<ServiceConfigurationMetadata> getServiceConfigurationMetaData(String serviceUuid);

    /** The service, or null. */
    Service getService(String serviceUuid);

    /** The services of a type ("CLOUD" or "OSS"). */
    List<Service> getAllServicesByType(String type);

    /**
     * The uuids of every registered service, in the order the DAO returns them.
     */
    List<String> getServiceUUIDs();

    /**
     * Every instance, with neither a category nor a type given to the DAO.
     */
    List<ServiceInstance> getAllServiceInstances();

    /** The instances of the service; empty for an unknown service. */
    List<ServiceInstance> getServiceInstances(String serviceUuid);

    /**
     * The uuids of the service's instances; empty for an unknown service.
     */
    List<String> getServiceInstanceUUID(String serviceUuid);

    /** The instance, or null. */
    ServiceInstance getInstance(String serviceInstanceUuid);
}
