/*
 * Holds one user's spend total for the period of one AccountStatement and owns that user's daily
 * entries. The constructor registers the summary with its statement. After that, the
 * DailyUserSpend constructor is the code that raises spendToMonth and appends to the list, using
 * the package-private setter. getUserSpend finds a day's entry by scanning the list.
 */
package com.vmops.model.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import com.vmops.model.EntityBase;
import com.vmops.model.User;
import com.vmops.utils.DateUtils;

/**
 * What one user of the tenant spent over a statement's period, with one entry per day.
 */
@Entity
@Table(name = "user_spend_summaries")
public class UserSpendSummary extends EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Required; a summary cannot be saved without its statement.
     */
    @ManyToOne
    @JoinColumn(name = "account_statement_id", nullable = false)
    private AccountStatement accountStatement;

    /**
     * Loaded lazily, so the first access to the user needs an open persistence session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private User user;

    /**
     * Starts at zero so that DailyUserSpend's constructor can add to it without checking for null.
     */
    @Column(name = "spend_to_month", precision = 19, scale = 4)
    private BigDecimal spendToMonth = BigDecimal.ZERO;

    /** The highest percentage of the user's spend budget alerted in the period; null for none. */
    @Column(name = "spend_budget_alert_level", precision = 19, scale = 4)
    private BigDecimal spendBudgetAlertLevel;

    /**
     * Mapped by the entry's own field. Cascade ALL saves and deletes the entries together with the
     * summary. OrderBy applies only when the list is loaded; entries added in memory stay in the
     * order they were added.
     */
    @OneToMany(mappedBy = "userSpendSummary", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<DailyUserSpend> dailyUserSpend = new ArrayList<DailyUserSpend>();

    protected UserSpendSummary() {
    }

    /**
     * A summary of the user with nothing spent yet, added to the statement.
     */
    public UserSpendSummary(AccountStatement accountStatement, User user) {
        this.accountStatement = accountStatement;
        this.user = user;
        // Registers with the statement as a side effect of construction. A null statement throws a
        // NullPointerException here.
        accountStatement.addUserSpendSummary(this);
    }

    public AccountStatement getAccountStatement() {
        return accountStatement;
    }

    public User getUser() {
        return user;
    }

    public BigDecimal getSpendToMonth() {
        return spendToMonth;
    }

    /**
     * Package-private so that code outside the billing package cannot change the total.
     */
    void setSpendToMonth(BigDecimal spendToMonth) {
        this.spendToMonth = spendToMonth;
    }

    public BigDecimal getSpendBudgetAlertLevel() {
        return spendBudgetAlertLevel;
    }

    public void setSpendBudgetAlertLevel(BigDecimal spendBudgetAlertLevel) {
        this.spendBudgetAlertLevel = spendBudgetAlertLevel;
    }

    public List<DailyUserSpend> getDailyUserSpend() {
        return dailyUserSpend;
    }

    /**
     * The entry of the calendar day of the date, or null.
     */
    public DailyUserSpend getUserSpend(Date date) {
        // Scans in list order and returns the first entry on the same calendar day. If two entries
        // share a day, the later one is never returned.
        for (DailyUserSpend spend : dailyUserSpend) {
            if (DateUtils.isSameDay(spend.getDate(), date)) {
                return spend;
            }
        }
        // Reached when no entry matches, including when the list is empty.
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return hasSameUuid(obj, UserSpendSummary.class);
    }

    @Override
    public int hashCode() {
        return uuidHashCode();
    }
}
