package com.vmops.service;

import com.vmops.model.Configuration;

/**
 * Configuration settings.
 */
public interface ConfigurationService {

    /**
     * The stored setting of this name, or null.
     */
    Configuration locateConfigurationByName(String name);

    /**
     * The stored setting of this name, or null.
     */
    Configuration locateConfigurationByName(com.vmops.portal.config.Configuration.Names name);

    /**
     * Stores a changed setting; the new value is read from then on.
     */
    void update(Configuration configuration);

    /**
     * Drops the cached settings, so the next read comes from the database.
     */
    void clearConfigurationCache(boolean all, String name);
}
