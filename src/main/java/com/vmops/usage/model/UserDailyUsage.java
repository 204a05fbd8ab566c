package com.vmops.usage.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A user's usage of one product on one day, under one subscription (none for utility usage), in
 * one billing period. The billing period figures are to date: the period usage includes this
 * day, the free usage is the part of the period usage that an allowance covers (-1 when an
 * unlimited entitlement covers it all) and the period spend is what the period usage costs.
 */
@Entity
@Table(name = "user_daily_usages")
public class UserDailyUsage extends UsageRecord {

    private static final long serialVersionUID = 1L;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "subscription_id")
    private Long subscriptionId;

    @Column(name = "billing_period_sequence")
    private Long billingPeriodSequence;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "usage_date")
    private Date usageDate;

    @Column(name = "daily_usage", precision = 19, scale = 4)
    private BigDecimal dailyUsage;

    @Column(name = "billing_period_usage", precision = 19, scale = 4)
    private BigDecimal billingPeriodUsage;

    @Column(name = "daily_spend", precision = 19, scale = 4)
    private BigDecimal dailySpend;

    @Column(name = "billing_period_spend", precision = 19, scale = 4)
    private BigDecimal billingPeriodSpend;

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

    public BigDecimal getBillingPeriodUsage() {
        return billingPeriodUsage;
    }

    public void setBillingPeriodUsage(BigDecimal billingPeriodUsage) {
        this.billingPeriodUsage = billingPeriodUsage;
    }

    public BigDecimal getDailySpend() {
        return dailySpend;
    }

    public void setDailySpend(BigDecimal dailySpend) {
        this.dailySpend = dailySpend;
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
