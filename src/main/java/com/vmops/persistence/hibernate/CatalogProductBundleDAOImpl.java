/*
 * Reads the links between catalogs and product bundles: either all links of one catalog, or the
 * latest link for a given catalog and bundle.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.vmops.model.Catalog;
import com.vmops.model.CatalogProductBundle;
import com.vmops.model.ProductBundle;
import com.vmops.persistence.CatalogProductBundleDAO;

@Repository
public class CatalogProductBundleDAOImpl extends GenericHibernateDAO<CatalogProductBundle> implements
        CatalogProductBundleDAO {

    @Override
    public List<CatalogProductBundle> findByCatalog(Catalog catalog) {
        // Fetch joins load each bundle, and its revision where one is set, in the same query. The
        // left join keeps links that have no revision.
        return list("select e from CatalogProductBundle e join fetch e.productBundle left join fetch e.revision"
                + " where e.catalog = ? order by e.id", catalog);
    }

    @Override
    public CatalogProductBundle find(Catalog catalog, ProductBundle productBundle) {
        return first("from CatalogProductBundle where catalog = ? and productBundle = ? order by id desc", catalog,
                productBundle);
    }
}
