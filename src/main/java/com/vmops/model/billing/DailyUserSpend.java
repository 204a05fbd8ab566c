/*
 * Holds one day's entry under a UserSpendSummary. The public constructor builds the entry and also
 * changes the summary it is given. It adds the amount to the summary's running total, copies that
 * new total into the entry, and appends the entry to the summary's list. equals and hashCode both
 * delegate to EntityBase's uuid helpers, so the two stay consistent with each other.
 */
package com.vmops.model.billing;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.vmops.model.EntityBase;

/**
 * One day of a user's spend: the spend of the day and the month's total after it.
 */
@Entity
@Table(name = "daily_user_spends")
public class DailyUserSpend extends EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Required owner. The summary's list is mapped by this field, so this field is what sets the
     * join column.
     */
    @ManyToOne
    @JoinColumn(name = "user_spend_summary_id", nullable = false)
    private UserSpendSummary userSpendSummary;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "spend_date")
    private Date date;

    @Column(name = "spend_today", precision = 19, scale = 4)
    private BigDecimal spendToday;

    /**
     * Snapshot of the summary's total taken right after this entry's amount was added. Later
     * additions to the summary do not change it unless a caller uses the setter.
     */
    @Column(name = "spend_to_month", precision = 19, scale = 4)
    private BigDecimal spendToMonth;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    /**
     * No-argument constructor for JPA; it leaves every field null.
     */
    protected DailyUserSpend() {
    }

    /**
     * Appends the day to the summary and adds the amount to the summary's spend to month; the
     * entry keeps that new total.
     */
    public DailyUserSpend(UserSpendSummary userSpendSummary, Date date, BigDecimal spendToday, BigDecimal amount) {
        this.userSpendSummary = userSpendSummary;
        this.date = date;
        // spendToday is stored exactly as passed and is separate from amount, which is what gets
        // added to the month total. Nothing checks that the two are equal.
        this.spendToday = spendToday;
        // Must run before the next line reads the total. For example, a summary at 10.00 plus an
        // amount of 2.50 becomes 12.50, and the entry keeps 12.50. A new summary starts at zero,
        // so this addition never starts from null.
        userSpendSummary.setSpendToMonth(userSpendSummary.getSpendToMonth().add(amount));
        this.spendToMonth = userSpendSummary.getSpendToMonth();
        // Appended last, so the list only ever receives a fully set entry. The summary cascades
        // all operations to this list, so saving the summary saves the entry.
        userSpendSummary.getDailyUserSpend().add(this);
    }

    public UserSpendSummary getUserSpendSummary() {
        return userSpendSummary;
    }

    public Date getDate() {
        return date;
    }

    public BigDecimal getSpendToday() {
        return spendToday;
    }

    public void setSpendToday(BigDecimal spendToday) {
        this.spendToday = spendToday;
    }

    public BigDecimal getSpendToMonth() {
        return spendToMonth;
    }

    public void setSpendToMonth(BigDecimal spendToMonth) {
        this.spendToMonth = spendToMonth;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public boolean equals(Object obj) {
        return hasSameUuid(obj, DailyUserSpend.class);
    }

    @Override
    public int hashCode() {
        return uuidHashCode();
    }
}
