package com.citrix.cpbm.core.workflow.model;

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

import com.vmops.model.EntityBase;
import com.vmops.model.Tenant;
import com.vmops.model.User;

/**
 * A step of a business transaction that waits for someone to act, such as a tenant's pending
 * change of payment information.
 */
@Entity
@Table(name = "tasks")
public class Task extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** A task is PENDING until it is done, with SUCCESS or FAILURE. */
    public enum State {
        PENDING, SUCCESS, FAILURE
    }

    /**
     * Stored by name and never null. A new task starts as PENDING.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "state", nullable = false)
    private State state = State.PENDING;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "business_transaction_id")
    private BusinessTransaction businessTransaction;

    /** Who did the task; null while it is pending. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "acted_by")
    private User actedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "acted_at")
    private Date actedAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    /**
     * For JPA only.
     */
    protected Task() {
    }

    public Task(BusinessTransaction businessTransaction) {
        this.businessTransaction = businessTransaction;
        // Taken from the transaction, so a task always belongs to its transaction's tenant.
        this.tenant = businessTransaction.getTenant();
    }

    public State getState() {
        return state;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public BusinessTransaction getBusinessTransaction() {
        return businessTransaction;
    }

    public User getActedBy() {
        return actedBy;
    }

    public Date getActedAt() {
        return actedAt;
    }

    /** Ends the task in the state, done by the user at the date. */
    public void complete(State state, User actedBy, Date actedAt) {
        // Sets only the task. Ending its business transaction in the same state is left to the
        // caller, as TaskService.completeTask does.
        this.state = state;
        this.actedBy = actedBy;
        this.actedAt = actedAt;
    }
}
