package com.vmops.persistence;

import java.util.List;

import com.vmops.model.AuditLog;
import com.vmops.model.Tenant;

/**
 * findByUserAndAction and countByUserAndAction take the same filter, so the count matches the
 * list.
 */
public interface AuditLogDAO extends GenericDAO<AuditLog> {

    /** The tenant's logs, newest first, on one page (pages count from 1; 0 gives all). */
    List<AuditLog> findByTenant(Tenant tenant, int page, int perPage);

    /** The user's logs of this action, newest first. */
    List<AuditLog> findByUserAndAction(Long userId, String action);

    /** How many logs of this action the user has. */
    long countByUserAndAction(Long userId, String action);
}
