/*
 * Queries product bundles and skips those marked removed, except where findByCode is asked to
 * include them.
 */
package com.vmops.persistence.hibernate;

import java.util.List;

import com.vmops.model.ProductBundle;
import com.vmops.persistence.ProductBundleDAO;
import org.springframework.stereotype.Repository;

@Repository
public class ProductBundleDAOImpl extends GenericHibernateDAO<ProductBundle> implements ProductBundleDAO {

    @Override
    public List<ProductBundle> findNotRemoved() {
        return list("from ProductBundle where removed is null order by id");
    }

    @Override
    public ProductBundle findByName(String name) {
        return first("from ProductBundle where name = ? and removed is null order by id", name);
    }

    @Override
    public ProductBundle findByCode(String code, boolean includeRemoved) {
        // With includeRemoved the removed filter is left out. Either way the match with the lowest
        // id is returned, or null when nothing matches.
        return first("from ProductBundle where code = ?" + (includeRemoved ? "" : " and removed is null")
                + " order by id", code);
    }

    @Override
    public Long findMaxSortOrder() {
        // Returns the largest sort order over all bundles, removed ones included. It is null when
        // no bundle exists.
        return (Long) query("select max(sortOrder) from ProductBundle").uniqueResult();
    }
}
