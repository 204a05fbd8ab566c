package com.vmops.persistence;

import java.util.List;

import com.vmops.model.Service;

/**
 * Storage of services, each with a type and a category.
 */
public interface ServiceDAO extends GenericDAO<Service> {

    /**
     * The service with this uuid.
     */
    Service getServiceByUuid(String uuid);

    /** Every service, by id. */
    List<Service> getAllServices();

    /** The services of a type ("CLOUD" or "OSS"), by id. */
    List<Service> getServiceByType(String type);

    /**
     * The services with this name.
     */
    List<Service> getServiceByServiceName(String serviceName);

    List<Service> getAllServicesByCategory(String category);

    /** The distinct categories of the services of a type, in alphabetical order. */
    List<String> getAllCategories(String type);
}
