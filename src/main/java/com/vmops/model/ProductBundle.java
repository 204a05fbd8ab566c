/*
 * Maps a product bundle to the product_bundles table as a JPA entity and supplies a comparator for
 * listing bundles. Every entity reference on the bundle is lazy, so it is loaded on first access.
 * The publish and trial flags are primitive booleans that start false, and the business constraint
 * starts at NONE, so a bundle built with either constructor already has values for these. Like
 * Product, it takes equality and hashing from the base class's uuid helpers.
 */
package com.vmops.model;

import java.util.Comparator;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.vmops.utils.DisplayOrder;

/**
 * A sellable package of products in one service instance, optionally tied to a resource type,
 * and charged by its rate card.
 */
@Entity
@Table(name = "product_bundles")
public class ProductBundle extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** Bundles in display order: by sort order (unsorted ones last), then by id. */
    public static final Comparator<ProductBundle> DISPLAY_ORDER = new Comparator<ProductBundle>() {
        // An anonymous comparator with no fields, so the single shared instance can serve every
        // caller.
        @Override
        public int compare(ProductBundle first, ProductBundle second) {
            // Values go in pairs, first bundle then second; swapping the pairs reverses the
            // ordering.
            return DisplayOrder.compare(first.getSortOrder(), first.getId(), second.getSortOrder(), second.getId());
        }
    };

    @Column(name = "name")
    private String name;

    @Column(name = "description", length = 1024)
    private String description;

    @Column(name = "image_path")
    private String imagePath;

    @Column(name = "code")
    private String code;

    /**
     * Primitive, so the getter never returns null and a new bundle starts unpublished.
     */
    @Column(name = "publish")
    private boolean publish;

    /**
     * Also primitive, so a new bundle starts not trial-eligible.
     */
    @Column(name = "trial_eligibility")
    private boolean trialEligibility;

    /**
     * Boxed and nullable; a null here is what puts a bundle among the unsorted ones in
     * DISPLAY_ORDER.
     */
    @Column(name = "sort_order")
    private Long sortOrder;

    /**
     * Stored as the enum constant's name because of EnumType.STRING, so renaming a
     * ResourceConstraint constant would stop existing rows from loading. The NONE default means a
     * bundle always has a constraint even if the setter is never called.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "business_constraint")
    private ServiceResourceType.ResourceConstraint businessConstraint = ServiceResourceType.ResourceConstraint.NONE;

    /**
     * The rate card that prices the bundle, loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "rate_card_id")
    private RateCard rateCard;

    /** The resource type subscriptions to the bundle provision, or null for a bundle of no resource. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_type_id")
    private ServiceResourceType resourceType;

    /**
     * Holds the ServiceInstance entity itself, mapped through the service_instance_id column; its
     * accessors keep the field's name.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_instance_id")
    private ServiceInstance serviceInstanceId;

    /**
     * A Product reference through the running_vm_product_id column, lazy like the other references
     * here.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "running_vm_product_id")
    private Product subscribedRunningVMProduct;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "removed")
    private Date removed;

    /**
     * Set separately from removed; nothing here keeps the two in step.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "removed_by")
    private User removedBy;

    /**
     * Has no setter, so only the second constructor assigns it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    /**
     * Has neither getter nor setter in this class; only the second constructor writes it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "updated_by")
    private User updatedBy;

    /**
     * JPA needs a no-argument constructor to build instances when it loads rows.
     */
    public ProductBundle() {
    }

    /**
     * Leaves code, sort order, rate card, resource type, service instance and the removal fields
     * null; the flags stay false and the constraint stays NONE.
     */
    public ProductBundle(String name, String description, String imagePath, Date createdAt, Date updatedAt,
            User createdBy) {
        this.name = name;
        this.description = description;
        this.imagePath = imagePath;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.createdBy = createdBy;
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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean getPublish() {
        return publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public boolean getTrialEligibility() {
        return trialEligibility;
    }

    public void setTrialEligibility(boolean trialEligibility) {
        this.trialEligibility = trialEligibility;
    }

    public Long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public ServiceResourceType.ResourceConstraint getBusinessConstraint() {
        return businessConstraint;
    }

    public void setBusinessConstraint(ServiceResourceType.ResourceConstraint businessConstraint) {
        this.businessConstraint = businessConstraint;
    }

    public RateCard getRateCard() {
        return rateCard;
    }

    public void setRateCard(RateCard rateCard) {
        this.rateCard = rateCard;
    }

    public ServiceResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ServiceResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public ServiceInstance getServiceInstanceId() {
        return serviceInstanceId;
    }

    public void setServiceInstanceId(ServiceInstance serviceInstanceId) {
        this.serviceInstanceId = serviceInstanceId;
    }

    public Product getSubscribedRunningVMProduct() {
        return subscribedRunningVMProduct;
    }

    public void setSubscribedRunningVMProduct(Product subscribedRunningVMProduct) {
        this.subscribedRunningVMProduct = subscribedRunningVMProduct;
    }

    public Date getRemoved() {
        return removed;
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

    public Date getCreatedAt() {
        return createdAt;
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

    /**
     * Paired with hashCode below through the same uuid helpers; changing one alone would break set
     * and map lookups.
     */
    @Override
    public boolean equals(Object obj) {
        return hasSameUuid(obj, ProductBundle.class);
    }

    @Override
    public int hashCode() {
        return uuidHashCode();
    }
}
