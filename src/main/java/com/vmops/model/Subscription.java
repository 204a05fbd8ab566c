package com.vmops.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A tenant's subscription to a bundle, provisioned in a service instance. A subscription with no
 * bundle is a utility (pay per use) subscription.
 */
@Entity
@Table(name = "subscriptions")
public class Subscription extends EntityBase implements com.citrix.cpbm.access.Subscription {

    private static final long serialVersionUID = 1L;

    /**
     * The life of a subscription: NEW until provisioned, then ACTIVE until it is canceled, or
     * EXPIRED when it reaches its termination date.
     */
    public enum State {
        NEW, ACTIVE, CANCELED, EXPIRED
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_bundle_id")
    private ProductBundle productBundle;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_instance_id")
    private ServiceInstance serviceInstance;

    /** The kind of resource the subscription provisions, or null when it provisions none. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_type_id")
    private ServiceResourceType resourceType;

    /** The subscription this one replaced (a change of bundle), or null. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "derived_from_id")
    private Subscription derivedFrom;

    /**
     * Stored by constant name in at most 32 characters, so renaming a constant leaves existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "state", length = 32)
    private State state = State.NEW;

    /** Units of the bundle subscribed. */
    @Column(name = "quantity")
    private int quantity = 1;

    /** The number of charge periods that the subscription commits to. */
    @Column(name = "term")
    private int term = 1;

    @Column(name = "auto_renew")
    private boolean autoRenew;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "activation_date")
    private Date activationDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "termination_date")
    private Date terminationDate;

    /** The end of the period charged so far; the next renewal is due then (null: none due). */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "next_renewal_date")
    private Date nextRenewalDate;

    /** The settings the subscriber gave for the subscription, as a JSON object. */
    @Column(name = "configuration_data", length = 4096)
    private String configurationData;

    /**
     * Deleting the subscription deletes its handles.
     */
    @OneToMany(mappedBy = "subscription", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<SubscriptionHandle> handles = new ArrayList<SubscriptionHandle>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "updated_by")
    private User updatedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    public Subscription() {
    }

    /**
     * Leaves state NEW, and leaves user, service instance and resource type null. quantity and
     * term are taken as given, replacing the default of 1, so zero is accepted.
     */
    public Subscription(ProductBundle productBundle, int quantity, int term, boolean autoRenew, Tenant tenant,
            Date activationDate, User createdBy) {
        this.productBundle = productBundle;
        this.quantity = quantity;
        this.term = term;
        this.autoRenew = autoRenew;
        this.tenant = tenant;
        this.activationDate = activationDate;
        this.createdBy = createdBy;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ProductBundle getProductBundle() {
        return productBundle;
    }

    public void setProductBundle(ProductBundle productBundle) {
        this.productBundle = productBundle;
    }

    public ServiceInstance getServiceInstance() {
        return serviceInstance;
    }

    public void setServiceInstance(ServiceInstance serviceInstance) {
        this.serviceInstance = serviceInstance;
    }

    public ServiceResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ServiceResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public Subscription getDerivedFrom() {
        return derivedFrom;
    }

    public void setDerivedFrom(Subscription derivedFrom) {
        this.derivedFrom = derivedFrom;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(Date activationDate) {
        this.activationDate = activationDate;
    }

    public Date getTerminationDate() {
        return terminationDate;
    }

    public void setTerminationDate(Date terminationDate) {
        this.terminationDate = terminationDate;
    }

    public Date getNextRenewalDate() {
        return nextRenewalDate;
    }

    public void setNextRenewalDate(Date nextRenewalDate) {
        this.nextRenewalDate = nextRenewalDate;
    }

    public String getConfigurationData() {
        return configurationData;
    }

    public void setConfigurationData(String configurationData) {
        this.configurationData = configurationData;
    }

    public List<SubscriptionHandle> getHandles() {
        return handles;
    }

    /**
     * Only appends. The handle's own subscription field owns the foreign key and must point here.
     * The cascade then saves the handle with the subscription.
     */
    public void addHandle(SubscriptionHandle handle) {
        handles.add(handle);
    }

    /**
     * The handle of the resource the subscription holds: its ACTIVE handle, else the handle added
     * last; null when it has none.
     */
    public SubscriptionHandle getHandle() {
        // Handles are scanned in list order: by id when loaded, then any appended since. If
        // several are ACTIVE, the first one wins. Example: with handles of ids 5 and 7, neither
        // active, this returns 7.
        for (SubscriptionHandle handle : handles) {
            if (handle.getState() == SubscriptionHandle.State.ACTIVE) {
                return handle;
            }
        }
        return handles.isEmpty() ? null : handles.get(handles.size() - 1);
    }

    /**
     * Whether the subscription has ended by the date: CANCELED or EXPIRED, or past its
     * termination date.
     */
    public boolean hasEndedBy(Date date) {
        // && binds before ||, so the date check applies only when the state is neither CANCELED
        // nor EXPIRED. A termination date equal to the date counts as ended: a termination at
        // 10:00 checked at 10:00 gives true. date must not be null while a termination date is set
        // and the state is NEW or ACTIVE.
        return state == State.CANCELED || state == State.EXPIRED || terminationDate != null
                && terminationDate.getTime() <= date.getTime();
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

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * These overrides are required by the implemented access interface. Keep their signatures.
     */
    @Override
    public int getQuantity() {
        return quantity;
    }

    @Override
    public int getTerm() {
        return term;
    }

    @Override
    public boolean isAutoRenew() {
        return autoRenew;
    }

    /**
     * Equality and hash come from the uuid helpers of EntityBase. Override them together.
     */
    @Override
    public boolean equals(Object obj) {
        return hasSameUuid(obj, Subscription.class);
    }

    @Override
    public int hashCode() {
        return uuidHashCode();
    }
}
