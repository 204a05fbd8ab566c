/*
 * Builds a product charge query from whichever filters are given, binding one positional parameter
 * for each clause it adds.
 */
package com.vmops.persistence.hibernate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.vmops.model.Catalog;
import com.vmops.model.CurrencyValue;
import com.vmops.model.Product;
import com.vmops.model.ProductCharge;
import com.vmops.persistence.ProductChargeDAO;

@Repository
public class ProductChargeDAOImpl extends GenericHibernateDAO<ProductCharge> implements ProductChargeDAO {

    @Override
    public List<ProductCharge> findCharges(Product product, Catalog catalog, CurrencyValue currencyValue, Date date) {
        StringBuilder hql = new StringBuilder("select c from ProductCharge c join c.revision r where ");
        List<Object> params = new ArrayList<Object>();
        // A null catalog selects charges that have no catalog, not charges of every catalog. This
        // first clause is always present, so each later clause can begin with and.
        if (catalog == null) {
            hql.append("c.catalog is null");
        } else {
            hql.append("c.catalog = ?");
            params.add(catalog);
        }
        // A null product, currency or date leaves that filter out. Each ? is added together with
        // its value in the same order, so the bindings stay aligned; with a catalog and a date,
        // the parameters are the catalog and then the date.
        if (product != null) {
            hql.append(" and c.product = ?");
            params.add(product);
        }
        if (currencyValue != null) {
            hql.append(" and c.currencyValue = ?");
            params.add(currencyValue);
        }
        if (date != null) {
            hql.append(" and r.startDate <= ?");
            params.add(date);
        }
        return list(hql.append(" order by c.id").toString(), params.toArray());
    }
}
