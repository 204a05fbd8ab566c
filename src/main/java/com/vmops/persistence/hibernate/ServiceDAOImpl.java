package com.vmops.persistence.hibernate;

import com.vmops.model.Service;
import com.vmops.persistence.ServiceDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ServiceDAOImpl extends GenericHibernateDAO<Service> implements ServiceDAO {
}
