/*
 * Selects mediation rules by usage type and service instance, by start date, or by product and
 * revision. The left joins keep rules that have no revision, and such a rule counts as started at
 * any date.
 */
package com.vmops.persistence.hibernate;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.vmops.model.MediationRule;
import com.vmops.model.Product;
import com.vmops.model.Revision;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceUsageType;
import com.vmops.persistence.MediationRuleDAO;

@Repository
public class MediationRuleDAOImpl extends GenericHibernateDAO<MediationRule> implements MediationRuleDAO {

    @Override
    public List<MediationRule> findAllMediationRules(ServiceUsageType serviceUsageType,
            ServiceInstance serviceInstance, Revision revision) {
        String hql = "select r from MediationRule r left join r.revision rev"
                + " where r.serviceUsageType = ? and r.serviceInstance = ?";
        // Without a start date to compare, every rule for the usage type and instance is returned,
        // whatever its revision.
        if (revision == null || revision.getStartDate() == null) {
            return list(hql + " order by r.id", serviceUsageType, serviceInstance);
        }
        // A rule matches when it has no revision or when its revision starts on or before the
        // start date of the given revision.
        return list(hql + " and (rev is null or rev.startDate <= ?) order by r.id", serviceUsageType,
                serviceInstance, revision.getStartDate());
    }

    @Override
    public List<MediationRule> findStartedBy(Date date) {
        // The fetch join loads each rule's revision in the same query.
        String hql = "select r from MediationRule r left join fetch r.revision rev";
        if (date == null) {
            return list(hql + " order by r.id");
        }
        return list(hql + " where rev is null or rev.startDate <= ? order by r.id", date);
    }

    @Override
    public List<MediationRule> findByProductAndRevision(Product product, Revision revision) {
        return list("from MediationRule where product = ? and revision = ? order by id", product, revision);
    }
}
