/*
 * A JPA entity for one place a user's alerts go: the user it belongs to, an email address, the
 * kind of address, whether the address is verified, and the users who created and last updated the
 * row. It has no behaviour beyond its accessors, so all rules about which addresses get alerts are
 * kept by the code that reads these fields.
 */
package com.vmops.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * An address to which a user's alerts are sent.
 */
@Entity
@Table(name = "user_alert_preferences")
public class UserAlertPreferences extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** How an alert reaches the user. */
    public enum AlertType {
        /** The user's own address. */
        USER_EMAIL,
        /** A further address to which the user's alerts are copied, once verified. */
        USER_ALERT_EMAIL
    }

    /**
     * Lazy, so the user is loaded only when first used, and reading it outside an open persistence
     * context may fail.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private User user;

    @Column(name = "email_address")
    private String emailAddress;

    /**
     * Stored by constant name, so renaming a constant leaves existing rows unreadable, while
     * reordering the constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "alert_type")
    private AlertType alertType;

    /**
     * A primitive, so a new instance starts unverified (false).
     */
    @Column(name = "email_verified")
    private boolean emailVerified;

    /**
     * Creator and last updater are set only through their setters here and are loaded lazily like
     * the owning user.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "created_by")
    private User createdBy;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "updated_by")
    private User updatedBy;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public AlertType getAlertType() {
        return alertType;
    }

    public void setAlertType(AlertType alertType) {
        this.alertType = alertType;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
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
}
