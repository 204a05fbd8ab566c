package com.vmops.persistence;

import java.util.Collection;
import java.util.List;

import com.vmops.model.Catalog;
import com.vmops.model.CurrencyValue;
import com.vmops.model.ProductBundle;
import com.vmops.model.RateCardCharge;
import com.vmops.model.RateCardComponent;
import com.vmops.model.Revision;

/**
 * Storage of rate card charges, kept per component, currency, catalog (null for the reference
 * price book) and revision.
 */
public interface RateCardChargeDAO extends GenericDAO<RateCardCharge> {

    /**
     * The charges of the bundles' components in every revision, by id: those of the reference price
     * book and, when a catalog is given, those of the catalog.
     */
    List<RateCardCharge> findByBundles(Collection<ProductBundle> productBundles, Catalog catalog);

    /** The latest charge of the component in the currency, catalog (reference for null) and revision, or null. */
    RateCardCharge find(RateCardComponent rateCardComponent, CurrencyValue currencyValue, Catalog catalog,
            Revision revision);
}
