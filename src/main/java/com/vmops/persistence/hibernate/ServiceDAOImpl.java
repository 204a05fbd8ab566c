/*
 * Looks up catalogue services by uuid, type, service name or category, and lists the distinct
 * categories within a type. Each list comes back in id order.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import com.vmops.model.Service;
import com.vmops.persistence.ServiceDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ServiceDAOImpl extends GenericHibernateDAO<Service> implements ServiceDAO {

    @Override
    public Service getServiceByUuid(String uuid) {
        // A uuid is looked up as a single service.
        return first("from Service where uuid = ?", uuid);
    }

    @Override
    public List<Service> getAllServices() {
        return list("from Service order by id");
    }

    @Override
    public List<Service> getServiceByType(String type) {
        return list("from Service where type = ? order by id", type);
    }

    @Override
    public List<Service> getServiceByServiceName(String serviceName) {
        return list("from Service where serviceName = ? order by id", serviceName);
    }

    @Override
    public List<Service> getAllServicesByCategory(String category) {
        return list("from Service where category = ? order by id", category);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getAllCategories(String type) {
        // Returns only category strings, each listed once and sorted alphabetically, and only
        // those of services of the given type.
        return query("select distinct category from Service where type = ? order by category", type).list();
    }
}
