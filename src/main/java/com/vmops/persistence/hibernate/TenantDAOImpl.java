/*
 * Finds tenants by account id, or lists them filtered by conditions and an optional earliest
 * creation time, sorted and paged.
 */
package com.vmops.persistence.hibernate;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import com.vmops.model.Tenant;
import com.vmops.persistence.TenantDAO;

@Repository
public class TenantDAOImpl extends GenericHibernateDAO<Tenant> implements TenantDAO {

    @Override
    public Tenant findByAccountId(String accountId) {
        // An account id is looked up as a single tenant.
        return first("from Tenant where accountId = ?", accountId);
    }

    @Override
    public List<Tenant> list(Map<String, Object> conditions, Date createdSince, String sortBy, boolean ascending,
            int page, int perPage) {
        Criteria criteria = criteria(conditions);
        // A null createdSince adds no limit; otherwise tenants created at or after that instant
        // are kept.
        if (createdSince != null) {
            criteria.add(Restrictions.ge("createdAt", createdSince));
        }
        return sortedPage(criteria, sortBy, ascending, page, perPage);
    }
}
