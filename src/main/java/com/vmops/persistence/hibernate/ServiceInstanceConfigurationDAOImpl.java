package com.vmops.persistence.hibernate;

import com.vmops.model.ServiceInstanceConfig;
import com.vmops.persistence.ServiceInstanceConfigurationDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ServiceInstanceConfigurationDAOImpl extends GenericHibernateDAO<ServiceInstanceConfig>
        implements ServiceInstanceConfigurationDAO {
}
