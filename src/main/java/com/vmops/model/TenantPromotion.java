/*
 * Stores one tenant's use of a promotion token as a JPA row: the tenant, the token, the discount
 * still unused and the dates it runs between. Only setters fill it after construction. The
 * single-argument constructor sets just the tenant, so startDate must be set before validation,
 * because both tenant and startDate are required.
 */
package com.vmops.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * A tenant's membership of a promotion, through a token, from its start date to its end date (an
 * open end when null), with the discount it has left.
 */
@Entity
@Table(name = "tenant_promotions")
public class TenantPromotion extends EntityBase {

    private static final long serialVersionUID = 1L;

    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    /** Validated with the promotion (its code must be given); its campaign is not. */
    @Valid
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "promotion_token_id")
    private PromotionToken promotionToken;

    /**
     * Four decimal places within nineteen digits; it stays null until set, since neither
     * constructor fills it.
     */
    @Column(name = "unused_discount", precision = 19, scale = 4)
    private BigDecimal unusedDiscount;

    @NotNull
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_date")
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_date")
    private Date endDate;

    /**
     * Lets JPA build instances when loading rows; it leaves every field null, so validation fails
     * until tenant and startDate are set.
     */
    public TenantPromotion() {
    }

    /**
     * Sets only the tenant; the token, discount and dates come through setters.
     */
    public TenantPromotion(Tenant tenant) {
        this.tenant = tenant;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public PromotionToken getPromotionToken() {
        return promotionToken;
    }

    public void setPromotionToken(PromotionToken promotionToken) {
        this.promotionToken = promotionToken;
    }

    public BigDecimal getUnusedDiscount() {
        return unusedDiscount;
    }

    public void setUnusedDiscount(BigDecimal unusedDiscount) {
        this.unusedDiscount = unusedDiscount;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
