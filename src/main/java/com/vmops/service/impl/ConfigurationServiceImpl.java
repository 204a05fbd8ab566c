/*
 * Reads and saves stored configuration entries through the DAO. Every change is paired with
 * clearing the application configuration's cache, so later reads see the stored value.
 */
package com.vmops.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.persistence.ConfigurationDAO;
import com.vmops.portal.config.Configuration;
import com.vmops.service.ConfigurationService;

@Transactional
public class ConfigurationServiceImpl implements ConfigurationService {

    @Autowired
    private Configuration appConfiguration;

    @Autowired
    private ConfigurationDAO configurationDAO;

    @Override
    @Transactional(readOnly = true)
    public com.vmops.model.Configuration locateConfigurationByName(String name) {
        return configurationDAO.findByName(name);
    }

    @Override
    @Transactional(readOnly = true)
    public com.vmops.model.Configuration locateConfigurationByName(Configuration.Names name) {
        // The enum's name string is used for the lookup.
        return locateConfigurationByName(name.getName());
    }

    @Override
    public void update(com.vmops.model.Configuration configuration) {
        configurationDAO.save(configuration);
        // The cache entry is cleared after the save. Otherwise reads would keep serving the old
        // value for this name.
        appConfiguration.clearCache(configuration.getName());
    }

    @Override
    public void clearConfigurationCache(boolean all, String name) {
        // When all is set, the name is ignored and null is passed to the cache instead.
        appConfiguration.clearCache(all ? null : name);
    }
}
