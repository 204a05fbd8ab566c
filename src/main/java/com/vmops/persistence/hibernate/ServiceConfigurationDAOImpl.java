/*
 * Finds service configurations either by the configurer they belong to or by their metadata entry,
 * always in id order.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Repository;

import com.vmops.model.ServiceConfiguration;
import com.vmops.model.ServiceConfigurationMetadata;
import com.vmops.model.ServiceConfigurer;
import com.vmops.persistence.ServiceConfigurationDAO;

@Repository
public class ServiceConfigurationDAOImpl extends GenericHibernateDAO<ServiceConfiguration> implements
        ServiceConfigurationDAO {

    /**
     * The configurer is stored as its id and its kind; the kind is matched by entity name.
     */
    @Override
    public List<ServiceConfiguration> findByTargetTypeId(ServiceConfigurer configurer) {
        // Hibernate.getClass gives the real entity class even when the configurer is a lazy proxy.
        // Without it, the proxy's class name would be compared and would never match the stored
        // kind. A configurer of another kind that has the same id is therefore excluded.
        return list("from ServiceConfiguration c where c.serviceConfigurer.id = ? and c.serviceConfigurer.class = ?"
                + " order by c.id", configurer.getId(), Hibernate.getClass(configurer).getName());
    }

    @Override
    public List<ServiceConfiguration> findByMetadata(ServiceConfigurationMetadata metadata) {
        // Matches by the metadata entity itself, so the caller passes a loaded or attached
        // metadata object.
        return list("from ServiceConfiguration where serviceConfigMetadata = ? order by id", metadata);
    }
}
