/*
 * Lists the service configurations whose target is the given configurer. The whole class runs in a
 * read-only transaction.
 */
package com.vmops.service.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.ServiceConfiguration;
import com.vmops.model.ServiceConfigurer;
import com.vmops.persistence.ServiceConfigurationDAO;
import com.vmops.service.ConfigurerService;

@Transactional(readOnly = true)
public class ConfigurerServiceImpl implements ConfigurerService {

    @Autowired
    private ServiceConfigurationDAO serviceConfigurationDAO;

    @Override
    public List<ServiceConfiguration> findByConfigurer(ServiceConfigurer configurer) {
        // The configurer itself is handed to the DAO as the target to match.
        return serviceConfigurationDAO.findByTargetTypeId(configurer);
    }
}
