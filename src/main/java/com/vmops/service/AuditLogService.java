package com.vmops.service;

import java.util.List;

import com.vmops.model.AuditLog;
import com.vmops.model.Tenant;

/**
 * Reading the audit logs.
 */
public interface AuditLogService {

    /** Every log of the tenant, newest first. */
    List<AuditLog> getAuditLogsByTypeId(Tenant tenant);

    /** The tenant's logs, newest first, on one page (pages count from 1). */
    List<AuditLog> getAuditLogsByTypeId(Tenant tenant, int page, int perPage);

    /** How many times the user has logged in. */
    long getLoginCount(Long userId);

    /** The user's logins, newest first. */
    List<AuditLog> getLatestLoginAuditLog(Long userId);
}
