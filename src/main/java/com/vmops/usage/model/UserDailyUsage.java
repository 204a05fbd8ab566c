package com.vmops.usage.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A user's usage of one product on one day, under one subscription (none for utility usage), in
 * one billing period. The billing period figures are to date: the period usage includes this
 * day, the free usage is the part of the period usage that an allowance covers (-1 when an
 * unlimited entitlement covers it all) and the period spend is what the period usage costs.
 */
@Entity
@Table(name = "user_daily_usages")
public class UserDailyUsage extends DailyUsageRecord {

    private static final long serialVersionUID = 1L;

    @Column(name = "user_id")
    private Long userId;

    /**
     * Null for usage under no subscription.
     */
    @Column(name = "subscription_id")
    private Long subscriptionId;

    @Column(name = "billing_period_sequence")
    private Long billingPeriodSequence;

    /**
     * Includes this day: 3 on the first day and 2 on the second give 5 on the second day's row.
     */
    @Column(name = "billing_period_usage", precision = 19, scale = 4)
    private BigDecimal billingPeriodUsage;

    /**
     * The sum of the daily spend up to and including this day.
     */
    @Column(name = "billing_period_spend", precision = 19, scale = 4)
    private BigDecimal billingPeriodSpend;

    /**
     * Check for -1 before adding or comparing. Example: an allowance of 10 and a period usage of
     * 12 give 10.
     */
    @Column(name = "free_usage", precision = 19, scale = 4)
    private BigDecimal freeUsage;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public Long getBillingPeriodSequence() {
        return billingPeriodSequence;
    }

    public void setBillingPeriodSequence(Long billingPeriodSequence) {
        this.billingPeriodSequence = billingPeriodSequence;
    }

    public BigDecimal getBillingPeriodUsage() {
        return billingPeriodUsage;
    }

    public void setBillingPeriodUsage(BigDecimal billingPeriodUsage) {
        this.billingPeriodUsage = billingPeriodUsage;
    }

    public BigDecimal getBillingPeriodSpend() {
        return billingPeriodSpend;
    }

    public void setBillingPeriodSpend(BigDecimal billingPeriodSpend) {
        this.billingPeriodSpend = billingPeriodSpend;
    }

    public BigDecimal getFreeUsage() {
        return freeUsage;
    }

    public void setFreeUsage(BigDecimal freeUsage) {
        this.freeUsage = freeUsage;
    }
}
