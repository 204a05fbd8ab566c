package com.vmops.model;

/**
 * Something a price book revision holds for a product, such as a mediation rule or a charge. A
 * product's entries of one revision hold until a later revision has entries for the product.
 */
public interface PriceBookEntry {

    /**
     * A later revision replaces the entries of this product as a group.
     */
    Product getProduct();

    /** The revision the entry belongs to; null for one that belongs to every revision. */
    Revision getRevision();
}
