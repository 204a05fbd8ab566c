/*
 * Holds a customer account as a JPA entity mapped to the tenants table: its name, type, owner,
 * address, currency, state, spending figures, branding paths and links to users, service handles
 * and a trial. Most members are plain accessors. The currency is fixed once the row has an id, and
 * the account id can be set only once. Equality and hashing go by uuid, and getParam hands out the
 * same uuid. Users and handles are inverse sides of their relations, so the fields on User and
 * TenantHandle decide what is stored.
 */
package com.vmops.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * A customer account: its owner, users, currency and billing details.
 */
@Entity
@Table(name = "tenants")
public class Tenant extends EntityBase implements Customizable, AccountHolder {

    private static final long serialVersionUID = 1L;

    /** The life cycle of an account. */
    public enum State {
        /**
         * Stored by constant name through EnumType.STRING, here and in TenantChange, so renaming
         * or removing a constant leaves existing rows unreadable.
         */
        NEW, ACTIVE, LOCKED, SUSPENDED, TERMINATED
    }

    @NotEmpty
    @Column(name = "name", nullable = false)
    private String name;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "account_type_id")
    private AccountType accountType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id", nullable = false)
    private User owner;

    @Embedded
    private Address address;

    @Column(name = "sync_billing_address")
    private boolean syncBillingAddress;

    @ManyToOne
    @JoinColumn(name = "currency_id")
    private CurrencyValue currency;

    /**
     * Unique across tenants, and set at most once through setAccountId; the constructor leaves it
     * null.
     */
    @Column(name = "account_id", unique = true)
    private String accountId;

    /**
     * A new tenant starts as NEW, and neither constructor changes it.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "state")
    private State state = State.NEW;

    @Column(name = "max_users")
    private Long maxUsers;

    /**
     * Money columns keep four decimal places within nineteen digits, as in 1234.5678; spendBudget
     * below uses the same scale.
     */
    @Column(name = "spend_limit", precision = 19, scale = 4)
    private BigDecimal spendLimit;

    @Column(name = "spend_budget", precision = 19, scale = 4)
    private BigDecimal spendBudget;

    /**
     * Starts at zero, the default for long, and grows by one with each
     * incrementPaymentAlertsCounter call; only setPaymentAlertsCounter brings it down.
     */
    @Column(name = "payment_alerts_counter")
    private long paymentAlertsCounter;

    @Column(name = "memo")
    private String memo;

    @Column(name = "remote_address")
    private String remoteAddress;

    @Column(name = "image_path", length = 1024)
    private String imagePath;

    @Column(name = "favicon_path", length = 1024)
    private String faviconPath;

    @Column(name = "path", length = 1024)
    private String path;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "source_channel_id")
    private Channel sourceChannel;

    /** The tenant's trial, while it has one. */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "trial_account_id")
    private TrialAccount trialAccount;

    /**
     * Inverse side of User.tenant: adding a user to this list alone stores nothing, because the
     * link is written from the user's tenant field.
     */
    @OneToMany(mappedBy = "tenant")
    private List<User> users = new ArrayList<User>();

    /**
     * Saving or deleting a tenant cascades to its handles, but the tenant_id column comes from
     * each handle's own tenant field.
     */
    @OneToMany(mappedBy = "tenant", cascade = CascadeType.ALL)
    private List<TenantHandle> handles = new ArrayList<TenantHandle>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by", nullable = false)
    private User createdBy;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "updated_by")
    private User updatedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    public Tenant() {
    }

    /**
     * Leaves account id, state, limits and dates at their defaults; owner and createdBy must not
     * be null at save time because their columns are not nullable.
     */
    public Tenant(String name, AccountType accountType, User owner, Address address, boolean syncBillingAddress,
            CurrencyValue currency, User createdBy) {
        this.name = name;
        this.accountType = accountType;
        this.owner = owner;
        this.address = address;
        this.syncBillingAddress = syncBillingAddress;
        this.currency = currency;
        this.createdBy = createdBy;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public boolean isSyncBillingAddress() {
        return syncBillingAddress;
    }

    public void setSyncBillingAddress(boolean syncBillingAddress) {
        this.syncBillingAddress = syncBillingAddress;
    }

    public CurrencyValue getCurrency() {
        return currency;
    }

    /**
     * The currency may change freely until the account is saved; after that it is fixed.
     */
    public void setCurrency(CurrencyValue currency) {
        // Example: a saved tenant priced in one currency throws when given a different currency or
        // null, and accepts the same value again. A saved tenant whose currency is still null
        // accepts any currency, and an unsaved tenant takes any value.
        if (getId() != null && this.currency != null && !this.currency.equals(currency)) {
            throw new IllegalArgumentException("The currency of a saved account cannot change");
        }
        this.currency = currency;
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * An account id is given once and never changes.
     */
    public void setAccountId(String accountId) {
        // Throws once any id is set, even for the same value; setting null while unset keeps the
        // slot open.
        if (this.accountId != null) {
            throw new IllegalArgumentException("The account id of a tenant cannot change");
        }
        this.accountId = accountId;
    }

    /** The value by which services and jobs look the tenant up: its uuid. */
    public String getParam() {
        return getUuid();
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Long getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(Long maxUsers) {
        this.maxUsers = maxUsers;
    }

    public BigDecimal getSpendLimit() {
        return spendLimit;
    }

    public void setSpendLimit(BigDecimal spendLimit) {
        this.spendLimit = spendLimit;
    }

    public BigDecimal getSpendBudget() {
        return spendBudget;
    }

    public void setSpendBudget(BigDecimal spendBudget) {
        this.spendBudget = spendBudget;
    }

    public long getPaymentAlertsCounter() {
        return paymentAlertsCounter;
    }

    public void setPaymentAlertsCounter(long paymentAlertsCounter) {
        this.paymentAlertsCounter = paymentAlertsCounter;
    }

    /** Counts one more failed payment. */
    public void incrementPaymentAlertsCounter() {
        paymentAlertsCounter++;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getFaviconPath() {
        return faviconPath;
    }

    public void setFaviconPath(String faviconPath) {
        this.faviconPath = faviconPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Channel getSourceChannel() {
        return sourceChannel;
    }

    public void setSourceChannel(Channel sourceChannel) {
        this.sourceChannel = sourceChannel;
    }

    public TrialAccount getTrialAccount() {
        return trialAccount;
    }

    public void setTrialAccount(TrialAccount trialAccount) {
        this.trialAccount = trialAccount;
    }

    public List<User> getUsers() {
        return users;
    }

    public List<TenantHandle> getHandles() {
        return handles;
    }

    /**
     * Only appends to the list. The handle's own tenant field must also point here for the link to
     * be stored when the cascade saves it.
     */
    public void addHandle(TenantHandle handle) {
        handles.add(handle);
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public User getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(User updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Tenant)) {
            return false;
        }
        String otherUuid = ((Tenant) obj).getUuid();
        // Two tenants are equal only when both carry the same non-null uuid, so two tenants
        // without a uuid are equal only if they are the same instance.
        return getUuid() != null && getUuid().equals(otherUuid);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null uuid hashes to 0, so a tenant put in a hash set before its uuid
        // is assigned sits under a different hash once the uuid is set.
        return getUuid() == null ? 0 : getUuid().hashCode();
    }
}
