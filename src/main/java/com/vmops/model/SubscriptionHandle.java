package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A resource that a subscription holds in a service instance, by the instance's name for it.
 */
@Entity
@Table(name = "subscription_handles")
public class SubscriptionHandle extends EntityBase {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @Column(name = "handle")
    private String handle;

    @Column(name = "service_instance_uuid")
    private String serviceInstanceUuid;

    @Column(name = "resource_type")
    private String resourceType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    public SubscriptionHandle() {
    }

    public SubscriptionHandle(Subscription subscription, String handle, String serviceInstanceUuid,
            String resourceType, User createdBy) {
        this.subscription = subscription;
        this.handle = handle;
        this.serviceInstanceUuid = serviceInstanceUuid;
        this.resourceType = resourceType;
        this.createdBy = createdBy;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }

    public String getResourceType() {
        return resourceType;
    }

    public User getCreatedBy() {
        return createdBy;
    }
}
