package com.vmops.persistence;

import java.util.List;

import com.vmops.model.ServiceInstance;

/**
 * Storage of service instances; the category and type filters go through each instance's service.
 */
public interface ServiceInstanceDao extends GenericDAO<ServiceInstance> {

    /**
     * The instances of services of this type ("CLOUD" or "OSS").
     */
    List<ServiceInstance> getServiceInstanceByType(String type);

    /**
     * The instances whose service has the category and the type, by id; a null argument does
     * not filter.
     */
    List<ServiceInstance> getAllServiceInstances(String category, String type);
}
