/*
 * Finds the latest recorded change of a tenant.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.model.Tenant;
import com.vmops.model.TenantChange;
import com.vmops.persistence.TenantChangeDAO;

@Repository
public class TenantChangeDAOImpl extends GenericHibernateDAO<TenantChange> implements TenantChangeDAO {

    @Override
    public TenantChange findMostRecent(Tenant tenant) {
        // The id breaks ties between changes created at the same instant, so that one row is
        // chosen consistently.
        return first("from TenantChange where tenant = ? order by createdAt desc, id desc", tenant);
    }
}
