package com.vmops.persistence;

import java.util.Date;
import java.util.List;

import com.vmops.model.MediationRule;
import com.vmops.model.Product;
import com.vmops.model.Revision;
import com.vmops.model.ServiceInstance;
import com.vmops.model.ServiceUsageType;

/**
 * In findAllMediationRules and findStartedBy, rules with no revision are always returned, whatever
 * revision or date is asked. A null date or planned revision also brings rules of revisions not
 * yet started.
 */
public interface MediationRuleDAO extends GenericDAO<MediationRule> {

    /**
     * The rules for the usage type in the instance that are in force in the revision: those of
     * revisions starting no later than it, and those without a revision. The planned revision
     * (no start date), or a null one, sees every rule.
     */
    List<MediationRule> findAllMediationRules(ServiceUsageType serviceUsageType, ServiceInstance serviceInstance,
            Revision revision);

    /**
     * The rules of reference price book revisions that have started by the date, and those
     * without a revision, by id; a null date gives the rules of every revision.
     */
    List<MediationRule> findStartedBy(Date date);

    /** The product's rules in the revision, by id. */
    List<MediationRule> findByProductAndRevision(Product product, Revision revision);
}
