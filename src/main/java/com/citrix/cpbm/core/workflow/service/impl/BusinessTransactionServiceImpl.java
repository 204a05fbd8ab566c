/*
 * Queries and saves business transactions through the current Hibernate session. Each call
 * therefore needs a session bound to a transaction, which the class-level @Transactional supplies.
 */
package com.citrix.cpbm.core.workflow.service.impl;

import java.util.Arrays;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.citrix.cpbm.core.workflow.model.BusinessTransaction;
import com.citrix.cpbm.core.workflow.service.BusinessTransactionService;
import com.vmops.model.Tenant;

@Transactional
public class BusinessTransactionServiceImpl implements BusinessTransactionService {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    @Transactional(readOnly = true)
    @SuppressWarnings("unchecked")
    public List<BusinessTransaction> getBusinessTransactions(Tenant tenant, BusinessTransaction.State[] states,
            BusinessTransaction.Scope scope, int page, int perPage) {
        // Keeps rows of the tenant, in any of the given states, and of the given scope. A query on
        // the base class also returns rows of its subclasses. Rows come with the highest id first.
        Criteria criteria = sessionFactory.getCurrentSession().createCriteria(BusinessTransaction.class)
                .add(Restrictions.eq("tenant", tenant)).add(Restrictions.in("state", Arrays.asList(states)))
                .add(Restrictions.eq("scope", scope)).addOrder(Order.desc("id"));
        if (page > 0 && perPage > 0) {
            // Pages count from 1: page 3 with 20 per page skips 40 rows and returns at most 20.
            criteria.setFirstResult((page - 1) * perPage).setMaxResults(perPage);
        }
        return criteria.list();
    }

    @Override
    public BusinessTransaction save(BusinessTransaction businessTransaction) {
        // Inserts a transaction that has no id yet and updates one that has an id; the same
        // instance is returned.
        sessionFactory.getCurrentSession().saveOrUpdate(businessTransaction);
        return businessTransaction;
    }
}
