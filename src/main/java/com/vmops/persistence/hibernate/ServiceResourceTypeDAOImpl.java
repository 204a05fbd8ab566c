package com.vmops.persistence.hibernate;

import com.vmops.model.ServiceResourceType;
import com.vmops.persistence.ServiceResourceTypeDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ServiceResourceTypeDAOImpl extends GenericHibernateDAO<ServiceResourceType>
        implements ServiceResourceTypeDAO {
}
