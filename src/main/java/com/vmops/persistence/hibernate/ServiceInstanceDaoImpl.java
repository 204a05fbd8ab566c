package com.vmops.persistence.hibernate;

import java.util.List;

import com.vmops.model.ServiceInstance;
import com.vmops.persistence.ServiceInstanceDao;
import org.springframework.stereotype.Repository;

@Repository
public class ServiceInstanceDaoImpl extends GenericHibernateDAO<ServiceInstance> implements ServiceInstanceDao {

    @Override
    public List<ServiceInstance> getServiceInstanceByType(String type) {
        return list("from ServiceInstance where service.type = ? order by id", type);
    }
}
