package com.vmops.model;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The price of one unit of a product in one currency, from a price book revision on. Charges
 * without a catalog belong to the reference price book; a catalog's charges override them for
 * the catalog's channel.
 */
@Entity
@Table(name = "product_charges")
public class ProductCharge extends Charge implements PriceBookEntry {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;

    @ManyToOne
    @JoinColumn(name = "catalog_id")
    private Catalog catalog;

    /**
     * getRevision is not declared here, so Charge supplies the revision this entry needs.
     */
    @Override
    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }
}
