package com.vmops.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * A product's entry in a reference price book revision: from that revision on the product is
 * offered, or, for a removal entry, no longer offered. An entry holds until a later revision has
 * one for the same product.
 * <p>
 * The price book views hand out unsaved copies (see {@link #viewAt(Revision, List)}) that also
 * carry the mediation rules in force for the product in the viewed revision.
 */
@Entity
@Table(name = "product_revisions")
public class ProductRevision extends EntityBase implements PriceBookEntry {

    private static final long serialVersionUID = 1L;

    /**
     * Both links are required, so a stored entry always has a product and a revision.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "product_id", nullable = false)
    private Product product;

    @ManyToOne(optional = false)
    @JoinColumn(name = "revision_id", nullable = false)
    private Revision revision;

    /** True for an entry that takes the product out of the price book. */
    @Column(name = "removed")
    private boolean removed;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    /**
     * Not stored. Only viewAt fills it, so a loaded entry keeps the empty list.
     */
    @Transient
    private List<MediationRule> mediationRules = new ArrayList<MediationRule>();

    public ProductRevision() {
    }

    public ProductRevision(Product product, Revision revision, boolean removed, User createdBy) {
        this.product = product;
        this.revision = revision;
        this.removed = removed;
        this.createdBy = createdBy;
    }

    /**
     * An unsaved copy of the entry as seen in the given revision, with the rules in force there.
     */
    public ProductRevision viewAt(Revision viewedRevision, List<MediationRule> rules) {
        // The copy takes the viewed revision in place of its own. Its id and createdAt are not
        // copied, so the view is not tied to the stored row.
        ProductRevision view = new ProductRevision(product, viewedRevision, removed, createdBy);
        // Keeps the given list itself, not a copy. A null list makes getMediationRules return
        // null.
        view.mediationRules = rules;
        return view;
    }

    @Override
    public Product getProduct() {
        return product;
    }

    @Override
    public Revision getRevision() {
        return revision;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    /** The product's mediation rules in force in the viewed revision (empty on a stored entry). */
    public List<MediationRule> getMediationRules() {
        return mediationRules;
    }
}
