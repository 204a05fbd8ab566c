/*
 * Loads the provisioning constraints of several product bundles in one query, fetching any
 * revision with them.
 */
package com.vmops.persistence.hibernate;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.vmops.model.ProductBundle;
import com.vmops.model.ProvisioningConstraint;
import com.vmops.persistence.ProvisioningConstraintDAO;

@Repository
public class ProvisioningConstraintDAOImpl extends GenericHibernateDAO<ProvisioningConstraint> implements
        ProvisioningConstraintDAO {

    @Override
    public List<ProvisioningConstraint> findByBundles(Collection<ProductBundle> productBundles) {
        // An empty bundle collection returns an empty list without querying. The left join keeps
        // constraints that have no revision.
        return listIn("select c from ProvisioningConstraint c left join fetch c.revision"
                + " where c.productBundle in (:bundles) order by c.id", "bundles",
                productBundles);
    }
}
