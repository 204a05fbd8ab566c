/*
 * Finds service instances by the type of their service, or by an optional category and type, in id
 * order.
 */
package com.vmops.persistence.hibernate;

import java.util.ArrayList;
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

    @Override
    public List<ServiceInstance> getAllServiceInstances(String category, String type) {
        // 1 = 1 lets each optional filter begin with " and", whichever of them are present.
        StringBuilder hql = new StringBuilder("select i from ServiceInstance i join i.service s where 1 = 1");
        List<Object> params = new ArrayList<Object>();
        // A null argument adds no filter. E.g. category "x" with a null type binds only ["x"], and
        // with both null every instance is returned.
        if (category != null) {
            hql.append(" and s.category = ?");
            params.add(category);
        }
        if (type != null) {
            hql.append(" and s.type = ?");
            params.add(type);
        }
        return list(hql.append(" order by i.id").toString(), params.toArray());
    }
}
