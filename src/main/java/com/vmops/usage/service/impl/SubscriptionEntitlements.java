package com.vmops.usage.service.impl;

import java.util.Date;

import com.vmops.model.Entitlement;
import com.vmops.model.Subscription;
import com.vmops.service.ProductBundleService;

/**
 * What a subscription's bundle includes of a product.
 */
final class SubscriptionEntitlements {

    private SubscriptionEntitlements() {
    }

    /**
     * The units of the product that the subscription's bundle includes at the date, times the
     * subscription's quantity; {@link Entitlement#UNLIMITED} without limit; null for a utility
     * subscription or a bundle with no entitlement to the product.
     */
    static Long includedUnits(ProductBundleService productBundleService, Subscription subscription, Long productId,
            Date date) {
        // A subscription without a bundle is a utility subscription.
        if (subscription.getProductBundle() == null) {
            return null;
        }
        for (Entitlement entitlement : productBundleService.listEntitlements(subscription.getProductBundle(), date,
                null, null, null)) {
            // The first entitlement for the product wins; later ones for it are ignored.
            if (entitlement.getProduct().getId().equals(productId)) {
                long units = entitlement.getIncludedUnits();
                // Unlimited is returned as is so the marker survives; a limit is scaled: 10 units
                // with quantity 3 give 30.
                return units == Entitlement.UNLIMITED ? units : units * subscription.getQuantity();
            }
        }
        return null;
    }
}
