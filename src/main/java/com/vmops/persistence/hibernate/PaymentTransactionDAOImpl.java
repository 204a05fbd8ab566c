/*
 * Runs an HQL query given by the caller for payment transactions, with named parameters and
 * optional paging.
 */
package com.vmops.persistence.hibernate;

import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.springframework.stereotype.Repository;

import com.vmops.model.billing.PaymentTransaction;
import com.vmops.persistence.billing.PaymentTransactionDAO;
import com.vmops.portal.config.SearchParams;

@Repository
public class PaymentTransactionDAOImpl extends GenericHibernateDAO<PaymentTransaction> implements
        PaymentTransactionDAO {

    @Override
    @SuppressWarnings("unchecked")
    public List<PaymentTransaction> findByQuery(String hql, Map<String, Object> params, SearchParams searchParams) {
        Query query = getSession().createQuery(hql);
        if (params != null) {
            // setProperties binds each map entry to the named parameter of the same name.
            query.setProperties(params);
        }
        // paged limits the rows only when the search parameters give both a page and a page size.
        // Pages count from 1.
        return paged(query, searchParams).list();
    }
}
