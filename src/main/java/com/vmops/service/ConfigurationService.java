package com.vmops.service;

/**
 * Configuration settings.
 */
public interface ConfigurationService {

    /**
     * Drops the cached settings, so the next read comes from the database.
     */
    void clearConfigurationCache(boolean all, String name);
}
