/*
 * A JPA entity for one calendar day of a statement's account spend. Creating one adds it to the
 * statement's day list, which AccountStatement.getAccountSpend searches by calendar day and which
 * is persisted with the statement. The two spend amounts start at zero, while the final charges
 * stay null until set. Equality and hash code come from the uuid.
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
 * One day of the account's spend on a statement.
 */
@Entity
@Table(name = "daily_account_spends")
public class DailyAccountSpend extends EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * Each day belongs to exactly one statement; the column may not be null.
     */
    @ManyToOne
    @JoinColumn(name = "account_statement_id", nullable = false)
    private AccountStatement accountStatement;

    /**
     * Stored with its time of day, but lookups match on the calendar day alone, so the time part
     * does not affect which day is found.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "spend_date")
    private Date date;

    @Column(name = "spend_to_month", precision = 19, scale = 4)
    private BigDecimal spendToMonth = BigDecimal.ZERO;

    @Column(name = "spend_today", precision = 19, scale = 4)
    private BigDecimal spendToday = BigDecimal.ZERO;

    /** The statement's final charges as of the day. */
    @Column(name = "final_charges", precision = 19, scale = 4)
    private BigDecimal finalCharges;

    /**
     * Only for JPA; unlike the public constructor, it does not add the instance to any statement.
     */
    protected DailyAccountSpend() {
    }

    /**
     * A day with nothing spent yet, added to the statement.
     */
    public DailyAccountSpend(AccountStatement accountStatement, Date date) {
        this.accountStatement = accountStatement;
        this.date = date;
        // Nothing checks for an existing entry on the same day. Building two for one date adds
        // both, and getAccountSpend then returns whichever comes first in the list.
        accountStatement.getDailyAccountSpend().add(this);
    }

    public AccountStatement getAccountStatement() {
        return accountStatement;
    }

    public Date getDate() {
        return date;
    }

    public BigDecimal getSpendToMonth() {
        return spendToMonth;
    }

    public void setSpendToMonth(BigDecimal spendToMonth) {
        this.spendToMonth = spendToMonth;
    }

    public BigDecimal getSpendToday() {
        return spendToday;
    }

    public void setSpendToday(BigDecimal spendToday) {
        this.spendToday = spendToday;
    }

    public void setFinalCharges(BigDecimal finalCharges) {
        this.finalCharges = finalCharges;
    }

    /**
     * Compares by uuid, so list lookups such as contains treat two instances with the same uuid as
     * one day.
     */
    @Override
    public boolean equals(Object obj) {
        return hasSameUuid(obj, DailyAccountSpend.class);
    }

    @Override
    public int hashCode() {
        return uuidHashCode();
    }
}
