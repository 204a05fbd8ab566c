package com.vmops.usage.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A tenant's usage of one product over one billing period.
 */
@Entity
@Table(name = "tenant_usages")
public class TenantUsage extends PeriodUsageRecord {

    /**
     * Adds no fields; every column comes from PeriodUsageRecord and UsageRecord.
     */
    private static final long serialVersionUID = 1L;
}
