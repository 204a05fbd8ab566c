package com.vmops.persistence;

import java.util.List;

import com.vmops.model.ProductBundle;
import com.vmops.model.RateCard;

/**
 * Storage of rate cards, which belong to product bundles.
 */
public interface RateCardDAO extends GenericDAO<RateCard> {

    /** The rate cards of the bundle, by id. */
    List<RateCard> findByProductBundle(ProductBundle productBundle);
}
