package com.vmops.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A user's request to be alerted when an account holder's spending passes a percentage of its
 * budget. The holder is a tenant or one of its users; the tenant is kept in either case, and the
 * holding user only when a user is the holder.
 */
@Entity
@Table(name = "spend_alert_subscriptions")
public class SpendAlertSubscription extends EntityBase {

    private static final long serialVersionUID = 1L;

    @Column(name = "subscription_type")
    private int subscriptionType;

    @Column(name = "subscription_data", length = 1024)
    private String data;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id", nullable = false)
    private Tenant tenant;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "holder_user_id")
    private User holderUser;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    /**
     * Four decimal places. For example, 80.5 is stored as 80.5000.
     */
    @Column(name = "percentage", precision = 19, scale = 4)
    private BigDecimal percentage;

    public SpendAlertSubscription() {
    }

    /**
     * user is required as well, because user_id is not nullable.
     */
    public SpendAlertSubscription(int subscriptionType, String data, AccountHolder accountHolder, User user) {
        this.subscriptionType = subscriptionType;
        this.data = data;
        this.user = user;
        setAccountHolder(accountHolder);
    }

    public void setSubscriptionType(int subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    /** Watches the holder: a user (in the user's tenant) or a tenant. */
    public void setAccountHolder(AccountHolder accountHolder) {
        // A null holder takes the else branch and leaves tenant null, which the non-nullable
        // tenant_id rejects on save. A holder that is neither a User nor a Tenant fails the cast.
        if (accountHolder instanceof User) {
            holderUser = (User) accountHolder;
            // The tenant is taken from the user, so the two always agree.
            tenant = holderUser.getTenant();
        } else {
            holderUser = null;
            tenant = (Tenant) accountHolder;
        }
    }

    /** The user who asked for the alert. */
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /** The percentage of the holder's budget at which the alert is raised. */
    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }
}
