package com.vmops.usage.persistence;

import com.vmops.usage.model.TenantUsage;

/**
 * Storage of TenantUsage records, kept for a tenant.
 */
public interface TenantUsageDAO extends UsageRecordDAO<TenantUsage> {
}
