package com.vmops.persistence;

import java.util.List;

import com.vmops.model.ServiceConfiguration;
import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceConfigurer;

/**
 * Storage of the configuration values that each service configurer sets for property definitions.
 */
public interface ServiceConfigurationDAO extends GenericDAO<ServiceConfiguration> {

    /** The configuration values set by the configurer, by id. */
    List<ServiceConfiguration> findByTargetTypeId(ServiceConfigurer configurer);

    /** The values set for the property definition by any configurer, by id. */
    List<ServiceConfiguration> findByMetadata(ServiceConfigurationMetadata metadata);
}
