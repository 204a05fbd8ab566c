package com.vmops.usage.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A tenant's usage of one product on one day, and what it costs.
 */
@Entity
@Table(name = "tenant_daily_usages")
public class TenantDailyUsage extends UsageRecord {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "usage_date")
    private Date usageDate;

    @Column(name = "daily_usage", precision = 19, scale = 4)
    private BigDecimal dailyUsage;

    @Column(name = "daily_spend", precision = 19, scale = 4)
    private BigDecimal dailySpend;

    public Date getUsageDate() {
        return usageDate;
    }

    public BigDecimal getDailyUsage() {
        return dailyUsage;
    }

    public BigDecimal getDailySpend() {
        return dailySpend;
    }
}
