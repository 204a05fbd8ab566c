/*
 * Persists an account type: its name and display text, user limit, billing flags, restriction
 * grace period, and the action taken when spend passes credit exposure. Credit exposure limits are
 * kept per currency in child AccountTypeCreditExposure rows. The type holds these rows through a
 * cascading one-to-many list ordered by id. getCreditExposureLimit walks that list to pick the
 * limit for one currency.
 */
package com.vmops.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * The kind of a tenant account: its billing model and limits.
 */
@Entity
@Table(name = "account_types")
public class AccountType extends EntityBase implements ServiceConfigurer, ServiceInstanceConfigurer {

    private static final long serialVersionUID = 1L;

    /** What happens when a tenant's spend passes its credit exposure. */
    public enum SpendBreachAction {
        NO_ACTION, ALERT, ALERT_INTERNAL, AUTO_PAY, RESTRICT, SUSPEND
    }

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "display_name")
    private String displayName;

    @Column(name = "description")
    private String description;

    /**
     * A Long, so that null can be stored, unlike the primitive flags below.
     */
    @Column(name = "max_users")
    private Long maxUsers;

    @Column(name = "auto_pay_required")
    private boolean autoPayRequired;

    @Column(name = "deposit_required")
    private boolean depositRequired;

    @Column(name = "notional_billing")
    private boolean notionalBilling;

    @Column(name = "trial")
    private boolean trial;

    /**
     * A primitive int, so a new type starts with 0.
     */
    @Column(name = "account_restriction_grace_period")
    private int accountRestrictionGracePeriod;

    /**
     * Stored by constant name, so renaming a SpendBreachAction constant would stop existing rows
     * from loading.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "credit_exposure_breach")
    private SpendBreachAction creditExposureBreach;

    /**
     * mappedBy makes each exposure's accountType field the owning side, so adding to this list
     * alone does not set the link. Cascade ALL saves and deletes the exposures together with the
     * type.
     */
    @OneToMany(mappedBy = "accountType", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<AccountTypeCreditExposure> accountTypeCreditExposureList = new ArrayList<AccountTypeCreditExposure>();

    public AccountType() {
    }

    /**
     * Leaves the other fields at their defaults: null maxUsers and breach action, false flags, a
     * grace period of 0 and an empty exposure list.
     */
    public AccountType(String name, String displayName, String description, boolean autoPayRequired) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.autoPayRequired = autoPayRequired;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(Long maxUsers) {
        this.maxUsers = maxUsers;
    }

    public boolean isAutoPayRequired() {
        return autoPayRequired;
    }

    public void setAutoPayRequired(boolean autoPayRequired) {
        this.autoPayRequired = autoPayRequired;
    }

    public boolean isDepositRequired() {
        return depositRequired;
    }

    public void setDepositRequired(boolean depositRequired) {
        this.depositRequired = depositRequired;
    }

    public boolean isNotionalBilling() {
        return notionalBilling;
    }

    public void setNotionalBilling(boolean notionalBilling) {
        this.notionalBilling = notionalBilling;
    }

    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public int getAccountRestrictionGracePeriod() {
        return accountRestrictionGracePeriod;
    }

    public void setAccountRestrictionGracePeriod(int accountRestrictionGracePeriod) {
        this.accountRestrictionGracePeriod = accountRestrictionGracePeriod;
    }

    public SpendBreachAction getCreditExposureBreach() {
        return creditExposureBreach;
    }

    public void setCreditExposureBreach(SpendBreachAction creditExposureBreach) {
        this.creditExposureBreach = creditExposureBreach;
    }

    /**
     * Returns the field itself, so changes made through it go to this entity.
     */
    public List<AccountTypeCreditExposure> getAccountTypeCreditExposureList() {
        return accountTypeCreditExposureList;
    }

    /**
     * The credit exposure limit of the account type in the currency, or null when it has none.
     */
    public BigDecimal getCreditExposureLimit(CurrencyValue currency) {
        // The first exposure whose currency code matches wins; with exposures USD 1000 and EUR
        // 800, asking for EUR returns 800. A null currency skips every entry and returns null.
        for (AccountTypeCreditExposure exposure : accountTypeCreditExposureList) {
            if (currency != null && exposure.getCurrencyValue().getCurrencyCode().equals(currency.getCurrencyCode())) {
                return exposure.getCreditExposureLimit();
            }
        }
        return null;
    }
}
