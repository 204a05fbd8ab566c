package com.vmops.model.billing;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Cascade;

import com.vmops.model.EntityBase;
import com.vmops.model.Invoice;
import com.vmops.model.Tenant;

/**
 * One entry of a statement's sales ledger, a debit or a credit, with the running balance after
 * it. Records are made through the subclass constructors, which book them on the statement.
 */
@Entity
@Table(name = "sales_ledger_records")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "record_kind", discriminatorType = DiscriminatorType.STRING, length = 16)
public abstract class SalesLedgerRecord extends EntityBase {

    /**
     * Bumped only when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Where the money of the record comes from, or INVOICE for a debit: AUTO and MANUAL payments go
     * through the payment gateway, RECORD is a payment received outside it, NOTIONAL a payment of
     * a notionally billed account, SERVICE_CREDIT and ADJUSTMENT credits given by the provider.
     */
    public enum Type {
        /**
         * Stored by name, so renaming a constant leaves existing rows unreadable.
         */
        AUTO, RECORD, MANUAL, NOTIONAL, SERVICE_CREDIT, ADJUSTMENT, INVOICE
    }

    /**
     * Changed only through setAccountStatement, which books nothing again.
     */
    @ManyToOne
    @JoinColumn(name = "account_statement_id")
    private AccountStatement accountStatement;

    /**
     * Copied from the statement when the record is made.
     */
    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @Column(name = "transaction_amount", precision = 19, scale = 4)
    private BigDecimal transactionAmount;

    /**
     * Null until the statement sets it while booking the record.
     */
    @Column(name = "balance_amount", precision = 19, scale = 4)
    private BigDecimal balanceAmount;

    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private Type type;

    @Column(name = "memo", length = 1024)
    private String memo;

    /**
     * Saving the record saves or updates its invoice too. The statement, tenant and payment
     * transaction are not saved through the record.
     */
    @ManyToOne
    @Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
    @JoinColumn(name = "invoice_id")
    private Invoice invoice;

    @ManyToOne
    @JoinColumn(name = "payment_transaction_id")
    private PaymentTransaction paymentTransaction;

    /**
     * Not set in this class and has no setter.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    /**
     * For JPA only; it books nothing on a statement.
     */
    protected SalesLedgerRecord() {
    }

    protected SalesLedgerRecord(AccountStatement accountStatement, BigDecimal transactionAmount, Type type,
            String memo, Invoice invoice, PaymentTransaction paymentTransaction) {
        this.accountStatement = accountStatement;
        // Taken once; moving the record to another statement later leaves the tenant as it was.
        this.tenant = accountStatement.getTenant();
        this.transactionAmount = transactionAmount;
        this.type = type;
        this.memo = memo;
        this.invoice = invoice;
        this.paymentTransaction = paymentTransaction;
    }

    /**
     * The id, or 0 while the record is unsaved.
     */
    @Override
    public Long getId() {
        // Callers get a non-null value. Every unsaved record shares id 0, so the id cannot tell
        // them apart; equality uses the uuid.
        Long id = super.getId();
        return id == null ? Long.valueOf(0) : id;
    }

    public AccountStatement getAccountStatement() {
        return accountStatement;
    }

    /** Moves the record to the statement; the statement's amounts are not booked again. */
    public void setAccountStatement(AccountStatement accountStatement) {
        this.accountStatement = accountStatement;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public BigDecimal getBalanceAmount() {
        return balanceAmount;
    }

    /**
     * Package-private so that only billing classes set the running balance.
     */
    void setBalanceAmount(BigDecimal balanceAmount) {
        this.balanceAmount = balanceAmount;
    }

    public Type getType() {
        return type;
    }

    public String getMemo() {
        return memo;
    }

    public Invoice getInvoice() {
        return invoice;
    }

    public PaymentTransaction getPaymentTransaction() {
        return paymentTransaction;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Equality and hash rest on the uuid, not on the amounts.
     */
    @Override
    public boolean equals(Object obj) {
        return hasSameUuid(obj, SalesLedgerRecord.class);
    }

    @Override
    public int hashCode() {
        return uuidHashCode();
    }
}
