/*
 * Records one transition of a tenant's state as a row that does not change after construction. The
 * constructor takes the tenant, the state before and after, and an optional cause, and only
 * getters follow. Both states reuse Tenant.State stored by name.
 */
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
 * One change of a tenant's state: from which state to which, why, and when (createdAt).
 */
@Entity
@Table(name = "tenant_changes")
public class TenantChange extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** Why the state changed; null when nobody recorded a reason. */
    public enum StateChangeCause {
        /**
         * Stored by name, so renaming a constant leaves older rows unreadable.
         */
        PAYMENT_FAILURE, SPEND_LIMIT_BREACH
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id", nullable = false)
    private Tenant tenant;

    /**
     * Nullable, unlike newState, whose column rejects null; the constructor accepts null here.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "previous_state")
    private Tenant.State previousState;

    @Enumerated(EnumType.STRING)
    @Column(name = "new_state", nullable = false)
    private Tenant.State newState;

    @Enumerated(EnumType.STRING)
    @Column(name = "state_change_cause")
    private StateChangeCause stateChangeCause;

    /**
     * Neither constructor sets it, and the class has no setter for it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    /**
     * Lets JPA build instances when loading rows; other code uses the full constructor.
     */
    protected TenantChange() {
    }

    public TenantChange(Tenant tenant, Tenant.State previousState, Tenant.State newState,
            StateChangeCause stateChangeCause) {
        this.tenant = tenant;
        this.previousState = previousState;
        this.newState = newState;
        this.stateChangeCause = stateChangeCause;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public Tenant.State getPreviousState() {
        return previousState;
    }

    public Tenant.State getNewState() {
        return newState;
    }

    public StateChangeCause getStateChangeCause() {
        return stateChangeCause;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
