/*
 * Finds per-instance service configuration values, either by a property name and its value or by
 * metadata entry.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceInstanceConfig;
import com.vmops.persistence.ServiceInstanceConfigurationDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ServiceInstanceConfigurationDAOImpl extends GenericHibernateDAO<ServiceInstanceConfig>
        implements ServiceInstanceConfigurationDAO {

    @Override
    public List<ServiceInstanceConfig> findByPropertyValue(String propertyName, String value) {
        // The join to the metadata lets the property be given by its name; both the name and the
        // value must match exactly.
        return list("select c from ServiceInstanceConfig c join c.serviceConfigMetadata m"
                + " where m.name = ? and c.value = ? order by c.id", propertyName, value);
    }

    @Override
    public List<ServiceInstanceConfig> findByMetadata(ServiceConfigurationMetadata metadata) {
        return list("from ServiceInstanceConfig where serviceConfigMetadata = ? order by id", metadata);
    }
}
