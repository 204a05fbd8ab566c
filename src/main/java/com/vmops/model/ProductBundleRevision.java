package com.vmops.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A bundle as a price book shows it in one revision: the entitlements and provisioning
 * constraints in force and the charges of its components. A view built on request, not stored.
 */
public class ProductBundleRevision {

    /**
     * Nothing here is persisted, and the getters hand out the live lists.
     */
    private ProductBundle productBundle;

    private Revision revision;

    /**
     * The no-argument constructor leaves all three lists empty.
     */
    private List<Entitlement> entitlements = new ArrayList<Entitlement>();

    private List<ProvisioningConstraint> provisioningConstraints = new ArrayList<ProvisioningConstraint>();

    private List<RateCardCharge> rateCardCharges = new ArrayList<RateCardCharge>();

    public ProductBundleRevision() {
    }

    /**
     * Stores the given lists themselves, not copies, so later changes by the caller show in the
     * view. A null list stays null.
     */
    public ProductBundleRevision(ProductBundle productBundle, Revision revision, List<Entitlement> entitlements,
            List<ProvisioningConstraint> provisioningConstraints, List<RateCardCharge> rateCardCharges) {
        this.productBundle = productBundle;
        this.revision = revision;
        this.entitlements = entitlements;
        this.provisioningConstraints = provisioningConstraints;
        this.rateCardCharges = rateCardCharges;
    }

    public ProductBundle getProductBundle() {
        return productBundle;
    }

    public void setProductBundle(ProductBundle productBundle) {
        this.productBundle = productBundle;
    }

    /** The revision of the price book shown. */
    public Revision getRevision() {
        return revision;
    }

    /** The entitlements in force, by id. */
    public List<Entitlement> getEntitlements() {
        return entitlements;
    }

    /** The provisioning constraints in force, by id. */
    public List<ProvisioningConstraint> getProvisioningConstraints() {
        return provisioningConstraints;
    }

    /** The charges in force, by component and then currency. */
    public List<RateCardCharge> getRateCardCharges() {
        return rateCardCharges;
    }
}
