package com.vmops.model;

import java.util.Comparator;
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
 * A version of a price book that takes effect at its start date. Revisions without a catalog
 * belong to the reference price book; a revision without a start date is the planned one.
 */
@Entity
@Table(name = "revisions")
public class Revision extends EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Orders revisions by when they take effect: by start date, the planned revision (no start
     * date) last, then by id.
     */
    public static final Comparator<Revision> BY_START = new Comparator<Revision>() {
        @Override
        public int compare(Revision first, Revision second) {
            Date firstStart = first.getStartDate();
            Date secondStart = second.getStartDate();
            if (firstStart == null || secondStart == null) {
                // Both null: fall through to the id. One null: the planned revision sorts after
                // the dated one.
                if (firstStart != secondStart) {
                    return firstStart == null ? 1 : -1;
                }
            } else if (firstStart.getTime() != secondStart.getTime()) {
                return firstStart.getTime() < secondStart.getTime() ? -1 : 1;
            }
            // Equal starts, and two planned revisions, are ordered by id; a revision without an id
            // makes this throw.
            return first.getId().compareTo(second.getId());
        }
    };

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "catalog_id")
    private Catalog catalog;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_date")
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    public Revision() {
    }

    public Revision(Catalog catalog, Date startDate, Date createdAt, User createdBy) {
        this.catalog = catalog;
        // Goes through the setter so the milliseconds are dropped here too.
        setStartDate(startDate);
        this.createdAt = createdAt;
        this.createdBy = createdBy;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Revisions start on whole seconds: the milliseconds of the given date are dropped.
     */
    public void setStartDate(Date startDate) {
        // Example: 10:15:30.750 becomes 10:15:30.000. Before 1970 the remainder is negative, so
        // the time moves up to the whole second, not down.
        this.startDate = startDate == null ? null : new Date(startDate.getTime() - startDate.getTime() % 1000);
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Whether the revision has taken effect by the date. A null date stands for the planned view
     * of the price book, which every revision is part of.
     */
    public boolean startsBy(Date date) {
        // && binds before ||: for a non-null date a planned revision never counts, and one
        // starting exactly at the date does.
        return date == null || getStartDate() != null && getStartDate().getTime() <= date.getTime();
    }
}
