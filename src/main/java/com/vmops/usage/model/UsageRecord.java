/*
 * Holds the fields every usage entity shares: the owning tenant, the product, the bounds of the
 * billing period and a rated flag. As a mapped superclass it has no table itself; each entity
 * subclass maps these fields into its own table, next to the ones it adds.
 */
package com.vmops.usage.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.vmops.model.EntityBase;

/**
 * What every usage record holds: the tenant and product it counts for, the billing period it
 * falls in and whether it has been rated (0 not yet, 1 rated).
 */
@MappedSuperclass
public abstract class UsageRecord extends EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Tenant and product are kept as plain id columns, not as mapped relations.
     */
    @Column(name = "tenant_id")
    private Long tenantId;

    @Column(name = "product_id")
    private Long productId;

    /**
     * TIMESTAMP keeps the time of day as well as the date, so a period end can be an exact
     * instant.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "billing_period_start_date")
    private Date billingPeriodStartDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "billing_period_end_date")
    private Date billingPeriodEndDate;

    /**
     * A record built in code starts at 0, meaning not rated, until setRated changes it.
     */
    @Column(name = "rated")
    private Integer rated = 0;

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Long getProductId() {
        return productId;
    }

    public void setProductId(Long productId) {
        this.productId = productId;
    }

    public Date getBillingPeriodStartDate() {
        return billingPeriodStartDate;
    }

    public void setBillingPeriodStartDate(Date billingPeriodStartDate) {
        this.billingPeriodStartDate = billingPeriodStartDate;
    }

    public Date getBillingPeriodEndDate() {
        return billingPeriodEndDate;
    }

    public void setBillingPeriodEndDate(Date billingPeriodEndDate) {
        this.billingPeriodEndDate = billingPeriodEndDate;
    }

    public Integer getRated() {
        return rated;
    }

    /**
     * Takes any Integer, null included; nothing here holds it to 0 or 1.
     */
    public void setRated(Integer rated) {
        this.rated = rated;
    }
}
