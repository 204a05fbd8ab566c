/*
 * Maps one row of promotion_tokens: a code string tied to a campaign, with the user who created it
 * and when it was created. The two-argument constructor fills only the campaign and the code, so
 * the creator and creation time stay null until their setters are called.
 */
package com.vmops.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * A code handed out for a campaign; a tenant that signs up with it joins the campaign.
 */
@Entity
@Table(name = "promotion_tokens")
public class PromotionToken extends EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Bean validation rejects a null or empty code, so a token needs a non-empty code before it is
     * validated.
     */
    @NotEmpty
    @Column(name = "code")
    private String code;

    /**
     * Lazily loaded: the campaign and the creator below are fetched on first access, which needs
     * an open persistence session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "campaign_promotion_id")
    private CampaignPromotion campaignPromotion;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_date")
    private Date createDate;

    public PromotionToken() {
    }

    public PromotionToken(CampaignPromotion campaignPromotion, String code) {
        this.campaignPromotion = campaignPromotion;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
