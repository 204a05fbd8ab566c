/*
 * Persists a named catalog together with its creator and timestamps, the channel that points at
 * it, and the currencies it is priced in. The channel link is owned by Channel's catalog_id
 * column, so a catalog gains its channel through Channel.setCatalog. setChannel here only changes
 * the in-memory side. The name, description, creator and timestamps are set by the constructor
 * alone and have no setters.
 */
package com.vmops.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The set of bundles that a channel offers.
 */
@Entity
@Table(name = "catalogs")
public class Catalog extends EntityBase {

    private static final long serialVersionUID = 1L;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * This is the inverse side of the link: a change made only through this field is not written
     * to the database.
     */
    @OneToOne(mappedBy = "catalog")
    private Channel channel;

    /** The currencies the catalog is priced in; saved with the catalog. */
    @OneToMany(mappedBy = "catalog", cascade = CascadeType.ALL)
    private Set<SupportedCurrency> supportedCurrencies = new HashSet<SupportedCurrency>();

    /**
     * The creator is loaded lazily, so reading it needs an open persistence session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    public Catalog() {
    }

    public Catalog(String name, String description, Date createdAt, Date updatedAt, User createdBy) {
        this.name = name;
        this.description = description;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.createdBy = createdBy;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * Returns the live set, not a copy. Entries added here are saved with the catalog through the
     * cascade, but each entry must also point at this catalog, because SupportedCurrency owns the
     * foreign key.
     */
    public Set<SupportedCurrency> getSupportedCurrencies() {
        return supportedCurrencies;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }
}
