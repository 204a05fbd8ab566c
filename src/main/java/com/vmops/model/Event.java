package com.vmops.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Something that happened to a tenant or user, kept for display. The message is a message key;
 * its arguments are kept as one comma-separated string.
 */
@Entity
@Table(name = "events")
public class Event extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** Which part of the platform raised the event. */
    public enum Source {
        PORTAL
    }

    /** Whom the event concerns: a whole account or one user. */
    public enum Scope {
        ACCOUNT, USER
    }

    /** The subject area of the event. */
    public enum Category {
        ACCOUNT
    }

    /** How much the event matters. */
    public enum Severity {
        INFORMATION
    }

    @Column(name = "message", length = 4096)
    private String message;

    /**
     * The arguments are joined with commas, so an argument that itself holds a comma cannot be
     * told apart from two arguments.
     */
    @Column(name = "message_arguments", length = 4096)
    private String messageArguments;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private User user;

    /**
     * All four enums are stored by constant name, so renaming a constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "source")
    private Source source;

    /**
     * The column is event_scope, not scope.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "event_scope")
    private Scope scope;

    @Enumerated(EnumType.STRING)
    @Column(name = "category")
    private Category category;

    @Enumerated(EnumType.STRING)
    @Column(name = "severity")
    private Severity severity;

    /** True for an event that is shown as an alert, not only listed. */
    @Column(name = "is_alert")
    private boolean alert;

    public Event() {
    }

    /**
     * messageArguments must already be joined into one comma-separated string. The alert flag is a
     * primitive, so an event made with the no-argument constructor is never an alert.
     */
    public Event(Date createdAt, Tenant tenant, User user, String message, String messageArguments, Source source,
            Scope scope, Category category, Severity severity, boolean alert) {
        this.createdAt = createdAt;
        this.tenant = tenant;
        this.user = user;
        this.message = message;
        this.messageArguments = messageArguments;
        this.source = source;
        this.scope = scope;
        this.category = category;
        this.severity = severity;
        this.alert = alert;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageArguments() {
        return messageArguments;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
