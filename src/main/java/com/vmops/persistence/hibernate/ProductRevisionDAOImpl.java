/*
 * Reads product revisions: those whose revision has no catalog and has started by a date, or the
 * one that links a given product to a given revision.
 */
package com.vmops.persistence.hibernate;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.vmops.model.Product;
import com.vmops.model.ProductRevision;
import com.vmops.model.Revision;
import com.vmops.persistence.ProductRevisionDAO;

@Repository
public class ProductRevisionDAOImpl extends GenericHibernateDAO<ProductRevision> implements ProductRevisionDAO {

    @Override
    public List<ProductRevision> findStartedBy(Date date) {
        // Both fetch joins load the product and the revision in the same query. A null date skips
        // the start filter.
        String hql = "select e from ProductRevision e join fetch e.product join fetch e.revision r"
                + " where r.catalog is null";
        if (date == null) {
            return list(hql + " order by e.id");
        }
        return list(hql + " and r.startDate <= ? order by e.id", date);
    }

    @Override
    public ProductRevision find(Product product, Revision revision) {
        // No order is given, so when several rows match, any one of them may come back; no match
        // gives null.
        return first("from ProductRevision where product = ? and revision = ?", product, revision);
    }
}
