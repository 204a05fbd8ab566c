package com.vmops.persistence;

import java.util.Collection;
import java.util.List;

import com.vmops.model.Entitlement;
import com.vmops.model.ProductBundle;

/**
 * The entitlements of bundles, in every revision.
 */
public interface EntitlementDAO extends GenericDAO<Entitlement> {

    /** The entitlements of the bundles, by id. */
    List<Entitlement> findByBundles(Collection<ProductBundle> productBundles);
}
