package com.citrix.cpbm.platform.spi;

import com.citrix.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;

/**
 * A connector to a service instance: an outside system the platform drives.
 */
public interface BaseConnector {

    void setServiceInstanceConfiguration(ServiceInstanceConfiguration serviceInstanceConfiguration);

    ServiceInstanceConfiguration getServiceInstanceConfiguration();

    /** True when the outside system answers. */
    boolean getStatus();

    String getServiceUUID();

    String getServiceInstanceUUID();
}
