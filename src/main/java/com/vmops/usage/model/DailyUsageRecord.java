/*
 * Adds to the shared usage fields the day a record covers and that day's usage and spend. As a
 * mapped superclass it has no table of its own, so these become columns of each entity table that
 * extends it.
 */
package com.vmops.usage.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A usage record of one day: the usage of the day and what it costs.
 */
@MappedSuperclass
public abstract class DailyUsageRecord extends UsageRecord {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "usage_date")
    private Date usageDate;

    /**
     * Precision 19 and scale 4 allow 15 digits before the point and 4 after, for example 123.4567.
     */
    @Column(name = "daily_usage", precision = 19, scale = 4)
    private BigDecimal dailyUsage;

    /**
     * Same size as the daily usage column.
     */
    @Column(name = "daily_spend", precision = 19, scale = 4)
    private BigDecimal dailySpend;

    public Date getUsageDate() {
        return usageDate;
    }

    public void setUsageDate(Date usageDate) {
        this.usageDate = usageDate;
    }

    public BigDecimal getDailyUsage() {
        return dailyUsage;
    }

    public void setDailyUsage(BigDecimal dailyUsage) {
        this.dailyUsage = dailyUsage;
    }

    public BigDecimal getDailySpend() {
        return dailySpend;
    }

    public void setDailySpend(BigDecimal dailySpend) {
        this.dailySpend = dailySpend;
    }
}
