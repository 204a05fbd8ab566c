package com.vmops.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The price of a rate card component in one currency, from a price book revision on. Charges
 * without a catalog belong to the reference price book; a catalog's charges override them for the
 * catalog's channel.
 */
@Entity
@Table(name = "rate_card_charges")
public class RateCardCharge extends Charge {

    private static final long serialVersionUID = 1L;

    /**
     * Default eager fetch loads the component and the catalog with the charge.
     */
    @ManyToOne
    @JoinColumn(name = "rate_card_component_id")
    private RateCardComponent rateCardComponent;

    @ManyToOne
    @JoinColumn(name = "catalog_id")
    private Catalog catalog;

    @Column(name = "description")
    private String description;

    public RateCardCharge() {
    }

    public RateCardCharge(RateCardComponent rateCardComponent, CurrencyValue currencyValue, Catalog catalog,
            BigDecimal price, String description, User createdBy, User updatedBy, Revision revision) {
        // Sets the shared fields first, then ties the charge to its component.
        this(currencyValue, catalog, price, description, createdBy, updatedBy, revision);
        this.rateCardComponent = rateCardComponent;
    }

    /** A charge whose component is given later, when its bundle's rate card is made. */
    public RateCardCharge(CurrencyValue currencyValue, Catalog catalog, BigDecimal price, String description,
            User createdBy, User updatedBy, Revision revision) {
        setCurrencyValue(currencyValue);
        // A null catalog makes this a reference price book charge.
        this.catalog = catalog;
        setPrice(price);
        // description has no setter, so it is fixed here.
        this.description = description;
        setCreatedBy(createdBy);
        setUpdatedBy(updatedBy);
        setRevision(revision);
    }

    public RateCardComponent getRateCardComponent() {
        return rateCardComponent;
    }

    /**
     * The only way to attach a component to a charge made with the shorter constructor.
     */
    public void setRateCardComponent(RateCardComponent rateCardComponent) {
        this.rateCardComponent = rateCardComponent;
    }

    /** The catalog whose price this is, or null for the reference price book. */
    public Catalog getCatalog() {
        return catalog;
    }

    public String getDescription() {
        return description;
    }
}
