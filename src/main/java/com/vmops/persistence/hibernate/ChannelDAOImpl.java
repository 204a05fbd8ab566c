/*
 * Pages through channels in id order with an optional name filter, and saves any mapped entity
 * through the session.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import com.vmops.model.Channel;
import com.vmops.persistence.ChannelDAO;
import org.hibernate.Criteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ChannelDAOImpl extends GenericHibernateDAO<Channel> implements ChannelDAO {

    @Override
    @SuppressWarnings("unchecked")
    public List<Channel> findChannels(Integer page, Integer perPage, String name) {
        Criteria criteria = criteria(null).addOrder(Order.asc("id"));
        if (name != null) {
            // The name match ignores case and can fall anywhere in the name, so "eu" matches
            // "Europe".
            criteria.add(Restrictions.ilike("name", name, MatchMode.ANYWHERE));
        }
        return page(criteria, page, perPage).list();
    }

    @Override
    public Object saveGenericEntity(Object entity) {
        // saveOrUpdate inserts a transient entity and updates a detached one, whatever its mapped
        // class.
        getSession().saveOrUpdate(entity);
        return entity;
    }
}
