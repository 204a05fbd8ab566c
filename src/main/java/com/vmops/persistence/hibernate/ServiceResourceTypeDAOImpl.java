/*
 * Finds a resource type of a given service by the resource type's name.
 */
package com.vmops.persistence.hibernate;

import com.vmops.model.Service;
import com.vmops.model.ServiceResourceType;
import com.vmops.persistence.ServiceResourceTypeDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ServiceResourceTypeDAOImpl extends GenericHibernateDAO<ServiceResourceType>
        implements ServiceResourceTypeDAO {

    @Override
    public ServiceResourceType findByName(Service service, String resourceTypeName) {
        // The lowest id comes first when several rows share the name.
        return first("from ServiceResourceType where service = ? and resourceTypeName = ? order by id", service,
                resourceTypeName);
    }
}
