package com.vmops.persistence.hibernate;

import com.vmops.model.Tenant;
import com.vmops.persistence.TenantDAO;
import org.springframework.stereotype.Repository;

@Repository
public class TenantDAOImpl extends GenericHibernateDAO<Tenant> implements TenantDAO {

    @Override
    public Tenant findByAccountId(String accountId) {
        return first("from Tenant where accountId = ?", accountId);
    }
}
