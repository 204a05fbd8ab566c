package com.vmops.usage.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * A usage record that sums one billing period: the usage and spend up to date, and the unit the
 * usage is counted in.
 */
@MappedSuperclass
public abstract class PeriodUsageRecord extends UsageRecord {

    private static final long serialVersionUID = 1L;

    /**
     * The to-date totals share the daily columns' bounds: four decimals, up to 15 integer digits.
     */
    @Column(name = "usage_to_date", precision = 19, scale = 4)
    private BigDecimal usageToDate;

    @Column(name = "spend_to_date", precision = 19, scale = 4)
    private BigDecimal spendToDate;

    /**
     * At most 64 characters, and this class gives no setter for it.
     */
    @Column(name = "usage_unit", length = 64)
    private String usageUnit;

    public BigDecimal getUsageToDate() {
        return usageToDate;
    }

    public void setUsageToDate(BigDecimal usageToDate) {
        this.usageToDate = usageToDate;
    }

    public BigDecimal getSpendToDate() {
        return spendToDate;
    }

    public void setSpendToDate(BigDecimal spendToDate) {
        this.spendToDate = spendToDate;
    }

    public String getUsageUnit() {
        return usageUnit;
    }

    /** Sets the usage and spend to date back to zero. */
    public void resetUsage() {
        // Only the two totals change; the unit, the period and the rated flag stay as they were.
        usageToDate = BigDecimal.ZERO;
        spendToDate = BigDecimal.ZERO;
    }
}
