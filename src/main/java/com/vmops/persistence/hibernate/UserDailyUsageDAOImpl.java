/*
 * Reads one user's daily usage series for a product and billing period, and a tenant's unrated
 * daily usage, each in day order.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.vmops.usage.model.UserDailyUsage;
import com.vmops.usage.persistence.UserDailyUsageDAO;

@Repository
public class UserDailyUsageDAOImpl extends GenericHibernateDAO<UserDailyUsage> implements UserDailyUsageDAO {

    @Override
    public List<UserDailyUsage> findSeries(Long tenantId, Long userId, Long productId, Long subscriptionId,
            Long billingPeriodSequence) {
        String hql = "from UserDailyUsage where tenantId = ? and userId = ? and productId = ?"
                + " and billingPeriodSequence = ? and subscriptionId ";
        String order = " order by usageDate, id";
        // In HQL, "= ?" with null matches no row, so usage without a subscription needs "is null".
        if (subscriptionId == null) {
            return list(hql + "is null" + order, tenantId, userId, productId, billingPeriodSequence);
        }
        return list(hql + "= ?" + order, tenantId, userId, productId, billingPeriodSequence, subscriptionId);
    }

    @Override
    public List<UserDailyUsage> findUnrated(Long tenantId) {
        // rated = 0 selects records not yet rated, oldest day first.
        return list("from UserDailyUsage where tenantId = ? and rated = 0 order by usageDate, id", tenantId);
    }
}
