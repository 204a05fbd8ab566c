package com.vmops.persistence;

import com.vmops.model.Service;
import com.vmops.model.ServiceResourceType;

/**
 * Storage of the resource types that services offer.
 */
public interface ServiceResourceTypeDAO extends GenericDAO<ServiceResourceType> {

    /** The first resource type by id of the service with this name, or null. */
    ServiceResourceType findByName(Service service, String resourceTypeName);
}
