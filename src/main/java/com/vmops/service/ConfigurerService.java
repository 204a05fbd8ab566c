package com.vmops.service;

import java.util.List;

import com.vmops.model.ServiceConfiguration;
import com.vmops.model.ServiceConfigurer;

/**
 * The service configuration values that configurers (account types, services) set.
 */
public interface ConfigurerService {

    /** The values the configurer set, by id. */
    List<ServiceConfiguration> findByConfigurer(ServiceConfigurer configurer);
}
