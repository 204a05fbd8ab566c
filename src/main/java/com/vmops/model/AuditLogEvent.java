package com.vmops.model;

import java.util.Collection;

import org.springframework.context.ApplicationEvent;

/**
 * Published when audited changes are written: the log entries of one flush.
 */
public class AuditLogEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    private final Collection<AuditLog> auditLog;

    public AuditLogEvent(Object source, Collection<AuditLog> auditLog) {
        super(source);
        // The collection passed in is kept as is, so listeners see any later changes to it.
        this.auditLog = auditLog;
    }

    public Collection<AuditLog> getAuditLog() {
        return auditLog;
    }
}
