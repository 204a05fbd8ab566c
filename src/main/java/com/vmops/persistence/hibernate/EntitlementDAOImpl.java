/*
 * Loads the entitlements of a set of product bundles in one query, fetching each product and any
 * revision with it.
 */
package com.vmops.persistence.hibernate;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.vmops.model.Entitlement;
import com.vmops.model.ProductBundle;
import com.vmops.persistence.EntitlementDAO;

@Repository
public class EntitlementDAOImpl extends GenericHibernateDAO<Entitlement> implements EntitlementDAO {

    @Override
    public List<Entitlement> findByBundles(Collection<ProductBundle> productBundles) {
        // listIn returns an empty list for an empty collection without querying. The left join
        // keeps entitlements that have no revision.
        return listIn("select e from Entitlement e join fetch e.product left join fetch e.revision"
                + " where e.productBundle in (:bundles) order by e.id", "bundles",
                productBundles);
    }
}
