package com.vmops.usage.persistence;

import com.vmops.usage.model.TenantDailyUsage;

/**
 * Storage of TenantDailyUsage records, kept for a tenant.
 */
public interface TenantDailyUsageDAO extends UsageRecordDAO<TenantDailyUsage> {
}
