/*
 * Stores a tenant's unit of work in business_transactions, with a type string, a scope and a state
 * that starts at NEW. With joined inheritance, each subclass such as PaymentInfoChangeTransaction
 * keeps its own fields in a separate table joined to this one by primary key. In the code shown,
 * only the state can change after construction.
 */
package com.citrix.cpbm.core.workflow.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.vmops.model.EntityBase;
import com.vmops.model.Tenant;

/**
 * A piece of work that the platform carries out for a tenant, such as activating an account.
 */
@Entity
@Table(name = "business_transactions")
@Inheritance(strategy = InheritanceType.JOINED)
public class BusinessTransaction extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** The progress of a transaction. */
    public enum State {
        NEW, RUNNING, SUCCESS, FAILURE
    }

    /** What a transaction works on. */
    public enum Scope {
        TENANT, USER, SUBSCRIPTION
    }

    /**
     * Free text that names the kind of transaction; PaymentInfoChangeTransaction stores its TYPE
     * constant here.
     */
    @Column(name = "type")
    private String type;

    /**
     * Stored as the constant's name, so renaming a constant breaks rows that are already saved.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "state")
    private State state = State.NEW;

    @Enumerated(EnumType.STRING)
    @Column(name = "scope")
    private Scope scope;

    /**
     * Loaded lazily, only when the tenant is first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    /**
     * No-argument constructor that JPA needs to load rows.
     */
    public BusinessTransaction() {
    }

    public BusinessTransaction(String type, Scope scope, Tenant tenant) {
        this.type = type;
        this.scope = scope;
        this.tenant = tenant;
    }

    public String getType() {
        return type;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Scope getScope() {
        return scope;
    }

    public Tenant getTenant() {
        return tenant;
    }
}
