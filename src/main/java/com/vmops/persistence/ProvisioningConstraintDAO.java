package com.vmops.persistence;

import java.util.Collection;
import java.util.List;

import com.vmops.model.ProductBundle;
import com.vmops.model.ProvisioningConstraint;

/**
 * The provisioning constraints of bundles, in every revision.
 */
public interface ProvisioningConstraintDAO extends GenericDAO<ProvisioningConstraint> {

    /** The constraints of the bundles, by id. */
    List<ProvisioningConstraint> findByBundles(Collection<ProductBundle> productBundles);
}
