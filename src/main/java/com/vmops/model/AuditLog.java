package com.vmops.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A record of one audited action: a change made to an audited entity, or a login. It names the
 * user who acted and the tenant concerned.
 */
@Entity
@Table(name = "audit_logs")
public class AuditLog extends EntityBase {

    private static final long serialVersionUID = 1L;

    /** The longest message stored. */
    public static final int MESSAGE_LENGTH = 4096;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date creationDate;

    /**
     * MESSAGE_LENGTH sets the column length, so callers can trim messages to the same bound.
     */
    @Column(name = "message", length = MESSAGE_LENGTH)
    private String message;

    /** What was done, one of the interceptor's actions by name. */
    @Column(name = "action")
    private String action;

    /**
     * The user and tenant are loaded lazily on first access, which needs an open session; both
     * columns may be null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    public AuditLog() {
    }

    /**
     * The creation date is taken as given; nothing here sets it automatically.
     */
    public AuditLog(Date creationDate, String message, String action, User user, Tenant tenant) {
        this.creationDate = creationDate;
        this.message = message;
        this.action = action;
        this.user = user;
        this.tenant = tenant;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
