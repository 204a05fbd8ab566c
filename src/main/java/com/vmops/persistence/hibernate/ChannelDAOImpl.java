package com.vmops.persistence.hibernate;

import com.vmops.model.Channel;
import com.vmops.persistence.ChannelDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ChannelDAOImpl extends GenericHibernateDAO<Channel> implements ChannelDAO {

    @Override
    public Object saveGenericEntity(Object entity) {
        getSession().saveOrUpdate(entity);
        return entity;
    }
}
