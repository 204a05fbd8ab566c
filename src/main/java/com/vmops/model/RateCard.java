/*
 * Maps one row of rate_cards: the bundle it prices, a charge frequency, a start date, the users
 * and times of creation and update, and the card's components. Components are reached through the
 * live list from getComponents, and persisting or deleting the card cascades to them. The
 * constructor fills the bundle, description, frequency, start date and both users, and leaves
 * createdAt and updatedAt null until their setters run.
 */
package com.vmops.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * How a product bundle is charged: its charge frequency, from a start date, and its components
 * (saved with the rate card).
 */
@Entity
@Table(name = "rate_cards")
public class RateCard extends EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Fetched lazily, as are the frequency and the two users below, so reading them after the
     * persistence session closes works only if they were loaded before.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_bundle_id")
    private ProductBundle productBundle;

    @Column(name = "description")
    private String description;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "charge_type_id")
    private ChargeRecurrenceFrequency chargeType;

    /**
     * Stored with both date and time; the constructor and setter keep the caller's Date object
     * itself rather than a copy.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_date")
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "updated_by")
    private User updatedBy;

    /**
     * The component's rateCard field owns the link, so a component added here must also point back
     * to this card, as the RateCardComponent constructor does; adding it to the list alone writes
     * no foreign key. Cascade ALL saves and deletes components together with the card, and the
     * list is read back ordered by id.
     */
    @OneToMany(mappedBy = "rateCard", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<RateCardComponent> components = new ArrayList<RateCardComponent>();

    public RateCard() {
    }

    public RateCard(ProductBundle productBundle, String description, ChargeRecurrenceFrequency chargeType,
            Date startDate, User createdBy, User updatedBy) {
        this.productBundle = productBundle;
        this.description = description;
        this.chargeType = chargeType;
        this.startDate = startDate;
        this.createdBy = createdBy;
        this.updatedBy = updatedBy;
    }

    public ProductBundle getProductBundle() {
        return productBundle;
    }

    public void setProductBundle(ProductBundle productBundle) {
        this.productBundle = productBundle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ChargeRecurrenceFrequency getChargeType() {
        return chargeType;
    }

    public void setChargeType(ChargeRecurrenceFrequency chargeType) {
        this.chargeType = chargeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public User getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(User updatedBy) {
        this.updatedBy = updatedBy;
    }

    /**
     * Returns the mapped list itself, not a copy, so what callers add or remove here is what gets
     * saved.
     */
    public List<RateCardComponent> getComponents() {
        return components;
    }
}
