/*
 * Persists one bundle's place in a catalog, with the entry's creator and an optional starting
 * revision. The bundle and the revision load together with the entry, which is the ManyToOne
 * default, while the catalog and the creator load lazily. The constructor leaves the revision and
 * the creation time null; a revision is set afterwards through setRevision.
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
 * A bundle's entry in a catalog: the catalog offers the bundle from the entry's revision on, or
 * in every revision when the entry has none.
 */
@Entity
@Table(name = "catalog_product_bundles")
public class CatalogProductBundle extends EntityBase {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "catalog_id")
    private Catalog catalog;

    @ManyToOne
    @JoinColumn(name = "product_bundle_id")
    private ProductBundle productBundle;

    @ManyToOne
    @JoinColumn(name = "revision_id")
    private Revision revision;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    public CatalogProductBundle() {
    }

    /**
     * Neither the revision nor createdAt is set here.
     */
    public CatalogProductBundle(Catalog catalog, ProductBundle productBundle, User createdBy) {
        this.catalog = catalog;
        this.productBundle = productBundle;
        this.createdBy = createdBy;
    }

    public ProductBundle getProductBundle() {
        return productBundle;
    }

    public Revision getRevision() {
        return revision;
    }

    public void setRevision(Revision revision) {
        this.revision = revision;
    }
}
