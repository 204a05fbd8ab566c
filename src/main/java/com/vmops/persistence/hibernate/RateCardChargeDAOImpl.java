/*
 * Queries rate card charges: either all charges under a set of bundles, or the one charge for a
 * component, currency, catalog and revision.
 */
package com.vmops.persistence.hibernate;

import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.vmops.model.Catalog;
import com.vmops.model.CurrencyValue;
import com.vmops.model.ProductBundle;
import com.vmops.model.RateCardCharge;
import com.vmops.model.RateCardComponent;
import com.vmops.model.Revision;
import com.vmops.persistence.RateCardChargeDAO;

@Repository
public class RateCardChargeDAOImpl extends GenericHibernateDAO<RateCardCharge> implements RateCardChargeDAO {

    @Override
    public List<RateCardCharge> findByBundles(Collection<ProductBundle> productBundles, Catalog catalog) {
        // The string leaves the catalog clause open so that each branch can close it. Charges
        // without a catalog always match, and when a catalog is given its own charges match as
        // well. An empty bundle collection gives an empty list without a query.
        String hql = "select c from RateCardCharge c join fetch c.rateCardComponent k join fetch k.rateCard r"
                + " left join fetch c.revision where r.productBundle in (:bundles) and (c.catalog is null";
        if (catalog == null) {
            return listIn(hql + ") order by c.id", "bundles", productBundles);
        }
        return listIn(hql + " or c.catalog = :catalog) order by c.id", "bundles", productBundles, "catalog", catalog);
    }

    @Override
    public RateCardCharge find(RateCardComponent rateCardComponent, CurrencyValue currencyValue, Catalog catalog,
            Revision revision) {
        String hql = "from RateCardCharge where rateCardComponent = ? and currencyValue = ? and revision = ? and ";
        if (catalog == null) {
            // Sorting newest first means the highest id is returned when duplicates exist. A null
            // catalog selects charges that have no catalog.
            return first(hql + "catalog is null order by id desc", rateCardComponent, currencyValue, revision);
        }
        return first(hql + "catalog = ? order by id desc", rateCardComponent, currencyValue, revision, catalog);
    }
}
