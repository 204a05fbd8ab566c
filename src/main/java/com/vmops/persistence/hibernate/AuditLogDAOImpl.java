/*
 * Reads audit log entries per tenant, or per user and action, newest first, and counts the entries
 * per user and action.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

import com.vmops.model.AuditLog;
import com.vmops.model.Tenant;
import com.vmops.persistence.AuditLogDAO;

@Repository
public class AuditLogDAOImpl extends GenericHibernateDAO<AuditLog> implements AuditLogDAO {

    @Override
    public List<AuditLog> findByTenant(Tenant tenant, int page, int perPage) {
        // The id order breaks ties between entries with the same creation date, so successive
        // pages neither repeat nor skip rows.
        return page(getSession().createCriteria(AuditLog.class).add(Restrictions.eq("tenant", tenant))
                .addOrder(Order.desc("creationDate")).addOrder(Order.desc("id")), page, perPage);
    }

    @Override
    public List<AuditLog> findByUserAndAction(Long userId, String action) {
        return list("from AuditLog where user.id = ? and action = ? order by creationDate desc, id desc", userId,
                action);
    }

    @Override
    public long countByUserAndAction(Long userId, String action) {
        // Hibernate returns count(*) as a Long; reading it through Number yields the primitive
        // value.
        return ((Number) query("select count(*) from AuditLog where user.id = ? and action = ?", userId, action)
                .uniqueResult()).longValue();
    }
}
