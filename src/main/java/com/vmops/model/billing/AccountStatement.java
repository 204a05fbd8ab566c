package com.vmops.model.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.vmops.model.EntityBase;
import com.vmops.model.Invoice;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.utils.DateUtils;

/**
 * A tenant's account for one billing period: its invoices, its sales ledger with a running
 * balance, the daily spend of the account and of each user, and the running totals.
 * <p>
 * Final charges are what the tenant owes for the period: the balance forward plus the debited
 * invoices, less the credits. A negative value is an excess (a credit) that later debits use up.
 * The running balance of the ledger has the opposite sign: it starts at minus the balance forward,
 * credits raise it and debits lower it.
 */
@Entity
@Table(name = "account_statements")
public class AccountStatement extends EntityBase implements Cloneable {

    private static final long serialVersionUID = 1L;

    /** A provisional statement is still open; a posted one is closed. */
    public enum State {
        PROVISIONAL, POSTED
    }

    @ManyToOne
    @JoinColumn(name = "tenant_id", nullable = false)
    private Tenant tenant;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "billing_period_start_date")
    private Date billingPeriodStartDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "billing_period_end_date")
    private Date billingPeriodEndDate;

    @Enumerated(EnumType.STRING)
    @Column(name = "state")
    private State state = State.PROVISIONAL;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "posted_at")
    private Date postedAt;

    @Column(name = "credits", precision = 19, scale = 4, nullable = false)
    private BigDecimal credits = BigDecimal.ZERO;

    @Column(name = "final_charges", precision = 19, scale = 4, nullable = false)
    private BigDecimal finalCharges = BigDecimal.ZERO;

    @Column(name = "subscription_charges", precision = 19, scale = 4, nullable = false)
    private BigDecimal subscriptionCharges = BigDecimal.ZERO;

    @Column(name = "renewal_charges", precision = 19, scale = 4, nullable = false)
    private BigDecimal renewalCharges = BigDecimal.ZERO;

    @Column(name = "utility_charges", precision = 19, scale = 4, nullable = false)
    private BigDecimal utilityCharges = BigDecimal.ZERO;

    @Column(name = "balance_forward_amount", precision = 19, scale = 4, nullable = false)
    private BigDecimal balanceForwardAmount = BigDecimal.ZERO;

    @Column(name = "due_invoices_paid")
    private Boolean dueInvoicesPaid = Boolean.FALSE;

    @Column(name = "settled")
    private boolean settled;

    /** What is still to be paid of a posted statement; null until the statement is posted. */
    @Column(name = "amount_to_be_settled", precision = 19, scale = 4)
    private BigDecimal amountToBeSettled;

    /**
     * Payments taken on this statement that have not yet paid any invoice off; the next pay-off
     * uses them first.
     */
    @Column(name = "unapplied_payments", precision = 19, scale = 4)
    private BigDecimal unappliedPayments;

    /** The highest percentage of the tenant's spend budget alerted in the period; null for none. */
    @Column(name = "spend_budget_alert_level", precision = 19, scale = 4)
    private BigDecimal spendBudgetAlertLevel;

    /** The highest percentage of the tenant's spend limit acted on in the period; null for none. */
    @Column(name = "spend_limit_alert_level", precision = 19, scale = 4)
    private BigDecimal spendLimitAlertLevel;

    /** The credit exposure limit whose reaching was last reported in the period; null for none. */
    @Column(name = "credit_exposure_marker_level", precision = 19, scale = 4)
    private BigDecimal creditExposureMarkerLevel;

    /** The last ledger record of the statement whose final charges this one carries forward. */
    @ManyToOne
    @JoinColumn(name = "balance_forward_id")
    private SalesLedgerRecord balanceForward;

    @OneToMany(mappedBy = "accountStatement", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<SalesLedgerRecord> salesLedgerRecords = new ArrayList<SalesLedgerRecord>();

    @OneToMany(mappedBy = "accountStatement", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<UserSpendSummary> userSpendSummary = new ArrayList<UserSpendSummary>();

    @OneToMany(mappedBy = "accountStatement", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<DailyAccountSpend> dailyAccountSpend = new ArrayList<DailyAccountSpend>();

    @OneToMany(mappedBy = "accountStatement", cascade = CascadeType.ALL)
    private Set<Invoice> invoices = new HashSet<Invoice>();

    protected AccountStatement() {
    }

    /**
     * A provisional statement of the tenant for the period, with every amount at zero.
     */
    public AccountStatement(Tenant tenant, Date billingPeriodStartDate, Date billingPeriodEndDate) {
        this.tenant = tenant;
        this.billingPeriodStartDate = billingPeriodStartDate;
        this.billingPeriodEndDate = billingPeriodEndDate;
    }

    /**
     * Carries the previous statement forward into this new one: its final charges become this
     * statement's balance forward and final charges, its last ledger record the balance forward
     * record, and its unapplied payments stay unapplied here. Nothing is yet to be settled.
     */
    public void carryForward(AccountStatement previous) {
        // On a fresh statement, with every amount at zero, the change equals the previous final
        // charges: previous final charges of 120 take both the balance forward and the final
        // charges from 0 to 120.
        updateBalanceForward(previous);
        // Read through the getter, so a null on the previous statement comes over as zero.
        unappliedPayments = previous.getUnappliedPayments();
        amountToBeSettled = BigDecimal.ZERO;
        settled = false;
        dueInvoicesPaid = Boolean.FALSE;
    }

    /**
     * Brings the balance forward up to the previous statement's final charges, which its posting
     * may have changed since: the change goes to this statement's final charges and running
     * balances, and the previous statement's last ledger record becomes the balance forward record.
     */
    public void updateBalanceForward(AccountStatement previous) {
        // Only the difference is applied, so a repeated call with the same previous statement
        // changes nothing. Example: balance forward 100 and previous final charges now 150 give a
        // change of 50. Final charges rise by 50, and each running balance falls by 50, because
        // the ledger starts at minus the balance forward.
        BigDecimal change = previous.getFinalCharges().subtract(balanceForwardAmount);
        balanceForwardAmount = previous.getFinalCharges();
        finalCharges = finalCharges.add(change);
        for (SalesLedgerRecord record : salesLedgerRecords) {
            record.setBalanceAmount(record.getBalanceAmount().subtract(change));
        }
        List<SalesLedgerRecord> previousRecords = previous.getSalesLedgerRecords();
        // Null when the previous statement has no ledger records.
        balanceForward = previousRecords.isEmpty() ? null : previousRecords.get(previousRecords.size() - 1);
    }

    /** The start of the billing period after this one: the day after its last. */
    public Date nextPeriodStart() {
        return DateUtils.truncate(DateUtils.addOneDay(billingPeriodEndDate));
    }

    public Tenant getTenant() {
        return tenant;
    }

    public Date getBillingPeriodStartDate() {
        return billingPeriodStartDate;
    }

    public Date getBillingPeriodEndDate() {
        return billingPeriodEndDate;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Date getPostedAt() {
        return postedAt;
    }

    public void setPostedAt(Date postedAt) {
        this.postedAt = postedAt;
    }

    public BigDecimal getCredits() {
        return credits;
    }

    public void setCredits(BigDecimal credits) {
        this.credits = credits;
    }

    public BigDecimal getFinalCharges() {
        return finalCharges;
    }

    public void setFinalCharges(BigDecimal finalCharges) {
        this.finalCharges = finalCharges;
    }

    public BigDecimal getSubscriptionCharges() {
        return subscriptionCharges;
    }

    public void setSubscriptionCharges(BigDecimal subscriptionCharges) {
        this.subscriptionCharges = subscriptionCharges;
    }

    public BigDecimal getRenewalCharges() {
        return renewalCharges;
    }

    public BigDecimal getUtilityCharges() {
        return utilityCharges;
    }

    public BigDecimal getBalanceForwardAmount() {
        return balanceForwardAmount;
    }

    public SalesLedgerRecord getBalanceForward() {
        return balanceForward;
    }

    public Boolean getDueInvoicesPaid() {
        return dueInvoicesPaid;
    }

    public void setDueInvoicesPaid(Boolean dueInvoicesPaid) {
        this.dueInvoicesPaid = dueInvoicesPaid;
    }

    public boolean isSettled() {
        return settled;
    }

    public void setSettled(boolean settled) {
        this.settled = settled;
    }

    public BigDecimal getAmountToBeSettled() {
        return amountToBeSettled;
    }

    public void setAmountToBeSettled(BigDecimal amountToBeSettled) {
        this.amountToBeSettled = amountToBeSettled;
    }

    /** The payments not yet applied to invoices, zero when there are none. */
    public BigDecimal getUnappliedPayments() {
        return unappliedPayments == null ? BigDecimal.ZERO : unappliedPayments;
    }

    public void setUnappliedPayments(BigDecimal unappliedPayments) {
        this.unappliedPayments = unappliedPayments;
    }

    public BigDecimal getSpendBudgetAlertLevel() {
        return spendBudgetAlertLevel;
    }

    public void setSpendBudgetAlertLevel(BigDecimal spendBudgetAlertLevel) {
        this.spendBudgetAlertLevel = spendBudgetAlertLevel;
    }

    public BigDecimal getSpendLimitAlertLevel() {
        return spendLimitAlertLevel;
    }

    public void setSpendLimitAlertLevel(BigDecimal spendLimitAlertLevel) {
        this.spendLimitAlertLevel = spendLimitAlertLevel;
    }

    public BigDecimal getCreditExposureMarkerLevel() {
        return creditExposureMarkerLevel;
    }

    public void setCreditExposureMarkerLevel(BigDecimal creditExposureMarkerLevel) {
        this.creditExposureMarkerLevel = creditExposureMarkerLevel;
    }

    public List<UserSpendSummary> getUserSpendSummary() {
        return userSpendSummary;
    }

    /**
     * Adds the summary unless the statement already holds it. The check reads the summaries in,
     * so that the list seen afterwards is the full one.
     */
    void addUserSpendSummary(UserSpendSummary summary) {
        // Duplicates are judged by UserSpendSummary's equals.
        if (!userSpendSummary.contains(summary)) {
            userSpendSummary.add(summary);
        }
    }

    /**
     * The spend summary of the user on this statement, or null when the user has none.
     */
    public UserSpendSummary getSpendSummaryByUser(User user) {
        for (UserSpendSummary summary : userSpendSummary) {
            // Summaries without a user are skipped; the first match wins.
            if (summary.getUser() != null && summary.getUser().equals(user)) {
                return summary;
            }
        }
        return null;
    }

    public List<DailyAccountSpend> getDailyAccountSpend() {
        return dailyAccountSpend;
    }

    /**
     * The daily account spend of the calendar day of the date, or null when that day has none.
     *
     * @throws IllegalArgumentException when the date is outside the billing period
     */
    public DailyAccountSpend getAccountSpend(Date date) {
        // Compared by exact instant with both bounds included, so on the last day a time later
        // than the period end's time of day is rejected.
        if (date.getTime() < billingPeriodStartDate.getTime() || date.getTime() > billingPeriodEndDate.getTime()) {
            throw new IllegalArgumentException("Date " + date + " is outside the billing period of statement "
                    + getUuid());
        }
        for (DailyAccountSpend spend : dailyAccountSpend) {
            // Matched by calendar day, not by exact time; the first matching entry wins.
            if (DateUtils.isSameDay(spend.getDate(), date)) {
                return spend;
            }
        }
        return null;
    }

    /** The ledger records, debits and credits, in the order they were booked. */
    public List<SalesLedgerRecord> getSalesLedgerRecords() {
        return salesLedgerRecords;
    }

    public List<SalesLedgerDebitRecord> getSalesLedgerDebitRecords() {
        // A new list on each call, in ledger order; adding to it books nothing on the statement.
        List<SalesLedgerDebitRecord> debits = new ArrayList<SalesLedgerDebitRecord>();
        for (SalesLedgerRecord record : salesLedgerRecords) {
            if (record instanceof SalesLedgerDebitRecord) {
                debits.add((SalesLedgerDebitRecord) record);
            }
        }
        return debits;
    }

    public List<SalesLedgerCreditRecord> getSalesLedgerCreditRecords() {
        List<SalesLedgerCreditRecord> creditRecords = new ArrayList<SalesLedgerCreditRecord>();
        for (SalesLedgerRecord record : salesLedgerRecords) {
            if (record instanceof SalesLedgerCreditRecord) {
                creditRecords.add((SalesLedgerCreditRecord) record);
            }
        }
        return creditRecords;
    }

    /** The invoices of the statement that are not removed. */
    public Set<Invoice> getInvoices() {
        return liveInvoices(null);
    }

    public Set<Invoice> getRenewalInvoices() {
        return liveInvoices(Invoice.Type.Renewal);
    }

    public Set<Invoice> getSubscriptionInvoices() {
        return liveInvoices(Invoice.Type.Subscription);
    }

    public Set<Invoice> getDebitNotes() {
        return liveInvoices(Invoice.Type.DebitNote);
    }

    private Set<Invoice> liveInvoices(Invoice.Type type) {
        // A new set on each call, so changes to it never reach the statement. The LinkedHashSet
        // keeps the order in which the stored set iterates. A null type takes every type.
        Set<Invoice> live = new LinkedHashSet<Invoice>();
        for (Invoice invoice : invoices) {
            if (invoice.getRemoved() == null && (type == null || type == invoice.getType())) {
                live.add(invoice);
            }
        }
        return live;
    }

    /**
     * Adds the invoice to the statement, giving it this statement and its tenant when it has none.
     * A renewal invoice adds its amount to the renewal charges; other charges are booked when the
     * invoice is debited.
     */
    public void addInvoice(Invoice invoice) {
        if (invoice.getAccountStatement() == null) {
            invoice.setAccountStatement(this);
        }
        if (invoice.getTenant() == null) {
            invoice.setTenant(tenant);
        }
        // Counted only when the set did not already hold the invoice, so adding the same invoice
        // twice does not double the renewal charges.
        if (invoices.add(invoice) && invoice.getType() == Invoice.Type.Renewal && invoice.getAmount() != null) {
            renewalCharges = renewalCharges.add(invoice.getAmount());
        }
    }

    /**
     * Marks a live invoice of the statement removed at the date. A renewal invoice takes its
     * amount off the renewal charges again.
     */
    public void removeInvoice(Invoice invoice, Date removed) {
        // Removing twice, or removing an invoice the statement does not hold, does nothing. The
        // invoice stays in the set; being marked removed is what drops it from getInvoices.
        if (invoice.getRemoved() != null || !invoices.contains(invoice)) {
            return;
        }
        invoice.setRemoved(removed);
        if (invoice.getType() == Invoice.Type.Renewal && invoice.getAmount() != null) {
            renewalCharges = renewalCharges.subtract(invoice.getAmount());
        }
    }

    /**
     * Books a credit: it raises the credits and the running balance and lowers the final charges.
     */
    void book(SalesLedgerCreditRecord record) {
        BigDecimal amount = record.getTransactionAmount();
        // Example: final charges 100 and a credit of 30 give credits 30, final charges 70, and a
        // running balance 30 higher.
        credits = credits.add(amount);
        finalCharges = finalCharges.subtract(amount);
        append(record, amount);
    }

    /**
     * Books the debit of an invoice. The amount goes to the charges of the invoice's type (a
     * renewal, once debited, counts as a subscription), to the final charges, and off the running
     * balance. An excess left on the statement pays the amount due of the invoice first.
     */
    void book(SalesLedgerDebitRecord record) {
        Invoice invoice = record.getInvoice();
        BigDecimal amount = invoice.getAmount();
        // Taken before the add below: only a renewal already in the set can have had its amount
        // counted in the renewal charges, so only that one is taken back out.
        boolean counted = invoices.contains(invoice);
        if (invoice.getAccountStatement() == null) {
            invoice.setAccountStatement(this);
        }
        if (invoice.getTenant() == null) {
            invoice.setTenant(tenant);
        }
        // An invoice that belongs to another statement is not added here, though its amount is
        // still booked on this one.
        if (this.equals(invoice.getAccountStatement())) {
            invoices.add(invoice);
        }
        if (invoice.getType() == Invoice.Type.Renewal) {
            if (counted) {
                renewalCharges = renewalCharges.subtract(amount);
            }
            // The type must change before the test below, so that the debited renewal counts as a
            // subscription charge.
            invoice.setType(Invoice.Type.Subscription);
        }
        if (invoice.getType() == Invoice.Type.Subscription) {
            subscriptionCharges = subscriptionCharges.add(amount);
        } else if (invoice.getType() == Invoice.Type.CloseOut) {
            utilityCharges = utilityCharges.add(amount);
        }

        // Worked out before the final charges take the amount, while they still show the excess.
        // Example: final charges of −40 and 100 due leave 60 due, and the final charges become 60.
        // An invoice of 30 leaves 0 due, and the final charges become −10.
        BigDecimal due = invoice.getAmountDue() == null ? amount : invoice.getAmountDue();
        if (finalCharges.signum() < 0) {
            BigDecimal excess = finalCharges.negate();
            due = excess.compareTo(due) >= 0 ? BigDecimal.ZERO : due.subtract(excess);
        }
        invoice.setAmountDue(due);
        finalCharges = finalCharges.add(amount);
        append(record, amount.negate());
        // Recomputed on every debit: true only when no live, posted invoice has a positive amount
        // due.
        dueInvoicesPaid = Boolean.valueOf(!hasAmountDue());
    }

    /** Appends the record with its running balance: the last balance, or minus the balance forward, plus the change. */
    private void append(SalesLedgerRecord record, BigDecimal change) {
        // The first record starts from minus the balance forward: a balance forward of 100 and a
        // credit of 30 give −70.
        BigDecimal balance = salesLedgerRecords.isEmpty() ? balanceForwardAmount.negate()
                : salesLedgerRecords.get(salesLedgerRecords.size() - 1).getBalanceAmount();
        record.setBalanceAmount(balance.add(change));
        salesLedgerRecords.add(record);
    }

    private boolean hasAmountDue() {
        for (Invoice invoice : getInvoices()) {
            if (invoice.getState() == Invoice.InvoiceState.Posted && invoice.getAmountDue() != null
                    && invoice.getAmountDue().signum() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A shallow copy: it shares the collections and keeps the id and uuid.
     */
    @Override
    public AccountStatement clone() {
        // Copies share the ledger, summaries, daily spends and invoices, so adding to the copy's
        // lists changes the original's too.
        try {
            return (AccountStatement) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equal by uuid. book(debit) relies on this when it compares the invoice's statement with
        // this one, and so does contains on the collections.
        return hasSameUuid(obj, AccountStatement.class);
    }

    @Override
    public int hashCode() {
        return uuidHashCode();
    }
}
