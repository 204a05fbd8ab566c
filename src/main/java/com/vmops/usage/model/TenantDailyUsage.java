package com.vmops.usage.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A tenant's usage of one product on one day, and what it costs.
 */
@Entity
@Table(name = "tenant_daily_usages")
public class TenantDailyUsage extends DailyUsageRecord {

    /**
     * Adds no fields; every column comes from DailyUsageRecord and UsageRecord.
     */
    private static final long serialVersionUID = 1L;
}
