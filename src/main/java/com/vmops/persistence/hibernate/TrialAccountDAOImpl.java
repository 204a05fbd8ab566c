/*
 * Lists trial accounts in one state, in pages ordered by id.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import com.vmops.model.TrialAccount;
import com.vmops.persistence.TrialAccountDAO;

@Repository
public class TrialAccountDAOImpl extends GenericHibernateDAO<TrialAccount> implements TrialAccountDAO {

    @Override
    public List<TrialAccount> findByState(TrialAccount.State state, int page, int perPage) {
        // A null conditions map is passed, so the state restriction is the only filter.
        return page(criteria(null).add(Restrictions.eq("state", state)).addOrder(Order.asc("id")), page, perPage);
    }
}
