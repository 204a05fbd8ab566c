/*
 * Stores tenants' daily usage records, with each record's owner held in the tenantId property.
 */
package com.vmops.persistence.hibernate;

import org.springframework.stereotype.Repository;

import com.vmops.usage.model.TenantDailyUsage;
import com.vmops.usage.persistence.TenantDailyUsageDAO;

@Repository
public class TenantDailyUsageDAOImpl extends UsageRecordDAOImpl<TenantDailyUsage> implements TenantDailyUsageDAO {

    public TenantDailyUsageDAOImpl() {
        // The name is used as-is in findUsages' criteria, so it must be the mapped property name.
        super("tenantId");
    }
}
