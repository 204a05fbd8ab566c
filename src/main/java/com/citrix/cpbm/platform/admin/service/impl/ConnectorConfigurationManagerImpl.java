/*
 * Read-only lookups of services, their instances and the instances' configuration values, served
 * by the service and instance DAOs. Lookups by an unknown service uuid give empty collections
 * rather than null. isSame compares configurers by their real Hibernate class and id, so a lazy
 * proxy matches the loaded entity. The management service also uses isSame to pick out the values
 * that an account type set.
 */
package com.citrix.cpbm.platform.admin.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.vmops.model.Service;
import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceInstanceConfig;
import com.vmops.model.ServiceInstanceConfigurer;
import com.vmops.persistence.ServiceDAO;
import com.vmops.persistence.ServiceInstanceDao;

@Transactional(readOnly = true)
public class ConnectorConfigurationManagerImpl implements ConnectorConfigurationManager {

    @Autowired
    private ServiceDAO serviceDAO;

    @Autowired
    private ServiceInstanceDao serviceInstanceDao;

    @Override
    public List<ServiceInstanceConfig> getInstanceConfiguration(ServiceInstance instance,
            ServiceInstanceConfigurer configurer) {
        // A saved instance is loaded again by id, so its values are read inside this transaction.
        // An unsaved instance (null id) is read as given, so values added to it in memory are
        // counted.
        ServiceInstance managed = instance.getId() == null ? instance : serviceInstanceDao.find(instance.getId());
        List<ServiceInstanceConfig> values = new ArrayList<ServiceInstanceConfig>();
        for (ServiceInstanceConfig value : managed.getServiceInstanceConfig()) {
            // A null configurer keeps every value. Otherwise only values whose configurer isSame
            // are kept, e.g. a loaded AccountType with id 7 matches a proxy of AccountType with id
            // 7.
            if (configurer == null || isSame(configurer, value.getServiceInstanceConfigurer())) {
                values.add(value);
            }
        }
        return values;
    }

    @Override
    public Set<ServiceConfigurationMetadata> getServiceConfigurationMetaData(String serviceUuid) {
        Service service = getService(serviceUuid);
        return service == null ? new HashSet<ServiceConfigurationMetadata>() : service
                .getServiceConfigurationMetadata();
    }

    @Override
    public Service getService(String serviceUuid) {
        return serviceDAO.getServiceByUuid(serviceUuid);
    }

    @Override
    public List<Service> getAllServicesByType(String type) {
        return serviceDAO.getServiceByType(type);
    }

    @Override
    public List<String> getServiceUUIDs() {
        List<String> uuids = new ArrayList<String>();
        for (Service service : serviceDAO.getAllServices()) {
            uuids.add(service.getUuid());
        }
        return uuids;
    }

    @Override
    public List<ServiceInstance> getAllServiceInstances() {
        // Same DAO query that getOssServiceInstancebycategory narrows by category and type, here
        // with neither given.
        return serviceInstanceDao.getAllServiceInstances(null, null);
    }

    @Override
    public List<ServiceInstance> getServiceInstances(String serviceUuid) {
        Service service = getService(serviceUuid);
        // Copied into a new list, so callers can change the result without touching the service's
        // collection. The empty list for an unknown service is immutable.
        return service == null ? Collections.<ServiceInstance> emptyList() : new ArrayList<ServiceInstance>(service
                .getServiceInstances());
    }

    @Override
    public List<String> getServiceInstanceUUID(String serviceUuid) {
        List<String> uuids = new ArrayList<String>();
        for (ServiceInstance instance : getServiceInstances(serviceUuid)) {
            uuids.add(instance.getUuid());
        }
        return uuids;
    }

    @Override
    public ServiceInstance getInstance(String serviceInstanceUuid) {
        return (ServiceInstance) serviceInstanceDao.findDistinctByCriteria(Collections.<String, Object> singletonMap(
                "uuid", serviceInstanceUuid));
    }

    /** Whether both are the same entity (lazy proxies included); an unsaved one is only itself. */
    static boolean isSame(ServiceInstanceConfigurer one, ServiceInstanceConfigurer other) {
        // Identity covers two nulls, and also an unsaved object compared with itself.
        if (one == other) {
            return true;
        }
        // Without an id there is nothing to compare, so an unsaved configurer matches only itself.
        if (one == null || other == null || one.getId() == null) {
            return false;
        }
        // Hibernate.getClass unwraps proxies before comparing classes. A Service and an
        // AccountType that share id 3 therefore do not match.
        return Hibernate.getClass(one).equals(Hibernate.getClass(other)) && one.getId().equals(other.getId());
    }
}
