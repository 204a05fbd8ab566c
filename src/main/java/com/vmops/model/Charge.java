/*
 * Shared mapping for price rows: a price with up to four decimal places in one currency, taking
 * effect at a given revision, plus audit timestamps and users. As a mapped superclass it has no
 * table of its own; each entity subclass carries these columns in its own table. The revision and
 * the currency load with the charge, and the two users load lazily.
 */
package com.vmops.model;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A price in one currency that holds from a price book revision on.
 */
@MappedSuperclass
public abstract class Charge extends EntityBase {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "revision_id")
    private Revision revision;

    @ManyToOne
    @JoinColumn(name = "currency_id")
    private CurrencyValue currencyValue;

    /**
     * The column holds 19 digits in all, 4 of them after the point, so a price with a fifth
     * decimal, such as 1.23456, cannot be stored exactly.
     */
    @Column(name = "price", precision = 19, scale = 4)
    private BigDecimal price;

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

    public Revision getRevision() {
        return revision;
    }

    public void setRevision(Revision revision) {
        this.revision = revision;
    }

    public CurrencyValue getCurrencyValue() {
        return currencyValue;
    }

    public void setCurrencyValue(CurrencyValue currencyValue) {
        this.currencyValue = currencyValue;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * There is no setter for this field; with annotations on the fields, only the persistence
     * layer fills it when a row is loaded.
     */
    public Date getUpdatedAt() {
        return updatedAt;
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
}
