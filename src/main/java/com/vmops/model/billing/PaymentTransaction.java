/*
 * Records one authorization or capture exchange with the payment gateway for a tenant. The
 * constructor fixes the tenant, status code, state and type. The amounts, handle and time are
 * filled in later through setters, and the state and status code can also be changed as the
 * exchange moves on. Both enums are stored by name, so renaming a constant breaks matching with
 * existing rows, while reordering the constants does not. Equality and hash code use the uuid
 * helpers from EntityBase.
 */
package com.vmops.model.billing;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.vmops.model.EntityBase;
import com.vmops.model.Tenant;

/**
 * One exchange with the payment gateway for a tenant, with the gateway's status code.
 */
@Entity
@Table(name = "payment_transactions")
public class PaymentTransaction extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** How far the exchange got. */
    public enum State {
        /**
         * A caller moves a transaction between these states with setState. Nothing in this class
         * enforces an order between them.
         */
        IN_PROGRESS, COMPLETED, ERRORED
    }

    /** What was asked of the gateway. */
    public enum Type {
        AUTHORIZATION, CAPTURE
    }

    /**
     * Required; a row cannot be saved without a tenant.
     */
    @ManyToOne
    @JoinColumn(name = "tenant_id", nullable = false)
    private Tenant tenant;

    /**
     * A primitive int, so it is never null and is 0 until it is set.
     */
    @Column(name = "status_code")
    private int statusCode;

    @Enumerated(EnumType.STRING)
    @Column(name = "state")
    private State state;

    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private Type type;

    /**
     * The amount and the transacted amount are set separately by callers, and nothing here keeps
     * them in line. Precision 19 with scale 4 allows up to 15 digits before the decimal point.
     */
    @Column(name = "amount", precision = 19, scale = 4)
    private BigDecimal amount;

    @Column(name = "transacted_amount", precision = 19, scale = 4)
    private BigDecimal transactedAmount;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "transaction_time")
    private Date transactionTime;

    /** The gateway's handle of the transaction; empty when the gateway refused it. */
    @Column(name = "transaction_handle")
    private String transactionHandle;

    /**
     * Public no-argument constructor, also used by JPA. It leaves every field null and the status
     * code at 0.
     */
    public PaymentTransaction() {
    }

    /**
     * Leaves the amounts, time and handle null; callers set them afterwards.
     */
    public PaymentTransaction(Tenant tenant, int statusCode, State state, Type type) {
        this.tenant = tenant;
        this.statusCode = statusCode;
        this.state = state;
        this.type = type;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Type getType() {
        return type;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTransactedAmount() {
        return transactedAmount;
    }

    public void setTransactedAmount(BigDecimal transactedAmount) {
        this.transactedAmount = transactedAmount;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getTransactionHandle() {
        return transactionHandle;
    }

    public void setTransactionHandle(String transactionHandle) {
        this.transactionHandle = transactionHandle;
    }

    public Date getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(Date transactionTime) {
        this.transactionTime = transactionTime;
    }

    @Override
    public boolean equals(Object obj) {
        return hasSameUuid(obj, PaymentTransaction.class);
    }

    @Override
    public int hashCode() {
        return uuidHashCode();
    }
}
