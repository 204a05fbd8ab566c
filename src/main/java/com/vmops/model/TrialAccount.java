/*
 * Tracks one tenant's trial as a JPA row linked one-to-one to the tenant. It holds a state
 * starting at ACTIVE, an expiry date and the time of the last state change. setState and
 * setLastChange are separate, so a caller must set both to keep them in step. Equality and hashing
 * both go through helpers inherited from EntityBase.
 */
package com.vmops.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The trial of one tenant: active until its expiry date (none when null), then suspended, then
 * expired.
 */
@Entity
@Table(name = "trial_accounts")
public class TrialAccount extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** Where a trial stands. */
    public enum State {
        ACTIVE, SUSPENDED, EXPIRED
    }

    /**
     * Set only by the constructor and without a setter, so a trial stays with its first tenant.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @Enumerated(EnumType.STRING)
    @Column(name = "state")
    private State state = State.ACTIVE;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "expiry_date")
    private Date expiryDate;

    /** When the state last changed. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_change")
    private Date lastChange;

    public TrialAccount() {
    }

    public TrialAccount(Tenant tenant) {
        this.tenant = tenant;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Date getLastChange() {
        return lastChange;
    }

    public void setLastChange(Date lastChange) {
        this.lastChange = lastChange;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashing rely on paired base helpers; change them together so equal trials
        // keep equal hashes.
        return hasSameUuid(obj, TrialAccount.class);
    }

    @Override
    public int hashCode() {
        return uuidHashCode();
    }
}
