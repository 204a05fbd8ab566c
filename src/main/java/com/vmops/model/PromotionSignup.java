/*
 * A JPA entity holding one promotion signup: contact details, a currency, an optional promotion
 * token or campaign, and the user who created it. Name, company and email come in through the
 * constructor; the rest are set afterwards. Name can be set only by the constructor, since it has
 * no setter.
 */
package com.vmops.model;

import java.util.Currency;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A request to join a promotion: who asked, with which token and in which currency.
 */
@Entity
@Table(name = "promotion_signups")
public class PromotionSignup extends EntityBase {

    private static final long serialVersionUID = 1L;

    @Column(name = "name")
    private String name;

    @Column(name = "company")
    private String company;

    @Column(name = "email")
    private String email;

    @Column(name = "phone")
    private String phone;

    /**
     * The three-character column fits the ISO 4217 code that a java.util.Currency carries.
     */
    @Column(name = "currency_code", length = 3)
    private Currency currency;

    /**
     * Lazy, so the token is read only on first access with an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "promotion_token_id")
    private PromotionToken promotionToken;

    /** The campaign joined without a token (by its promo code), or null. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "campaign_promotion_id")
    private CampaignPromotion campaignPromotion;

    /**
     * The field is spelled createBy while the column is created_by; queries that name the field
     * must use createBy.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createBy;

    public PromotionSignup() {
    }

    /**
     * Phone, currency, token, campaign and creator stay null until their setters are called.
     */
    public PromotionSignup(String name, String company, String email) {
        this.name = name;
        this.company = company;
        this.email = email;
    }

    /**
     * No matching setter exists, so the constructor is the only way to give a signup its name.
     */
    public String getName() {
        return name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public PromotionToken getPromotionToken() {
        return promotionToken;
    }

    public void setPromotionToken(PromotionToken promotionToken) {
        this.promotionToken = promotionToken;
    }

    public CampaignPromotion getCampaignPromotion() {
        return campaignPromotion;
    }

    public void setCampaignPromotion(CampaignPromotion campaignPromotion) {
        this.campaignPromotion = campaignPromotion;
    }

    public User getCreateBy() {
        return createBy;
    }

    public void setCreateBy(User createBy) {
        this.createBy = createBy;
    }
}
