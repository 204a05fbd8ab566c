/*
 * Stores tenants' usage records, with each record's owner held in the tenantId property.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.usage.model.TenantUsage;
import com.vmops.usage.persistence.TenantUsageDAO;

@Repository
public class TenantUsageDAOImpl extends UsageRecordDAOImpl<TenantUsage> implements TenantUsageDAO {

    public TenantUsageDAOImpl() {
        super("tenantId");
    }
}
