package com.vmops.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A promotion campaign: tenants join it through one of its tokens (or its promo code) and get a
 * promotion for a number of days, or a trial when the campaign is a trial campaign.
 */
@Entity
@Table(name = "campaign_promotions")
public class CampaignPromotion extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** How the campaign's discount is given. */
    public enum DiscountType {
        /** An amount per currency (see CampaignPromotionDiscountAmount). */
        FIXED_AMOUNT,
        /** A share of the charges (see percentOff). */
        PERCENTAGE
    }

    @Column(name = "code")
    private String code;

    /** A code that tenants may enter instead of a token. */
    @Column(name = "promo_code")
    private String promoCode;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_date")
    private Date startDate;

    /**
     * Nothing here requires the end date to follow the start date or to be set at all.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_date")
    private Date endDate;

    @Column(name = "trial")
    private boolean trial;

    /**
     * New instances are enabled; loaded rows keep their stored value.
     */
    @Column(name = "enabled")
    private boolean enabled = true;

    /** The most tenants that may sign up, or null for no limit. */
    @Column(name = "max_accounts")
    private Integer maxAccounts;

    /** How long a tenant's promotion lasts, or null for no end. */
    @Column(name = "duration_days")
    private Integer durationDays;

    /**
     * The type is stored by constant name, so renaming FIXED_AMOUNT or PERCENTAGE breaks existing
     * rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "discount_type")
    private DiscountType discountType;

    /** The percentage off for a PERCENTAGE campaign. */
    @Column(name = "percent_off", precision = 19, scale = 4)
    private BigDecimal percentOff;

    /** The channels whose tenants may join the campaign. */
    @OneToMany(mappedBy = "campaignPromotion", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<CampaignPromotionsInChannels> campaignPromotionsInChannels =
            new HashSet<CampaignPromotionsInChannels>();

    /** The amounts off per currency for a FIXED_AMOUNT campaign. */
    @OneToMany(mappedBy = "campaignPromotion", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<CampaignPromotionDiscountAmount> campaignPromotionDiscountAmount =
            new HashSet<CampaignPromotionDiscountAmount>();

    /**
     * The creating and updating users are loaded lazily, on first access within an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createBy;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "updated_by")
    private User updateBy;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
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

    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getMaxAccounts() {
        return maxAccounts;
    }

    public void setMaxAccounts(Integer maxAccounts) {
        this.maxAccounts = maxAccounts;
    }

    public Integer getDurationDays() {
        return durationDays;
    }

    public void setDurationDays(Integer durationDays) {
        this.durationDays = durationDays;
    }

    public User getCreateBy() {
        return createBy;
    }

    public void setCreateBy(User createBy) {
        this.createBy = createBy;
    }

    public User getUpdateBy() {
        return updateBy;
    }

    public void setUpdateBy(User updateBy) {
        this.updateBy = updateBy;
    }

    public DiscountType getDiscountType() {
        return discountType;
    }

    public void setDiscountType(DiscountType discountType) {
        this.discountType = discountType;
    }

    public BigDecimal getPercentOff() {
        return percentOff;
    }

    public void setPercentOff(BigDecimal percentOff) {
        this.percentOff = percentOff;
    }

    /**
     * This returns the mapped set itself. Because of orphanRemoval, removing a member deletes its
     * row at flush. Members added here need their campaignPromotion set, since that side owns the
     * link.
     */
    public Set<CampaignPromotionsInChannels> getCampaignPromotionsInChannels() {
        return campaignPromotionsInChannels;
    }

    /**
     * This returns the mapped set itself. Removing an amount deletes its row, and added amounts
     * are saved with the campaign through cascade ALL.
     */
    public Set<CampaignPromotionDiscountAmount> getCampaignPromotionDiscountAmount() {
        return campaignPromotionDiscountAmount;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality goes by uuid, not by id or by the campaign's fields.
        return hasSameUuid(obj, CampaignPromotion.class);
    }

    @Override
    public int hashCode() {
        // This is paired with equals: both go by the uuid, so they must be changed together.
        return uuidHashCode();
    }
}
