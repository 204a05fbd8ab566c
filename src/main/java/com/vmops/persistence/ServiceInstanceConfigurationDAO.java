package com.vmops.persistence;

import com.vmops.model.ServiceInstanceConfig;

public interface ServiceInstanceConfigurationDAO extends GenericDAO<ServiceInstanceConfig> {
}
