package com.vmops.portal.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.persistence.ConfigurationDAO;

/**
 * The application's settings, read from the configuration table and cached by name.
 */
public class Configuration {

    private final Map<String, String> cache = new ConcurrentHashMap<String, String>();

    @Autowired
    private ConfigurationDAO configurationDAO;

    /**
     * The value of the named setting, or null when it is not set.
     */
    @Transactional(readOnly = true)
    public String getValue(String name) {
        String value = cache.get(name);
        if (value == null) {
            com.vmops.model.Configuration configuration = configurationDAO.findByName(name);
            if (configuration == null || configuration.getValue() == null) {
                return null;
            }
            value = configuration.getValue();
            cache.put(name, value);
        }
        return value;
    }

    /**
     * Forgets the cached value of one setting, or of all when the name is null.
     */
    public void clearCache(String name) {
        if (name == null) {
            cache.clear();
        } else {
            cache.remove(name);
        }
    }
}
