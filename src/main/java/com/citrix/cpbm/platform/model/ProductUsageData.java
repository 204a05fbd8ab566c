package com.citrix.cpbm.platform.model;

import java.math.BigDecimal;

import com.vmops.usage.model.BillingPeriodDates;

/**
 * The usage of one product that mediation makes of a raw usage record: the amount, the billing
 * period (by its sequence number and dates) it is charged in, and the subscription it comes
 * under (none for utility usage), with whether that subscription entitles to the product without
 * limit.
 */
public class ProductUsageData {

    private final Long productId;

    private final BigDecimal dailyUsage;

    private Long billingSeq;

    private BillingPeriodDates billingPeriod;

    private Long subscriptionId;

    private boolean hasUnlimitedEntitlement;

    public ProductUsageData(Long productId, BigDecimal dailyUsage) {
        this.productId = productId;
        this.dailyUsage = dailyUsage;
    }

    public Long getProductId() {
        return productId;
    }

    public BigDecimal getDailyUsage() {
        return dailyUsage;
    }

    public Long getBillingSeq() {
        return billingSeq;
    }

    public void setBillingSeq(Long billingSeq) {
        this.billingSeq = billingSeq;
    }

    public BillingPeriodDates getBillingPeriod() {
        return billingPeriod;
    }

    public void setBillingPeriod(BillingPeriodDates billingPeriod) {
        this.billingPeriod = billingPeriod;
    }

    public Long getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public boolean hasUnlimitedEntitlement() {
        return hasUnlimitedEntitlement;
    }

    public void setHasUnlimitedEntitlement(boolean hasUnlimitedEntitlement) {
        this.hasUnlimitedEntitlement = hasUnlimitedEntitlement;
    }
}
