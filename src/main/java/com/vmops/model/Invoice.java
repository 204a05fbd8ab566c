/*
 * Maps a tenant's invoice to the invoices table: the tenant and user billed, the account statement
 * it sits on, its type and state, money held as BigDecimal with four decimal places, the service
 * period, and its lines as InvoiceItem rows. Lines are linked through the item's own invoice field
 * and are saved, merged and removed with the invoice by cascade. addInvoiceItem keeps amount,
 * discount and tax as running sums of the lines passed to it; discount and tax have no setters, so
 * in this code they change only that way. Equality and hash code follow the uuid, so an invoice
 * keeps one identity before and after it is saved.
 */
package com.vmops.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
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

import com.vmops.model.billing.AccountStatement;

/**
 * A charge billed to a tenant on one of its account statements. An invoice is never deleted: it
 * is marked removed, and the statement then leaves it out.
 */
@Entity
@Table(name = "invoices")
public class Invoice extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** What the invoice charges for. */
    public enum Type {
        Subscription, Renewal, CloseOut, DebitNote
    }

    /** A provisional invoice may still change; a posted one is booked in the ledger. */
    public enum InvoiceState {
        Provisional, Posted
    }

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne
    @JoinColumn(name = "account_statement_id")
    private AccountStatement accountStatement;

    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private Type type;

    /**
     * Stored by constant name, so renaming a state breaks rows already saved; a new invoice starts
     * Provisional.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "state")
    private InvoiceState state = InvoiceState.Provisional;

    @Column(name = "invoice_handle")
    private String invoiceHandle;

    /**
     * Precision 19 with scale 4 allows up to fifteen digits before the point and four after, as in
     * 123456789012345.6789.
     */
    @Column(name = "amount", precision = 19, scale = 4)
    private BigDecimal amount;

    @Column(name = "raw_amount", precision = 19, scale = 4)
    private BigDecimal rawAmount;

    @Column(name = "amount_due", precision = 19, scale = 4)
    private BigDecimal amountDue;

    @Column(name = "sub_total", precision = 19, scale = 4)
    private BigDecimal subTotal;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "service_start_date")
    private Date serviceStartDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "service_end_date")
    private Date serviceEndDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "removed")
    private Date removed;

    /** The subscription charged, or null for an invoice of no subscription. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "subscription_id")
    private Subscription subscription;

    /**
     * This has no setter; it is filled by addInvoiceItem or when a row is loaded.
     */
    @Column(name = "tax_amount", precision = 19, scale = 4)
    private BigDecimal taxAmount;

    @Column(name = "discount_amount", precision = 19, scale = 4)
    private BigDecimal discountAmount;

    /**
     * The items hold the invoice_id column, so an item must carry this invoice in its own field to
     * be stored against it; the list alone is not written. Loaded lists are sorted by item id.
     */
    @OneToMany(mappedBy = "invoice", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<InvoiceItem> invoiceItems = new ArrayList<InvoiceItem>();

    /** When the invoice was generated; the daily invoice export selects by it. */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "generated_on")
    private Calendar generatedOn;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    public Invoice() {
    }

    /**
     * An invoice on the statement, for the statement's tenant.
     */
    public Invoice(User user, AccountStatement accountStatement, Type type, String invoiceHandle) {
        // The tenant is taken from the statement, so a null statement throws NullPointerException
        // here. The service period is left null.
        this(accountStatement.getTenant(), user, accountStatement, null, null, type, invoiceHandle);
    }

    public Invoice(Tenant tenant, User user, AccountStatement accountStatement, Date serviceStartDate,
            Date serviceEndDate, Type type, String invoiceHandle) {
        this.tenant = tenant;
        this.user = user;
        this.accountStatement = accountStatement;
        this.serviceStartDate = serviceStartDate;
        this.serviceEndDate = serviceEndDate;
        this.type = type;
        this.invoiceHandle = invoiceHandle;
    }

    /**
     * The id, or 0 while the invoice is unsaved.
     */
    @Override
    public Long getId() {
        // Because the id mapping is on the field in EntityBase, Hibernate reads that field and
        // still sees null before saving. Callers of this getter see 0 for every unsaved invoice,
        // so ids cannot tell unsaved invoices apart and equals relies on the uuid instead.
        Long id = super.getId();
        return id == null ? Long.valueOf(0) : id;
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

    public AccountStatement getAccountStatement() {
        return accountStatement;
    }

    public void setAccountStatement(AccountStatement accountStatement) {
        this.accountStatement = accountStatement;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public InvoiceState getState() {
        return state;
    }

    public void setState(InvoiceState state) {
        this.state = state;
    }

    public String getInvoiceHandle() {
        return invoiceHandle;
    }

    public void setInvoiceHandle(String invoiceHandle) {
        this.invoiceHandle = invoiceHandle;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getRawAmount() {
        return rawAmount;
    }

    public void setRawAmount(BigDecimal rawAmount) {
        this.rawAmount = rawAmount;
    }

    public BigDecimal getAmountDue() {
        return amountDue;
    }

    public void setAmountDue(BigDecimal amountDue) {
        this.amountDue = amountDue;
    }

    public BigDecimal getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(BigDecimal subTotal) {
        this.subTotal = subTotal;
    }

    public Date getServiceStartDate() {
        return serviceStartDate;
    }

    public void setServiceStartDate(Date serviceStartDate) {
        this.serviceStartDate = serviceStartDate;
    }

    public Date getServiceEndDate() {
        return serviceEndDate;
    }

    public void setServiceEndDate(Date serviceEndDate) {
        this.serviceEndDate = serviceEndDate;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getRemoved() {
        return removed;
    }

    public void setRemoved(Date removed) {
        this.removed = removed;
    }

    public Calendar getGeneratedOn() {
        return generatedOn;
    }

    public void setGeneratedOn(Calendar generatedOn) {
        this.generatedOn = generatedOn;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    /** The lines of the invoice in the order they were added. */
    public List<InvoiceItem> getInvoiceItems() {
        // This returns the live list: items added to it directly are not summed into the amounts.
        return invoiceItems;
    }

    /** Replaces the lines of the invoice; the invoice amounts are left as they are. */
    public void setInvoiceItems(List<InvoiceItem> invoiceItems) {
        // A later addInvoiceItem keeps adding to the old totals, not to sums over the new list.
        this.invoiceItems = invoiceItems;
    }

    /**
     * Adds a line made for this invoice. Its amount, discount and tax are added to the invoice's,
     * each starting from zero, so the invoice amounts are the sums over its lines.
     */
    public void addInvoiceItem(InvoiceItem item) {
        // Worked example: with amount null, an item of 10.00 gives 10.00 and a second item of 5.50
        // gives 15.50. An item whose tax is null leaves the tax as it was, or 0 if it was null.
        invoiceItems.add(item);
        // The sum starts from the current amount, which is zero only while it is null; a value set
        // earlier with setAmount is kept and added to.
        amount = sum(amount, item.getAmount());
        discountAmount = sum(discountAmount, item.getDiscountAmount());
        taxAmount = sum(taxAmount, item.getTaxAmount());
    }

    /**
     * A null total counts as zero and a null addend adds nothing, so the result is never null; for
     * example, sum(null, null) is 0.
     */
    private static BigDecimal sum(BigDecimal total, BigDecimal added) {
        BigDecimal base = total == null ? BigDecimal.ZERO : total;
        return added == null ? base : base.add(added);
    }

    @Override
    public boolean equals(Object obj) {
        // The kind check accepts a lazy Hibernate proxy of an invoice as well as the entity
        // itself.
        return hasSameUuid(obj, Invoice.class);
    }

    @Override
    public int hashCode() {
        // This matches equals, so calling setUuid while the invoice is in a hash set leaves it
        // under the old bucket.
        return uuidHashCode();
    }
}
