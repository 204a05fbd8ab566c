/*
 * Persists a named sales channel of one of two kinds. This entity owns the join column that ties
 * the channel to its catalog; Catalog.channel is the inverse side of that link.
 */
package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * A sales channel, which offers one catalog.
 */
@Entity
@Table(name = "channels")
public class Channel extends EntityBase implements ServiceInstanceConfigurer {

    private static final long serialVersionUID = 1L;

    /** The kind of a channel. */
    public enum ChannelType {
        /**
         * Constants are stored by name (EnumType.STRING). Reordering them is harmless, but
         * renaming one leaves existing rows with a value that no longer maps.
         */
        SERVICE_PROVIDER, CHANNEL
    }

    @Column(name = "name", nullable = false)
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private ChannelType type;

    /**
     * Owning side of the one-to-one, so setCatalog here is what writes catalog_id. Keep
     * Catalog.setChannel in step so that the in-memory objects agree with what is saved.
     */
    @OneToOne
    @JoinColumn(name = "catalog_id")
    private Catalog catalog;

    public Channel() {
    }

    public Channel(String name, ChannelType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ChannelType getType() {
        return type;
    }

    public void setType(ChannelType type) {
        this.type = type;
    }

    public Catalog getCatalog() {
        return catalog;
    }

    public void setCatalog(Catalog catalog) {
        this.catalog = catalog;
    }
}
