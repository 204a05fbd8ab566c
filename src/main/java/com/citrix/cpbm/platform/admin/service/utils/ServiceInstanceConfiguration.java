package com.citrix.cpbm.platform.admin.service.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The configured properties of a service instance, handed to its connector.
 */
public class ServiceInstanceConfiguration {

    private Map<String, ServiceInstanceProperty> instanceProperties = new HashMap<String, ServiceInstanceProperty>();

    public Map<String, ServiceInstanceProperty> getInstanceProperties() {
        return instanceProperties;
    }

    public void setInstanceProperties(Map<String, ServiceInstanceProperty> instanceProperties) {
        this.instanceProperties = instanceProperties;
    }
}
