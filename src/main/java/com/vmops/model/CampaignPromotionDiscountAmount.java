/*
 * Persists one currency's discount for a campaign, one row per campaign and currency, with the
 * value kept to four decimal places. Equality uses three parts. The campaign and the currency are
 * compared through their own equals, and currencies compare by code alone. The discount is
 * compared by value through compareTo, so 5.0 and 5.0000 match. hashCode uses only the campaign
 * and the currency, so two amounts that differ only in the scale of their discount still fall in
 * the same hash bucket.
 */
package com.vmops.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The amount a FIXED_AMOUNT campaign takes off in one currency. Two amounts are equal when they
 * are of the same campaign and currency and of equal value (whatever the scale).
 */
@Entity
@Table(name = "campaign_promotion_discount_amounts")
public class CampaignPromotionDiscountAmount extends EntityBase {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "campaign_promotion_id", nullable = false)
    private CampaignPromotion campaignPromotion;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "currency_id", nullable = false)
    private CurrencyValue currencyValue;

    /**
     * The column holds up to 19 digits, 4 of them after the point, so a stored 2.5 may come back
     * as 2.5000. That is why equals uses compareTo and not BigDecimal.equals.
     */
    @Column(name = "discount", precision = 19, scale = 4)
    private BigDecimal discount;

    public CampaignPromotionDiscountAmount() {
    }

    public CampaignPromotionDiscountAmount(CampaignPromotion campaignPromotion, BigDecimal discount,
            CurrencyValue currencyValue) {
        this.campaignPromotion = campaignPromotion;
        this.discount = discount;
        this.currencyValue = currencyValue;
    }

    public CampaignPromotion getCampaignPromotion() {
        return campaignPromotion;
    }

    public void setCampaignPromotion(CampaignPromotion campaignPromotion) {
        this.campaignPromotion = campaignPromotion;
    }

    public CurrencyValue getCurrencyValue() {
        return currencyValue;
    }

    public void setCurrencyValue(CurrencyValue currencyValue) {
        this.currencyValue = currencyValue;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CampaignPromotionDiscountAmount)) {
            return false;
        }
        CampaignPromotionDiscountAmount other = (CampaignPromotionDiscountAmount) obj;
        // Reads the other object through its getters rather than its fields, so a lazy proxy loads
        // its state before the comparison. A null discount matches only another null discount.
        return equal(campaignPromotion, other.getCampaignPromotion())
                && equal(currencyValue, other.getCurrencyValue())
                && (discount == null ? other.getDiscount() == null
                        : other.getDiscount() != null && discount.compareTo(other.getDiscount()) == 0);
    }

    @Override
    public int hashCode() {
        // The discount is left out of the hash. Any two equal amounts share a campaign and a
        // currency, so their hashes still agree when one discount is 5.0 and the other is 5.00.
        return 31 * (campaignPromotion == null ? 0 : campaignPromotion.hashCode())
                + (currencyValue == null ? 0 : currencyValue.hashCode());
    }

    /**
     * Null-tolerant equality: two nulls match, but a null and a value never do.
     */
    private static boolean equal(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
