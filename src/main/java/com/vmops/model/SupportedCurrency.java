/*
 * Links a catalog to one currency it can be priced in, as a JPA row with its creator and creation
 * time. It is filled once through the three-argument constructor and exposes only the currency.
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

/**
 * A currency that a catalog is priced in.
 */
@Entity
@Table(name = "supported_currencies")
public class SupportedCurrency extends EntityBase {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "catalog_id")
    private Catalog catalog;

    /**
     * Loaded eagerly, the JPA default for many-to-one, unlike the lazy catalog and creator, so
     * getCurrency works even after the row is detached.
     */
    @ManyToOne
    @JoinColumn(name = "currency_id")
    private CurrencyValue currency;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    public SupportedCurrency() {
    }

    public SupportedCurrency(Catalog catalog, CurrencyValue currency, User createdBy) {
        this.catalog = catalog;
        this.currency = currency;
        this.createdBy = createdBy;
    }

    public CurrencyValue getCurrency() {
        return currency;
    }
}
