package com.vmops.model;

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

/**
 * A resource that a subscription holds in a service instance, by the instance's name for it.
 */
@Entity
@Table(name = "subscription_handles")
public class SubscriptionHandle extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** A handle is ACTIVE while the resource lives and TERMINATED once it is gone. */
    public enum State {
        ACTIVE, TERMINATED
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    @Column(name = "resource_handle")
    private String resourceHandle;

    @Column(name = "service_instance_uuid")
    private String serviceInstanceUuid;

    @Column(name = "resource_type_name")
    private String resourceTypeName;

    /**
     * Stored by constant name in a column of 32 characters. Renaming a constant leaves stored rows
     * unreadable, and a new name must fit in 32 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "state", length = 32)
    private State state = State.ACTIVE;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    /** When the resource was found gone, while the handle is TERMINATED. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deactivated_at")
    private Date deactivatedAt;

    /** Who ended the resource, while the handle is TERMINATED; null when the platform found it gone. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "deactivated_by")
    private User deactivatedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    public SubscriptionHandle() {
    }

    /**
     * A new handle starts ACTIVE, with no deactivation details. createdAt is not set here.
     */
    public SubscriptionHandle(Subscription subscription, String resourceHandle, String serviceInstanceUuid,
            String resourceTypeName, User createdBy) {
        this.subscription = subscription;
        this.resourceHandle = resourceHandle;
        this.serviceInstanceUuid = serviceInstanceUuid;
        this.resourceTypeName = resourceTypeName;
        this.createdBy = createdBy;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public String getResourceHandle() {
        return resourceHandle;
    }

    public String getServiceInstanceUuid() {
        return serviceInstanceUuid;
    }

    public String getResourceTypeName() {
        return resourceTypeName;
    }

    public State getState() {
        return state;
    }

    /**
     * Changes only the state and leaves the deactivation fields as they are. Use terminate and
     * reactivate to keep those fields in step with the state.
     */
    public void setState(State state) {
        this.state = state;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public Date getDeactivatedAt() {
        return deactivatedAt;
    }

    public void setDeactivatedAt(Date deactivatedAt) {
        this.deactivatedAt = deactivatedAt;
    }

    public User getDeactivatedBy() {
        return deactivatedBy;
    }

    public void setDeactivatedBy(User deactivatedBy) {
        this.deactivatedBy = deactivatedBy;
    }

    /** Marks the resource gone at the date, as the user says (null: as the platform found). */
    public void terminate(Date date, User by) {
        state = State.TERMINATED;
        deactivatedAt = date;
        deactivatedBy = by;
    }

    /** Marks the resource live again. */
    public void reactivate() {
        state = State.ACTIVE;
        // Clearing both fields keeps the rule that deactivation details exist only while the
        // handle is TERMINATED.
        deactivatedAt = null;
        deactivatedBy = null;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
