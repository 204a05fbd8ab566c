/*
 * Finds spend alert subscriptions matching a map of conditions, one page at a time.
 */
package com.vmops.persistence.hibernate;

import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Order;
import org.springframework.stereotype.Repository;

import com.vmops.model.SpendAlertSubscription;
import com.vmops.persistence.SpendAlertSubscriptionDAO;

@Repository
public class SpendAlertSubscriptionDAOImpl extends GenericHibernateDAO<SpendAlertSubscription> implements
        SpendAlertSubscriptionDAO {

    @Override
    @SuppressWarnings("unchecked")
    public List<SpendAlertSubscription> findSubscriptions(Map<String, Object> conditions, Integer page,
            Integer perPage) {
        // Ordering by id before paging keeps the pages from overlapping.
        return page(criteria(conditions).addOrder(Order.asc("id")), page, perPage).list();
    }
}
