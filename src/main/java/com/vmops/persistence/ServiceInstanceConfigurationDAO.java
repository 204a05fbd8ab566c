package com.vmops.persistence;

import java.util.List;

import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceInstanceConfig;

/**
 * Storage of the property values of service instances, each tied to its property definition.
 */
public interface ServiceInstanceConfigurationDAO extends GenericDAO<ServiceInstanceConfig> {

    /** The instance values of properties of this name (by their definition) that hold this value, by id. */
    List<ServiceInstanceConfig> findByPropertyValue(String propertyName, String value);

    /** The instance values of the property definition, by id. */
    List<ServiceInstanceConfig> findByMetadata(ServiceConfigurationMetadata metadata);
}
