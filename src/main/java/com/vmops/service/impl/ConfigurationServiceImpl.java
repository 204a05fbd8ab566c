package com.vmops.service.impl;

import org.springframework.beans.factory.annotation.Autowired;

import com.vmops.portal.config.Configuration;
import com.vmops.service.ConfigurationService;

public class ConfigurationServiceImpl implements ConfigurationService {

    @Autowired
    private Configuration appConfiguration;

    @Override
    public void clearConfigurationCache(boolean all, String name) {
        appConfiguration.clearCache(all ? null : name);
    }
}
