package com.vmops.persistence;

import java.util.Date;
import java.util.List;

import com.vmops.model.Catalog;
import com.vmops.model.CurrencyValue;
import com.vmops.model.Product;
import com.vmops.model.ProductCharge;

/**
 * With a null date, charges of revisions not yet started come back too; pass a date to get only
 * started ones.
 */
public interface ProductChargeDAO extends GenericDAO<ProductCharge> {

    /**
     * The charges of the catalog (the reference price book for null) whose revision has started by
     * the date, by id. A null date gives the charges of every revision, as the planned view of the
     * price book sees them; a null product or currency does not filter.
     */
    List<ProductCharge> findCharges(Product product, Catalog catalog, CurrencyValue currencyValue, Date date);
}
