/*
 * Carries a service instance's two identifiers and its configured properties, keyed by name,
 * through plain getters and setters. The property map starts empty, and the accessors return and
 * replace the same map object.
 */
package com.citrix.cpbm.platform.admin.service.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The configured properties of a service instance, handed to its connector.
 */
public class ServiceInstanceConfiguration {

    private String serviceUUID;

    private String instanceUUID;

    /**
     * The key is expected to be a property's name; nothing here checks it against the value's own
     * name.
     */
    private Map<String, ServiceInstanceProperty> instanceProperties = new HashMap<String, ServiceInstanceProperty>();

    public String getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public String getInstanceUUID() {
        return instanceUUID;
    }

    public void setInstanceUUID(String instanceUUID) {
        this.instanceUUID = instanceUUID;
    }

    public Map<String, ServiceInstanceProperty> getInstanceProperties() {
        return instanceProperties;
    }

    public void setInstanceProperties(Map<String, ServiceInstanceProperty> instanceProperties) {
        this.instanceProperties = instanceProperties;
    }
}
