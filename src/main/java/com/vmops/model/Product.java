/*
 * Maps a catalog product to the products table as a JPA entity whose fields are read and written
 * through plain accessors with no checks. Removal is kept as data on the row, a timestamp plus the
 * revision it takes effect in, rather than as a deleted row. Equality and hashing go through the
 * base class's uuid helpers, so a product is matched in sets and maps by those helpers and not by
 * field values.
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
 * A product of the catalog: something usage is charged as. Its mediation rules say which usage
 * counts for it, and its charges give its price per unit. A removed product keeps its row; the
 * removal takes effect with the revision recorded in removedInRevision.
 */
@Entity
@Table(name = "products")
public class Product extends EntityBase {

    private static final long serialVersionUID = 1L;

    @Column(name = "code")
    private String code;

    @Column(name = "name")
    private String name;

    @Column(name = "description", length = 1024)
    private String description;

    /**
     * No fetch type is given, so JPA's default for many-to-one applies and the category is loaded
     * eagerly with the product, as is the service instance below.
     */
    @ManyToOne
    @JoinColumn(name = "category_id")
    private Category category;

    @ManyToOne
    @JoinColumn(name = "service_instance_id")
    private ServiceInstance serviceInstance;

    /**
     * A boxed Long, so a product may have no sort order at all; callers that compare it must
     * handle null.
     */
    @Column(name = "sort_order")
    private Long sortOrder;

    /** The unit the product is charged in, such as hours. */
    @Column(name = "uom")
    private String uom;

    /** True when the product is counted in whole units, as its usage type is. */
    @Column(name = "discrete")
    private Boolean discrete;

    /**
     * A path string stored as given; nothing here checks that it points anywhere.
     */
    @Column(name = "image_path")
    private String imagePath;

    /**
     * Stored with both date and time because of the TIMESTAMP temporal type.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "removed")
    private Date removed;

    /**
     * Lazy, so the revision is loaded only on first access, which needs an open persistence
     * context at that point.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "removed_in_revision_id")
    private Revision removedInRevision;

    /**
     * Neither timestamp has a setter in this class, so no code shown here ever assigns createdAt
     * or updatedAt.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    /**
     * JPA needs a no-argument constructor to build instances when it loads rows.
     */
    public Product() {
    }

    /**
     * Sets only the five given fields; category, service instance, sort order, uom, discrete and
     * the removal fields stay null until set.
     */
    public Product(String code, String name, String description, String imagePath, User createdBy) {
        this.code = code;
        this.name = name;
        this.description = description;
        this.imagePath = imagePath;
        this.createdBy = createdBy;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public void setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    public Long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    /**
     * Returns the boxed value, which is null for a product never given one; unboxing that into a
     * boolean throws NullPointerException.
     */
    public Boolean getDiscrete() {
        return discrete;
    }

    public void setDiscrete(Boolean discrete) {
        this.discrete = discrete;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public Date getRemoved() {
        return removed;
    }

    public void setRemoved(Date removed) {
        this.removed = removed;
    }

    public Revision getRemovedInRevision() {
        return removedInRevision;
    }

    public void setRemovedInRevision(Revision removedInRevision) {
        this.removedInRevision = removedInRevision;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    /**
     * Kept in step with hashCode below: both rely on the uuid helpers, and changing one alone
     * would make equal products land in different hash buckets.
     */
    @Override
    public boolean equals(Object obj) {
        return hasSameUuid(obj, Product.class);
    }

    @Override
    public int hashCode() {
        return uuidHashCode();
    }
}
