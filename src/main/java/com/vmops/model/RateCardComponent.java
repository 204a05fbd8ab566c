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

/**
 * One charge of a rate card, priced per currency by rate card charges: either a one-time charge
 * at subscription or a recurring one, due every period of the rate card's charge frequency.
 */
@Entity
@Table(name = "rate_card_components")
public class RateCardComponent extends EntityBase {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "rate_card_id")
    private RateCard rateCard;

    @Column(name = "is_recurring")
    private boolean recurring;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    public RateCardComponent() {
    }

    /**
     * rateCard and recurring have no setters, so they are fixed here; createdAt stays null, as
     * nothing in this class sets it.
     */
    public RateCardComponent(RateCard rateCard, boolean recurring, User createdBy) {
        this.rateCard = rateCard;
        this.recurring = recurring;
        this.createdBy = createdBy;
    }

    public RateCard getRateCard() {
        return rateCard;
    }

    public boolean isRecurring() {
        return recurring;
    }

    /**
     * equals and hashCode must change together: both go through the uuid helpers of the base
     * class.
     */
    @Override
    public boolean equals(Object obj) {
        return hasSameUuid(obj, RateCardComponent.class);
    }

    @Override
    public int hashCode() {
        return uuidHashCode();
    }
}
