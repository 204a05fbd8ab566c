/*
 * Answers audit-log queries through AuditLogDAO in read-only transactions: a tenant's logs, whole
 * or by page, and a user's Login entries, counted or listed.
 */
package com.vmops.service.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.model.AuditLog;
import com.vmops.model.Tenant;
import com.vmops.persistence.AuditLogDAO;
import com.vmops.persistence.hibernate.interceptor.AuditLogInterceptor;
import com.vmops.service.AuditLogService;

@Transactional(readOnly = true)
public class AuditLogServiceImpl implements AuditLogService {

    @Autowired
    private AuditLogDAO auditLogDAO;

    @Override
    public List<AuditLog> getAuditLogsByTypeId(Tenant tenant) {
        return auditLogDAO.findByTenant(tenant, 0, 0);
    }

    @Override
    public List<AuditLog> getAuditLogsByTypeId(Tenant tenant, int page, int perPage) {
        return auditLogDAO.findByTenant(tenant, page, perPage);
    }

    @Override
    public long getLoginCount(Long userId) {
        // Matches the action by the name of the Login constant, so the stored action strings must
        // equal that enum name.
        return auditLogDAO.countByUserAndAction(userId, AuditLogInterceptor.Action.Login.name());
    }

    @Override
    public List<AuditLog> getLatestLoginAuditLog(Long userId) {
        // Uses the same action filter as getLoginCount, but returns the matching entries rather
        // than their count.
        return auditLogDAO.findByUserAndAction(userId, AuditLogInterceptor.Action.Login.name());
    }
}
