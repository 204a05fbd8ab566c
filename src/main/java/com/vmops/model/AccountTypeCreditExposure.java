package com.vmops.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The credit exposure of an account type in one currency: the month's spend of a tenant without a
 * spend limit at which the sales team is told of it.
 */
@Entity
@Table(name = "account_type_credit_exposures")
public class AccountTypeCreditExposure extends EntityBase {

    private static final long serialVersionUID = 1L;

    @ManyToOne
    @JoinColumn(name = "account_type_id", nullable = false)
    private AccountType accountType;

    @ManyToOne
    @JoinColumn(name = "currency_id", nullable = false)
    private CurrencyValue currencyValue;

    /**
     * Precision 19 with scale 4 allows 15 digits before the point and 4 after it, e.g. 1000.5 is
     * held as 1000.5000. The column may be null, which getCreditExposureLimit returns just as it
     * does for a missing currency.
     */
    @Column(name = "credit_exposure_limit", precision = 19, scale = 4)
    private BigDecimal creditExposureLimit;

    /**
     * The class has no setters for its account type or currency; both come from the row.
     */
    public AccountTypeCreditExposure() {
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public CurrencyValue getCurrencyValue() {
        return currencyValue;
    }

    public BigDecimal getCreditExposureLimit() {
        return creditExposureLimit;
    }

    public void setCreditExposureLimit(BigDecimal creditExposureLimit) {
        this.creditExposureLimit = creditExposureLimit;
    }
}
