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
 * The units of a product that a bundle includes in each of its charge periods, from a reference
 * price book revision on. An entitlement holds until a later revision has one for the same bundle
 * and product, or until the revision its removal takes effect with.
 */
@Entity
@Table(name = "entitlements")
public class Entitlement extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** The included units of an entitlement without limit. */
    public static final long UNLIMITED = -1;

    /**
     * Bundle, product and revision are loaded with the entitlement, as many-to-one defaults to
     * eager fetching.
     */
    @ManyToOne
    @JoinColumn(name = "product_bundle_id")
    private ProductBundle productBundle;

    @ManyToOne
    @JoinColumn(name = "product_id")
    private Product product;

    @ManyToOne
    @JoinColumn(name = "revision_id")
    private Revision revision;

    /**
     * A primitive, so an entitlement never given units has 0, which is not UNLIMITED (-1). Sums or
     * comparisons of included units must test for -1 first, or an unlimited entitlement reduces a
     * total by one.
     */
    @Column(name = "included_units")
    private long includedUnits;

    /**
     * The removal time and removedBy record when and by whom the removal was made. Whether the
     * entitlement still holds for a revision is decided by removedInRevision alone.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "removed")
    private Date removed;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "removed_by")
    private User removedBy;

    /** The revision from which the entitlement no longer holds, or null. */
    @ManyToOne
    @JoinColumn(name = "removed_in_revision_id")
    private Revision removedInRevision;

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

    public ProductBundle getProductBundle() {
        return productBundle;
    }

    public void setProductBundle(ProductBundle productBundle) {
        this.productBundle = productBundle;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Revision getRevision() {
        return revision;
    }

    public void setRevision(Revision revision) {
        this.revision = revision;
    }

    /** The units included, or {@link #UNLIMITED}. */
    public long getIncludedUnits() {
        return includedUnits;
    }

    public void setIncludedUnits(long includedUnits) {
        this.includedUnits = includedUnits;
    }

    public void setRemoved(Date removed) {
        this.removed = removed;
    }

    public User getRemovedBy() {
        return removedBy;
    }

    public void setRemovedBy(User removedBy) {
        this.removedBy = removedBy;
    }

    public Revision getRemovedInRevision() {
        return removedInRevision;
    }

    public void setRemovedInRevision(Revision removedInRevision) {
        this.removedInRevision = removedInRevision;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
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

    @Override
    public boolean equals(Object obj) {
        // Uuid equality lets an entitlement be placed in hash sets before it is saved, and stay
        // equal to itself once the database gives it an id.
        return hasSameUuid(obj, Entitlement.class);
    }

    @Override
    public int hashCode() {
        return uuidHashCode();
    }
}
